/*
 * Stand-in for the vendor's server, which cannot be had here: a small working replacement that
 * speaks the app's protocol over HTTPS (self-signed certificate for localhost, localhost.p12 beside
 * this file) and keeps its accounts, cloud records, reports and mails in memory while it runs.
 * Start: java stubs/server/stubserver/VendorServer.java [port]   (from the project folder)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    /** Keys shared with the app; its defaults unless set */
    public String delimiter = "fc46Vv", signKey = "fc4___AA_VGF", prefix = "EDZHNE", suffix = "TEDEDZHNh";
    /** The version check's answer: ad type, banner text and link, ad version, "1" to accept the keys, country, ad flag */
    public String adType = "9", bannerText = "", bannerLink = "n", adVersion = "0", accept = "1", country = "", adFlag = "-2";
    /** Cloud records an account may hold */
    public int recordLimit = 20;
    /** A second reset mail for one account within this time is refused */
    public long resetIntervalMillis = 60_000;

    public static class Account {
        public String uid, password, name, email;
        public boolean verified;
        long lastReset;
        public final Map<String, Record> records = new LinkedHashMap<>();
    }

    public static class Record {
        public String id, samples;
        public long seconds;
        public int count;
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every form posted to /mobileApps/index, its values decoded where the app encodes them */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** Mails the server would send */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private int nextRecord = 1;

    public VendorServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server/localhost.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mobileApps/account", e -> reply(e, account(body(e))));
        server.createContext("/mobileApps/compassApp/bkC", e -> reply(e, upload(body(e))));
        server.createContext("/mobileApps/compassApp/bkN", e -> reply(e, delete(body(e))));
        server.createContext("/mobileApps/index", e -> reply(e, index(body(e))));
        server.createContext("/mobileApps/magnetic_fields/gauss_meter", e -> reply(e, samples(e.getRequestURI().getRawQuery())));
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        VendorServer s = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("vendor server stand-in at " + s.url());
    }

    private static String body(HttpExchange e) throws IOException {
        InputStream in = e.getRequestBody();
        if ("deflate".equalsIgnoreCase(e.getRequestHeaders().getFirst("Content-encoding"))
                && !"/mobileApps/compassApp/bkN".equals(e.getRequestURI().getPath())) {
            in = new InflaterInputStream(new ByteArrayInputStream(in.readAllBytes()));
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private void reply(HttpExchange e, String text) throws IOException {
        log(e.getRequestURI().getPath() + " -> " + text.replace('\n', ' '));
        byte[] out = (text + "\n").getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(text.startsWith("404") ? 404 : 200, out.length);
        try (OutputStream os = e.getResponseBody()) {
            os.write(out);
        }
    }

    private static void log(String line) {
        System.err.println("[vendor server] " + line);
    }

    /** The form fields of a body, each value decoded as a form server decodes it ('+' is a space) */
    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private String[] fields(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8).split(Pattern.quote(delimiter), -1);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private Account check(String uid, String password) {
        Account a = accounts.get(uid);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** The account of Base64("uid" delimiter "password"), or null */
    private Account login(String base64) {
        String[] login = fields(base64);
        return login.length == 2 ? check(login[0], login[1]) : null;
    }

    private boolean emailTaken(String email, Account self) {
        if (email.isEmpty()) return false;
        for (Account a : accounts.values()) {
            if (a != self && email.equalsIgnoreCase(a.email)) return true;
        }
        return false;
    }

    /** The account's records; "0" for none, as the login reply's last part is never empty */
    private static String recordsField(Account a) {
        StringBuilder sb = new StringBuilder();
        for (Record r : a.records.values()) sb.append(r.seconds).append('-').append(r.id).append('-').append(r.count).append('^');
        return sb.length() == 0 ? "0" : sb.toString();
    }

    synchronized String account(String body) {
        Map<String, String> form = form(body);
        String id3 = form.getOrDefault("id3", "");
        if (!id3.startsWith(prefix) || !id3.endsWith(suffix) || id3.length() < prefix.length() + suffix.length()) return "-1";
        String[] f = fields(id3.substring(prefix.length(), id3.length() - suffix.length()));
        Account a;
        switch (form.getOrDefault("id2", "")) {
            case "0":
                if ((a = check(f[0], f[1])) == null) return "-4";
                return "2\n" + encode(String.join(delimiter, a.name, a.uid, a.email, a.verified ? "1" : "0", recordsField(a)));
            case "1":
                if (accounts.containsKey(f[0])) return "-2";
                if (emailTaken(f[3], null)) return "-3";
                a = new Account();
                a.uid = f[0];
                a.password = f[1];
                a.name = f[2];
                a.email = f[3];
                accounts.put(a.uid, a);
                return "1";
            case "2":
                if ((a = check(f[0], f[1])) == null) return "-4";
                if (emailTaken(f[3], a)) return "-3";
                if (!f[3].equalsIgnoreCase(a.email)) a.verified = false;
                a.name = f[2];
                a.email = f[3];
                return "3";
            case "3":
                if ((a = check(f[0], f[1])) == null) return "-4";
                mails.add("verify " + f[2] + " (" + f[3] + ")");
                log("mail: verify " + f[2]);
                return "8";
            case "4":
                if ((a = check(f[0], f[2])) == null) return "-4";
                a.password = f[1];
                return "4";
            case "5":
                for (Account each : accounts.values()) {
                    if (!f[0].isEmpty() && f[0].equalsIgnoreCase(each.email)) {
                        long now = System.currentTimeMillis();
                        if (now - each.lastReset < resetIntervalMillis) return "-5";
                        each.lastReset = now;
                        mails.add("reset " + f[0] + " (" + f[1] + ")");
                        log("mail: reset password of " + each.uid);
                        return "6";
                    }
                }
                return "-7";
            case "6":
                if ((a = check(f[0], f[1])) == null) return "-4";
                accounts.remove(a.uid);
                return "5";
            default:
                return "-1";
        }
    }

    /** bkC: credentials, description and city, samples "timestamp*value" joined by "^" */
    synchronized String upload(String body) {
        String[] parts = body.split(Pattern.quote(signKey), -1);
        if (parts.length != 3) return "-1";
        Account a = login(parts[0]);
        if (a == null) return "-4";
        if (a.records.size() >= recordLimit) return "0";
        Record r = new Record();
        r.id = String.valueOf(nextRecord++);
        r.seconds = System.currentTimeMillis() / 1000;
        r.samples = parts[2].isEmpty() ? "" : parts[2].replace('^', '\n');
        r.count = parts[2].isEmpty() ? 0 : parts[2].split("\\^").length;
        a.records.put(r.id, r);
        log("record " + r.id + " of " + a.uid + ": " + String.join(" / ", fields(parts[1])));
        return "10\n" + r.seconds + "-" + r.id + "-" + r.count + "^";
    }

    /** bkN: credentials, "1" (one record) or "3" (all), record id */
    synchronized String delete(String body) {
        String[] parts = body.split(Pattern.quote(signKey), -1);
        if (parts.length != 3) return "-1";
        Account a = login(parts[0]);
        if (a == null) return "-4";
        if ("3".equals(parts[1])) {
            a.records.clear();
            return "3";
        }
        return a.records.remove(parts[2]) != null ? "1" : "0";
    }

    synchronized String samples(String query) {
        String id = query == null ? "" : form(query).getOrDefault("skey", "");
        for (Account a : accounts.values()) {
            Record r = a.records.get(id);
            if (r != null) return r.samples;
        }
        return "404 no record " + id;
    }

    /** 12 the version check; 11 statistics, 13 errors, 14 and 15 reports: kept */
    synchronized String index(String body) {
        Map<String, String> form = form(body);
        reports.add(form);
        if (!"12".equals(form.get("id2"))) return "1";
        return String.join("#v#", adType, bannerText, bannerLink, adVersion, delimiter, signKey, suffix, prefix,
                encode(url()), accept, country, adFlag);
    }
}

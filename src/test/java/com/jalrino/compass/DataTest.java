/*
 * Tests the local data screen, the upload and the cloud records through Phone, against the
 * VendorServer from ServerRule. Each test starts from a recording made by RecordingTest.recording
 * and then stopped, so the local table already holds rows. The helpers register an account and
 * upload with fixed place fields. The tests compare the Data screen's text with the records the
 * server stores for the account.
 */
package com.jalrino.compass;

import static com.jalrino.compass.CompassScreensTest.has;
import static com.jalrino.compass.CompassScreensTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.VendorServer;

/** Local data, upload, the cloud records and their links, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    @Rule
    public ServerRule standIn = new ServerRule();
    VendorServer server;
    Phone phone;

    @Before
    public void start() {
        server = standIn.server;
        phone = RecordingTest.recording();
        // With recording stopped, no new samples are stored, so the row count stays fixed while
        // the tests compare it.
        phone.run("tap Stop");
    }

    /** Registers alice on the account screen and comes back to Capture */
    void registerAlice() {
        phone.run("tap Settings");
        phone.run("tap Register");
        phone.run("type 1 Alice");
        phone.run("type 2 alice");
        phone.run("type 3 abc123");
        phone.run("type 4 alice@example.org");
        phone.run("tap OK");
        phone.run("wait 2");
        phone.run("tap btnBack");
    }

    String upload() {
        phone.run("tap Share");
        phone.run("type 1 Kitchen");
        phone.run("type 2 Oslo");
        return phone.run("tap OK");
    }

    @Test
    public void uploadNeedsLoginThenAddsTheCloudRecord() {
        int n = RecordingTest.rows().size();
        String s = phone.run("tap Data");
        has(s, "== ComData", "Local Data", "Start: ", "End: ", "Records: " + n);
        // With rows present, no field of the local summary shows N/A.
        assertFalse(s, s.contains("N/A"));
        // An upload without a login asks to log in, and OK opens the account screen.
        has(phone.run("tap Share"), "Log in to upload your data.");
        has(phone.run("tap OK"), "== CLDAcc");
        phone.run("tap btnBack");
        registerAlice();
        phone.run("tap Data");
        s = upload();
        has(s, "Cloud Data", "Delete", "View", "toast: OK");
        VendorServer.Record record = server.accounts.get("alice").records.values().iterator().next();
        // The server record's count equals the local rows, and its samples hold a '*50' line.
        assertEquals(n, record.count);
        assertTrue(record.samples.contains("*50\n"));
        // The cloud list shows the uploaded count on its own line.
        has(s, "  " + n + "\n");
        phone.run("back");
        has(phone.run("tap Data"), "Cloud Data", "Delete");
    }

    @Test
    public void loginBringsTheRecordsBackAndDeletesReachTheServer() throws Exception {
        registerAlice();
        phone.run("tap Data");
        upload();
        upload();
        phone.run("back");
        phone.run("tap Settings");
        phone.run("tap Log out");
        // Logout leaves the abr2309 preference empty.
        assertEquals("", RecordingTest.prefs().getString("abr2309", ""));
        phone.run("tap Settings");
        phone.run("tap Log in");
        phone.run("type 1 alice");
        phone.run("type 2 abc123");
        phone.run("tap Log in");
        phone.run("wait 2");
        phone.run("tap btnBack");
        phone.run("tap Settings");
        has(phone.run("tap btnBack"), "== Capture");
        String s = phone.run("tap Data");
        // Logging in again lists both uploaded records, counted by their Delete lines.
        assertEquals(2, s.split("Delete\n").length - 1);

        String id = server.accounts.get("alice").records.keySet().iterator().next();
        phone.run("tap View");
        phone.run("tap View");
        String link = server.url() + "/mobileApps/magnetic_fields/gauss_meter?skey=" + id + "&lang=en";
        // The second View tap sends an intent for the record's page, built from the server URL,
        // the record's id and lang=en.
        assertEquals(link, last(phone).getDataString());
        phone.run("tap View");
        phone.run("tap Share");
        // Share wraps the same link as EXTRA_TEXT in a chooser's inner intent.
        assertEquals(link, last(phone).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        try (InputStream in = new URL(link).openStream()) {
            // The page fetched from that link holds a '*100' value.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("*100"));
        }

        phone.run("tap Delete");
        s = phone.run("tap OK");
        // One confirmed Delete leaves one record on the screen and removes its id on the server.
        assertEquals(1, s.split("Delete\n").length - 1);
        assertFalse(server.accounts.get("alice").records.containsKey(id));
        phone.run("tap Delete all");
        s = phone.run("tap OK");
        assertFalse(s, s.contains("Delete\n"));
        assertTrue(server.accounts.get("alice").records.isEmpty());
    }

    @Test
    public void wrongPasswordShowsNetworkErrorAndAsksAgain() {
        registerAlice();
        // The password changes on the server only, so the phone's stored login no longer works.
        server.accounts.get("alice").password = "changed1";
        phone.run("tap Data");
        has(upload(), "toast: Network or login error");
        // After that error, the next Share asks for the password first; with the new one, the
        // upload goes through.
        has(phone.run("tap Share"), "Enter your password");
        phone.run("type 1 changed1");
        phone.run("tap OK");
        phone.run("type 1 Kitchen");
        phone.run("type 2 Oslo");
        has(phone.run("tap OK"), "toast: OK");
    }
}

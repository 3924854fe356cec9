/*
 * Drives the account screens through Phone against the VendorServer that the ServerRule supplies.
 * It covers registration, login, profile and password changes, verification and reset mails,
 * logout and deletion. Each test starts on Capture via RecordingTest.capture and reaches the
 * account screen with the Settings button. It then checks both the text the screen renders,
 * through has, and the server's accounts and mails. The helpers fill the visible edit fields by
 * position, so the numbers they type into follow each form's field order.
 */
package com.jalrino.compass;

import static com.jalrino.compass.CompassScreensTest.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.VendorServer;

/** The account screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public ServerRule standIn = new ServerRule();
    /**
     * The rule's server is kept here so tests can read and change its accounts and mails directly,
     * next to what the phone shows.
     */
    VendorServer server;
    Phone phone;

    @Before
    public void start() {
        server = standIn.server;
        phone = RecordingTest.capture();
    }

    /** Runs a request's commands, then lets the reply reach the progress page */
    String request(String... commands) {
        // Each command runs and settles before the next one starts; the closing two-second wait
        // gives timed posts and network threads time to deliver the reply, and the screen after it
        // is returned.
        for (String c : commands) phone.run(c);
        return phone.run("wait 2");
    }

    String register(String name, String uid, String password, String email) {
        phone.run("tap Register");
        phone.run("type 1 " + name);
        phone.run("type 2 " + uid);
        phone.run("type 3 " + password);
        // An empty email leaves the fourth field as the form shows it, instead of typing an empty
        // string into it.
        if (!email.isEmpty()) phone.run("type 4 " + email);
        return request("tap OK");
    }

    String login(String uid, String password) {
        phone.run("tap Log in");
        phone.run("type 1 " + uid);
        phone.run("type 2 " + password);
        return request("tap Log in");
    }

    String forgotPassword(String email) {
        phone.run("tap Log in");
        phone.run("tap Forgot password?");
        phone.run("type 1 " + email);
        return request("tap OK");
    }

    @Test
    public void registerLogsInAndCaptureKeepsTheLogin() {
        has(phone.run("tap Settings"), "== CLDAcc", "Log in", "Register");
        has(register("Alice", "alice", "abc123", "alice@example.org"), "Account created");
        has(phone.run("tap btnBack"), "== Capture");
        phone.run("back");
        // The login flag is read from the stored preferences after back leaves Capture, so the
        // saved state is checked and not only the screen.
        assertTrue(RecordingTest.prefs().getBoolean("blnUserLogon", false));
        phone.run("tap Rec");
        // After a tap on Rec the account screen still shows the full profile line, so Capture
        // keeps the login.
        has(phone.run("tap Settings"), "Name: Alice / User ID: alice / Email: alice@example.org", "Log out");
    }

    @Test
    public void loginNeedsTheRightPassword() {
        // Starts with no accounts on the server, so the registration below cannot clash with an
        // earlier one.
        server.accounts.clear();
        phone.run("tap Settings");
        // The password holds a '>' and must still work for the login further down.
        register("Bob", "bob", "pa>s12", "");
        phone.run("tap btnBack");
        phone.run("tap Settings");
        phone.run("tap Log out");
        phone.run("tap Settings");
        // A wrong password gets the same message as a failed network request.
        has(login("bob", "wrong1"), "Network or login error");
        phone.run("back");
        has(login("bob", "pa>s12"), "Logged in");
        phone.run("tap btnBack");
        has(phone.run("tap Settings"), "Name: Bob / User ID: bob");
    }

    @Test
    public void phoneRefusesBadInputBeforeTheServer() {
        phone.run("tap Settings");
        // A space in the user ID is refused with a toast, and no request is sent.
        has(register("Carol", "car ol", "abc123", ""), "toast: The user ID may hold only these characters: ");
        phone.run("back");
        // abcdef has no digit, so the password rule refuses it.
        has(register("Carol", "carol", "abcdef", ""), "toast: The password needs at least 6 characters, a letter and a digit.");
        // Neither refused form reached the server.
        assertTrue(server.accounts.isEmpty());
    }

    @Test
    public void profilePasswordMailsLogoutAndDeletion() {
        phone.run("tap Settings");
        register("Dan", "dan", "abc123", "dan@example.org");
        phone.run("tap btnBack");
        phone.run("tap Settings");
        phone.run("tap Change");
        phone.run("type 1 Daniel");
        phone.run("type 2 daniel@example.org");
        has(request("tap OK"), "Changes saved");
        assertEquals("Daniel", server.accounts.get("dan").name);
        phone.run("tap btnBack");
        has(phone.run("tap Settings"), "Name: Daniel", "Email: daniel@example.org");
        phone.run("tap Change password");
        phone.run("type 1 abc123");
        phone.run("type 2 xyz789");
        phone.run("type 3 xyz789");
        has(request("tap Change password"), "Changes saved");
        phone.run("tap btnBack");
        phone.run("tap Settings");
        has(request("tap Verify"), "A verification mail was sent.");
        // Verify leaves exactly one mail on the server.
        assertEquals(1, server.mails.size());
        phone.run("tap btnBack");
        phone.run("tap Settings");
        has(phone.run("tap Log out"), "== Capture");
        has(phone.run("tap Settings"), "Log in", "Register");
        // After the password change, the old password no longer logs in.
        has(login("dan", "abc123"), "Network or login error");
        phone.run("back");
        has(forgotPassword("daniel@example.org"), "A mail to reset the password was sent.");
        phone.run("back");
        // A second reset request right after the first gets its own refusal message.
        has(forgotPassword("daniel@example.org"), "A reset mail was sent a moment ago.");
        has(phone.run("back"), "== Capture");
        phone.run("tap Settings");
        has(login("dan", "xyz789"), "Logged in");
        phone.run("tap btnBack");
        phone.run("tap Settings");
        phone.run("tap Delete account");
        phone.run("tap I understand");
        has(request("tap OK"), "OK");
        // The confirmed deletion removes the account on the server too.
        assertFalse(server.accounts.containsKey("dan"));
    }

    @Test
    public void registeringATakenUidNamesIt() {
        phone.run("tap Settings");
        register("Eve", "eve", "abc123", "");
        phone.run("tap btnBack");
        phone.run("tap Settings");
        phone.run("tap Log out");
        phone.run("tap Settings");
        // Registering an existing user ID again reports that ID by name.
        has(register("Eve", "eve", "abc123", ""), "The user ID eve is taken.");
    }
}

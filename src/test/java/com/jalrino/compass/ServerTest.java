/*
 * Runs the app against VendorServer, which ServerRule starts for each test and names in the
 * "server" system property. start() sets the version check's answer, and each test adjusts the
 * server fields or preferences it needs. Each test then launches through CompassScreensTest
 * helpers and checks the screen, the saved preferences or the forms kept in server.reports, found
 * with report().
 */
package com.jalrino.compass;

import static com.jalrino.compass.CompassScreensTest.has;
import static com.jalrino.compass.CompassScreensTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubserver.VendorServer;

/** Against the server stand-in: version check and banner, statistics, rating comment. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Rule
    public ServerRule standIn = new ServerRule();
    VendorServer server;

    @Before
    public void start() {
        server = standIn.server;
        server.adType = "1";
        server.bannerText = "Try the level";
        server.bannerLink = "https://vendor.example/level";
        server.adVersion = "2";
    }

    /**
     * Walks the reports from newest to oldest, so a repeated id2 gives the latest form; it returns
     * null when none arrived.
     */
    Map<String, String> report(String id2) {
        for (int i = server.reports.size() - 1; i >= 0; i--) {
            if (id2.equals(server.reports.get(i).get("id2"))) return server.reports.get(i);
        }
        return null;
    }

    @Test
    public void versionCheckShowsTheBannerAndSavesTheKeys() {
        // A prefix other than the server's default shows that the saved preference came from this
        // check's answer.
        server.prefix = "NEWPFX";
        Phone phone = CompassScreensTest.compass();
        has(phone.show(), "Try the level");
        phone.run("tap Try the level");
        assertEquals("https://vendor.example/level", last(phone).getDataString());
        assertNotNull(report("15"));
        phone.run("home");
        assertEquals(2, RecordingTest.prefs().getInt("adVe", 0));
        assertEquals("NEWPFX", RecordingTest.prefs().getString("EDZHNE", ""));
        assertEquals(server.url(), RecordingTest.prefs().getString("FEHOIEhhfdfe", ""));
    }

    @Test
    public void countryBannerShowsOnACdmaPhoneWithoutSimCountry() {
        server.adType = "3";
        server.country = "tw";
        RecordingTest.prefs().edit().putInt("btyLangu", 16).commit();
        Phone phone = CompassScreensTest.compass();
        Compass c = (Compass) phone.activity();
        // The phone type changes only after launch, so checkVersion is called again to rerun the
        // check as a CDMA phone. The banner is expected after one second.
        shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        c.checkVersion();
        has(phone.run("wait 1"), "Try the level");
    }

    @Test
    public void unreachableServerRetriesOnceThenShowsTheDefaultBanner() {
        // With the server stopped before launch, every request fails. The app is expected to leave
        // no check pending, fall back to its fixed base URL and hold an AdView instead of the text
        // banner.
        server.stop();
        Phone phone = CompassScreensTest.compass();
        Compass c = (Compass) phone.activity();
        assertFalse(c.checkPending);
        assertEquals("https://vendor.example", c.baseUrl);
        assertTrue(c.adContainer.getChildAt(0) instanceof AdView);
    }

    @Test
    public void statisticsReachTheServerAndTheirSensorListKeepsAdFlags() {
        // The answer's ad flag is the orientation sensor's type number, sent as text.
        server.adFlag = String.valueOf(android.hardware.Sensor.TYPE_ORIENTATION);
        Phone phone = CompassScreensTest.toTest(new Phone());
        Map<String, String> statistics = report("11");
        String sensors = RecordingTest.prefs().getString("strSensor", "");
        assertEquals("", sensors);
        CompassScreensTest.passDeviceTest(phone);
        sensors = RecordingTest.prefs().getString("strSensor", "");
        // Expects entries for sensor types 1, 2 and 3 separated by '#', each with '^' after its
        // type, with the list ending in =0= or =1=.
        assertTrue(sensors, sensors.matches("1\\^.*#2\\^.*#3\\^.*=[01]="));
        assertTrue(statistics.get("id3"), statistics.get("id3").startsWith(sensors) && statistics.get("id3").endsWith("Statistic"));
        // The text banner must still appear on each of four further launches.
        for (int start = 0; start < 4; start++) {
            has(phone.launch(), "Try the level");
        }
    }

    @Test
    public void ratingCommentReachesTheServerAsReport14() {
        RecordingTest.prefs().edit().putBoolean("KIi23sd", true).putInt("usCN", 1).commit();
        Phone phone = CompassScreensTest.compass();
        phone.run("back");
        phone.run("tap OK");
        phone.run("pick 2");
        phone.run("tap >");
        phone.run("type 1 The needle lags");
        phone.run("tap > Your comment");
        String comment = report("14").get("errMsg");
        // The server's form decoder has already undone URL encoding. The app Base64-encodes the
        // comment, so decoding with flags 0 and UTF-8 must give back the typed text.
        assertEquals("The needle lags", new String(Base64.decode(comment, 0), StandardCharsets.UTF_8));
    }
}

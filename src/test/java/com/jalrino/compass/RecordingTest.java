/*
 * Drives the Compass recording screen through a scripted Phone, then checks the samples it stores,
 * the totals it shows and what survives leaving the screen. Most tests start from recording(),
 * which reaches the screen through capture() and feeds in two magnetic readings. They then read
 * the stored values back with rows(). The tests share state through the app's preference file and
 * its sample database.
 */
package com.jalrino.compass;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Compass", Context.MODE_PRIVATE);
    }

    /** A phone past the first start, on Capture */
    static Phone capture(int... sensors) {
        // commit() finishes the write before the phone launches, so the launch reads these values.
        prefs().edit().putInt("verN", 3).putBoolean("rec", false).putBoolean("FGL923012", false).commit();
        Phone phone = new Phone(sensors);
        phone.launch();
        phone.run("tap Gauge");
        phone.run("tap Rec");
        return phone;
    }

    static List<Integer> rows() {
        List<Integer> values = new ArrayList<>();
        // Opens the sample database by name and version. Try-with-resources closes the cursor
        // before the finally block closes the helper, and an empty table gives an empty list.
        TimestampDbHelper db = new TimestampDbHelper(RuntimeEnvironment.getApplication(), "SP3085T.db3", 1);
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT gaussValue FROM tbmg29dk2 ORDER BY timestamp", null)) {
            while (c.moveToNext()) values.add(c.getInt(0));
        } finally {
            db.close();
        }
        return values;
    }

    static Phone recording() {
        Phone phone = capture();
        phone.run("seek 0");
        phone.run("tap Start");
        phone.run("tap OK");
        // Worked numbers: (30, 0, 40) has magnitude sqrt(900 + 1600) = 50, and (60, 0, 80) has
        // 100. A session therefore holds a 50 row followed by 100 rows over the next two seconds.
        phone.run("sensor magnetic 30 0 40");
        phone.run("wait 1");
        phone.run("sensor magnetic 60 0 80");
        phone.run("wait 2");
        return phone;
    }

    @Test
    public void recordsEveryIntervalUntilStopped() {
        Phone phone = recording();
        List<Integer> rows = rows();
        // The TreeSet drops duplicates and sorts, so this checks which values occur, not how
        // often.
        assertEquals(List.of(50, 100), new ArrayList<>(new TreeSet<>(rows)));
        int n = rows.size();
        // The exact count depends on timing, so the checks below are written in terms of n.
        assertTrue(rows.toString(), n >= 3);
        String screen = phone.run("tap Stop");
        assertTrue(screen, screen.contains("Max: 100 uT"));
        assertTrue(screen, screen.contains("Min: 50 uT"));
        // Integer division assumes one 50 row and n - 1 rows of 100; for n = 3 it gives (50 + 200)
        // / 3 = 83.
        assertTrue(screen, screen.contains("Average: " + (50 + 100 * (n - 1)) / n + " uT"));
        assertTrue(screen, screen.contains("Count: " + n));
        assertTrue(screen, screen.contains("0:0:" + n));
        // After Stop, three more seconds must add no rows and leave the clock at 0:0:n.
        screen = phone.run("wait 3");
        assertEquals(n, rows().size());
        assertTrue(screen, screen.contains("0:0:" + n));
    }

    @Test
    public void resetClearsOnlyWhenConfirmed() {
        Phone phone = recording();
        phone.run("tap Stop");
        int n = rows().size();
        phone.run("tap Reset");
        String screen = phone.run("tap Cancel");
        assertEquals(n, rows().size());
        assertTrue(screen, screen.contains("Count: " + n));
        phone.run("tap Reset");
        screen = phone.run("tap OK");
        assertEquals(0, rows().size());
        assertTrue(screen, screen.contains("Count: 0"));
        assertTrue(screen, screen.contains("Max: 0 uT"));
        assertTrue(screen, screen.contains("0:0:0"));
    }

    @Test
    public void backSavesTheSessionAndTheNextVisitResumesIt() {
        Phone phone = recording();
        String before = phone.run("tap Stop");
        int n = rows().size();
        String screen = phone.run("back");
        assertTrue(screen, screen.startsWith("== Compass"));
        screen = phone.run("tap Rec");
        // (?s) lets . cross line breaks, and each side keeps only the text from the first "0:0:"
        // up to the next "Start". The clock and totals on return must therefore match those shown
        // at Stop.
        assertEquals(before.replaceAll("(?s).*?(0:0:.*?)Start.*", "$1"), screen.replaceAll("(?s).*?(0:0:.*?)Start.*", "$1"));
        assertTrue(screen, screen.contains("Interval: 1 s"));
        phone.run("tap Start");
        phone.run("tap OK");
        screen = phone.run("wait 1");
        // One more second after restarting adds to the resumed totals rather than starting from
        // zero.
        assertTrue(screen, screen.contains("0:0:" + (n + 1)));
        assertTrue(screen, screen.contains("Count: " + (n + 1)));
        phone.run("tap Data");
        Intent data = phone.activity().getIntent();
        assertEquals(n + 1, data.getIntExtra("mag_count", -1));
    }

    @Test
    public void backWhileRecordingSavesItsEndTime() {
        Phone phone = recording();
        phone.run("back");
        phone.run("tap Rec");
        phone.run("tap Data");
        Intent data = phone.activity().getIntent();
        assertTrue(data.getLongExtra("lnEndDate", 0) > data.getLongExtra("lnStartDate", 0));
    }

    @Test
    public void leavingWhileRecordingGoesOnUnderANotification() {
        Phone phone = recording();
        int n = rows().size();
        phone.run("home");
        // phone.services is keyed by service class name; the shadow gives the notification last
        // used to put the service in the foreground.
        ShadowService service = shadowOf(phone.services.get(C_Service.class.getName()).get());
        Notification note = service.getLastForegroundNotification();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bgNotifi), shadowOf(note).getContentText());
        assertEquals(Capture.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        phone.run("wait 2");
        // Two seconds away from the app add two rows, so sampling goes on in the background.
        assertEquals(n + 2, rows().size());
        phone.run("return");
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void noMagnetometerShowsTheSensorError() {
        String screen = capture(Sensor.TYPE_ACCELEROMETER).show();
        assertTrue(screen, screen.contains(RuntimeEnvironment.getApplication().getString(R.string.sensorErr)));
    }
}

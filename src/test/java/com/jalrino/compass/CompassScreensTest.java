/*
 * Runs Robolectric tests of the compass screens through Phone. They cover the first-start tutorial
 * and device test, the heading and gauge tabs, and the settings dialogs with their stored
 * preferences. They also cover the about page's links, tab flings with the ad view, and the quit
 * and rating dialogs. The static helpers here are imported by the other test classes too. Most
 * checks compare the text Phone.show renders; others read preferences, intents sent outside the
 * app, or the shadow state of drawables, the tone generator and the vibrator.
 */
package com.jalrino.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** First start, heading, gauge, settings, about, tabs, exit. */
@RunWith(RobolectricTestRunner.class)
public class CompassScreensTest {
    static Phone compass(int... sensors) {
        // Writing verN 3 and rec false before launch skips the first-start path, since passing the
        // device test leaves verN at 3 as well. commit writes at once, so the launch below already
        // sees these values.
        RecordingTest.prefs().edit().putInt("verN", 3).putBoolean("rec", false).commit();
        Phone phone = new Phone(sensors);
        phone.launch();
        return phone;
    }

    static void has(String screen, String... texts) {
        // The failure message carries the whole screen, so a missing text shows what was there
        // instead.
        for (String text : texts) assertTrue(text + " in\n" + screen, screen.contains(text));
    }

    /** The visible ImageView showing the given drawable */
    static ImageView image(Phone phone, int drawable) {
        for (View v : phone.visible(ImageView.class)) {
            ImageView i = (ImageView) v;
            // Matches by the resource id the drawable was created from, so a drawable made without
            // a resource id never matches. The first match in dialog-then-screen order wins.
            if (i.getDrawable() != null && shadowOf(i.getDrawable()).getCreatedFromResId() == drawable) return i;
        }
        return null;
    }

    static Phone toTest(Phone phone) {
        phone.launch();
        phone.run("tap Compass");
        // Four taps on > lead from the Welcome page to the Test page, the same count the
        // first-start test walks.
        for (int i = 0; i < 4; i++) phone.run("tap >");
        return phone;
    }

    /** OK on the calibration hint, then readings of a working magnetometer and accelerometer */
    static String passDeviceTest(Phone phone) {
        phone.run("tap OK");
        // The readings differ between the two rounds, z going from 40 to 41 and the accelerometer
        // from 9.8 to 9.7, so both sensors report live values. The final five-second wait lets the
        // device test end, where silent sensors would get the error dialog instead.
        phone.run("sensor magnetic 30 0 40");
        phone.run("sensor accelerometer 0 0 9.8");
        phone.run("wait 1");
        phone.run("sensor magnetic 30 0 41");
        phone.run("sensor accelerometer 0 0 9.7");
        return phone.run("wait 5");
    }

    @Test
    public void firstStartRunsTutorialAndDeviceTestThenCompass() {
        Phone phone = new Phone();
        // With no saved preferences, the launcher opens the splash activity first.
        assertTrue(phone.launch().startsWith("== TutorialCV"));
        String s = phone.run("tap Compass");
        // On the first tutorial page the back arrow is disabled, which show renders with the (off)
        // prefix.
        has(s, "== Tutorial", "Welcome", "(off) <");
        has(phone.run("tap >"), "Set the sensitivity");
        has(phone.run("fling left"), "Power saving");
        has(phone.run("tap <"), "Set the sensitivity");
        has(phone.run("fling right"), "Welcome");
        phone.run("tap >");
        phone.run("tap >");
        has(phone.run("tap >"), "Reminder");
        has(phone.run("tap >"), "== Test", "Before the test:");
        has(passDeviceTest(phone), "== Compass");
        // Passing the device test stores verN as 3, and the next launch goes straight to Compass.
        assertEquals(3, RecordingTest.prefs().getInt("verN", 0));
        assertTrue(phone.launch().startsWith("== Compass"));
    }

    @Test
    public void silentSensorsGiveTheErrorDialog() {
        Phone phone = toTest(new Phone());
        phone.run("tap OK");
        // With no sensor events during five seconds, the device test shows the error dialog.
        has(phone.run("wait 5"), "[dialog]", "A sensor gives no readings.", "Ignore", "Exit");
        has(phone.run("tap Ignore"), "== Compass");
        phone.run("home");
        // Clearing the preferences makes the next launch take the first-start path again, so the
        // Exit choice can be tested.
        RecordingTest.prefs().edit().clear().commit();
        toTest(phone);
        phone.run("tap OK");
        phone.run("wait 5");
        has(phone.run("tap Exit"), "== (app closed)");
    }

    @Test
    public void headingShowsWithDirectionAndOffset() {
        Phone phone = compass();
        has(phone.run("sensor orientation 100 0 0"), "Course 100° E");
        // Besides the East heading, the needle image carries an animation.
        assertNotNull(image(phone, R.drawable.ic_launcher_inhd).getAnimation());
        phone.run("wait 1");
        has(phone.run("sensor orientation 350 0 0"), "Course 350° N");
        phone.run("tap More");
        phone.run("tap True north offset");
        // Seek progress 75 shows an offset of 25. Afterwards 100° reads 100 + 25 = 125° SE, and
        // 350° wraps to 375 − 360 = 15° N.
        has(phone.run("seek 75"), "Offset: 25");
        phone.run("tap OK");
        phone.run("tap Compass");
        phone.run("wait 1");
        has(phone.run("sensor orientation 100 0 0"), "Course 125° SE");
        phone.run("wait 1");
        has(phone.run("sensor orientation 350 0 0"), "Course 15° N");
    }

    @Test
    public void headingWithoutOrientationSensorComesFromAccelerometerAndMagnetometer() {
        Phone phone = compass(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        phone.run("sensor magnetic 30 0 -40");
        // With no orientation sensor, the heading comes from the magnetic vector (30, 0, −40) and
        // gravity along z, giving 270° W.
        has(phone.run("sensor accelerometer 0 0 9.8"), "Course 270° W");
    }

    @Test
    public void gaugeShowsStrengthRangeHoldAndAlarm() {
        Phone phone = compass();
        phone.run("tap Gauge");
        // Strength is the vector length: √(30² + 40²) = 50 µT, which sits on the x 10 range.
        has(phone.run("sensor magnetic 30 0 40"), "Strength 50uT", "x 10");
        assertNotNull(image(phone, R.drawable.ic_launcher_nd).getAnimation());
        phone.run("wait 1");
        // 150 µT moves the display to the x 100 range, and 40 µT brings it back to x 10.
        has(phone.run("sensor magnetic 150 0 0"), "Strength 150uT", "x 100");
        phone.run("wait 1");
        has(phone.run("sensor magnetic 40 0 0"), "x 10");
        // The range button shows the lowest and highest strengths read so far, 40 and 150.
        has(phone.run("tap |<-->|"), "|<- 40uT, 150uT ->|");
        phone.run("tap Reset");
        phone.run("tap OK");
        phone.run("wait 1");
        // After Reset the range starts over and shows 40 to 45 once 45 is read.
        has(phone.run("sensor magnetic 45 0 0"), "|<- 40uT, 45uT ->|");
        // H holds the shown strength: with hold on, 60 µT still shows 45; with it off again, 60
        // shows.
        phone.run("tap H");
        phone.run("wait 1");
        has(phone.run("sensor magnetic 60 0 0"), "Strength 45uT");
        phone.run("tap H");
        has(phone.run("sensor magnetic 60 0 0"), "Strength 60uT");
        // The alarm image is absent at 60 µT and shows once 250 µT is read, together with a played
        // tone.
        assertNull(image(phone, R.drawable.ic_launcher_mye));
        phone.run("wait 1");
        phone.run("sensor magnetic 250 0 0");
        phone.run("wait 1");
        assertNotNull(image(phone, R.drawable.ic_launcher_mye));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator stays unused until Vibrate is chosen in the Alarm dialog; half a second
        // after returning to the gauge it has run for 100 ms.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        phone.run("tap More");
        phone.run("tap Alarm");
        phone.run("tap Vibrate");
        phone.run("tap OK");
        phone.run("tap Gauge");
        phone.run("wait 0.5");
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    static void assertNull(Object o) {
        // A local assertNull whose failure message shows the object's string form.
        assertTrue(String.valueOf(o), o == null);
    }

    @Test
    public void settingsComeBackAppliedAndSaved() {
        Phone phone = compass();
        phone.run("tap More");
        // The unit dialog opens as UnloadActivity with Auto range uT as its current pick.
        has(phone.run("tap Unit & range"), "== UnloadActivity", "pick Auto range uT");
        phone.run("pick 3");
        String s = phone.run("tap OK");
        has(s, "== Compass", "Sensitivity");
        phone.run("tap Gauge");
        // Item 3 switches to milligauss: the same 50 µT reading now shows as 500 mG, on the x 1000
        // range.
        has(phone.run("sensor magnetic 30 0 40"), "Strength 500mG", "x 1000");
        phone.run("tap More");
        phone.run("tap Language");
        phone.run("pick 4");
        phone.run("tap OK");
        // Item 4 of the language list sets the activity's language to de.
        assertEquals("de", ((Compass) phone.activity()).language);
        phone.run("tap Style");
        phone.run("pick 1");
        phone.run("tap OK");
        phone.run("tap Sensitivity");
        // Back out of the Sensitivity dialog returns to Compass with the Sensitivity entry still
        // there.
        has(phone.run("back"), "== Compass", "Sensitivity");
        phone.run("tap Sensitivity");
        phone.run("seek 20");
        phone.run("tap OK");
        phone.run("tap Alarm");
        has(phone.run("seek 50"), "Alarm threshold 500mG");
        phone.run("tap OK");
        phone.run("tap Recalibrate");
        has(phone.run("tap OK"), "toast: Recalibrate");
        phone.run("home");
        // Going home stores the settings: the unit, sensitivity 20 and alarm threshold 50 are read
        // back from the preferences.
        assertEquals("mG", RecordingTest.prefs().getString("gaussUnit", ""));
        assertEquals(20, RecordingTest.prefs().getInt("sensitivity", 0));
        assertEquals(50, RecordingTest.prefs().getInt("almThre", 0));
        phone.launch();
        // A fresh launch restores the language, and the style picked earlier shows as the out2
        // image on the compass tab.
        assertEquals("de", ((Compass) phone.activity()).language);
        phone.run("tap Compass");
        assertNotNull(image(phone, R.drawable.ic_launcher_out2));
    }

    @Test
    public void aboutOpensItsLinksAndTheManual() {
        Phone phone = compass();
        has(phone.run("tap More"), "Version 3.3.5");
        phone.run("tap Rate this app");
        assertEquals(Intent.ACTION_VIEW, last(phone).getAction());
        phone.run("tap Other apps");
        // Other apps opens a browser intent whose link carries lang=en.
        assertEquals("https://vendor.example/mobileApps/index?lang=en", last(phone).getDataString());
        phone.run("tap Share");
        assertEquals(Intent.ACTION_CHOOSER, last(phone).getAction());
        TextView feedback = (TextView) phone.find("Feedback");
        URLSpan[] links = ((Spanned) feedback.getText()).getSpans(0, feedback.length(), URLSpan.class);
        // The feedback text holds a mailto link as a URLSpan.
        assertTrue(links[0].getURL().startsWith("mailto:"));
        phone.run("tap About the magnetic field");
        WebView page = (WebView) phone.visible(WebView.class).get(0);
        // The magnetic-field page loads in a WebView inside the app instead of going outside.
        assertEquals("https://vendor.example/mobileApps/compass/earthMagnetic?lang=en", shadowOf(page).getLastLoadedUrl());
        phone.run("tap OK");
        // Manual reopens the tutorial at Welcome, and back returns to Compass.
        has(phone.run("tap Manual"), "== Tutorial", "Welcome");
        has(phone.run("back"), "== Compass");
    }

    static Intent last(Phone phone) {
        // The newest intent sent outside the app; it fails when none was sent.
        return phone.outside.get(phone.outside.size() - 1);
    }

    @Test
    public void flingsMoveBetweenTabsAndTheAdFollows() {
        Phone phone = compass();
        Compass c = (Compass) phone.activity();
        // A right fling on tab 0 stays there, and a left one moves to tab 1.
        phone.run("fling right");
        assertEquals(0, c.getTabHost().getCurrentTab());
        phone.run("fling left");
        assertEquals(1, c.getTabHost().getCurrentTab());
        c.getTabHost().setCurrentTab(2);
        // Switching tabs in code also gives the new view a TranslateAnimation.
        assertTrue(c.getTabHost().getCurrentView().getAnimation() instanceof TranslateAnimation);
        phone.run("fling left");
        // A left fling on tab 2 leaves the tab at 2.
        assertEquals(2, c.getTabHost().getCurrentTab());
        c.adLink = "https://vendor.example/ad";
        // With an ad link set, showAd places the ad view in adContainer; each right fling moves
        // it, to adContainer2 and then back.
        c.showAd(4);
        assertEquals(c.adContainer, c.adWebView.getParent());
        phone.run("fling right");
        assertEquals(c.adContainer2, c.adWebView.getParent());
        phone.run("fling right");
        assertEquals(c.adContainer, c.adWebView.getParent());
        phone.run("fling left");
        phone.run("back");
        phone.run("tap OK");
        phone.launch();
        // After back and OK close the app, a new launch returns to tab 1, the tab the last left
        // fling chose.
        assertEquals(1, ((Compass) phone.activity()).getTabHost().getCurrentTab());
    }

    @Test
    public void backAsksToQuitAndRatingFollowsWhenUnlocked() {
        Phone phone = compass();
        // Back on Compass asks before quitting.
        has(phone.run("back"), "[dialog]", "Quit?", "OK", "Cancel");
        has(phone.run("tap OK"), "== (app closed)");
        // With these stored values, confirming the quit leads to the rating dialog instead of
        // closing.
        RecordingTest.prefs().edit().putBoolean("KIi23sd", true).putInt("usCN", 1).putInt("LMF", 35).commit();
        phone.launch();
        phone.run("back");
        has(phone.run("tap OK"), "[dialog]", "Please rate this app");
        phone.run("pick 5");
        phone.run("tap >");
        // Five stars followed by > send a view intent outside the app.
        assertEquals(Intent.ACTION_VIEW, last(phone).getAction());
        // The same values are stored again, so this run starts from the same state as the last
        // one.
        RecordingTest.prefs().edit().putInt("usCN", 1).putInt("LMF", 35).commit();
        phone.launch();
        phone.run("back");
        phone.run("tap OK");
        phone.run("pick 2");
        // Two stars lead to a comment form instead, which ends with a thank-you toast.
        has(phone.run("tap >"), "Your comment");
        phone.run("type 1 The needle lags");
        has(phone.run("tap > Your comment"), "toast: Thank you for your comment");
    }
}

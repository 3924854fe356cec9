/*
 * Checks that a launch with no saved preferences opens the TutorialCV splash, whose logo shows the
 * app name and is visible.
 */
package com.jalrino.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void launcherWithoutSettingsOpensSplash() {
        Phone phone = new Phone();
        String screen = phone.launch();
        assertTrue(screen, screen.startsWith("== TutorialCV"));
        TextView logo = phone.activity().findViewById(R.id.cvLogo);
        assertEquals(phone.activity().getString(R.string.app_name), logo.getText().toString());
        assertTrue(logo.isShown());
    }
}

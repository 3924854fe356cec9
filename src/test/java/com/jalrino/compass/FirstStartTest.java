package com.jalrino.compass;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void launcherWithoutSettingsOpensSplash() {
        String screen = new Phone().launch();
        assertTrue(screen, screen.startsWith("== TutorialCV"));
        assertTrue(screen, screen.contains("Compass"));
    }
}

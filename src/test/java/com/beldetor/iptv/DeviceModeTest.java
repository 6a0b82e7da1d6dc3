/*
 * Checks that DeviceMode reports an automatic mode taken from the device configuration until a
 * mode is saved in preferences, after which the saved choice decides isTv and isMobile.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceModeTest {
    /**
     * Robolectric's application, used for the configuration-based checks; the saved choice goes
     * through Screens.prefs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneFollowsAutoModeUntilAChoiceIsSaved() {
        assertFalse(DeviceMode.isSelected(prefs()));
        assertEquals("mobile", DeviceMode.autoMode(app));
        assertTrue(DeviceMode.isMobile(app));
        // Saving "tv" on a phone overrides the automatic "mobile".
        DeviceMode.save(prefs(), "tv");
        assertTrue(DeviceMode.isSelected(prefs()));
        assertTrue(DeviceMode.isTv(app));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionFollowsAutoModeUntilAChoiceIsSaved() {
        assertEquals("tv", DeviceMode.autoMode(app));
        assertTrue(DeviceMode.isTv(app));
        DeviceMode.save(prefs(), "mobile");
        assertTrue(DeviceMode.isMobile(app));
    }
}

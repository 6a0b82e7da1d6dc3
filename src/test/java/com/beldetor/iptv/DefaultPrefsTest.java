/*
 * Checks that DefaultPrefs.ensure fills in only missing keys, leaves stored values untouched even
 * when empty, and writes none of the markers that record device choice, panel sync or section
 * switches.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultPrefsTest {
    @Test
    public void fillsOnlyAbsentKeysAndNeverTheFirstRunMarkers() {
        // A stored PIN and a stored empty carousel URL must both survive, so presence, not
        // emptiness, decides what gets filled.
        prefs().edit().putString("adult_pin", "4321").putString("home_carousel_url", "").commit();
        DefaultPrefs.ensure(prefs());
        assertEquals("4321", prefs().getString("adult_pin", null));
        assertEquals("", prefs().getString("home_carousel_url", null));
        assertEquals("normal", prefs().getString("buffer_mode", null));
        assertEquals("system", prefs().getString("live_dns_provider", null));
        // ensure must not count as choosing a device mode.
        assertFalse(DeviceMode.isSelected(prefs()));
        // None of these keys may be written by ensure; the assertion message names any that is
        // found.
        for (String key : new String[]{"last_panel_sync_ms", "live_sources_json", "panel_config_url",
                "adult_pin_local_override", "fixed_username_enabled", "section_tv_enabled"}) {
            assertFalse(key, prefs().contains(key));
        }
    }
}

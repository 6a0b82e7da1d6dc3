/*
 * Checks ChannelPrefs' per-user storage: ordered ID lists, and the last TV channel that decides
 * whether TV resumes on start.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelPrefsTest {
    @Test
    public void idListsKeepOrderPerUserAndKey() {
        // IDs with a source prefix such as "src2:3" must survive alongside plain numeric IDs, in
        // their saved order.
        ChannelPrefs.saveIds(prefs(), "recent_channels", "ana", Arrays.asList("7", "src2:3", "1"));
        List<String> ids = ChannelPrefs.loadIds(prefs(), "recent_channels", "ana");
        assertEquals(Arrays.asList("7", "src2:3", "1"), ids);
        // The returned list accepts insertion, so callers can prepend to it before saving.
        ids.add(0, "9");
        // Lists are kept per user and per key; other users and other keys start empty.
        assertTrue(ChannelPrefs.loadIds(prefs(), "recent_channels", "beto").isEmpty());
        assertTrue(ChannelPrefs.loadIds(prefs(), "favorite_channels", "ana").isEmpty());
        // The stored key is the list name plus "_" plus the user; unreadable JSON loads as an
        // empty list instead of throwing.
        prefs().edit().putString("recent_channels_beto", "not json").commit();
        assertTrue(ChannelPrefs.loadIds(prefs(), "recent_channels", "beto").isEmpty());
    }

    @Test
    public void lastChannelDecidesTvResumeAndIsClearedOnlyForItsOwnStream() {
        assertFalse(ChannelPrefs.shouldResumeTv(prefs(), "ana"));
        ChannelPrefs.saveLastTvState(prefs(), "ana", "all", new XtreamClient.Channel("7", "Canal 7", "3", ""));
        assertTrue(ChannelPrefs.shouldResumeTv(prefs(), "ana"));
        assertFalse(ChannelPrefs.shouldResumeTv(prefs(), "beto"));

        // Clearing with a stream ID that is not the saved one ("99" against "7") leaves the resume
        // state in place.
        ChannelPrefs.clearLastChannel(prefs(), "ana", "99");
        assertTrue(ChannelPrefs.shouldResumeTv(prefs(), "ana"));
        // Disabling the TV section suppresses resume even though a last channel is stored;
        // removing the flag restores it.
        prefs().edit().putBoolean(AppConfig.PREF_SECTION_TV_ENABLED, false).commit();
        assertFalse(ChannelPrefs.shouldResumeTv(prefs(), "ana"));
        prefs().edit().remove(AppConfig.PREF_SECTION_TV_ENABLED).commit();
        ChannelPrefs.clearLastChannel(prefs(), "ana", "7");
        assertFalse(ChannelPrefs.shouldResumeTv(prefs(), "ana"));
    }
}

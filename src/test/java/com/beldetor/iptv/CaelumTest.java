/*
 * Checks that a login whose user name is an email address is served from the "caelum" content
 * source: it preloads live, movie and series data and refuses a wrong password with the source's
 * own message. Each test starts the server from StubServer, empties PreloadCache, and stores the
 * credentials in preferences under ServicePrefs.PRIMARY. It then builds MainActivity,
 * PreloadActivity, ChannelsActivity or PlayerActivity through Robolectric and reads the outcome
 * from preferences, PreloadCache, intent extras or private fields. The qualifier fixes a 960x540dp
 * screen for every test.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.open;
import static com.beldetor.iptv.Screens.prefs;
import static com.beldetor.iptv.Screens.views;
import static com.beldetor.iptv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class CaelumTest {
    private static final String USER = "cliente@caelum.example";

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        // Emptying the cache keeps data preloaded by an earlier test from answering this test's
        // cache lookups.
        PreloadCache.clear();
    }

    @Test
    public void anEmailLoginUsesCaelumAndPreloadsLiveMoviesAndSeries() {
        // The correct password; the login runs by itself once MainActivity is set up with saved
        // credentials.
        login("cielo2024");
        open(HomeActivity.class);
        assertEquals("caelum", prefs().getString("content_source", ""));
        assertEquals("31/12/2099", prefs().getString("account_expiration", ""));
        // The live cache key is built from the chosen live server, so it must be derived from the
        // same preferences the app used.
        String server = ServerPrefs.liveServer(prefs());
        // Index 1 is the second preloaded channel; the same URL is expected again when that
        // channel is played in the last test.
        assertEquals("http://iptv.example/live/demo/demo123/1002.ts",
                PreloadCache.getLive(LiveSources.cacheKey(prefs(), server), USER, "cielo2024").channels.get(1).directUrl);
        assertEquals("El Ultimo Faro", PreloadCache.getCatalog("movies", ServerPrefs.vodServer(prefs()), USER, "cielo2024").items.get(0).name);
        XtreamClient.ContentItem series = PreloadCache.getCatalog("series", ServerPrefs.vodServer(prefs()), USER, "cielo2024").items.get(0);
        // Index 2 is the third episode of the first preloaded series.
        assertEquals("http://iptv.example/series/demo/demo123/30021.mp4", series.episodes.get(2).directUrl);
    }

    @Test
    public void aWrongCaelumPasswordIsRefusedWithItsMessage() {
        MainActivity login = login("otra");
        TextView status = ReflectionHelpers.getField(login, "statusText");
        // The status text is filled asynchronously, so the test polls until the "TV:" prefix
        // appears before comparing the whole message.
        waitFor(0, () -> status.getText().toString().startsWith("TV:"));
        assertEquals("TV: Usuario o contraseña incorrectos.", status.getText().toString());
        // A refused login must not move on to any other screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withTvOffACaelumLoginIsStillCheckedForMoviesAndSeries() {
        // Mobile mode is saved explicitly, so the device-mode choice is already made when the
        // screens open.
        DeviceMode.save(prefs(), "mobile");
        // Turning the TV section off and blanking the panel URL shows that the movies/series check
        // still runs and refuses the account.
        prefs().edit().putString("panel_config_url", "").putBoolean("section_tv_enabled", false).commit();
        Robolectric.buildActivity(PreloadActivity.class, new Intent().putExtra("username", USER).putExtra("password", "otra")).setup();
        MainActivity login = open(MainActivity.class);
        // The refusal comes back to MainActivity as the "reason" extra, prefixed with the
        // movies/series label rather than "TV:".
        assertEquals("Peliculas/series: Usuario o contrase\u00f1a incorrectos.", login.getIntent().getStringExtra("reason"));
    }

    @Test
    public void aCaelumChannelPlaysItsOwnUrlThroughCaelumPlayback() {
        // The credentials go into the same editor as content_source, so one commit stores both
        // before ChannelsActivity reads them.
        SharedPreferences.Editor editor = prefs().edit().putString("content_source", "caelum");
        ServicePrefs.saveCredentials(editor, ServicePrefs.PRIMARY, USER, "cielo2024");
        editor.commit();
        ChannelsActivity tv = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        // The second ListView in the layout holds the channels; the first holds the groups.
        ListView channels = views(tv.getWindow().getDecorView(), ListView.class).get(1);
        // The channel list loads asynchronously; four rows means the caelum live list has arrived.
        waitFor(0, () -> channels.getCount() == 4);
        // Position 1 is the second channel, whose direct URL was also asserted after preloading.
        channels.performItemClick(null, 1, 1);
        Intent play = shadowOf(tv).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        assertEquals("http://iptv.example/live/demo/demo123/1002.ts", ReflectionHelpers.getField(player, "streamUrl"));
        // Polls until the player reports that playback began, not just that it was handed the URL.
        waitFor(0, () -> ReflectionHelpers.<Boolean>getField(player, "playbackStarted"));
    }

    /** MainActivity's own start: the saved credentials log in by themselves. */
    private MainActivity login(String password) {
        SharedPreferences.Editor editor = prefs().edit();
        ServicePrefs.saveCredentials(editor, ServicePrefs.PRIMARY, USER, password);
        editor.commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}

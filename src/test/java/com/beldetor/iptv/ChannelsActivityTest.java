/*
 * Exercises ChannelsActivity with the demo account on the server from StubServer, after remote
 * configuration has been fetched into preferences. The screen has two ListViews: groups first,
 * channels second. Tests compare their rows as "|"-joined text. Channels are played by clicking
 * rows and following the started intent into PlayerActivity, VlcPlayerActivity, VodPlayerActivity
 * or LpfWebActivity. Results from PlayerActivity are fed back with receiveResult. The PIN dialog,
 * event listings, the YouTube folder, and the retry sequence for a failing stream are driven
 * through the main looper and the shadow dialogs.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.click;
import static com.beldetor.iptv.Screens.find;
import static com.beldetor.iptv.Screens.prefs;
import static com.beldetor.iptv.Screens.views;
import static com.beldetor.iptv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class ChannelsActivityTest {
    @Before
    public void setUp() {
        StubServer.ensureStarted();
        PreloadCache.clear();
        prefs().edit().putString("username", "demo").putString("password", "demo123").commit();
        // Forcing the fetch writes the server's configuration into preferences before any screen
        // reads it.
        RemoteConfigClient.fetchAndApply(prefs(), true);
    }

    @Test
    public void homeOpensTvOnTheLastGroupWithTheServersCategoriesAndChannels() {
        // The saved group is "category:tv1:2" with channel "tv1:1012", so the screen must reopen
        // on that category with that channel selected.
        ChannelPrefs.saveLastTvState(prefs(), "demo", "category:tv1:2", new XtreamClient.Channel("tv1:1012", "Fútbol Total", "tv1:2", ""));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(find(home, "TV en vivo"));
        ChannelsActivity tv = open(shadowOf(home).getNextStartedActivity());
        assertEquals("Todos|Recientes|Favoritos|Fútbol en vivo|LPF Play|Noticias|Deportes|Deportes (respaldo)|Infantiles|Adultos +18  \uD83D\uDD12|", texts(list(tv, 0)));
        // Numbers come from the full channel list, so within a category they are not consecutive
        // from 1.
        assertEquals("3. Deportes 1|4. Fútbol Total|", texts(list(tv, 1)));
        // Position 1 is the saved last channel, Fútbol Total.
        assertEquals(1, list(tv, 1).getSelectedItemPosition());
        clickRow(list(tv, 0), "Todos");
        assertEquals("1. Noticias 24|2. Canal Ciudad|3. Deportes 1|4. Fútbol Total|5. Deportes 1|6. Fútbol Total|7. Kids TV|8. Noche Privada  \uD83D\uDD12|", texts(list(tv, 1)));
    }

    @Test
    public void aChannelPlaysItsLiveUrlInTheInternalPlayerOrInVlc() {
        ChannelsActivity tv = open(tvIntent());
        clickRow(list(tv, 1), "Noticias 24");
        Intent play = shadowOf(tv).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        assertEquals("http://iptv.example:80/live/demo/demo123/1001.ts", ReflectionHelpers.getField(player, "streamUrl"));
        // Only the preference changes; the same row then goes to VLC, with the URL passed as the
        // stream_url extra.
        prefs().edit().putString("tv_player", "vlc").commit();
        clickRow(list(tv, 1), "Noticias 24");
        play = shadowOf(tv).getNextStartedActivity();
        assertEquals(VlcPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://iptv.example:80/live/demo/demo123/1001.ts", play.getStringExtra("stream_url"));
    }

    @Test
    public void theAdultCategoryOpensOnlyWithThePin() {
        ChannelsActivity tv = open(tvIntent());
        clickRow(list(tv, 0), "Adultos");
        // Idling lets the click post the PIN dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText pin = (EditText) shadowOf(dialog).getView();
        pin.setText("1234");
        // 1234 is refused: the dialog stays and the channel list is unchanged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(texts(list(tv, 1)).startsWith("1. Noticias 24"));
        pin.setText("0000");
        // 0000 unlocks the category, which then shows only the adult channel with its full-list
        // number 8.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("8. Noche Privada|", texts(list(tv, 1)));
        clickRow(list(tv, 1), "Noche Privada");
        Intent play = shadowOf(tv).getNextStartedActivity();
        // Both flags must reach the player, so it knows the channel is adult and already unlocked.
        assertTrue(play.getBooleanExtra("adult_unlocked", false) && play.getBooleanExtra("channel_adult", false));
    }

    @Test
    public void thePlayerZapsAndItsNewFavouriteShowsUnderFavoritosOnReturn() {
        ChannelsActivity tv = open(tvIntent());
        clickRow(list(tv, 0), "Deportes");
        clickRow(list(tv, 1), "Deportes 1");
        Intent play = shadowOf(tv).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // Channel up from Deportes 1 moves to the next channel in that group, whose stream ID is
        // 1012.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals("http://iptv.example:80/live/demo/demo123/1012.ts", ReflectionHelpers.getField(player, "streamUrl"));
        // Holding DPAD_CENTER for 1200 ms of looper time before the key-up is a long press, which
        // marks the channel as a favourite.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        player.onBackPressed();
        // Hands the player's result back to ChannelsActivity, as Android would after back.
        shadowOf(tv).receiveResult(play, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        // The channel list follows the zap: position 1 is Fútbol Total in the Deportes group.
        assertEquals(1, list(tv, 1).getSelectedItemPosition());
        clickRow(list(tv, 0), "Favoritos");
        assertEquals("4. Fútbol Total|", texts(list(tv, 1)));
    }

    @Test
    public void homesBannerOpensTheSpecialCategory() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(find(home, "Todos los partidos del fin de semana"));
        ChannelsActivity tv = open(shadowOf(home).getNextStartedActivity());
        // The banner's category orders channels by its own rule, so numbers 3, 5, 4, 6 alternate
        // between the two servers.
        assertEquals("3. Deportes 1|5. Deportes 1|4. Fútbol Total|6. Fútbol Total|", texts(list(tv, 1)));
    }

    @Test
    public void lpfEventsPlayDirectOrOpenTheOfficialSite() {
        ChannelsActivity tv = open(tvIntent());
        clickRow(list(tv, 0), "LPF Play");
        // Events load asynchronously; two rows means the event list has arrived.
        waitFor(0, () -> list(tv, 1).getCount() == 2);
        clickRow(list(tv, 1), "Rosario Central");
        Intent play = shadowOf(tv).getNextStartedActivity();
        // The first event has a stream, so it plays in VodPlayerActivity with a web fallback URL
        // and a referer header.
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://www.lpfplay.com/media/evento.m3u8", play.getStringExtra("stream_url"));
        assertEquals("https://www.lpfplay.com/player/events/evento-1", play.getStringExtra("fallback_web_url"));
        assertEquals(LpfPlayClient.REFERER, play.getStringExtra("http_referer"));
        clickRow(list(tv, 1), "Boca Juniors");
        // The second event has only a page, so LpfWebActivity opens it.
        Intent web = shadowOf(tv).getNextStartedActivity();
        assertEquals(LpfWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.lpfplay.com/player/events/evento-2", web.getStringExtra("url"));
    }

    @Test
    public void aYoutubeEntryThatAnAppOpensIsStoredSoHomeReopensItsFolder() {
        prefs().edit().putBoolean("youtube_enabled", true).putString("youtube_folder_name", "LMZ Tube")
                .putString("youtube_channels_json", "[{\"name\":\"Cocina\",\"url\":\"https://www.youtube.com/@cocina\"}]").commit();
        ChannelsActivity tv = open(tvIntent());
        clickRow(list(tv, 0), "LMZ Tube");
        // With activity checking on, the implicit view intent resolves to nothing, so the app
        // shows a toast and stores no return group.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(list(tv, 1), "Cocina");
        assertEquals("No hay app para abrir este canal", ShadowToast.getTextOfLatestToast());
        // A fresh HomeActivity starts nothing, proving no return state was saved on failure.
        assertNull(shadowOf(Robolectric.buildActivity(HomeActivity.class).setup().get()).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        clickRow(list(tv, 1), "Cocina");
        // Once the intent can start, the entry's URL is the intent data and the folder ID is saved
        // for the return.
        assertEquals("https://www.youtube.com/@cocina", shadowOf(tv).getNextStartedActivity().getDataString());
        assertEquals("youtube", prefs().getString("youtube_return_group_id", ""));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tv = open(shadowOf(home).getNextStartedActivity());
        // Home reopens TV on the saved folder and then clears the stored ID, so this happens only
        // once.
        assertEquals("Cocina|", texts(list(tv, 1)));
        assertEquals("", prefs().getString("youtube_return_group_id", ""));
    }

    @Test
    public void thePlayerRetriesAFailingStreamThenShowsItsDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("server", "http://iptv.example:80").putExtra("username", "demo")
                .putExtra("password", "demo123").putExtra("stream_id", "9999").putExtra("title", "Caido");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Seconds of looper time to idle after each attempt: 2, 5, 10, 10 and 10, 37 in all.
        int[] backoff = {2, 5, 10, 10, 10};
        for (int attempt = 1; attempt <= 5; attempt++) {
            String counter = "Reconectando... " + attempt + "/5";
            // The counter text must read attempt/5 before the test advances time for the next
            // retry.
            waitFor(0, () -> counter.equals(((TextView) ReflectionHelpers.getField(player, "reconnectText")).getText().toString()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backoff[attempt - 1]));
        }
        waitFor(0, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // After the fifth attempt fails, the player gives up and shows this dialog.
        assertEquals("No se pudo reconectar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private ChannelsActivity open(Intent intent) {
        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class, intent).setup().get();
        // Groups load asynchronously; the test proceeds once the group list has rows.
        waitFor(0, () -> list(activity, 0).getCount() > 0);
        return activity;
    }

    private Intent tvIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ChannelsActivity.class);
    }

    private static ListView list(Activity activity, int index) {
        // Index 0 is the group list and index 1 the channel list, in layout order.
        return views(activity.getWindow().getDecorView(), ListView.class).get(index);
    }

    private static String text(ListView list, int position) {
        // Builds a fresh row through the adapter with no recycled view and reads its second child,
        // which holds the label.
        return ((TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(1)).getText().toString();
    }

    private static String texts(ListView list) {
        StringBuilder out = new StringBuilder();
        // Each row is followed by "|", so two rows "a" and "b" give "a|b|".
        for (int i = 0; i < list.getCount(); i++) out.append(text(list, i)).append('|');
        return out.toString();
    }

    /**
     * Clicks the first row whose label contains the name as a substring; if none matches, the test
     * fails and lists the rows it saw.
     */
    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text(list, i).contains(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(name + " not in " + texts(list));
    }
}

/*
 * Drives CatalogActivity for movies and series the way a user reaches it from HomeActivity, using
 * the demo account on the server from StubServer. The tests follow each intent the catalog starts
 * into detail screens and players. The vod_player preference decides whether VlcPlayerActivity or
 * VodPlayerActivity is started, and the tests switch it mid-flow. Helpers read the Tile titles of
 * the first GridView, click grid positions, and build each started activity from the class named
 * in its intent, so the test runs whatever screen the app chose. Favourites, recents and resume
 * positions are checked after the catalog or series screen is paused and resumed.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.click;
import static com.beldetor.iptv.Screens.find;
import static com.beldetor.iptv.Screens.prefs;
import static com.beldetor.iptv.Screens.views;
import static com.beldetor.iptv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {
    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted();
        prefs().edit().putString("username", "demo").putString("password", "demo123").commit();
    }

    @Test
    public void moviesByCategoryAdultPinDetailFavouriteAndBothPlayersWithVlcSeeking() throws Exception {
        ActivityController<CatalogActivity> catalog = fromHome("Peliculas");
        Activity screen = catalog.get();
        // All five movies, in the order the grid lists them when no category is selected.
        List<String> all = List.of("El Último Tren", "Persecución en Rosario", "Mi Suegra y Yo", "Vacaciones en Mar del Plata", "Glaciares");
        assertEquals(all, tiles(screen));
        // The adult category asks for a PIN; 1234 is refused with a toast and the dialog stays
        // open until dismissed.
        click(find(screen, "\uD83D\uDD12 Adultos +18"));
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        views(pin.getWindow().getDecorView(), EditText.class).get(0).setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("PIN incorrecto", ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isShowing());
        pin.dismiss();
        // Dismissing the PIN dialog leaves the unfiltered list in place.
        assertEquals(all, tiles(screen));
        click(find(screen, "Comedia"));
        assertEquals(List.of("Mi Suegra y Yo", "Vacaciones en Mar del Plata"), tiles(screen));

        // After the Comedia filter, position 0 is the first comedy.
        Activity detail = start(open(screen, 0)).get();
        // The synopsis loads asynchronously, so the test waits for it before pressing buttons.
        waitFor(() -> find(detail, "Una visita de una semana que dura un año.") != null);
        // Marks the movie as a favourite, which the Favoritos filter confirms at the end.
        click(find(detail, "\u2661"));
        click(find(detail, "Reproducir"));
        // With vod_player not set, the detail screen starts the VLC player.
        Intent vlc = shadowOf(detail).getNextStartedActivity();
        assertEquals(VlcPlayerActivity.class.getName(), vlc.getComponent().getClassName());
        Activity vlcPlayer = start(vlc).get();
        TextView duration = ReflectionHelpers.getField(vlcPlayer, "durationView");
        TextView time = ReflectionHelpers.getField(vlcPlayer, "timeView");
        // A reported duration of 01:00 means the 60-second test stream has been opened.
        waitFor(() -> duration.getText().toString().equals("01:00"));
        int before = seconds(time);
        ReflectionHelpers.<View>getField(vlcPlayer, "forwardButton").performClick();
        // The forward button adds 10 seconds; the delta of 1 allows for a clock tick between
        // readings.
        assertEquals(before + 10, seconds(time), 1);
        // Switching the preference changes which player the same detail screen starts, with no
        // need to rebuild it.
        prefs().edit().putString("vod_player", "internal").commit();
        click(find(detail, "Reproducir"));
        Activity exo = start(shadowOf(detail).getNextStartedActivity()).get();
        assertEquals(VodPlayerActivity.class, exo.getClass());
        waitFor(() -> find(exo, "Fin de reproduccion") != null);

        // Pausing and resuming makes the catalog reread favourites saved by the detail screen.
        catalog.pause().resume();
        click(find(screen, "Favoritos"));
        // The single favourite tile carries a marker prefix before its title.
        assertEquals(List.of("\u2605 Mi Suegra y Yo"), tiles(screen));
    }

    @Test
    public void seriesSeasonsEpisodesAutoAdvanceInBothPlayersRecentAndContinue() throws Exception {
        ActivityController<CatalogActivity> catalog = fromHome("Series");
        assertEquals(List.of("La Estancia"), tiles(catalog.get()));
        ActivityController<Activity> series = start(open(catalog.get(), 0));
        Activity episodes = series.get();
        waitFor(() -> find(episodes, "Temporada 2") != null);
        click(find(episodes, "Temporada 2"));
        // Selecting a season replaces the grid with that season's numbered episodes.
        assertEquals(List.of("1. La vuelta", "2. Cosecha"), tiles(episodes));
        click(find(episodes, "Temporada 1"));
        assertEquals(List.of("1. La herencia", "2. El pozo"), tiles(episodes));

        prefs().edit().putString("vod_player", "internal").commit();
        // Opening episode 1 in the internal player should auto-advance to "El pozo" and play it to
        // the end.
        ActivityController<Activity> exo = start(open(episodes, 0));
        waitFor(() -> find(exo.get(), "El pozo") != null && find(exo.get(), "Fin de reproduccion") != null);
        // Destroying the player and resuming the catalog is what records the series under
        // Recientes.
        exo.pause().stop().destroy();
        catalog.pause().resume();
        click(find(catalog.get(), "Recientes"));
        assertEquals(List.of("La Estancia"), tiles(catalog.get()));

        prefs().edit().putString("vod_player", "vlc").commit();
        // The same first episode, now through VLC.
        ActivityController<Activity> vlc = start(open(episodes, 0));
        assertEquals(VlcPlayerActivity.class, vlc.get().getClass());
        // The VLC player must also advance to the second episode's file.
        waitFor(500, () -> ReflectionHelpers.<String>getField(vlc.get(), "streamUrl").endsWith("/30012.mp4"));
        // Letting 60 seconds of looper time pass moves the position past 60000 ms, so the later
        // resume offer has a stored position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        vlc.pause();
        // Resuming the series screen makes it show the "Continuar" button for the episode left
        // playing.
        series.pause().resume();
        click(find(episodes, "Continuar T1 E2"));
        Intent resume = shadowOf(episodes).getNextStartedActivity();
        // episode_index is zero-based, so 1 is T1 E2.
        assertEquals(1, resume.getIntExtra("episode_index", -1));
        assertTrue(resume.getLongExtra("start_position_ms", 0) >= 60000);
    }

    @Test
    public void leavingEitherPlayerBeforeFifteenSecondsKeepsTheStoredPosition() {
        String url = "http://iptv.example:80/movie/demo/demo123/2001.mp4";
        // Both players store a position under this key, derived from the content type and the URL.
        String key = ResumePrefs.playbackPositionKey("vod", url);
        for (Class<? extends Activity> player : List.of(VodPlayerActivity.class, VlcPlayerActivity.class)) {
            // The 1,200,000 ms (20 minute) value is restored before each player, so each one is
            // tested on its own.
            prefs().edit().putLong(key, 1_200_000L).commit();
            // Setup followed at once by pause through destroy plays far less than fifteen seconds,
            // so the stored position must not be overwritten.
            Robolectric.buildActivity(player, new Intent().putExtra("stream_url", url).putExtra("content_type", "vod"))
                    .setup().pause().stop().destroy();
            assertEquals(1_200_000L, prefs().getLong(key, 0));
        }
    }

    /**
     * Builds HomeActivity, clicks the section label, and builds CatalogActivity from the intent
     * Home started. It waits until the grid has tiles, because the catalog loads asynchronously.
     */
    private ActivityController<CatalogActivity> fromHome(String section) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(find(home, section));
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        waitFor(() -> !tiles(catalog.get()).isEmpty());
        return catalog;
    }

    /**
     * Clicks the tile at the given position in the first GridView and returns the intent this
     * started, or null if nothing was started.
     */
    private static Intent open(Activity activity, int position) {
        GridView grid = views(activity.getWindow().getDecorView(), GridView.class).get(0);
        grid.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /**
     * Parses an "mm:ss" label into seconds; for example "01:05" gives 1*60+5 = 65.
     */
    private static int seconds(TextView time) {
        String[] minutesAndSeconds = time.getText().toString().split(":");
        return Integer.parseInt(minutesAndSeconds[0]) * 60 + Integer.parseInt(minutesAndSeconds[1]);
    }

    /**
     * Every grid item is cast to CatalogActivity.Tile, so an adapter holding another type would
     * throw ClassCastException.
     */
    private static List<String> tiles(Activity activity) {
        GridView grid = views(activity.getWindow().getDecorView(), GridView.class).get(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) titles.add(((CatalogActivity.Tile) grid.getItemAtPosition(i)).title);
        return titles;
    }
}

/*
 * Each test builds HomeActivity after a preload with the demo account and then acts on it. Some
 * tests check what Home displays. Others click its buttons and check the screen, toast, dialog or
 * preference that follows. The cache is cleared first, so every test starts from an empty preload.
 * The fixed landscape 800x450dp qualifier is the same for all tests.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.click;
import static com.beldetor.iptv.Screens.find;
import static com.beldetor.iptv.Screens.open;
import static com.beldetor.iptv.Screens.prefs;
import static com.beldetor.iptv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home's jobs, reached as the app reaches it: the start with a typed account, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class HomeActivityTest {
    @Before
    public void startServer() {
        stubserver.StubServer.ensureStarted();
        PreloadCache.clear();
    }

    /**
     * Saves mobile mode and runs PreloadActivity with the demo account to fill the cache, then
     * opens the activity that preload leads to as HomeActivity.
     */
    private static HomeActivity home() {
        DeviceMode.save(prefs(), "mobile");
        Robolectric.buildActivity(PreloadActivity.class,
                new Intent().putExtra("username", "demo").putExtra("password", "demo123")).setup();
        return open(HomeActivity.class);
    }

    @Test
    public void homeShowsTheLatestAddition() {
        HomeActivity home = home();
        waitFor(() -> find(home, "Tres hermanas heredan un campo") != null);
        assertNotNull(find(home, "La Estancia"));
    }

    @Test
    public void homeShowsTheCarouselFeedWhenTheAccountsCatalogsGiveNothing() {
        // Forcing the remote configuration supplies the carousel feed that Home falls back to for
        // this account.
        RemoteConfigClient.fetchAndApply(prefs(), true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("username", "vencido").putExtra("password", "vencido123")).setup().get();
        // Any one of the three feed titles is accepted, since Home may show any of them first.
        waitFor(() -> Stream.of("Estreno de la", "Nueva temporada", "Cl\u00e1sico del").anyMatch(text -> find(home, text) != null));
    }

    @Test
    public void actualizarReloadsTheContent() {
        HomeActivity home = home();
        // The cache is emptied after Home has loaded, so a filled series catalog can only come
        // from the Actualizar reload.
        PreloadCache.clear();
        click(find(home, "Actualizar"));
        waitFor(() -> "Contenido actualizado".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(PreloadCache.getCatalog("series", "http://iptv.example:80", "demo", "demo123"));
    }

    @Test
    public void switchingServiceStartsAgainOnTheOtherServer() {
        // Switching service confirms with a toast, after which preload and login run again.
        click(find(home(), "SERVIDOR 2"));
        assertEquals("Servicio: SERVIDOR 2", ShadowToast.getTextOfLatestToast());
        open(PreloadActivity.class);
        open(MainActivity.class);
        // After that restart, the live server is the second server's host.
        assertEquals("http://iptv2.example:80", ServerPrefs.liveServer(prefs()));
    }

    @Test
    public void salirClosesTheAppAfterExitPrompt() {
        HomeActivity home = home();
        click(find(home, "SALIDA"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(find(prompt.getWindow().getDecorView(), "Queres salir de LIKE-Ibo2?"));
        // Confirming the exit prompt finishes Home.
        click(find(prompt.getWindow().getDecorView(), "OK"));
        assertTrue(home.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeOpensEachSectionsScreen() {
        HomeActivity home = home();
        // Each row holds a button label, the screen it must open, and the catalog_type extra
        // expected (null for screens that are not catalogs).
        Object[][] sections = {{"TV en vivo", ChannelsActivity.class, null}, {"Peliculas", CatalogActivity.class, "movies"},
                {"Series", CatalogActivity.class, "series"}, {"Ajustes", SettingsActivity.class, null}};
        for (Object[] section : sections) {
            click(find(home, (String) section[0]));
            Activity screen = open((Class<? extends Activity>) section[1]);
            assertFalse(screen.isFinishing());
            assertEquals(section[2], screen.getIntent().getStringExtra("catalog_type"));
        }
    }
}

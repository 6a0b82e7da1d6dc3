/*
 * Robolectric tests that build PreloadActivity or MainActivity, act through the Screens helpers,
 * then check prefs, PreloadCache, DownloadManager requests or the next screen. Flows move between
 * screens with open, which waits for the next started activity and builds it.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.click;
import static com.beldetor.iptv.Screens.find;
import static com.beldetor.iptv.Screens.open;
import static com.beldetor.iptv.Screens.prefs;
import static com.beldetor.iptv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start, the panel sync, the update prompt and the login, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class StartAndLoginTest {
    @Before
    public void startServer() {
        stubserver.StubServer.ensureStarted();
        // Clearing keeps a catalog cached by an earlier test from satisfying the movie count
        // checked after login.
        PreloadCache.clear();
    }

    @Test
    public void firstStartAsksTheDeviceModeThenSyncsThePanelAndOpensLogin() {
        // No mode is saved yet, so the start asks for one. Choosing Celular saves mobile and leads
        // to login, by which time the panel's live server is stored.
        Activity start = Robolectric.buildActivity(PreloadActivity.class).setup().get();
        assertNotNull(find(start, "\u00bfD\u00f3nde vas a usarla?"));
        click(find(start, "Celular"));
        assertTrue(DeviceMode.isSelected(prefs()) && DeviceMode.isMobile(start));
        MainActivity login = open(MainActivity.class);
        assertEquals("http://iptv.example:80", prefs().getString("live_server_url", ""));
        waitFor(() -> find(login, "Ingrese sus datos para continuar.") != null);
        assertNotNull(find(login, "Entrar"));
    }

    @Test
    public void panelSyncAppliesServersBrandingAndSections() {
        // Series is switched off locally first, so seriesEnabled being true afterwards shows the
        // panel's sections replaced it.
        prefs().edit().putBoolean("section_series_enabled", false).commit();
        // The call must finish the sync before returning, since its values are checked right
        // after.
        assertTrue(RemoteConfigClient.fetchAndApply(prefs(), true).fetched);
        assertEquals("http://iptv.example:80", ServerPrefs.vodServer(prefs()));
        assertEquals("http://iptv2.example:80", ServicePrefs.serviceServer(prefs(), ServicePrefs.SECONDARY));
        assertEquals("https://panel.example/app/uploads/logo.png", prefs().getString(AppConfig.PREF_REMOTE_LOGO_URL, ""));
        assertEquals("Renovaciones: WhatsApp 11 5555-0000", prefs().getString("seller_contact_text", ""));
        assertTrue(FeatureVisibility.seriesEnabled(prefs()));
        assertEquals("F\u00fatbol en vivo", SpecialCategoryConfig.name(prefs()));
    }

    @Test
    public void anUpdateThatThePanelAnnouncesIsDownloadedAndOnePutOffOrFailedGoesOnToLogin() {
        DeviceMode.save(prefs(), "mobile");
        // With this panel URL the start shows an update prompt. Installs are allowed, and
        // cancelling the first prompt must still lead to login.
        prefs().edit().putString("panel_config_url", "https://panel.example/app-update").commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        updatePrompt().cancel();
        open(MainActivity.class);
        AlertDialog prompt = updatePrompt();
        assertNotNull(find(prompt.getWindow().getDecorView(), "Nueva version con mejoras en el reproductor.\nVersion: 1.5.0"));
        // Accepting must queue exactly one DownloadManager request for the announced APK. Marking
        // it failed must still let the app go on to login.
        click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://panel.example/app/downloads/like-ibo2-1.5.0.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        open(MainActivity.class);
    }

    private static AlertDialog updatePrompt() {
        // Counting shown dialogs first makes the wait end only on a dialog this start opens, not
        // one shown earlier in the test.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(PreloadActivity.class).setup();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static MainActivity login(String username, String password) {
        DeviceMode.save(prefs(), "mobile");
        // Built with force_manual_login set. The fields are found by hint prefix, and the activity
        // is returned so callers can look for error text on it.
        MainActivity login = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("force_manual_login", true)).setup().get();
        waitFor(() -> find(login, "Ingrese sus datos para continuar.") != null);
        find(login, "Usuario del").setText(username);
        find(login, "Contrasena del").setText(password);
        click(find(login, "Entrar"));
        return login;
    }

    @Test
    public void loginWithAGoodAccountSavesItPreloadsContentAndOpensHome() {
        login("demo", "demo123");
        open(PreloadActivity.class);
        open(HomeActivity.class);
        assertEquals("demo123", ServicePrefs.savedPassword(prefs(), ServicePrefs.PRIMARY));
        // Five movies in PreloadCache, under the VOD server and the new account, show that the
        // preload stored the catalog.
        assertEquals(5, PreloadCache.getCatalog("movies", ServerPrefs.vodServer(prefs()), "demo", "demo123").items.size());
    }

    @Test
    public void loginTellsOfAnEmptyFieldAndOfAWrongPassword() {
        // An empty password is reported on the login screen itself. A wrong one goes through
        // Preload and comes back to login with the TV error.
        assertNotNull(find(login("demo", ""), "Ingrese contrasena."));
        login("demo", "otra");
        open(PreloadActivity.class);
        MainActivity again = open(MainActivity.class);
        assertNotNull(find(again, "TV: Usuario o contrase\u00f1a incorrectos."));
    }
}

/*
 * Robolectric tests that drive SettingsActivity through the Screens helpers, then check shared
 * preferences or the activity the app starts next. Before each test, setUp calls
 * stubserver.StubServer.ensureStarted and commits a demo/demo account. choose and pin both act on
 * the dialog shown last, so each must follow the click that opens its dialog.
 */
package com.beldetor.iptv;

import static com.beldetor.iptv.Screens.click;
import static com.beldetor.iptv.Screens.find;
import static com.beldetor.iptv.Screens.open;
import static com.beldetor.iptv.Screens.prefs;
import static com.beldetor.iptv.Screens.views;
import static com.beldetor.iptv.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted();
        // commit, not apply, so the account is stored before any screen is built.
        prefs().edit().putString("username", "demo").putString("password", "demo").commit();
    }

    /**
     * Clicks the view whose shown text or hint starts with the label, then the zero-based item of
     * the latest dialog; that click must have opened an AlertDialog.
     */
    private static void choose(Activity activity, String button, int item) {
        click(find(activity, button));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** Types into the open PIN dialog and presses its positive button. */
    private static AlertDialog pin(String value) {
        // The PIN goes into the first EditText of this dialog's view tree. The dialog is returned
        // so callers can see whether it stayed open.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so its effects are in place before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private Activity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void panelUrlNeedsAdminPinAndChoicesSurviveItsSync() {
        Activity activity = settings();
        // Given surrounding spaces and a trailing slash, the test expects a trimmed URL with
        // api/config.php appended after the slash.
        find(activity, "URL del panel").setText(" https://panel.example/ajustes/ ");
        click(find(activity, "Guardar URL"));
        // A wrong admin PIN must save nothing.
        pin("0000");
        assertFalse(prefs().contains("panel_config_url"));
        pin(AppConfig.ADMIN_PIN);
        assertEquals("https://panel.example/ajustes/api/config.php", prefs().getString("panel_config_url", ""));

        // Items are picked by index. After the forced sync below, 1 must give vlc for TV, 0
        // internal for movies and 2 stable buffering, so the sync kept these local choices.
        choose(activity, "Reproductor TV", 1);
        choose(activity, "Reproductor peliculas", 0);
        choose(activity, "Buffer", 2);
        choose(activity, "DNS de TV", 0);
        assertTrue(prefs().getBoolean("live_dns_provider_local_override", false));
        assertTrue(RemoteConfigClient.fetchAndApply(prefs(), true).fetched);
        assertEquals("vlc", PlayerPrefs.tvPlayer(prefs()));
        assertEquals("internal", PlayerPrefs.vodPlayer(prefs()));
        assertEquals("stable", prefs().getString("buffer_mode", ""));
    }

    @Test
    public void newAdultPinAndExternalVlcReachMovieDetail() {
        Activity activity = settings();
        click(find(activity, "Cambiar PIN"));
        // A wrong current PIN keeps the dialog open. 0000 then passes that step, and 4321 becomes
        // the new adult PIN.
        assertTrue(pin("1111").isShowing());
        pin("0000");
        pin("4321");
        assertEquals("4321", prefs().getString("adult_pin", ""));
        assertTrue(prefs().getBoolean("adult_pin_local_override", false));

        click(find(activity, "VLC externo"));
        // With no VLC installed the toggle stays off. Once the shadow package manager has
        // org.videolan.vlc, the same click enables it.
        assertFalse(ExternalVlcPlayer.enabled(prefs()));
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        shadowOf(activity.getPackageManager()).installPackage(vlc);
        click(find(activity, "VLC externo"));
        assertTrue(ExternalVlcPlayer.enabled(prefs()));

        Intent intent = new Intent().putExtra("server", "http://iptv-server.example:80").putExtra("username", "demo")
                .putExtra("password", "demo").putExtra("vod_id", "1").putExtra("movie_adult", true);
        Activity movie = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        // The adult movie asks for the PIN. The old one starts nothing, and the new one opens an
        // activity in VLC's package.
        click(find(movie, "Reproducir"));
        pin("0000");
        assertNull(shadowOf(movie).getNextStartedActivity());
        pin("4321");
        assertEquals("org.videolan.vlc", shadowOf(movie).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void deviceModeSwitchRestartsTheApp() {
        Activity activity = settings();
        assertTrue(DeviceMode.isMobile(activity));
        click(find(activity, "TV / Box"));
        assertTrue(DeviceMode.isTv(activity) && DeviceMode.isSelected(prefs()));
        // The restart goes to PreloadActivity with FLAG_ACTIVITY_CLEAR_TASK, so earlier screens
        // leave the task.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreloadActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void logoutOfACaelumAccountLeavesAnEmptyLoginThatTakesAnXtreamAccount() {
        // A saved mode and account let MainActivity go straight to Home, which open checks, before
        // settings is built.
        DeviceMode.save(prefs(), "mobile");
        SharedPreferences.Editor editor = prefs().edit();
        ServicePrefs.saveCredentials(editor, ServicePrefs.PRIMARY, "cliente@caelum.example", "cielo2024");
        editor.commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        open(HomeActivity.class);
        Activity activity = settings();
        // After logout the login fields must be empty, and a different account must still pass
        // through Preload to Home.
        click(find(activity, "Cerrar sesion"));
        MainActivity main = open(MainActivity.class);
        waitFor(() -> find(main, "Ingrese sus datos para continuar.") != null);
        assertEquals("", find(main, "Usuario del servicio").getText().toString());
        assertEquals("", find(main, "Contrasena del servicio").getText().toString());
        find(main, "Usuario del servicio").setText("demo");
        find(main, "Contrasena del servicio").setText("demo123");
        click(find(main, "Entrar"));
        open(PreloadActivity.class);
        open(HomeActivity.class);
    }
}

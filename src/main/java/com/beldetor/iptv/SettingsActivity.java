/*
 * Builds the settings screen as a scrolling column of panels, each added by section in call order
 * and filled through the text, button and choice helpers. Each choice writes its preference key
 * together with a _local_override flag. The panel URL, external VLC, PIN, device mode and logout
 * actions write their own keys. The first button made through button is remembered so TV focus can
 * start there, and changing the device mode or logging out restarts the app in a fresh task.
 */
package com.beldetor.iptv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * "Ajustes": the local settings, one section per settings icon. Player, buffer, DNS and PIN
 * choices are saved with their local override flag, so a panel sync keeps them.
 */
public class SettingsActivity extends ScaledActivity {
    private SharedPreferences prefs;
    private LinearLayout content;
    /**
     * First button added through button(), which is the panel URL save button; the mobile Atras
     * button is made directly and never counts.
     */
    private Button firstButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        setContentView(buildContent());
    }

    private View buildContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BACKGROUND);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 38), Ui.dp(this, 20), Ui.dp(this, 38), Ui.dp(this, 26));
        scroll.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        boolean mobile = DeviceMode.isMobile(this);
        if (mobile) {
            Button back = Ui.button(this, "Atras", false);
            back.setOnClickListener(v -> finish());
            content.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 130), Ui.dp(this, 48)));
        }
        content.addView(Ui.title(this, "Ajustes"));

        LinearLayout server = section(R.drawable.settings_ic_server, "Servidor");
        text(server, "Servicio: " + ServicePrefs.activeName(prefs));
        text(server, "Servidor TV: " + ServerPrefs.liveServer(prefs));
        text(server, "Servidor peliculas y series: " + ServerPrefs.vodServer(prefs));
        EditText panelInput = Ui.input(this, "URL del panel");
        panelInput.setText(RemoteConfigClient.configUrl(prefs));
        server.addView(panelInput);
        // The admin PIN guards the panel URL: a wrong PIN returns false and nothing is written.
        // The normalized URL is put back into the field so it shows what was stored.
        button(server, "Guardar URL del panel", v -> Ui.askPin(this, "URL del panel", "Ingrese el PIN de administrador", "Aceptar", pin -> {
            if (!AppConfig.ADMIN_PIN.equals(pin)) return false;
            String url = RemoteConfigClient.normalizeConfigUrl(panelInput.getText().toString());
            prefs.edit().putString(AppConfig.PREF_PANEL_CONFIG_URL, url).apply();
            panelInput.setText(url);
            Toast.makeText(this, "URL del panel guardada", Toast.LENGTH_SHORT).show();
            return true;
        }));
        choice(server, "DNS de TV", AppConfig.PREF_LIVE_DNS_PROVIDER, LiveDnsPrefs.values(), LiveDnsPrefs.labels(), LiveDnsPrefs.provider(prefs));
        button(server, "Cerrar sesion", v -> logout());

        LinearLayout player = section(R.drawable.settings_ic_player, "Reproductor");
        String[] players = {AppConfig.PLAYER_INTERNAL, AppConfig.PLAYER_VLC};
        String[] playerLabels = {PlayerPrefs.label(players[0]), PlayerPrefs.label(players[1])};
        choice(player, "Reproductor TV", AppConfig.PREF_TV_PLAYER, players, playerLabels, PlayerPrefs.tvPlayer(prefs));
        choice(player, "Reproductor peliculas y series", AppConfig.PREF_VOD_PLAYER, players, playerLabels, PlayerPrefs.vodPlayer(prefs));
        // With no stored buffer mode the dialog starts on Normal.
        choice(player, "Buffer", AppConfig.PREF_BUFFER_MODE,
                new String[]{AppConfig.BUFFER_FAST, AppConfig.BUFFER_NORMAL, AppConfig.BUFFER_STABLE},
                new String[]{"Rapido", "Normal", "Estable"}, prefs.getString(AppConfig.PREF_BUFFER_MODE, AppConfig.BUFFER_NORMAL));
        Button vlc = button(player, vlcText(), null);
        vlc.setOnClickListener(v -> {
            // Each click flips the stored flag and then refreshes the label from it; turning it
            // off needs no check.
            boolean enable = !ExternalVlcPlayer.enabled(prefs);
            // VLC can only be turned on when the VLC app is installed.
            if (enable && !ExternalVlcPlayer.isAvailable(this)) {
                Toast.makeText(this, "Instala VLC oficial para usar reproductor externo.", Toast.LENGTH_LONG).show();
                return;
            }
            prefs.edit().putBoolean(AppConfig.PREF_EXTERNAL_VLC_ENABLED, enable).apply();
            vlc.setText(vlcText());
        });

        LinearLayout parental = section(R.drawable.settings_ic_parental, "Control parental");
        button(parental, "Cambiar PIN", v -> Ui.askPin(this, "Control parental", "Ingrese el PIN actual", "Aceptar", pin -> {
            // The entered PIN is compared with the stored one, "0000" when none is stored; only a
            // match opens the second dialog for the new PIN.
            if (!pin.equals(prefs.getString(AppConfig.PREF_ADULT_PIN, "0000"))) return false;
            Ui.askPin(this, "Control parental", "Ingrese el nuevo PIN (minimo 4 digitos)", "Aceptar", this::saveAdultPin);
            return true;
        }));

        LinearLayout device = section(R.drawable.settings_ic_device, "Dispositivo");
        LinearLayout modes = new LinearLayout(this);
        // The button for the mode now in effect is created highlighted; either click saves the
        // mode and restarts the app.
        Button tv = Ui.button(this, "TV / Box", !mobile);
        Button phone = Ui.button(this, "Celular", mobile);
        tv.setOnClickListener(v -> saveDeviceMode(AppConfig.DEVICE_MODE_TV));
        phone.setOnClickListener(v -> saveDeviceMode(AppConfig.DEVICE_MODE_MOBILE));
        modes.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        phoneParams.setMargins(Ui.dp(this, 12), 0, 0, 0);
        modes.addView(phone, phoneParams);
        device.addView(modes, Ui.matchWrap(this));

        LinearLayout cache = section(R.drawable.settings_ic_cache, "Cache");
        button(cache, "Borrar cache", v -> {
            // Both the preload cache and the image cache are emptied.
            PreloadCache.clear();
            ImageLoader.clear();
            Toast.makeText(this, "Cache borrada", Toast.LENGTH_SHORT).show();
        });

        LinearLayout info = section(R.drawable.settings_ic_info, "Informacion");
        String trial = prefs.getString(AppConfig.PREF_ACCOUNT_IS_TRIAL, "");
        text(info, "Aplicacion: " + Branding.appName(prefs));
        text(info, "Estado: " + prefs.getString(AppConfig.PREF_ACCOUNT_STATUS, ""));
        text(info, "Vencimiento: " + prefs.getString(AppConfig.PREF_ACCOUNT_EXPIRATION, ""));
        // The trial field counts as yes for "1" or for "true" in any case; anything else, empty
        // included, shows No.
        text(info, "Prueba: " + ("1".equals(trial) || "true".equalsIgnoreCase(trial) ? "Si" : "No"));
        text(info, "Creada: " + prefs.getString(AppConfig.PREF_ACCOUNT_CREATED, ""));
        // Missing connection counts show as "0 / 0".
        text(info, "Conexiones: " + prefs.getString(AppConfig.PREF_ACCOUNT_ACTIVE_CONNECTIONS, "0") + " / " + prefs.getString(AppConfig.PREF_ACCOUNT_MAX_CONNECTIONS, "0"));
        text(info, "Version: " + AppConfig.SETTINGS_VERSION_NAME);

        // On TV the D-pad starts on the first control; touch needs no initial focus.
        if (!mobile) {
            // post defers the focus request to the UI message queue, so it runs after the view
            // tree has been set as the content.
            firstButton.post(() -> firstButton.requestFocus());
        }
        return scroll;
    }

    /**
     * Adds a rounded panel with an icon header to content and returns it for the helpers to fill;
     * panels appear in the order they are created.
     */
    private LinearLayout section(int icon, String title) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 12));
        section.setBackground(Ui.rounded(Ui.PANEL, Ui.dp(this, 7), 0));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        header.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
        TextView label = new TextView(this);
        label.setText(title);
        label.setTextColor(Ui.TEXT);
        label.setTextSize(21);
        label.setTypeface(Ui.FONT_MEDIUM);
        label.setPadding(Ui.dp(this, 12), 0, 0, 0);
        header.addView(label);
        section.addView(header);
        LinearLayout.LayoutParams params = Ui.matchWrap(this);
        params.setMargins(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        content.addView(section, params);
        return section;
    }

    private void text(LinearLayout section, String value) {
        TextView view = Ui.label(this, value);
        view.setTextSize(16);
        section.addView(view);
    }

    /**
     * Buttons span the section width with left-aligned text; a null action leaves the listener for
     * the caller to set.
     */
    private Button button(LinearLayout section, String text, View.OnClickListener action) {
        Button button = Ui.button(this, text, false);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setOnClickListener(action);
        section.addView(button, Ui.matchWrap(this));
        if (firstButton == null) firstButton = button;
        return button;
    }

    /**
     * A button showing the current label; the chosen value is saved with its "_local_override"
     * flag, which RemoteConfigClient honours.
     */
    private void choice(LinearLayout section, String title, String key, String[] values, String[] labels, String current) {
        // A current value not found among values leaves the first entry selected, so an unknown
        // stored value shows the first label.
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) selected = i;
        }
        Button button = button(section, title + ": " + labels[selected], null);
        // A one-element array lets the lambda update the checked index, so reopening the dialog
        // marks the last pick.
        final int[] index = {selected};
        button.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(labels, index[0], (dialog, which) -> {
                    index[0] = which;
                    // Picking an item saves it at once and closes the dialog, with no confirm
                    // step.
                    prefs.edit().putString(key, values[which]).putBoolean(key + "_local_override", true).apply();
                    button.setText(title + ": " + labels[which]);
                    dialog.dismiss();
                })
                .show());
    }

    private String vlcText() {
        return "VLC externo: " + (ExternalVlcPlayer.enabled(prefs) ? "Activado" : "Desactivado");
    }

    private boolean saveAdultPin(String pin) {
        // A PIN shorter than four characters, such as "123", is refused with false; a saved PIN
        // also sets its local override flag.
        if (pin.length() < 4) return false;
        prefs.edit().putString(AppConfig.PREF_ADULT_PIN, pin).putBoolean(AppConfig.PREF_ADULT_PIN_LOCAL_OVERRIDE, true).apply();
        Toast.makeText(this, "PIN actualizado", Toast.LENGTH_SHORT).show();
        return true;
    }

    /** The layout scale is fixed when each screen starts, so the app restarts through PreloadActivity. */
    private void saveDeviceMode(String mode) {
        DeviceMode.save(prefs, mode);
        Intent intent = new Intent(this, PreloadActivity.class);
        // Clearing the task drops every open screen, so all of them start again under the new
        // mode.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void logout() {
        SharedPreferences.Editor editor = prefs.edit();
        ServicePrefs.clearCredentials(editor, ServicePrefs.activeService(prefs));
        editor.remove(AppConfig.PREF_CONTENT_SOURCE);
        // commit writes synchronously, so the cleared credentials are stored before MainActivity
        // starts.
        editor.commit();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("force_manual_login", true);
        // The new task replaces every open screen, so nothing from the old session stays on the
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}

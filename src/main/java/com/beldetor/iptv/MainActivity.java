/*
 * Login screen that picks a service and credentials, optionally refreshes remote configuration,
 * and then signs in automatically or waits for the user. onCreate builds the view tree in code.
 * loadRemoteConfigThenStart fetches configuration on the single worker thread, then returns to the
 * UI thread to restyle, refresh fields and show a maintenance dialog, an update prompt or call
 * tryAutoStart. Auto-start runs validateAndOpen, which authenticates, saves account data, preloads
 * content and opens HomeActivity in a fresh task. The Entrar button instead passes the credentials
 * to PreloadActivity. Settings, saved credentials and the active service are all read from and
 * written to one shared preferences file.
 */
package com.beldetor.iptv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends ScaledActivity {
    /**
     * A single thread runs the config fetch and the login work in submission order, so a login
     * started from the update prompt runs only after the fetch task has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private EditText usernameInput;
    private EditText passwordInput;
    private TextView usernameLabel;
    private TextView passwordLabel;
    private LinearLayout passwordRow;
    private Button showPasswordButton;
    private Button connectButton;
    private TextView statusText;
    private TextView appTitle;
    private TextView sellerContactText;
    private LinearLayout serviceButtonRow;
    /**
     * Set once a saved-credential login has been launched, so tryAutoStart cannot fire twice, for
     * example after both a config refresh and an update prompt's later action.
     */
    private boolean autoStarted;
    /**
     * When true, tryAutoStart always returns early, so the user must press Entrar even if
     * credentials are saved.
     */
    private boolean forceManualLogin;
    /**
     * Kept as an id that ServicePrefs.availableService accepts; every path that sets it passes the
     * requested id through that call first.
     */
    private String selectedServiceId;
    private ImageView logoView;
    private boolean passwordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        // Defaults must be written before anything below reads prefs, including the service
        // lookups and buildContent.
        DefaultPrefs.ensure(prefs);
        // An intent-supplied service id wins; a missing or blank one falls back to the stored
        // preferred service.
        String requestedService = getIntent().getStringExtra("service_id");
        if (requestedService == null || requestedService.trim().length() == 0) {
            requestedService = ServicePrefs.preferredService(prefs);
        }
        selectedServiceId = ServicePrefs.availableService(prefs, requestedService);
        ServicePrefs.saveActiveService(prefs, requestedService);
        forceManualLogin = getIntent().getBooleanExtra("force_manual_login", false);
        // A forced manual login discards preloaded content so a later login does not reuse data
        // from the previous session.
        if (forceManualLogin) PreloadCache.clear();
        setContentView(buildContent());
        String reason = getIntent().getStringExtra("reason");
        // A supplied reason is shown as an error, and this branch skips both the remote config
        // fetch and auto-start, leaving the user on the form.
        if (reason != null && reason.length() > 0) setStatus(reason, Ui.DANGER);
        else {
            setStatus("Ingrese sus datos para continuar.", Ui.TEXT_MUTED);
            loadRemoteConfigThenStart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts any fetch or login still running, so worker results are not
        // posted to a destroyed screen.
        executor.shutdownNow();
    }

    private ScrollView buildContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BACKGROUND);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 14));
        scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout loginContent = new LinearLayout(this);
        loginContent.setOrientation(LinearLayout.VERTICAL);
        loginContent.setGravity(Gravity.CENTER_HORIZONTAL);
        // The column width comes from loginContentWidth, not from the scroll view, so the form
        // stays centred and capped on wide screens.
        root.addView(loginContent, new LinearLayout.LayoutParams(loginContentWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));

        logoView = new ImageView(this);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(Ui.dp(this, 104), Ui.dp(this, 104));
        logoParams.setMargins(0, 0, 0, Ui.dp(this, 4));
        loginContent.addView(logoView, logoParams);

        appTitle = Ui.title(this, displayAppName());
        appTitle.setTextSize(24);
        appTitle.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 8));
        loginContent.addView(appTitle);
        TextView body = new TextView(this);
        body.setText("TV en vivo, peliculas y series");
        body.setTextColor(Ui.TEXT_MUTED);
        body.setTextSize(15);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, 0, 0, Ui.dp(this, 9));
        loginContent.addView(body, Ui.matchWrap(this));
        sellerContactText = new TextView(this);
        sellerContactText.setTextColor(Ui.ACCENT);
        sellerContactText.setTextSize(13);
        sellerContactText.setGravity(Gravity.CENTER);
        sellerContactText.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 8));
        loginContent.addView(sellerContactText, Ui.matchWrap(this));
        serviceButtonRow = new LinearLayout(this);
        serviceButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        serviceButtonRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowParams = Ui.matchWrap(this);
        rowParams.setMargins(0, 0, 0, Ui.dp(this, 6));
        loginContent.addView(serviceButtonRow, rowParams);
        usernameLabel = Ui.label(this, "Usuario");
        compactLoginLabel(usernameLabel);
        loginContent.addView(usernameLabel);
        usernameInput = Ui.input(this, "Usuario del servicio");
        compactLoginInput(usernameInput);
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefills from the selected service; refreshLoginFields at the end of this method may
        // overwrite it again when fixed credentials are configured.
        usernameInput.setText(ServicePrefs.savedUsername(prefs, selectedServiceId));
        loginContent.addView(usernameInput);
        passwordLabel = Ui.label(this, "Contrasena");
        compactLoginLabel(passwordLabel);
        loginContent.addView(passwordLabel);
        passwordInput = Ui.input(this, "Contrasena del servicio");
        compactLoginInput(passwordInput);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setText(ServicePrefs.savedPassword(prefs, selectedServiceId));
        passwordRow = new LinearLayout(this);
        passwordRow.setOrientation(LinearLayout.HORIZONTAL);
        passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 with zero width lets the password field take all space left after the
        // fixed-width Ver button.
        passwordRow.addView(passwordInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        showPasswordButton = Ui.button(this, "Ver", false);
        showPasswordButton.setTextSize(13);
        showPasswordButton.setMinHeight(Ui.dp(this, 42));
        showPasswordButton.setOnClickListener(v -> togglePasswordVisibility());
        LinearLayout.LayoutParams eyeParams = new LinearLayout.LayoutParams(Ui.dp(this, 74), Ui.dp(this, 42));
        eyeParams.setMargins(Ui.dp(this, 6), 0, 0, 0);
        passwordRow.addView(showPasswordButton, eyeParams);
        loginContent.addView(passwordRow, Ui.matchWrap(this));

        connectButton = Ui.button(this, "Entrar", true);
        connectButton.setTextSize(14);
        connectButton.setMinHeight(Ui.dp(this, 44));
        connectButton.setOnClickListener(v -> connect());
        LinearLayout.LayoutParams connectParams = Ui.matchWrap(this);
        connectParams.setMargins(0, Ui.dp(this, 8), 0, Ui.dp(this, 3));
        loginContent.addView(connectButton, connectParams);
        statusText = new TextView(this);
        statusText.setText("");
        statusText.setTextColor(Ui.TEXT_MUTED);
        statusText.setTextSize(13);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, Ui.dp(this, 5), 0, 0);
        loginContent.addView(statusText, Ui.matchWrap(this));
        // Runs once the views exist, because it writes into the inputs, the title and the service
        // row built above.
        refreshLoginFields();
        return scroll;
    }

    /**
     * Returns the smaller of two bounds: screen width minus two margins (but at least 360 units),
     * and 84% of the screen capped at 820 units on TV or 760 otherwise. If Ui.dp maps one unit to
     * one pixel, a 1000 px phone gives min(944, min(840, 760)) = 760. A 400 px screen gives
     * min(360, 336) = 336, so the 360 floor does not always hold.
     */
    private int loginContentWidth() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int margin = Ui.dp(this, 28);
        int requested = Math.round(screenWidth * 0.84f);
        int maxWidth = Ui.dp(this, DeviceMode.isTv(this) ? 820 : 760);
        return Math.min(Math.max(Ui.dp(this, 360), screenWidth - (margin * 2)), Math.min(requested, maxWidth));
    }

    private void compactLoginLabel(TextView label) {
        label.setTextSize(12);
        label.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 2));
    }

    private void compactLoginInput(EditText input) {
        input.setTextSize(15);
        input.setMinHeight(Ui.dp(this, 42));
        input.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
    }

    private void connect() {
        connect(selectedServiceId);
    }

    /**
     * Normalises the target service, then swaps in that service's saved credentials where the
     * typed ones look stale.
     */
    private void connect(String serviceId) {
        serviceId = ServicePrefs.availableService(prefs, serviceId);
        selectedServiceId = serviceId;
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String originService = ServicePrefs.activeService(prefs);
        // Use the target service's saved credentials when the field is empty or still holds the active service's
        if (!isFixedUsername()) {
            String savedForTarget = ServicePrefs.savedUsername(prefs, serviceId);
            String savedForOrigin = ServicePrefs.savedUsername(prefs, originService);
            // Example: the active service saved "ana" and the target saved "bob". A field holding
            // "ana" or left blank becomes "bob", while a typed "carl" is kept. Nothing is swapped
            // when the target has no saved value.
            if (savedForTarget.length() > 0 && (username.length() == 0 || username.equals(savedForOrigin))) username = savedForTarget;
        }
        if (!isFixedPassword()) {
            String savedForTarget = ServicePrefs.savedPassword(prefs, serviceId);
            String savedForOrigin = ServicePrefs.savedPassword(prefs, originService);
            if (savedForTarget.length() > 0 && (password.length() == 0 || password.equals(savedForOrigin))) password = savedForTarget;
        }
        connectWithValues(serviceId, username, password);
    }

    /**
     * Fixed credentials from prefs replace whatever was passed in. A missing value stops here with
     * a message, and the active service is saved only for a complete pair.
     */
    private void connectWithValues(String serviceId, String username, String password) {
        serviceId = ServicePrefs.availableService(prefs, serviceId);
        username = credentialUsername(username);
        password = credentialPassword(password);
        if (username.length() == 0 || password.length() == 0) {
            setStatus(missingCredentialMessage(username, password), Ui.DANGER);
            return;
        }
        ServicePrefs.saveActiveService(prefs, serviceId);
        // Manual login does not authenticate here; PreloadActivity receives the raw credentials
        // and the service id.
        Intent intent = new Intent(MainActivity.this, PreloadActivity.class);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        startActivity(intent);
    }

    /**
     * Uses only the credentials saved for the service, not the text in the fields, and starts
     * validateAndOpen only when both resolve to non-empty values.
     */
    private void tryAutoStart() {
        if (autoStarted || forceManualLogin) return;
        // The selection is normally set by onCreate and refreshLoginFields; the null case falls
        // back to the preferred service.
        String serviceId = selectedServiceId == null ? ServicePrefs.preferredService(prefs) : selectedServiceId;
        serviceId = ServicePrefs.availableService(prefs, serviceId);
        selectedServiceId = serviceId;
        String username = credentialUsername(ServicePrefs.savedUsername(prefs, serviceId));
        String password = credentialPassword(ServicePrefs.savedPassword(prefs, serviceId));
        if (username.length() != 0 && password.length() != 0) {
            autoStarted = true;
            setStatus("Entrando...", Ui.TEXT_MUTED);
            validateAndOpen(serviceId, username, password);
        }
    }

    /**
     * With no config URL, auto-start is tried right away on the UI thread. Otherwise the fetch
     * runs on the worker thread, and every later view update is posted back with runOnUiThread.
     */
    private void loadRemoteConfigThenStart() {
        String configUrl = RemoteConfigClient.configUrl(prefs);
        if (configUrl.length() == 0) {
            tryAutoStart();
            // Restores the prompt only when auto-start did not begin, so the "Entrando..." status
            // is not overwritten.
            if (!autoStarted) setStatus("Ingrese sus datos para continuar.", Ui.TEXT_MUTED);
            return;
        }
        setStatus("Actualizando configuracion...", Ui.TEXT_MUTED);
        executor.execute(() -> {
            RemoteConfigClient.Result result = RemoteConfigClient.fetchAndApply(prefs);
            runOnUiThread(() -> {
                Ui.applyTheme(this);
                // Remote config may change branding, fixed credentials or the service list, so the
                // form is rebuilt from prefs before any dialog or login.
                refreshLoginFields();
                // Panel-blocked errors are not shown here, so they do not produce the read-failure
                // message.
                if (result.error.length() > 0 && !RemoteConfigClient.isPanelBlockedError(result.error)) {
                    setStatus("No se pudo leer el panel: " + result.error, Ui.DANGER);
                }
                // Maintenance takes priority over an update, and both stop auto-start. The update
                // prompt runs tryAutoStart as its later action.
                if (result.maintenance) showMaintenance(result.message);
                else if (result.updateAvailable) UpdatePrompt.show(this, result, this::tryAutoStart);
                else {
                    tryAutoStart();
                    // The default prompt replaces the status only when no read error is on screen,
                    // so a shown error message stays visible.
                    if (!autoStarted && (result.error.length() == 0 || RemoteConfigClient.isPanelBlockedError(result.error))) setStatus("Ingrese sus datos para continuar.", Ui.TEXT_MUTED);
                }
            });
        });
    }

    /**
     * Recomputes the selection from the preferred service, replacing any earlier choice. Fixed
     * credentials always overwrite the inputs, but saved ones fill a field only when it is blank,
     * so text the user typed is kept.
     */
    private void refreshLoginFields() {
        String preferredService = ServicePrefs.preferredService(prefs);
        selectedServiceId = ServicePrefs.availableService(prefs, preferredService);
        ServicePrefs.saveActiveService(prefs, preferredService);
        if (appTitle != null) appTitle.setText(displayAppName());
        loadLogo();
        updateSellerContact();
        if (isFixedUsername()) usernameInput.setText(fixedUsername());
        else if (usernameInput.getText().toString().trim().length() == 0) usernameInput.setText(ServicePrefs.savedUsername(prefs, selectedServiceId));
        if (isFixedPassword()) passwordInput.setText(fixedPassword());
        else if (passwordInput.getText().toString().trim().length() == 0) passwordInput.setText(ServicePrefs.savedPassword(prefs, selectedServiceId));
        updateCredentialVisibility();
        rebuildServiceButtons();
    }

    private void updateSellerContact() {
        if (sellerContactText == null) return;
        // A blank contact text hides the view entirely instead of leaving an empty gap.
        String message = prefs.getString("seller_contact_text", "").trim();
        sellerContactText.setText(message);
        sellerContactText.setVisibility(message.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private String displayAppName() {
        return Branding.appName(prefs);
    }

    private void loadLogo() {
        if (logoView == null) return;
        logoView.setVisibility(View.VISIBLE);
        Branding.loadLogo(logoView, prefs);
    }

    /**
     * Fixed credentials are hidden rather than disabled. The password row is hidden as a whole, so
     * the Ver button goes with it.
     */
    private void updateCredentialVisibility() {
        boolean hideUsername = isFixedUsername();
        boolean hidePassword = isFixedPassword();
        int usernameVisibility = hideUsername ? View.GONE : View.VISIBLE;
        int passwordVisibility = hidePassword ? View.GONE : View.VISIBLE;
        usernameLabel.setVisibility(usernameVisibility);
        usernameInput.setVisibility(usernameVisibility);
        passwordLabel.setVisibility(passwordVisibility);
        passwordRow.setVisibility(passwordVisibility);
    }

    private boolean isFixedUsername() {
        // Both the enabled flag and a non-blank value are needed; an enabled flag with an empty
        // value falls back to typed input.
        return prefs.getBoolean("fixed_username_enabled", false) && fixedUsername().length() > 0;
    }

    private boolean isFixedPassword() {
        return prefs.getBoolean("fixed_password_enabled", false) && fixedPassword().length() > 0;
    }

    private String fixedUsername() {
        return prefs.getString("fixed_username", "").trim();
    }

    private String fixedPassword() {
        return prefs.getString("fixed_password", "").trim();
    }

    private String credentialUsername(String value) {
        // The fixed value replaces the argument outright; otherwise null becomes "" and the value
        // is trimmed.
        return isFixedUsername() ? fixedUsername() : (value == null ? "" : value.trim());
    }

    private String credentialPassword(String value) {
        return isFixedPassword() ? fixedPassword() : (value == null ? "" : value.trim());
    }

    /**
     * Called only after at least one value was found empty, so when the username is present the
     * password must be the missing one.
     */
    private String missingCredentialMessage(String username, String password) {
        if (username.length() == 0 && password.length() == 0) return "Ingrese usuario y contrasena.";
        if (username.length() == 0) return "Ingrese usuario.";
        return "Ingrese contrasena.";
    }

    /**
     * Runs both network checks on the worker thread. The server addresses are read on the UI
     * thread first, so the worker uses a fixed pair even if prefs change meanwhile.
     */
    private void validateAndOpen(String serviceId, String username, String password) {
        ServicePrefs.saveActiveService(prefs, serviceId);
        final String liveServer = getLiveServer();
        final String vodServer = getVodServer();
        // The button stays disabled on success because openHome clears the task; only the failure
        // branch enables it again.
        if (connectButton != null) Ui.setEnabledAlpha(connectButton, false);
        setStatus("Conectando TV...", Ui.TEXT_MUTED);
        executor.execute(() -> {
            // When CaelumClient accepts the username as an account, one CaelumClient call covers
            // both live and on-demand content. Otherwise live and VOD servers are checked
            // separately.
            boolean caelum = CaelumClient.looksLikeAccount(username);
            XtreamClient.AuthResult liveAuth = caelum ? CaelumClient.authenticate(username, password) : XtreamClient.authenticate(liveServer, username, password);
            XtreamClient.AuthResult vodAuth = liveAuth;
            // The second login is skipped when live failed or both addresses are equal; then
            // vodAuth stays equal to liveAuth.
            if (!caelum && liveAuth.ok && !liveServer.equals(vodServer)) {
                setStatusFromWorker("Conectando peliculas y series...", Ui.TEXT_MUTED);
                vodAuth = XtreamClient.authenticate(vodServer, username, password);
            }
            if (liveAuth.ok && vodAuth.ok) {
                SharedPreferences.Editor editor = prefs.edit();
                // Credentials and account fields are stored only after both checks pass, so a
                // failed login never overwrites the saved pair.
                ServicePrefs.saveCredentials(editor, serviceId, username, password);
                editor.putString("content_source", caelum ? "caelum" : "xui")
                        .putString("account_status", liveAuth.status)
                        .putString("account_expiration", liveAuth.expiration)
                        .putString("account_is_trial", liveAuth.trial)
                        .putString("account_active_connections", liveAuth.activeConnections)
                        .putString("account_created", liveAuth.created)
                        .putString("account_max_connections", liveAuth.maxConnections)
                        .apply();
                // Preload progress messages arrive on the worker thread and are posted to the
                // status line. Preload errors do not stop the login; they are only summarised in
                // the status.
                PreloadCache.PreloadReport preload = PreloadCache.preloadAll(prefs, liveServer, vodServer, username, password,
                        message -> setStatusFromWorker(message, Ui.TEXT_MUTED));
                if (preload.hasErrors()) setStatusFromWorker("Entrando. Algunas secciones se cargaran al abrir: " + preload.errorSummary(), Ui.TEXT_MUTED);
                else setStatusFromWorker("Contenido listo. Entrando...", Ui.TEXT_MUTED);
                runOnUiThread(() -> openHome(liveServer, vodServer, username, password));
            } else {
                // Reports whichever check failed: the live one if it failed, otherwise the VOD
                // one, prefixed "TV: " or "Peliculas/series: " to match.
                XtreamClient.AuthResult shown = liveAuth.ok ? vodAuth : liveAuth;
                runOnUiThread(() -> {
                    if (connectButton != null) Ui.setEnabledAlpha(connectButton, true);
                    // An expiration date, when present, is appended to the server message before
                    // it is mapped to friendlier text.
                    setStatus((liveAuth.ok ? "Peliculas/series: " : "TV: ") + friendlyLoginDetail(shown.expiration.length() > 0 ? shown.message + " Vence: " + shown.expiration : shown.message), Ui.DANGER);
                });
            }
        });
    }

    /**
     * Messages containing HTML-in-place-of-JSON or JSON conversion failures become a generic
     * wrong-credentials-or-expired text; any other detail is returned unchanged, and null becomes
     * "".
     */
    private String friendlyLoginDetail(String detail) {
        String lower = detail == null ? "" : detail.toLowerCase(Locale.US);
        if (lower.contains("value <html") || lower.contains("cannot be converted to jsonobject") || lower.contains("xui.one of type java.lang.string")) {
            return "Usuario o contrase\u00f1a incorrectos o cuenta vencida.";
        }
        return detail == null ? "" : detail;
    }

    private void openHome(String liveServer, String vodServer, String username, String password) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("live_server", liveServer);
        intent.putExtra("vod_server", vodServer);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        // Clearing the task removes this login screen from the back stack, so Back from home does
        // not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private String getLiveServer() {
        return ServerPrefs.liveServer(prefs);
    }

    private String getVodServer() { return ServerPrefs.vodServer(prefs); }

    private void setStatus(String text, int color) {
        statusText.setText(text);
        statusText.setTextColor(color);
    }

    /**
     * Worker code must not touch views, so status updates from the executor go through
     * runOnUiThread.
     */
    private void setStatusFromWorker(String text, int color) {
        runOnUiThread(() -> setStatus(text, color));
    }

    /**
     * The row is fully rebuilt, not updated in place, because each button captures its selected
     * state when it is created.
     */
    private void rebuildServiceButtons() {
        if (serviceButtonRow == null) return;
        serviceButtonRow.removeAllViews();
        List<ServicePrefs.Choice> choices = ServicePrefs.availableChoices(prefs);
        List<Button> buttons = new ArrayList<>();
        selectedServiceId = ServicePrefs.availableService(prefs, selectedServiceId);
        for (ServicePrefs.Choice choice : choices) {
            Button button = serviceChoiceButton(choice);
            // Generated ids are needed so linkServiceButtonFocus can chain the buttons by id for
            // D-pad navigation.
            button.setId(View.generateViewId());
            button.setOnClickListener(v -> selectService(choice.id));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
            // Only buttons after the first get a left margin, so the row has no leading gap.
            if (serviceButtonRow.getChildCount() > 0) params.setMargins(Ui.dp(this, 3), 0, 0, 0);
            serviceButtonRow.addView(button, params);
            buttons.add(button);
        }
        linkServiceButtonFocus(buttons);
    }

    private Button serviceChoiceButton(ServicePrefs.Choice choice) {
        boolean selected = choice.id.equals(selectedServiceId);
        Button button = new Button(this);
        button.setText(choice.name);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Ui.FONT_MEDIUM);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setMinHeight(Ui.dp(this, 40));
        button.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        applyServiceChoiceStyle(button, selected, false);
        // Focus styling takes priority over selection. On focus loss the button returns to the
        // selection state captured above.
        button.setOnFocusChangeListener((v, focused) -> applyServiceChoiceStyle(button, selected, focused));
        return button;
    }

    private void applyServiceChoiceStyle(Button button, boolean selected, boolean focused) {
        int fill = focused ? 0xAA26313A : (selected ? 0x66333333 : 0x33111111);
        int stroke = focused ? Ui.TEXT : (selected ? Ui.ACCENT : Color.rgb(125, 135, 145));
        button.setTextColor(selected || focused ? Ui.TEXT : Ui.TEXT_MUTED);
        button.setBackground(Ui.rounded(fill, Ui.dp(this, 1), stroke));
    }

    /**
     * Links each button to its neighbours for left and right focus. The ends point to themselves,
     * so with three buttons, left on the first and right on the third keep focus in the row.
     */
    private void linkServiceButtonFocus(List<Button> buttons) {
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            Button previous = buttons.get(i == 0 ? 0 : i - 1);
            Button next = buttons.get(i == buttons.size() - 1 ? buttons.size() - 1 : i + 1);
            button.setNextFocusLeftId(previous.getId());
            button.setNextFocusRightId(next.getId());
        }
    }

    private void selectService(String serviceId) {
        selectedServiceId = ServicePrefs.availableService(prefs, serviceId);
        ServicePrefs.saveActiveService(prefs, serviceId);
        // Unlike refreshLoginFields, switching service overwrites the fields even if the user
        // typed something.
        if (!isFixedUsername()) usernameInput.setText(ServicePrefs.savedUsername(prefs, selectedServiceId));
        if (!isFixedPassword()) passwordInput.setText(ServicePrefs.savedPassword(prefs, selectedServiceId));
        rebuildServiceButtons();
    }

    /**
     * The dialog cannot be dismissed, and its only button closes every activity in the task; a
     * null or empty message falls back to a default text.
     */
    private void showMaintenance(String message) {
        String body = message == null || message.length() == 0 ? "La app esta en mantenimiento. Intente mas tarde." : message;
        new AlertDialog.Builder(this)
                .setTitle("Mantenimiento")
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton("Cerrar", (dialog, which) -> finishAffinity())
                .show();
    }

    /**
     * A forced update gets no later button, cannot be cancelled and closes the app after opening
     * the link. A normal update offers Despues, which runs laterAction.
     */
    private void showUpdate(RemoteConfigClient.Result result, Runnable laterAction) {
        String message = result.updateMessage.length() > 0 ? result.updateMessage : "Hay una nueva version disponible.";
        if (result.versionName.length() > 0) message += "\nVersion: " + result.versionName;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Actualizar app")
                .setMessage(message)
                .setPositiveButton("Actualizar", (dialog, which) -> {
                    openUpdateUrl(result.apkUrl);
                    if (result.forceUpdate) finishAffinity();
                });
        AlertDialog dialog = builder.create();
        if (!result.forceUpdate) {
            // The negative button is added to the built dialog, before show, only for optional
            // updates.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Despues", (dialogInterface, which) -> laterAction.run());
        } else {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    private void openUpdateUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            setStatus("No se pudo abrir la actualizacion.", Ui.DANGER);
        }
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        // Changing the input type resets the cursor, so the position is saved first and restored
        // after. Math.max guards against getSelectionStart returning -1 when there is no
        // selection.
        int cursor = passwordInput.getSelectionStart();
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | (passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        passwordInput.setSelection(Math.max(0, cursor));
        showPasswordButton.setText(passwordVisible ? "Ocultar" : "Ver");
    }
}

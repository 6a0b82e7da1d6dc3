/*
 * Startup screen that picks the service and device mode, refreshes remote configuration, checks
 * the account, preloads content and then opens the channel, home or login screen. onCreate either
 * shows a two-button device-mode chooser or goes straight to startPreparation. startPreparation
 * builds the progress layout and queues loadRemoteConfigThenPrepare on a single background thread.
 * That task may stop at maintenance, at a first-run config error or at an update prompt. Otherwise
 * prepareWithCredentials queues a second task that authenticates, saves the account profile, runs
 * PreloadCache.preloadAll and hands off. Worker code never touches views directly: every view
 * update goes through runOnUiThread helpers, and the step and status views exist only after
 * buildContent has run.
 */
package com.beldetor.iptv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PreloadActivity extends ScaledActivity {
    /**
     * One worker thread runs both the config task and the authentication/preload task, so the
     * second always starts after the first has returned. onDestroy calls shutdownNow to interrupt
     * whatever is still running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SharedPreferences prefs;
    /**
     * Service resolved through ServicePrefs.availableService. It keys the saved credentials and is
     * passed to the login screen, and it can differ from the id recorded as active.
     */
    private String serviceId;
    /**
     * Credentials handed in by the caller's intent. They outrank saved ones but not the fixed
     * credentials switched on in preferences, and either may be null.
     */
    private String manualUsername;
    private String manualPassword;
    /**
     * This and the other view fields below are created in buildContent and stay null while the
     * device-mode chooser is shown, which is why several update methods check for null first.
     */
    private TextView statusText;
    private TextView accountText;
    private TextView sellerContactText;
    private TextView tvStep;
    private TextView moviesStep;
    private TextView seriesStep;
    private ImageView logoView;
    private TextView expirationWarningText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        DefaultPrefs.ensure(prefs);
        // An intent extra chooses the service, and a missing or blank one falls back to the
        // preferred service stored in preferences.
        String selectedService = getIntent().getStringExtra("service_id");
        if (selectedService == null || selectedService.trim().length() == 0) {
            selectedService = ServicePrefs.preferredService(prefs);
        }
        serviceId = ServicePrefs.availableService(prefs, selectedService);
        // The requested id is what gets recorded as active, while serviceId holds the resolved id
        // used for credentials.
        ServicePrefs.saveActiveService(prefs, selectedService);
        manualUsername = getIntent().getStringExtra("username");
        manualPassword = getIntent().getStringExtra("password");

        // Until a device mode has been stored, the chooser is shown instead. chooseDeviceMode
        // saves the choice and then takes the same startPreparation path.
        if (!DeviceMode.isSelected(prefs)) {
            setContentView(buildDeviceChoiceContent());
        } else {
            startPreparation();
        }
    }

    private void startPreparation() {
        // The progress layout must exist before the worker starts, because the UI callbacks it
        // posts write into statusText and the step views.
        setContentView(buildContent());
        loadRemoteConfigThenPrepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    private View buildDeviceChoiceContent() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(new LoadingBackdrop(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        // Translucent black layer over the backdrop so the panel text stays readable; this screen
        // uses alpha 0xaa, the progress screen 0x99.
        scrim.setBackgroundColor(0xaa000000);
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(Ui.dp(this, 30), Ui.dp(this, 24), Ui.dp(this, 30), Ui.dp(this, 26));
        panel.setBackground(Ui.rounded(0xdd0c1115, Ui.dp(this, 10), 0x8800a8ff));

        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Branding.loadLogo(logo, prefs);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 150), Ui.dp(this, 150));
        logoParams.setMargins(0, 0, 0, Ui.dp(this, 10));
        panel.addView(logo, logoParams);

        TextView title = new TextView(this);
        title.setText("\u00bfD\u00f3nde vas a usarla?");
        title.setTextColor(Ui.TEXT);
        title.setTextSize(26);
        title.setTypeface(Ui.FONT_MEDIUM);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, Ui.dp(this, 8));
        panel.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(this);
        subtitle.setText("Eleg\u00ed el modo para ajustar botones, foco y gestos.");
        subtitle.setTextColor(Ui.TEXT_MUTED);
        subtitle.setTextSize(16);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, 0, 0, Ui.dp(this, 20));
        panel.addView(subtitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout modes = new LinearLayout(this);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        modes.setGravity(Gravity.CENTER);
        Button tv = modeButton("TV / Box", "Control remoto");
        Button mobile = modeButton("Celular", "Pantalla t\u00e1ctil");
        modes.addView(tv, new LinearLayout.LayoutParams(0, Ui.dp(this, 72), 1f));
        LinearLayout.LayoutParams mobileParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 72), 1f);
        mobileParams.setMargins(Ui.dp(this, 14), 0, 0, 0);
        modes.addView(mobile, mobileParams);
        panel.addView(modes, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(this);
        hint.setText("Despu\u00e9s pod\u00e9s cambiarlo desde Ajustes.");
        hint.setTextColor(Ui.TEXT_MUTED);
        hint.setTextSize(13);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(this, 18), 0, 0);
        panel.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tv.setOnClickListener(v -> chooseDeviceMode("tv"));
        mobile.setOnClickListener(v -> chooseDeviceMode("mobile"));

        // The panel width is the smaller of Ui.dp(this, 650) and the screen width less Ui.dp(this,
        // 44), so on a narrow screen the second term wins and leaves a margin on both sides.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                Math.min(Ui.dp(this, 650), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 44)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(panel, panelParams);
        // Initial focus is posted because the views are not attached yet. It goes to the button
        // matching DeviceMode.autoMode, so a remote user can confirm with one press.
        if ("mobile".equals(DeviceMode.autoMode(this))) {
            mobile.post(() -> mobile.requestFocus());
        } else {
            tv.post(() -> tv.requestFocus());
        }
        return root;
    }

    private Button modeButton(String title, String subtitle) {
        // Title and subtitle share one label split by a newline, which gives a two-line button.
        Button button = Ui.button(this, title + "\n" + subtitle, false);
        button.setTextSize(18);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Ui.TEXT);
        button.setBackground(Ui.rounded(0xcc222222, Ui.dp(this, 7), 0));
        // Gaining focus swaps in a lighter fill with a Ui.ACCENT stroke. Losing it restores the
        // plain fill with a transparent stroke.
        button.setOnFocusChangeListener((view, hasFocus) ->
                button.setBackground(Ui.rounded(hasFocus ? 0xee333333 : 0xcc222222,
                        Ui.dp(this, 7), hasFocus ? Ui.ACCENT : Color.TRANSPARENT)));
        return button;
    }

    private void chooseDeviceMode(String mode) {
        // The mode is stored before startPreparation, so it is already in place when buildContent
        // runs.
        DeviceMode.save(prefs, mode);
        startPreparation();
    }

    private View buildContent() {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        frame.addView(new LoadingBackdrop(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        scrim.setBackgroundColor(0x99000000);
        frame.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(Ui.dp(this, 42), Ui.dp(this, 22), Ui.dp(this, 42), Ui.dp(this, 22));
        frame.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        logoView = new ImageView(this);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Branding.loadLogo(logoView, prefs);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 142), Ui.dp(this, 142));
        logoParams.setMargins(0, 0, 0, Ui.dp(this, 4));
        root.addView(logoView, logoParams);

        accountText = new TextView(this);
        accountText.setTextColor(Ui.ACCENT);
        accountText.setTextSize(15);
        accountText.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        accountText.setGravity(Gravity.CENTER);
        accountText.setPadding(0, 0, 0, Ui.dp(this, 8));
        // Shows the expiration saved by an earlier run right away. setAccountExpirationFromWorker
        // replaces it once authentication returns a fresh value.
        setAccountExpirationText(prefs.getString("account_expiration", ""));
        root.addView(accountText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        sellerContactText = new TextView(this);
        sellerContactText.setTextColor(Ui.TEXT);
        sellerContactText.setTextSize(14);
        sellerContactText.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        sellerContactText.setGravity(Gravity.CENTER);
        sellerContactText.setPadding(0, 0, 0, Ui.dp(this, 10));
        setSellerContactText();
        root.addView(sellerContactText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LoadingBar loadingBar = new LoadingBar(this);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                Math.min(Ui.dp(this, 330), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 96)),
                Ui.dp(this, 8));
        loadingParams.setMargins(0, 0, 0, Ui.dp(this, 14));
        root.addView(loadingBar, loadingParams);

        LinearLayout stepsPanel = new LinearLayout(this);
        stepsPanel.setOrientation(LinearLayout.VERTICAL);
        stepsPanel.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        stepsPanel.setBackground(Ui.rounded(0xaa0c1115, Ui.dp(this, 8), 0x4400a8ff));
        root.addView(stepsPanel, new LinearLayout.LayoutParams(
                Math.min(Ui.dp(this, 560), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 70)),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Step rows start in the muted color. setStepFromWorker later recolors them or replaces
        // their text as preload progress messages arrive.
        tvStep = stepText("Preparando TV en vivo...");
        moviesStep = stepText("Preparando peliculas...");
        seriesStep = stepText("Preparando series...");
        stepsPanel.addView(tvStep);
        stepsPanel.addView(moviesStep);
        stepsPanel.addView(seriesStep);
        // Hides the rows of sections switched off in preferences. It runs again after the remote
        // config is applied, in case the fetched config changed those switches.
        updateVisibleSectionSteps();

        statusText = new TextView(this);
        statusText.setText("Actualizando configuracion...");
        statusText.setTextColor(Ui.TEXT_MUTED);
        statusText.setTextSize(13);
        statusText.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, Ui.dp(this, 12), 0, 0);
        root.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        expirationWarningText = new TextView(this);
        expirationWarningText.setTextColor(Color.WHITE);
        expirationWarningText.setTextSize(DeviceMode.isMobile(this) ? 14 : 15);
        expirationWarningText.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        expirationWarningText.setGravity(Gravity.CENTER);
        // The warning is kept to one line, with its width capped at the screen width less
        // Ui.dp(this, 70), even when the seller contact is appended.
        expirationWarningText.setSingleLine(true);
        expirationWarningText.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        expirationWarningText.setBackground(Ui.rounded(0xe6111111, Ui.dp(this, 8), 0xffffb000));
        expirationWarningText.setMaxWidth(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 70));
        LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        warningParams.setMargins(0, Ui.dp(this, 22), 0, 0);
        root.addView(expirationWarningText, warningParams);
        // Starts hidden or visible depending on the expiration already stored in preferences.
        updateExpirationWarning();
        return frame;
    }

    private TextView stepText(String text) {
        TextView view = new TextView(this);
        // Two leading spaces indent the label, and markDone and markPending keep the same prefix
        // when they replace the text.
        view.setText("  " + text);
        view.setTextColor(Ui.TEXT_MUTED);
        view.setTextSize(16);
        view.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        view.setPadding(Ui.dp(this, 8), Ui.dp(this, 5), Ui.dp(this, 8), Ui.dp(this, 5));
        return view;
    }

    /**
     * Background task that refreshes configuration and decides whether preparation may continue.
     * The checks run in a fixed order. Maintenance stops everything. A config error stops only
     * when no panel sync is recorded and the error is not a panel-block error. An available update
     * pauses until UpdatePrompt calls back. Otherwise prepareWithCredentials runs directly on this
     * worker thread.
     */
    private void loadRemoteConfigThenPrepare() {
        executor.execute(() -> {
            RemoteConfigClient.Result config;
            // With no config URL set, a default Result is used and no request is made.
            if (RemoteConfigClient.configUrl(prefs).length() == 0) {
                config = new RemoteConfigClient.Result();
            } else {
                config = RemoteConfigClient.fetchAndApply(prefs, true);
            }
            // The service is resolved again from preferences after the fetch, so any service
            // settings just applied are used. The service_id intent extra read in onCreate is not
            // consulted here.
            String selectedService = ServicePrefs.preferredService(prefs);
            serviceId = ServicePrefs.availableService(prefs, selectedService);
            ServicePrefs.saveActiveService(prefs, selectedService);
            // Theme, logo, seller contact, expiration warning and visible steps are refreshed on
            // the UI thread before the checks below, so they reflect the new config even when
            // preparation stops.
            runOnUiThread(() -> {
                Ui.applyTheme(this);
                Branding.loadLogo(logoView, prefs);
                setSellerContactText();
                updateExpirationWarning();
                updateVisibleSectionSteps();
            });

            if (config.maintenance) {
                runOnUiThread(() -> showMaintenance(config.message));
                return;
            }

            // last_panel_sync_ms reads 0 when the key is absent. In that case there are no earlier
            // settings to fall back on, and the user is sent to login with the error. Once a sync
            // value is stored, the error is ignored and preparation continues with the current
            // preferences.
            if (config.error.length() > 0
                    && prefs.getLong("last_panel_sync_ms", 0) == 0
                    && !RemoteConfigClient.isPanelBlockedError(config.error)) {
                openLogin("No se pudo leer el panel: " + config.error);
                return;
            }

            if (config.updateAvailable) {
                // prepareWithCredentials is passed as the continuation, so preparation resumes
                // only if UpdatePrompt invokes it. It may then run on the UI thread, which is
                // fine: that method only posts UI work and queues its network work on the
                // executor.
                runOnUiThread(() -> UpdatePrompt.show(this, config, this::prepareWithCredentials));
                return;
            }

            prepareWithCredentials();
        });
    }

    /**
     * Resolves credentials, authenticates the visible sections and preloads content. When either
     * credential is empty, login opens with no reason. The network part is queued on the executor.
     * When this is called from the config task, that part starts only after that task returns,
     * because the executor has one thread.
     */
    private void prepareWithCredentials() {
        String username = credentialUsername();
        String password = credentialPassword();
        if (username.length() == 0 || password.length() == 0) {
            openLogin("");
            return;
        }

        String live = ServerPrefs.liveServer(prefs);
        String vod = ServerPrefs.vodServer(prefs);
        boolean tvVisible = FeatureVisibility.tvEnabled(prefs);
        boolean vodVisible = FeatureVisibility.moviesEnabled(prefs) || FeatureVisibility.seriesEnabled(prefs);
        // Status text follows what is enabled: TV first, otherwise movies and series, otherwise a
        // generic message.
        setStatusFromWorker(tvVisible ? "Conectando TV..."
                : vodVisible ? "Conectando peliculas y series..." : "Preparando app...", Ui.TEXT_MUTED);

        executor.execute(() -> {
            // The Caelum path is used when preferences already say so or when
            // CaelumClient.looksLikeAccount accepts the username; either condition alone is
            // enough.
            boolean caelum = "caelum".equals(prefs.getString("content_source", "xui"))
                    || CaelumClient.looksLikeAccount(username);
            // With TV hidden, a successful placeholder result stands in, so the failure check
            // below never blames TV.
            XtreamClient.AuthResult tvLogin = tvVisible ? caelum
                    ? CaelumClient.authenticate(username, password)
                    : XtreamClient.authenticate(live, username, password)
                    : new XtreamClient.AuthResult(true, "TV desactivada", "", "");
            XtreamClient.AuthResult vodLogin;
            // A separate VOD login happens only when all of these hold: the Caelum path is off,
            // VOD is enabled, TV is hidden or already accepted, and the live and VOD servers
            // differ. Example: TV and VOD on, both servers equal, login succeeds; the branch is
            // skipped and vodLogin reuses tvLogin, so one request covers both.
            if (!caelum && vodVisible && (!tvVisible || tvLogin.ok) && !live.equals(vod)) {
                setStatusFromWorker("Conectando peliculas y series...", Ui.TEXT_MUTED);
                vodLogin = XtreamClient.authenticate(vod, username, password);
            } else if (vodVisible && !tvVisible) {
                vodLogin = caelum ? CaelumClient.authenticate(username, password) : XtreamClient.authenticate(vod, username, password);
            } else {
                // Caelum accounts with TV on and the shared-server case reuse the TV result. When
                // TV failed and the servers differ, the TV failure is reused and reported below.
                vodLogin = tvLogin;
            }
            // TV failures take precedence in the message. Example: the TV login fails and carries
            // an expiration; the login screen gets "TV: " plus the server message, " Vence: " and
            // that expiration, all passed through friendlyLoginDetail.
            if ((tvVisible && !tvLogin.ok) || (vodVisible && !vodLogin.ok)) {
                XtreamClient.AuthResult failed = tvVisible && !tvLogin.ok ? tvLogin : vodLogin;
                String prefix = tvVisible && !tvLogin.ok ? "TV: " : "Peliculas/series: ";
                String detail = failed.message;
                if (failed.expiration.length() > 0) {
                    detail += " Vence: " + failed.expiration;
                }
                openLogin(prefix + friendlyLoginDetail(detail));
                return;
            }
            // The account profile comes from the TV login when TV is on, otherwise from the VOD
            // login.
            XtreamClient.AuthResult profileAuth = tvVisible ? tvLogin : vodLogin;

            // Credentials and profile are written before preloading. apply updates the in-memory
            // preferences at once, so the expiration warning refreshed next already reads the new
            // account_expiration.
            SharedPreferences.Editor editor = prefs.edit();
            ServicePrefs.saveCredentials(editor, serviceId, username, password);
            editor.putString("content_source", caelum ? "caelum" : "xui")
                    .putString("account_status", profileAuth.status)
                    .putString("account_expiration", profileAuth.expiration)
                    .putString("account_is_trial", profileAuth.trial)
                    .putString("account_active_connections", profileAuth.activeConnections)
                    .putString("account_created", profileAuth.created)
                    .putString("account_max_connections", profileAuth.maxConnections)
                    .apply();
            setAccountExpirationFromWorker(profileAuth.expiration);

            // Each progress message from preloadAll drives both the status line and the step rows.
            // Section errors do not block entry: the next screen still opens, and the status names
            // what will load later.
            PreloadCache.PreloadReport report = PreloadCache.preloadAll(prefs, live, vod, username, password,
                    step -> {
                        setStatusFromWorker(step, Ui.TEXT_MUTED);
                        setStepFromWorker(step);
                    });
            if (report.hasErrors()) {
                setStatusFromWorker("Algunas secciones se cargaran al abrir: " + report.errorSummary(), Ui.TEXT_MUTED);
            } else {
                setStatusFromWorker("Contenido listo. Entrando...", Ui.TEXT_MUTED);
            }
            // Navigation happens on the UI thread after preloading, whether or not some sections
            // reported errors.
            runOnUiThread(() -> openHome(live, vod, username, password));
        });
    }

    /**
     * Priority is the fixed username from preferences, then a non-blank intent value, then the
     * username saved for serviceId; fixed and intent values are trimmed. An enabled fixed username
     * that is empty yields an empty result, which sends the user to login.
     */
    private String credentialUsername() {
        if (prefs.getBoolean("fixed_username_enabled", false)) {
            return prefs.getString("fixed_username", "").trim();
        }
        if (manualUsername != null && manualUsername.trim().length() > 0) {
            return manualUsername.trim();
        }
        return ServicePrefs.savedUsername(prefs, serviceId);
    }

    /**
     * Same order as credentialUsername but decided independently, so a fixed password can pair
     * with a typed or saved username.
     */
    private String credentialPassword() {
        if (prefs.getBoolean("fixed_password_enabled", false)) {
            return prefs.getString("fixed_password", "").trim();
        }
        if (manualPassword != null && manualPassword.trim().length() > 0) {
            return manualPassword.trim();
        }
        return ServicePrefs.savedPassword(prefs, serviceId);
    }

    private void setStepFromWorker(String stepText) {
        // Final-state prefixes are checked before the progress keywords, so a message matching
        // both counts as finished. The keyword checks are case-sensitive: "peliculas" and "series"
        // match only lowercase text. A message matching nothing leaves every row unchanged.
        runOnUiThread(() -> {
            if (stepText.startsWith("TV lista")) {
                markDone(tvStep, "TV en vivo lista");
            } else if (stepText.startsWith("TV pendiente")) {
                markPending(tvStep, "TV en vivo pendiente");
            } else if (stepText.startsWith("Peliculas listas")) {
                markDone(moviesStep, "Peliculas listas");
            } else if (stepText.startsWith("Peliculas pendiente")) {
                markPending(moviesStep, "Peliculas pendiente");
            } else if (stepText.startsWith("Series listas")) {
                markDone(seriesStep, "Series listas");
            } else if (stepText.startsWith("Series pendiente")) {
                markPending(seriesStep, "Series pendiente");
            } else if (stepText.contains("TV en vivo")) {
                markActive(tvStep);
            } else if (stepText.contains("peliculas")) {
                markActive(moviesStep);
            } else if (stepText.contains("series")) {
                markActive(seriesStep);
            }
        });
    }

    private void updateVisibleSectionSteps() {
        // The null checks let this run before buildContent has created the rows.
        if (tvStep != null) {
            tvStep.setVisibility(FeatureVisibility.tvEnabled(prefs) ? View.VISIBLE : View.GONE);
        }
        if (moviesStep != null) {
            moviesStep.setVisibility(FeatureVisibility.moviesEnabled(prefs) ? View.VISIBLE : View.GONE);
        }
        if (seriesStep != null) {
            seriesStep.setVisibility(FeatureVisibility.seriesEnabled(prefs) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An active row switches to the accent color but keeps its original text.
     */
    private void markActive(TextView view) {
        view.setTextColor(Ui.ACCENT);
    }

    private void markDone(TextView view, String text) {
        view.setTextColor(Ui.TEXT);
        view.setText("  " + text);
    }

    private void markPending(TextView view, String text) {
        view.setTextColor(Ui.TEXT_MUTED);
        view.setText("  " + text);
    }

    private void setStatus(String text, int color) {
        statusText.setText(text);
        statusText.setTextColor(color);
    }

    /**
     * Wraps setStatus for use from worker threads. The text and color are captured now and applied
     * when the UI thread runs the post.
     */
    private void setStatusFromWorker(String text, int color) {
        runOnUiThread(() -> setStatus(text, color));
    }

    private String friendlyLoginDetail(String detail) {
        // Null becomes an empty string. The three fragments are matched in lower case and resemble
        // JSON parse failures from a server answer that was HTML or plain text rather than an
        // account object. Any match is replaced by a wrong-credentials-or-expired message; other
        // details pass through unchanged.
        String safe = detail == null ? "" : detail;
        String lower = safe.toLowerCase(java.util.Locale.US);
        if (lower.contains("value <html")
                || lower.contains("cannot be converted to jsonobject")
                || lower.contains("xui.one of type java.lang.string")) {
            return "Usuario o contraseña incorrectos o cuenta vencida.";
        }
        return safe;
    }

    private void setAccountExpirationText(String value) {
        // Called from buildContent and from the worker callback; the null check covers a call
        // before the view exists.
        if (accountText == null) {
            return;
        }
        String expiration = value == null ? "" : value.trim();
        // A blank expiration hides the row instead of showing an empty label.
        if (expiration.length() == 0) {
            accountText.setVisibility(View.GONE);
            accountText.setText("");
            return;
        }
        accountText.setVisibility(View.VISIBLE);
        accountText.setText("Vence: " + expiration);
    }

    /**
     * Also refreshes the warning, because the warning is computed from the account_expiration now
     * stored in preferences, not from this value.
     */
    private void setAccountExpirationFromWorker(String value) {
        runOnUiThread(() -> {
            setAccountExpirationText(value);
            updateExpirationWarning();
        });
    }

    private void setSellerContactText() {
        if (sellerContactText == null) {
            return;
        }
        // Empty contact text hides the row.
        String text = prefs.getString("seller_contact_text", "").trim();
        sellerContactText.setText(text);
        sellerContactText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateExpirationWarning() {
        // Does nothing until the warning view and preferences are both available.
        if (expirationWarningText == null || prefs == null) {
            return;
        }
        String message = expirationWarningMessage();
        if (message.length() == 0) {
            expirationWarningText.setVisibility(View.GONE);
            expirationWarningText.setText("");
            return;
        }
        expirationWarningText.setText(message);
        expirationWarningText.setVisibility(View.VISIBLE);
    }

    private String expirationWarningMessage() {
        // The warning is opt-in through expiration_warning_enabled. It appears only when five days
        // or fewer remain, including for expired accounts. An unknown date gives Integer.MAX_VALUE
        // and no warning.
        if (!prefs.getBoolean("expiration_warning_enabled", false)) {
            return "";
        }
        int days = daysUntilExpiration(prefs.getString("account_expiration", ""));
        if (days > 5 || days == Integer.MAX_VALUE) {
            return "";
        }
        String base;
        if (days < 0) {
            base = "Tu cuenta venció. Comunicate con tu proveedor.";
        } else if (days == 0) {
            base = "Hoy es el último día de tu cuenta. Comunicate con tu proveedor.";
        } else if (days == 1) {
            base = "Falta 1 día para el vencimiento de tu cuenta. Comunicate con tu proveedor.";
        } else {
            // Example: days 3 gives "Faltan 3 días para el vencimiento...", followed by the
            // trimmed seller contact when one is set.
            base = "Faltan " + days + " días para el vencimiento de tu cuenta. Comunicate con tu proveedor.";
        }
        String seller = prefs.getString("seller_contact_text", "");
        return seller == null || seller.trim().length() == 0 ? base : base + " " + seller.trim();
    }

    /**
     * Both times are moved to local midnight before subtracting, so the time of day is ignored and
     * the result counts calendar days; a negative result means the date has passed. Example: an
     * expiration at any hour tomorrow gives a diff of one day and returns 1.
     */
    private int daysUntilExpiration(String expiration) {
        Date parsed = parseExpirationDate(expiration);
        if (parsed == null) {
            // Integer.MAX_VALUE marks a missing or unreadable date, which expirationWarningMessage
            // treats as no warning.
            return Integer.MAX_VALUE;
        }
        Calendar today = Calendar.getInstance();
        startOfDay(today);
        Calendar expirationDay = Calendar.getInstance();
        expirationDay.setTime(parsed);
        startOfDay(expirationDay);
        long diff = expirationDay.getTimeInMillis() - today.getTimeInMillis();
        // Rounded, because across a daylight-saving change two midnights are 23 or 25 hours apart.
        return (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
    }

    private Date parseExpirationDate(String expiration) {
        String value = expiration == null ? "" : expiration.trim();
        // Empty text, and "Sin vencimiento" in any letter case, mean there is no date to compare.
        if (value.length() == 0 || "Sin vencimiento".equalsIgnoreCase(value)) {
            return null;
        }
        // All-digit values are read as epoch timestamps. Example: 1700000000 is at most 9999999999
        // and becomes 1700000000000 ms, while a 13-digit value is used as is. Too many digits for
        // a long make parseLong throw, which returns null.
        if (value.matches("\\d+")) {
            try {
                long number = Long.parseLong(value);
                // Up to 10 digits are treated as Unix seconds, longer values as milliseconds.
                if (number <= 9999999999L) {
                    number *= 1000L;
                }
                return new Date(number);
            } catch (Exception ignored) {
                return null;
            }
        }
        // Patterns are tried in order and the first that parses wins. Strict parsing makes
        // impossible values, such as a month of 13, fail and fall through to the next pattern.
        String[] patterns = new String[] {
                "dd/MM/yyyy",
                "dd-MM-yyyy",
                "yyyy-MM-dd",
                "yyyy/MM/dd",
                "dd/MM/yyyy HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String pattern : patterns) {
            try {
                // A fresh formatter for each attempt, using the device locale.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                format.setLenient(false);
                return format.parse(value);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Clears hour, minute, second and millisecond in the calendar's own time zone, leaving the
     * date unchanged.
     */
    private void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private String displayAppName() {
        return Branding.appName(prefs);
    }

    private void openHome(String live, String vod, String username, String password) {
        // ChannelPrefs.shouldResumeTv, given this username, decides between the channel screen and
        // the home screen.
        Intent intent = ChannelPrefs.shouldResumeTv(prefs, username)
                ? new Intent(this, ChannelsActivity.class)
                : new Intent(this, HomeActivity.class);
        // The channel screen receives only the live server plus auto_restore_tv, while the home
        // screen receives both live_server and vod_server; both get the credentials.
        if (intent.getComponent() != null
                && ChannelsActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent.putExtra("server", live);
            intent.putExtra("auto_restore_tv", true);
        } else {
            intent.putExtra("live_server", live);
            intent.putExtra("vod_server", vod);
        }
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so Back from the next
        // screen does not return to preloading.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void openLogin(String detail) {
        // Posted to the UI thread so worker code can call it directly.
        runOnUiThread(() -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("service_id", serviceId);
            // force_manual_login is always set. The reason extra is added only for a non-empty
            // detail, so the missing-credentials case opens login without a message.
            intent.putExtra("force_manual_login", true);
            if (detail != null && detail.length() > 0) {
                intent.putExtra("reason", detail);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }

    private void showMaintenance(String message) {
        // A null or empty message falls back to a built-in maintenance text.
        String safe = message == null || message.length() == 0
                ? "La app esta en mantenimiento. Intente mas tarde."
                : message;
        // The dialog is not cancelable, so the only way out is Cerrar. That calls finishAffinity,
        // closing this activity and those below it with the same affinity.
        new AlertDialog.Builder(this)
                .setTitle("Mantenimiento")
                .setMessage(safe)
                .setCancelable(false)
                .setPositiveButton("Cerrar", (dialog, which) -> finishAffinity())
                .show();
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. When none exists, the status line shows
     * an error in Ui.DANGER instead of the activity crashing. It writes statusText directly, so it
     * must run on the UI thread after buildContent.
     */
    private void openUpdateUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            setStatus("No se pudo abrir la actualizacion.", Ui.DANGER);
        }
    }

    /**
     * Static backdrop drawn behind both screens: a dark diagonal gradient, faint 45-degree lines,
     * a translucent tinted slope along the bottom and two thin highlight bands.
     */
    private static final class LoadingBackdrop extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();

        LoadingBackdrop(android.content.Context context) {
            super(context);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // The gradient is rebuilt on every draw so it always matches the current size.
            paint.setShader(new android.graphics.LinearGradient(0, 0, width, height,
                    new int[] {0xff06080c, 0xff111820, 0xff071014},
                    null, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);

            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(0x223e5360);
            // Lines start at x = -height so those that begin off-screen to the left still cross
            // the lower-left corner. Each rises from (x, height) to (x + height, 0), and they are
            // spaced 34 pixels apart.
            for (int x = -height; x < width; x += 34) {
                canvas.drawLine(x, height, x + height, 0, paint);
            }

            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(0x2200a8ff);
            path.reset();
            // The filled shape runs from 68% of the height on the left to 46% on the right, then
            // down to the bottom edge.
            path.moveTo(0, height * 0.68f);
            path.lineTo(width, height * 0.46f);
            path.lineTo(width, height);
            path.lineTo(0, height);
            path.close();
            canvas.drawPath(path, paint);

            // One horizontal fade from transparent to partly opaque serves both bands: the first
            // spans 18 to 20% of the height, the second 78 to 79.5%.
            paint.setShader(new android.graphics.LinearGradient(width * 0.18f, 0, width * 0.82f, 0,
                    0x0000a8ff, 0x5500a8ff, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRect(width * 0.18f, height * 0.18f, width * 0.82f, height * 0.20f, paint);
            canvas.drawRect(width * 0.25f, height * 0.78f, width * 0.75f, height * 0.795f, paint);
            paint.setShader(null);
        }
    }

    /**
     * Indeterminate progress bar that animates itself by scheduling another draw after each frame.
     */
    private static final class LoadingBar extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);

        LoadingBar(android.content.Context context) {
            super(context);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // Nothing is drawn or scheduled before the view has a size.
            if (width <= 0 || height <= 0) {
                return;
            }
            float radius = height / 2f;
            paint.setShader(null);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(0x44273541);
            canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);

            // Example: width 330 px and height 8 px give segment max(40, 112.2) = 112.2 and travel
            // 217.8. If the segment is wider than the track, travel is 0 and the highlight stays
            // still.
            float segment = Math.max(height * 5f, width * 0.34f);
            float travel = Math.max(0f, width - segment);
            // The highlight moves back and forth across the track every 1.6 seconds.
            float phase = (System.currentTimeMillis() % 1600L) / 1600f;
            // Phase 0 to 0.5 moves the highlight right, and 0.5 to 1 brings it back. Example: at
            // phase 0.25 the offset is 0.5 × travel, and at 0.75 it is at that same point on the
            // way back.
            float offset = phase < 0.5f ? phase * 2f * travel : (1f - phase) * 2f * travel;
            paint.setShader(new android.graphics.LinearGradient(offset, 0, offset + segment, 0,
                    new int[] {0x0000a8ff, 0xff00a8ff, 0x0000a8ff},
                    null, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRoundRect(offset, 0, offset + segment, height, radius, radius, paint);
            paint.setShader(null);
            // Requests the next frame about 16 ms later, which keeps the animation running for as
            // long as the view keeps being drawn.
            postInvalidateDelayed(16L);
        }
    }
}

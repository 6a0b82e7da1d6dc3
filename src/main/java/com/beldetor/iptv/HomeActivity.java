/*
 * Builds and drives the home screen: a left menu of feature buttons, an optional service selector,
 * an account expiry line and warning, a special-category banner, and a full-screen background that
 * rotates through artwork with a title and overview panel. Server addresses and credentials come
 * from the launching intent or from shared preferences, and any blank value sends the user to
 * login. Carousel content arrives in stages: a cached JSON list is shown at once, then a single
 * background executor refreshes it from per-title detail lookups, a configured remote feed, cached
 * or fresh catalogs, or a fixed backdrop. A volatile generation counter ties each load to its
 * launch, so results posted after a newer load, a pause or a navigation are dropped. Slide and
 * pool timers share one main-thread handler that is cleared on pause, so onResume must restart
 * them.
 */
package com.beldetor.iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends ScaledActivity {
    /**
     * One worker thread runs every background job here, both carousel refreshes and the content
     * refresh. Jobs therefore execute in submission order, and a slow catalog or detail fetch
     * delays whatever is queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Age after which onResume reloads the pool instead of reusing it, and also the delay of the
     * periodic reload posted after each applied pool: 15 × 60 × 1000 = 900000 ms.
     */
    private static final long HOME_CAROUSEL_POOL_REFRESH_MS = 15 * 60 * 1000L;
    /**
     * Upper bound that limitCarouselItems applies to every pool passing through it.
     */
    private static final int HOME_CAROUSEL_MAX_ITEMS = 120;
    /**
     * Used when neither preferences nor a feed supply an interval, and for the single
     * fixed-backdrop fallback slide.
     */
    private static final int HOME_CAROUSEL_DEFAULT_INTERVAL_MS = 5000;
    /**
     * Slide interval clamp range. A configured 10 s becomes 10000 ms and is cut to 5000; a
     * configured 2 s becomes 2000 ms and is raised to 2500.
     */
    private static final int HOME_CAROUSEL_MIN_INTERVAL_MS = 2500;
    private static final int HOME_CAROUSEL_MAX_INTERVAL_MS = 5000;
    /**
     * The first slide change after a new pool is applied comes sooner than the regular interval,
     * so rotation starts quickly.
     */
    private static final int HOME_CAROUSEL_FIRST_ADVANCE_MS = 1400;
    /**
     * Wait before the network refresh when cached slides are already on screen. When nothing is
     * shown, the shorter empty delay below is used instead.
     */
    private static final int HOME_CAROUSEL_REFRESH_DELAY_WITH_CACHE_MS = 6500;
    private static final int HOME_CAROUSEL_REFRESH_DELAY_EMPTY_MS = 1800;
    /**
     * A cache with fewer entries than this is treated as unusable: it is not read back, and it is
     * not written.
     */
    private static final int HOME_CAROUSEL_MIN_CACHE_ITEMS = 6;
    /**
     * At most this many of the newest catalog candidates get a detail lookup per refresh, and each
     * lookup is a network call.
     */
    private static final int HOME_LATEST_SCAN_LIMIT = 28;
    /**
     * Collection stops once this many distinct slides exist. The same number is the most entries
     * ever written to the cache.
     */
    private static final int HOME_LATEST_DETAIL_ITEMS = 12;
    /**
     * Main-thread handler for all carousel timers. cancelHomeCarouselWork and onDestroy clear
     * every callback on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Timer body for slide rotation. showNextCarouselItem re-posts it, so it keeps running until
     * it is removed.
     */
    private final Runnable advanceCarousel = new Runnable() {
        @Override
        public void run() {
            showNextCarouselItem();
        }
    };
    /**
     * Periodic pool reload, posted by scheduleCarouselPoolRefresh after each applied pool.
     */
    private final Runnable refreshCarouselPool = new Runnable() {
        @Override
        public void run() {
            loadHomeCarousel();
        }
    };
    /**
     * Slides currently rotating. The list is only touched on the main thread, replaced wholesale
     * by applyCarousel and emptied in fixed mode.
     */
    private final List<CarouselItem> carouselItems = new ArrayList<CarouselItem>();
    private String liveServer;
    private String vodServer;
    private String username;
    private String password;
    private SharedPreferences prefs;
    private LinearLayout firstButton;
    private ImageView backgroundView;
    private LinearLayout homeInfoPanel;
    private TextView homeTitleView;
    private TextView homeOverviewView;
    private ImageView homePosterView;
    /**
     * Index of the slide on screen, kept within the list bounds by showCarouselItem.
     */
    private int carouselIndex;
    /**
     * Wall-clock time of the last applied pool or fixed image. The zero check in onResume keeps an
     * unset time from counting as stale.
     */
    private long lastCarouselLoadMs;
    /**
     * Clamped per-slide delay last set by applyCarousel. scheduleCarousel reuses it when onResume
     * restarts rotation.
     */
    private int carouselIntervalMs = HOME_CAROUSEL_DEFAULT_INTERVAL_MS;
    private ImageView logoView;
    private TextView accountView;
    private TextView expirationWarningView;
    private FrameLayout specialCategoryBanner;
    private ImageView specialCategoryBannerImage;
    private TextView specialCategoryBannerText;
    private LinearLayout serviceSelectorRow;
    /**
     * Set once a saved return group has triggered openLive, so later resumes of this instance
     * don't redirect again.
     */
    private boolean openingYoutubeReturn;
    // Bumped to invalidate carousel loads that are still in flight.
    private volatile int carouselLoadGeneration;

    /**
     * Connection values are resolved in order: the dedicated live and vod extras, then the shared
     * server extra, then saved preferences. Only if a value is still blank after that chain does
     * the screen route to login. It then returns without building content, so the views stay null,
     * and the null checks in onResume and the update helpers let those methods run anyway.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        liveServer = getIntent().getStringExtra("live_server");
        vodServer = getIntent().getStringExtra("vod_server");
        String fallbackServer = getIntent().getStringExtra("server");
        if (liveServer == null) liveServer = fallbackServer;
        if (vodServer == null) vodServer = fallbackServer;
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        // Blank or whitespace-only values also fall back to preferences, not only nulls.
        if (liveServer == null || liveServer.trim().length() == 0) liveServer = ServerPrefs.liveServer(prefs);
        if (vodServer == null || vodServer.trim().length() == 0) vodServer = ServerPrefs.vodServer(prefs);
        if (username == null || username.trim().length() == 0) username = prefs.getString("username", "");
        if (password == null || password.trim().length() == 0) password = prefs.getString("password", "");
        // If any of the four values is still blank, the session can't be used. goToLogin clears
        // the task so this screen does not remain behind it.
        if (liveServer == null || liveServer.trim().length() == 0 || vodServer == null || vodServer.trim().length() == 0 || username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0) {
            goToLogin();
            return;
        }
        // buildContent already calls loadHomeCarousel. With no cache, onResume calls it again, and
        // the newer generation makes the first call's delayed refresh return early, so only one
        // network refresh runs. With a cache, the pool is already applied and onResume just
        // restarts the timer.
        setContentView(buildContent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-reads connection data and every preferences-driven view before touching
        // the carousel.
        refreshConnectionFromPrefs();
        rebuildHomeServiceSelector();
        // The logo is re-applied from preferences on each resume.
        if (logoView != null) Branding.loadLogo(logoView, prefs);
        updateAccountExpiration();
        updateExpirationWarning();
        updateSpecialCategoryBanner();
        // Branch order matters. Fixed mode wins; otherwise an empty pool loads, a pool at least 15
        // minutes old reloads, and any other pool just restarts the timer that onPause removed.
        if (backgroundView != null) {
            if (isFixedHomeMode()) {
                showFixedHomeImage();
            } else if (carouselItems.isEmpty()) {
                loadHomeCarousel();
            } else if (lastCarouselLoadMs > 0L && System.currentTimeMillis() - lastCarouselLoadMs >= HOME_CAROUSEL_POOL_REFRESH_MS) {
                loadHomeCarousel();
            } else {
                scheduleCarousel();
            }
        }
        // Runs after the screen is refreshed, because it may immediately leave for the live TV
        // screen.
        resumeYoutubeReturnIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bumping the generation makes any in-flight background refresh discard its result.
        // Clearing the handler stops slide rotation, the pool refresh and any pending delayed
        // start while another screen is shown.
        cancelHomeCarouselWork();
    }

    @Override
    protected void onDestroy() {
        // Timers are removed first so no callback touches the views of a destroyed activity.
        // shutdownNow then drops queued jobs and interrupts the running one.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        executor.shutdownNow();
    }

    @Override
    public void onBackPressed() {
        ExitPrompt.show(this);
    }

    /**
     * Back and Escape are handled on key release and consumed, showing the exit prompt instead of
     * finishing the screen. Every other key, and the press half of these two, goes through the
     * default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)) {
            ExitPrompt.show(this);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Views are stacked in a FrameLayout in drawing order: background image, dim layer, info
     * panel, menu, service selector, banner and warning. The fields assigned here are the ones
     * that the update and carousel methods later null-check.
     */
    private View buildContent() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        backgroundView = new ImageView(this);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundView.setBackgroundColor(Color.BLACK);
        backgroundView.setImageResource(R.drawable.home_static_background);
        root.addView(backgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View dim = new View(this);
        // A semi-transparent black layer darkens the backdrop under the menu and text.
        dim.setBackgroundColor(0x44000000);
        root.addView(dim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Menu width is 306dp unless the screen is narrower than 334dp; for example, a 320dp-wide
        // screen gives 320 − 28 = 292dp. The info panel and banner offsets are derived from this
        // width.
        int menuWidth = Math.min(Ui.dp(this, 306), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 28));
        addHomeInfoPanel(root, menuWidth);

        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setGravity(Gravity.LEFT);
        menu.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        menu.setBackground(Ui.rounded(0x88111111, Ui.dp(this, 7), 0));

        logoView = new ImageView(this);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Branding.loadLogo(logoView, prefs);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 92));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.setMargins(0, 0, 0, Ui.dp(this, 8));
        menu.addView(logoView, logoParams);

        accountView = new TextView(this);
        accountView.setTextColor(Ui.ACCENT);
        accountView.setTextSize(13);
        accountView.setTypeface(Ui.FONT_MEDIUM);
        accountView.setGravity(Gravity.LEFT);
        accountView.setPadding(Ui.dp(this, 10), 0, 0, 0);
        updateAccountExpiration();

        // Reset before building so addHomeMenuButton records the first visible feature button,
        // whichever features are enabled.
        firstButton = null;
        if (FeatureVisibility.tvEnabled(prefs)) addHomeMenuButton(menu, R.drawable.home_png_tv, "TV en vivo", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLive();
            }
        });
        if (FeatureVisibility.moviesEnabled(prefs)) addHomeMenuButton(menu, R.drawable.home_png_movies, "Peliculas", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCatalog("movies");
            }
        });
        if (FeatureVisibility.seriesEnabled(prefs)) addHomeMenuButton(menu, R.drawable.home_png_series, "Series", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCatalog("series");
            }
        });
        // Settings is always added through addHomeMenuButton, so firstButton is set even when all
        // three features are off.
        addHomeMenuButton(menu, R.drawable.home_png_settings, "Ajustes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        // Refresh and exit bypass addHomeMenuButton, so neither of them ever becomes the initial
        // focus target.
        menu.addView(menuButton(R.drawable.home_png_refresh, "Actualizar", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshXuiContent();
            }
        }), menuButtonParams());
        menu.addView(menuButton(R.drawable.home_png_exit, "SALIDA", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExitPrompt.show(HomeActivity.this);
            }
        }), menuButtonParams());
        menu.addView(accountView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        menuParams.setMargins(Ui.dp(this, 14), Ui.dp(this, 22), 0, 0);
        // On mobile, the menu goes into a full-height ScrollView so its buttons can scroll.
        // Otherwise it sits directly at the top left with wrap-content height.
        if (DeviceMode.isMobile(this)) {
            ScrollView menuScroll = new ScrollView(this);
            menuScroll.setFillViewport(false);
            menuScroll.setClipToPadding(false);
            menuScroll.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams menuScrollParams = new FrameLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP);
            menuScrollParams.setMargins(Ui.dp(this, 14), Ui.dp(this, 10), 0, Ui.dp(this, 10));
            root.addView(menuScroll, menuScrollParams);
        } else {
            root.addView(menu, menuParams);
        }

        addHomeServiceSelector(root);
        addSpecialCategoryBanner(root, menuWidth);

        // Focus is requested in a post so it runs after the view is attached, giving D-pad users a
        // starting point.
        if (firstButton != null) {
            firstButton.post(new Runnable() {
                @Override
                public void run() {
                    firstButton.requestFocus();
                }
            });
        }

        addExpirationWarningToRoot(root);
        // Started last, after backgroundView and homeInfoPanel exist, because applying cached
        // slides writes into them.
        loadHomeCarousel();

        return root;
    }

    private void addHomeServiceSelector(FrameLayout root) {
        serviceSelectorRow = new LinearLayout(this);
        serviceSelectorRow.setOrientation(LinearLayout.HORIZONTAL);
        serviceSelectorRow.setGravity(Gravity.CENTER);
        serviceSelectorRow.setPadding(0, 0, 0, 0);
        // Filled now and rebuilt on every resume, since the list of available services comes from
        // preferences.
        rebuildHomeServiceSelector();
        FrameLayout.LayoutParams selectorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 46), Gravity.RIGHT | Gravity.TOP);
        selectorParams.setMargins(Ui.dp(this, 12), Ui.dp(this, 36), Ui.dp(this, 14), 0);
        root.addView(serviceSelectorRow, selectorParams);
    }

    /**
     * Rebuilds the row from scratch each time. With zero or one available service, the row is
     * hidden.
     */
    private void rebuildHomeServiceSelector() {
        if (serviceSelectorRow == null || prefs == null) return;
        serviceSelectorRow.removeAllViews();
        List<ServicePrefs.Choice> choices = ServicePrefs.availableChoices(prefs);
        if (choices.size() <= 1) {
            serviceSelectorRow.setVisibility(LinearLayout.GONE);
            return;
        }
        serviceSelectorRow.setVisibility(LinearLayout.VISIBLE);
        String activeService = ServicePrefs.activeService(prefs);
        // Each button gets an equal share of the screen width minus 32dp, clamped to 76–112dp. At
        // one pixel per dp, 968px split over three choices gives 322, which is cut to 112.
        int availableWidth = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 32);
        int buttonWidth = Math.min(Ui.dp(this, 112), Math.max(Ui.dp(this, 76), availableWidth / Math.max(1, choices.size())));
        List<Button> buttons = new ArrayList<Button>();
        for (final ServicePrefs.Choice choice : choices) {
            Button button = homeServiceButton(choice, activeService);
            // Generated ids are needed for the next-focus links set afterwards.
            button.setId(View.generateViewId());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchHomeService(choice.id);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, Ui.dp(this, 42));
            // Only buttons after the first get a left gap.
            if (serviceSelectorRow.getChildCount() > 0) params.setMargins(Ui.dp(this, 3), 0, 0, 0);
            serviceSelectorRow.addView(button, params);
            buttons.add(button);
        }
        linkHomeServiceButtonFocus(buttons);
    }

    private Button homeServiceButton(ServicePrefs.Choice choice, String activeService) {
        // The active state is fixed when the button is created; when the active service changes,
        // the row is rebuilt rather than restyled.
        final boolean active = choice.id.equals(activeService);
        final Button button = new Button(this);
        button.setText(choice.name);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Ui.FONT_MEDIUM);
        button.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        applyHomeServiceButtonStyle(button, active, false);
        // Focus only swaps the style. Focused takes precedence over active, so the active button
        // shows the focused look while it holds focus.
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                applyHomeServiceButtonStyle(button, active, hasFocus);
            }
        });
        return button;
    }

    /**
     * Three looks: focused (darkest fill, text-colored stroke), active (accent stroke) and idle
     * (muted text, grey stroke).
     */
    private void applyHomeServiceButtonStyle(Button button, boolean active, boolean focused) {
        int bg = focused ? 0xDD26313A : (active ? 0xAA26313A : 0x88111111);
        int stroke = focused ? Ui.TEXT : (active ? Ui.ACCENT : 0xFF848C94);
        button.setTextColor(focused || active ? Ui.TEXT : Ui.TEXT_MUTED);
        button.setBackground(Ui.rounded(bg, Ui.dp(this, 1), stroke));
    }

    /**
     * The first button's left neighbour and the last button's right neighbour point at themselves,
     * so D-pad left or right at either end stays in the row. With a single button, both links
     * point to that button.
     */
    private void linkHomeServiceButtonFocus(List<Button> buttons) {
        for (int index = 0; index < buttons.size(); index++) {
            Button button = buttons.get(index);
            Button left = buttons.get(index == 0 ? 0 : index - 1);
            Button right = buttons.get(index == buttons.size() - 1 ? buttons.size() - 1 : index + 1);
            button.setNextFocusLeftId(left.getId());
            button.setNextFocusRightId(right.getId());
        }
    }

    /**
     * availableService maps the requested id to one that can be used. If that equals the active
     * service, only the saved choice and the row are refreshed. Otherwise the saved choice
     * changes, the shared preload cache is emptied so no catalog of the old service is reused, and
     * PreloadActivity starts in a fresh task, replacing this screen and everything under it.
     */
    private void switchHomeService(String serviceId) {
        String available = ServicePrefs.availableService(prefs, serviceId);
        if (available.equals(ServicePrefs.activeService(prefs))) {
            ServicePrefs.saveActiveService(prefs, serviceId);
            rebuildHomeServiceSelector();
            return;
        }
        ServicePrefs.saveActiveService(prefs, serviceId);
        PreloadCache.clear();
        Toast.makeText(this, "Servicio: " + ServicePrefs.serviceName(prefs, available), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, PreloadActivity.class);
        intent.putExtra("service_id", available);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Built hidden; updateExpirationWarning shows it only when there is a message. Its width is
     * kept within the screen width minus 44dp.
     */
    private void addExpirationWarningToRoot(FrameLayout root) {
        expirationWarningView = new TextView(this);
        expirationWarningView.setTextColor(Color.WHITE);
        expirationWarningView.setTextSize(DeviceMode.isMobile(this) ? 14 : 15);
        expirationWarningView.setTypeface(Ui.FONT_MEDIUM);
        expirationWarningView.setGravity(Gravity.CENTER);
        expirationWarningView.setSingleLine(true);
        expirationWarningView.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        expirationWarningView.setBackground(Ui.rounded(0xE6111111, Ui.dp(this, 8), 0xFFFFB000));
        expirationWarningView.setMaxWidth(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 44));

        FrameLayout.LayoutParams warningParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        warningParams.setMargins(Ui.dp(this, 22), 0, Ui.dp(this, 22), Ui.dp(this, DeviceMode.isMobile(this) ? 18 : 26));
        root.addView(expirationWarningView, warningParams);
        updateExpirationWarning();
    }

    /**
     * Needs at least 360dp to the right of the menu after 86dp of gaps. Otherwise no panel is
     * built and homeInfoPanel stays null, which updateHomeInfo treats as nothing to show. The
     * poster column is added only from 520dp on mobile or 560dp otherwise. Example at one pixel
     * per dp: 1280 − 306 − 86 = 888, so the poster appears and the panel is min(780, 888) = 780
     * wide.
     */
    private void addHomeInfoPanel(FrameLayout root, int menuWidth) {
        boolean compact = DeviceMode.isMobile(this);
        int availableWidth = getResources().getDisplayMetrics().widthPixels - menuWidth - Ui.dp(this, 86);
        if (availableWidth < Ui.dp(this, 360)) return;
        boolean wideEnough = availableWidth >= Ui.dp(this, compact ? 520 : 560);
        int posterWidth = Ui.dp(this, compact ? 118 : 150);
        int posterHeight = Ui.dp(this, compact ? 176 : 224);

        homeInfoPanel = new LinearLayout(this);
        homeInfoPanel.setOrientation(LinearLayout.HORIZONTAL);
        homeInfoPanel.setGravity(Gravity.CENTER_VERTICAL);
        homeInfoPanel.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 14));
        homeInfoPanel.setBackground(Ui.rounded(0xAA000000, Ui.dp(this, 2), 0));
        // Starts hidden; updateHomeInfo shows it only for slides that have a title or an overview.
        homeInfoPanel.setVisibility(LinearLayout.GONE);

        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        homeTitleView = new TextView(this);
        homeTitleView.setTextColor(Color.WHITE);
        homeTitleView.setTextSize(compact ? 21 : 27);
        homeTitleView.setTypeface(Ui.FONT_MEDIUM);
        homeTitleView.setSingleLine(false);
        homeTitleView.setMaxLines(2);
        textColumn.addView(homeTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        homeOverviewView = new TextView(this);
        homeOverviewView.setTextColor(0xFFE9E9E9);
        homeOverviewView.setTextSize(compact ? 15 : 18);
        homeOverviewView.setTypeface(Ui.FONT_REGULAR);
        homeOverviewView.setSingleLine(false);
        homeOverviewView.setMaxLines(compact ? 4 : 6);
        homeOverviewView.setLineSpacing(Ui.dp(this, 1), 1.04f);
        LinearLayout.LayoutParams overviewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overviewParams.setMargins(0, Ui.dp(this, 5), 0, 0);
        textColumn.addView(homeOverviewView, overviewParams);
        // Zero width with weight 1 lets the text column take whatever space the poster leaves.
        homeInfoPanel.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (wideEnough) {
            homePosterView = new ImageView(this);
            homePosterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            homePosterView.setBackgroundColor(0x33000000);
            LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(posterWidth, posterHeight);
            posterParams.setMargins(Ui.dp(this, 18), 0, 0, 0);
            homeInfoPanel.addView(homePosterView, posterParams);
        }

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(Math.min(Ui.dp(this, compact ? 690 : 780), availableWidth), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        panelParams.setMargins(menuWidth + Ui.dp(this, 42), Ui.dp(this, compact ? 58 : 88), Ui.dp(this, compact ? 24 : 34), 0);
        root.addView(homeInfoPanel, panelParams);
    }

    /**
     * Uses the same width rule as the info panel, but with 84dp of gaps and a 260dp minimum. Below
     * that minimum the banner stays null and updateSpecialCategoryBanner returns early.
     */
    private void addSpecialCategoryBanner(FrameLayout root, int menuWidth) {
        boolean compact = DeviceMode.isMobile(this);
        int availableWidth = getResources().getDisplayMetrics().widthPixels - menuWidth - Ui.dp(this, 84);
        if (availableWidth < Ui.dp(this, 260)) return;

        specialCategoryBanner = new FrameLayout(this);
        specialCategoryBanner.setFocusable(true);
        // Focusable for the D-pad only. The key listener opens the category on a center or Enter
        // release, and touch uses the click listener.
        specialCategoryBanner.setFocusableInTouchMode(false);
        specialCategoryBanner.setClickable(true);
        specialCategoryBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSpecialCategory();
            }
        });
        specialCategoryBanner.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && isCenterKey(keyCode)) {
                    openSpecialCategory();
                    return true;
                }
                return false;
            }
        });
        specialCategoryBanner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateSpecialCategoryBannerStyle(hasFocus);
            }
        });

        specialCategoryBannerImage = new ImageView(this);
        specialCategoryBannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int imageInset = Ui.dp(this, 2);
        imageParams.setMargins(imageInset, imageInset, imageInset, imageInset);
        specialCategoryBanner.addView(specialCategoryBannerImage, imageParams);

        View scrim = new View(this);
        scrim.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrimParams.setMargins(imageInset, imageInset, imageInset, imageInset);
        specialCategoryBanner.addView(scrim, scrimParams);

        specialCategoryBannerText = new TextView(this);
        specialCategoryBannerText.setTextColor(Color.WHITE);
        specialCategoryBannerText.setTextSize(compact ? 16 : 20);
        specialCategoryBannerText.setTypeface(Ui.FONT_MEDIUM);
        specialCategoryBannerText.setSingleLine(false);
        specialCategoryBannerText.setMaxLines(2);
        specialCategoryBannerText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        specialCategoryBannerText.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 10));
        specialCategoryBanner.addView(specialCategoryBannerText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));

        // Banner width is min(420dp on mobile or 560dp, available width). It has a fixed 82dp or
        // 112dp height and is anchored bottom right.
        int bannerWidth = Math.min(Ui.dp(this, compact ? 420 : 560), availableWidth);
        int bannerHeight = Ui.dp(this, compact ? 82 : 112);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight, Gravity.RIGHT | Gravity.BOTTOM);
        bannerParams.setMargins(menuWidth + Ui.dp(this, 42), 0, Ui.dp(this, compact ? 22 : 34), Ui.dp(this, compact ? 22 : 34));
        root.addView(specialCategoryBanner, bannerParams);
        updateSpecialCategoryBanner();
    }

    /**
     * Runs on every resume. If no home banner is configured, the banner is hidden. Otherwise it is
     * restyled for its current focus state, artwork is loaded when a URL is set, and the text is
     * the configured banner text or, when that is empty, the category name.
     */
    private void updateSpecialCategoryBanner() {
        if (specialCategoryBanner == null || prefs == null) return;
        if (!SpecialCategoryConfig.hasHomeBanner(prefs)) {
            specialCategoryBanner.setVisibility(FrameLayout.GONE);
            return;
        }
        specialCategoryBanner.setVisibility(FrameLayout.VISIBLE);
        updateSpecialCategoryBannerStyle(specialCategoryBanner.hasFocus());
        String artwork = SpecialCategoryConfig.bannerUrl(prefs);
        if (specialCategoryBannerImage != null) {
            // An empty artwork URL hides the image, so only the scrim and the text show.
            if (artwork.length() > 0) {
                specialCategoryBannerImage.setVisibility(ImageView.VISIBLE);
                ImageLoader.loadKeepingCurrent(specialCategoryBannerImage, artwork, 0);
            } else {
                specialCategoryBannerImage.setVisibility(ImageView.GONE);
            }
        }
        String text = SpecialCategoryConfig.bannerText(prefs);
        if (text.length() == 0) text = SpecialCategoryConfig.name(prefs);
        if (specialCategoryBannerText != null) specialCategoryBannerText.setText(text);
    }

    /**
     * Called from the focus listener and on each update, so the border color always matches the
     * focus state.
     */
    private void updateSpecialCategoryBannerStyle(boolean focused) {
        if (specialCategoryBanner == null) return;
        specialCategoryBanner.setBackground(Ui.rounded(
                focused ? 0xEE111111 : 0xBB111111,
                Ui.dp(this, 7),
                focused ? Ui.ACCENT : 0x77FFFFFF));
    }

    /**
     * Shows the cached pool immediately when one exists, then schedules the network refresh: 6500
     * ms later with cached slides on screen, 1800 ms with none. The generation captured here is
     * checked again when the delay fires and throughout the background work.
     */
    private void loadHomeCarousel() {
        if (isFixedHomeMode()) {
            showFixedHomeImage();
            return;
        }
        final int loadGeneration = ++carouselLoadGeneration;
        List<CarouselItem> cached = cachedHomeCarousel();
        final boolean showingCachedImages = !cached.isEmpty();
        // The interval preference is stored in seconds; applyCarousel clamps the resulting
        // milliseconds.
        if (!cached.isEmpty()) applyCarousel(cached, prefs.getInt("home_carousel_interval_seconds", 5) * 1000);
        int delay = showingCachedImages ? HOME_CAROUSEL_REFRESH_DELAY_WITH_CACHE_MS : HOME_CAROUSEL_REFRESH_DELAY_EMPTY_MS;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startHomeCarouselRefresh(loadGeneration, showingCachedImages);
            }
        }, delay);
    }

    /**
     * Sources are tried in order, stopping at the first that yields slides: the newest catalog
     * titles with detail lookups, the configured remote feed, catalogs already in the preload
     * cache, freshly fetched catalogs, and finally the fixed backdrop. The generation is
     * re-checked after each slow step, so a superseded or paused load stops spending network time
     * and never applies its result.
     */
    private void startHomeCarouselRefresh(final int loadGeneration, final boolean showingCachedImages) {
        // Checked on the main thread before queuing, and again on the worker, since the job may
        // wait behind other executor work.
        if (!isCarouselLoadCurrent(loadGeneration)) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isCarouselLoadCurrent(loadGeneration)) return;
                // Snapshots are published only when no cached slides are showing, so the user sees
                // slides after 2 and 4 detail lookups instead of waiting for all of them.
                final List<CarouselItem> latest = carouselFromLatestCatalogDetails(!showingCachedImages, loadGeneration);
                if (!isCarouselLoadCurrent(loadGeneration)) return;
                if (!latest.isEmpty()) {
                    // Saved from the worker thread. saveHomeCarouselCache skips lists shorter than
                    // six, which leaves the previous cache in place.
                    saveHomeCarouselCache(latest);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The interval preference is read on the main thread at apply time.
                            applyCarouselIfCurrent(latest, prefs.getInt("home_carousel_interval_seconds", 5) * 1000, loadGeneration);
                        }
                    });
                    return;
                }

                // Reached only when the detail path produced no slides.
                final RemoteCarousel remote = fetchRemoteCarousel();
                if (!isCarouselLoadCurrent(loadGeneration)) return;
                if (!remote.items.isEmpty()) {
                    // Remote slides are shuffled and capped. The remote interval, already clamped,
                    // is used instead of the preference.
                    final List<CarouselItem> finishedRemote = finishCarouselItems(remote.items);
                    saveHomeCarouselCache(finishedRemote);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyCarouselIfCurrent(finishedRemote, remote.intervalMs, loadGeneration);
                        }
                    });
                    return;
                }

                ArrayList<CarouselItem> items = new ArrayList<CarouselItem>();
                HashSet<String> seen = new HashSet<String>();
                // Fresh catalogs are fetched only when the preload cache contributes nothing,
                // because that path downloads both full lists.
                addCarouselItems(items, seen, carouselFromCachedCatalogs());
                if (items.isEmpty()) addCarouselItems(items, seen, carouselFromFreshCatalogs());
                if (!isCarouselLoadCurrent(loadGeneration)) return;
                // finishCarouselItems shuffles again, so the order from the two catalog sources is
                // not kept.
                final List<CarouselItem> finished = finishCarouselItems(items);
                if (!finished.isEmpty()) {
                    final int intervalMs = prefs.getInt("home_carousel_interval_seconds", 5) * 1000;
                    saveHomeCarouselCache(finished);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyCarouselIfCurrent(finished, intervalMs, loadGeneration);
                        }
                    });
                } else {
                    // Last resort: one slide built from the fixed backdrop URL, with no title. It
                    // hides the info panel and, being a single item, never rotates. If that
                    // preference is blank too, nothing is applied and the current background
                    // stays.
                    final String fixedBackdrop = prefs == null ? "" : prefs.getString("home_backdrop_url", "");
                    if (fixedBackdrop != null && fixedBackdrop.trim().length() > 0) {
                        final ArrayList<CarouselItem> fixed = new ArrayList<CarouselItem>();
                        fixed.add(new CarouselItem("", Artwork.backdrop(prefs, fixedBackdrop), Artwork.backdrop(prefs, fixedBackdrop), ""));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyCarouselIfCurrent(fixed, HOME_CAROUSEL_DEFAULT_INTERVAL_MS, loadGeneration);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * A load is current only if no newer load, pause, navigation or fixed-mode switch has bumped
     * the counter, and the activity is not finishing.
     */
    private boolean isCarouselLoadCurrent(int loadGeneration) {
        return loadGeneration == carouselLoadGeneration && !isFinishing();
    }

    /**
     * Called on pause and before leaving for another screen. Removing every handler callback also
     * drops a pending delayed refresh start from loadHomeCarousel, not only the two carousel
     * timers.
     */
    private void cancelHomeCarouselWork() {
        carouselLoadGeneration++;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Main-thread gate for every background result; a result with a stale generation is ignored.
     */
    private void applyCarouselIfCurrent(List<CarouselItem> items, int intervalMs, int loadGeneration) {
        if (isCarouselLoadCurrent(loadGeneration)) applyCarousel(items, intervalMs);
    }

    /**
     * Replaces the whole pool and restarts from the first slide, so each published snapshot jumps
     * back to slide 0. A null or empty list leaves the current pool untouched. The first advance
     * uses the 1400 ms delay and later ones use the clamped interval; a pool reload is scheduled
     * 15 minutes out.
     */
    private void applyCarousel(List<CarouselItem> items, int intervalMs) {
        if (isFixedHomeMode()) {
            showFixedHomeImage();
            return;
        }
        if (items == null || items.isEmpty()) return;
        handler.removeCallbacks(advanceCarousel);
        carouselItems.clear();
        carouselItems.addAll(items);
        // Example: a 3 s preference gives 3000 ms, which stays as is; 8 s gives 8000 ms, which is
        // cut to 5000.
        carouselIntervalMs = Math.max(HOME_CAROUSEL_MIN_INTERVAL_MS, Math.min(HOME_CAROUSEL_MAX_INTERVAL_MS, intervalMs));
        carouselIndex = 0;
        lastCarouselLoadMs = System.currentTimeMillis();
        showCarouselItem(0);
        scheduleCarousel(HOME_CAROUSEL_FIRST_ADVANCE_MS);
        scheduleCarouselPoolRefresh();
    }

    /**
     * Uses the backdrop and falls back to the poster. A slide with neither leaves the current
     * background image in place but still updates the info panel.
     */
    private void showCarouselItem(int index) {
        if (carouselItems.isEmpty() || backgroundView == null) return;
        // Clamps the index; for example, index 5 on a 3-slide pool shows slide 2.
        carouselIndex = Math.max(0, Math.min(index, carouselItems.size() - 1));
        CarouselItem item = carouselItems.get(carouselIndex);
        final String url = item.backdrop.length() > 0 ? item.backdrop : item.poster;
        if (url.length() > 0) {
            ImageLoader.loadKeepingCurrent(backgroundView, Artwork.backdrop(prefs, url), R.drawable.home_static_background);
        }
        updateHomeInfo(item);
    }

    /**
     * Trims the strings and hides the whole panel when both title and overview are empty.
     * Otherwise each part shows only if it is non-empty, and the poster shows only when the wide
     * layout created its view.
     */
    private void updateHomeInfo(CarouselItem item) {
        if (homeInfoPanel == null || item == null) return;
        String title = item.title == null ? "" : item.title.trim();
        String overview = item.overview == null ? "" : item.overview.trim();
        String poster = item.poster == null ? "" : item.poster.trim();
        boolean hasInfo = title.length() > 0 || overview.length() > 0;
        if (!hasInfo) {
            homeInfoPanel.setVisibility(LinearLayout.GONE);
            return;
        }
        if (homeTitleView != null) {
            homeTitleView.setText(title);
            homeTitleView.setVisibility(title.length() > 0 ? TextView.VISIBLE : TextView.GONE);
        }
        if (homeOverviewView != null) {
            homeOverviewView.setText(overview);
            homeOverviewView.setVisibility(overview.length() > 0 ? TextView.VISIBLE : TextView.GONE);
        }
        if (homePosterView != null) {
            if (poster.length() > 0) {
                homePosterView.setVisibility(ImageView.VISIBLE);
                ImageLoader.load(homePosterView, Artwork.poster(prefs, poster), R.drawable.like_poster_placeholder);
            } else {
                homePosterView.setVisibility(ImageView.GONE);
            }
        }
        homeInfoPanel.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Wraps around with modulo, so index 2 of 3 goes to 0. With one slide or none there is nothing
     * to rotate, and the timer is not re-posted.
     */
    private void showNextCarouselItem() {
        if (carouselItems.size() <= 1) return;
        showCarouselItem((carouselIndex + 1) % carouselItems.size());
        scheduleCarousel();
    }

    private void scheduleCarousel() {
        scheduleCarousel(carouselIntervalMs);
    }

    /**
     * Any previous advance is removed first, so at most one is pending. The delay never drops
     * below 900 ms.
     */
    private void scheduleCarousel(int delayMs) {
        handler.removeCallbacks(advanceCarousel);
        if (carouselItems.size() > 1) {
            handler.postDelayed(advanceCarousel, Math.max(900, delayMs));
        }
    }

    /**
     * Re-posted each time a pool is applied, so the 15-minute countdown restarts from the latest
     * apply.
     */
    private void scheduleCarouselPoolRefresh() {
        handler.removeCallbacks(refreshCarouselPool);
        handler.postDelayed(refreshCarouselPool, HOME_CAROUSEL_POOL_REFRESH_MS);
    }

    /**
     * Movies first, then series, deduplicated by resolved poster URL, then shuffled and capped.
     */
    private List<CarouselItem> carouselFromCachedCatalogs() {
        ArrayList<CarouselItem> items = new ArrayList<CarouselItem>();
        HashSet<String> seen = new HashSet<String>();
        addCachedCatalogItems(items, seen, "movies");
        addCachedCatalogItems(items, seen, "series");
        return finishCarouselItems(items);
    }

    /**
     * Merges movie and series entries and sorts them newest first: higher added value, then higher
     * number, then name ignoring case. Up to 28 non-null candidates are tried, each through a
     * detail lookup with the catalog icon as fallback. Slides whose resolved image URL was already
     * used are skipped, and collection stops at 12.
     */
    private List<CarouselItem> carouselFromLatestCatalogDetails(boolean showSnapshots, int loadGeneration) {
        ArrayList<LatestCandidate> candidates = new ArrayList<LatestCandidate>();
        addLatestCandidates(candidates, "movies", catalogItemsForHome("movies"));
        addLatestCandidates(candidates, "series", catalogItemsForHome("series"));
        Collections.sort(candidates, new Comparator<LatestCandidate>() {
            @Override
            public int compare(LatestCandidate left, LatestCandidate right) {
                int byAdded = Long.compare(right.added, left.added);
                if (byAdded != 0) return byAdded;
                int byNumber = Integer.compare(right.number, left.number);
                if (byNumber != 0) return byNumber;
                return left.name.compareToIgnoreCase(right.name);
            }
        });

        ArrayList<CarouselItem> items = new ArrayList<CarouselItem>();
        HashSet<String> seen = new HashSet<String>();
        int scanned = 0;
        for (LatestCandidate candidate : candidates) {
            if (!isCarouselLoadCurrent(loadGeneration)) break;
            if (candidate == null || candidate.item == null) continue;
            // The post-increment counts this candidate before the check, so at most 28 get a
            // lookup. Null entries skipped above are not counted.
            if (scanned++ >= HOME_LATEST_SCAN_LIMIT) break;
            CarouselItem item = detailCarouselItem(candidate);
            if (item == null) item = basicCarouselItem(candidate);
            if (item == null) continue;
            // The dedupe key is the resolved backdrop-or-poster URL, so two titles that share
            // artwork yield one slide.
            String key = Artwork.backdrop(prefs, item.backdrop.length() > 0 ? item.backdrop : item.poster);
            if (key.length() == 0 || seen.contains(key)) continue;
            seen.add(key);
            items.add(item);
            // Fires at exactly 2 and at exactly 4 items.
            if (showSnapshots && (items.size() == 2 || items.size() == 4)) publishHomeCarouselSnapshot(items, loadGeneration);
            if (items.size() >= HOME_LATEST_DETAIL_ITEMS) break;
        }
        return limitCarouselItems(items);
    }

    /**
     * Copies the list before posting, because the worker thread keeps appending to the original.
     */
    private void publishHomeCarouselSnapshot(ArrayList<CarouselItem> items, final int loadGeneration) {
        if (items == null || items.isEmpty()) return;
        final ArrayList<CarouselItem> snapshot = new ArrayList<CarouselItem>(items);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyCarouselIfCurrent(snapshot, prefs.getInt("home_carousel_interval_seconds", 5) * 1000, loadGeneration);
            }
        });
    }

    /**
     * Reads the slides written by saveHomeCarouselCache; entries that lack both poster and
     * backdrop are skipped. Malformed JSON yields an empty list but leaves the stored value in
     * place, while a parsable cache with one to five usable entries is deleted and treated as
     * empty.
     */
    private List<CarouselItem> cachedHomeCarousel() {
        ArrayList<CarouselItem> items = new ArrayList<CarouselItem>();
        if (prefs == null) return items;
        String raw = prefs.getString("home_latest_cache_json", "");
        if (raw == null || raw.trim().length() == 0) return items;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                String poster = firstText(object, "poster");
                String backdrop = firstText(object, "backdrop");
                if (poster.length() == 0 && backdrop.length() == 0) continue;
                items.add(new CarouselItem(firstText(object, "title"), poster, backdrop, firstText(object, "overview")));
            }
        } catch (Exception ignored) {
            return new ArrayList<CarouselItem>();
        }
        // Example: a cache with 4 usable slides is removed, so this load and the next one use the
        // shorter 1800 ms refresh delay.
        if (items.size() > 0 && items.size() < HOME_CAROUSEL_MIN_CACHE_ITEMS) {
            prefs.edit().remove("home_latest_cache_json").apply();
            return new ArrayList<CarouselItem>();
        }
        return items;
    }

    /**
     * Writes at most the first 12 slides. If fewer than 6 entries result, the old cache is kept as
     * is, and JSON errors also leave it unchanged.
     */
    private void saveHomeCarouselCache(List<CarouselItem> items) {
        if (prefs == null || items == null || items.isEmpty()) return;
        try {
            JSONArray array = new JSONArray();
            int max = Math.min(items.size(), HOME_LATEST_DETAIL_ITEMS);
            for (int i = 0; i < max; i++) {
                CarouselItem item = items.get(i);
                if (item == null) continue;
                JSONObject object = new JSONObject();
                object.put("title", item.title);
                object.put("poster", item.poster);
                object.put("backdrop", item.backdrop);
                object.put("overview", item.overview);
                array.put(object);
            }
            if (array.length() >= HOME_CAROUSEL_MIN_CACHE_ITEMS) prefs.edit().putString("home_latest_cache_json", array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the preloaded catalog for the current vod server and credentials. An absent or empty
     * entry means a full network fetch, which returns an empty list on failure.
     */
    private List<XtreamClient.ContentItem> catalogItemsForHome(String type) {
        PreloadCache.CatalogData cached = PreloadCache.getCatalog(type, vodServer, username, password);
        if (cached != null && cached.items != null && !cached.items.isEmpty()) return cached.items;
        return fetchCatalogItems(type);
    }

    /**
     * Entries without an id are skipped, because the detail lookup needs one.
     */
    private void addLatestCandidates(ArrayList<LatestCandidate> target, String type, List<XtreamClient.ContentItem> source) {
        if (source == null) return;
        for (XtreamClient.ContentItem item : source) {
            if (item == null || item.id.length() == 0) continue;
            target.add(new LatestCandidate(type, item));
        }
    }

    /**
     * Series and movies use different detail calls. A missing title, poster or backdrop falls back
     * to the catalog name, the catalog icon and the poster respectively, so the backdrop equals
     * the poster when the detail has none. Any exception, including a failed request, yields null,
     * and the caller then tries an icon-only slide.
     */
    private CarouselItem detailCarouselItem(LatestCandidate candidate) {
        try {
            boolean series = "series".equals(candidate.type);
            if (series) {
                XtreamClient.SeriesInfo info = XtreamClient.fetchSeriesInfo(vodServer, username, password, candidate.item.id);
                String title = info.title.length() > 0 ? info.title : candidate.name;
                String poster = info.poster.length() > 0 ? info.poster : candidate.item.iconUrl;
                String backdrop = info.backdrop.length() > 0 ? info.backdrop : poster;
                return new CarouselItem(title, poster, backdrop, info.plot);
            } else {
                XtreamClient.MovieInfo info = XtreamClient.fetchVodInfo(vodServer, username, password, candidate.item.id);
                String title = info.title.length() > 0 ? info.title : candidate.name;
                String poster = info.poster.length() > 0 ? info.poster : candidate.item.iconUrl;
                String backdrop = info.backdrop.length() > 0 ? info.backdrop : poster;
                return new CarouselItem(title, poster, backdrop, info.plot);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Builds an icon-only slide with no overview. Returns null when the catalog entry has no icon,
     * and the candidate is then dropped.
     */
    private CarouselItem basicCarouselItem(LatestCandidate candidate) {
        if (candidate == null || candidate.item == null || candidate.item.iconUrl.length() == 0) return null;
        return new CarouselItem(candidate.name, candidate.item.iconUrl, candidate.item.iconUrl, "");
    }

    /**
     * Network fallback: both full catalogs are fetched, turned into icon slides, deduplicated,
     * shuffled and capped.
     */
    private List<CarouselItem> carouselFromFreshCatalogs() {
        ArrayList<CarouselItem> items = new ArrayList<CarouselItem>();
        HashSet<String> seen = new HashSet<String>();
        addCatalogItems(items, seen, fetchCatalogItems("movies"));
        addCatalogItems(items, seen, fetchCatalogItems("series"));
        return finishCarouselItems(items);
    }

    /**
     * Shuffles in place, so the caller's list is reordered too.
     */
    private List<CarouselItem> finishCarouselItems(ArrayList<CarouselItem> items) {
        Collections.shuffle(items);
        return limitCarouselItems(items);
    }

    /**
     * Returns a copy of the first 120 items when the list is longer; a shorter list is returned as
     * the same instance.
     */
    private List<CarouselItem> limitCarouselItems(ArrayList<CarouselItem> items) {
        if (items.size() > HOME_CAROUSEL_MAX_ITEMS) return new ArrayList<CarouselItem>(items.subList(0, HOME_CAROUSEL_MAX_ITEMS));
        return items;
    }

    /**
     * Deduplicates across sources that share one seen set, and adds copies. Items without any
     * resolvable image URL are dropped.
     */
    private void addCarouselItems(ArrayList<CarouselItem> target, HashSet<String> seen, List<CarouselItem> source) {
        if (source == null) return;
        for (CarouselItem item : source) {
            if (item == null) continue;
            String url = item.backdrop.length() > 0 ? item.backdrop : item.poster;
            String key = Artwork.backdrop(prefs, url);
            if (key.length() == 0 || seen.contains(key)) continue;
            seen.add(key);
            target.add(new CarouselItem(item.title, item.poster, item.backdrop, item.overview));
        }
    }

    /**
     * Only catalogs already preloaded for the current server and credentials are used; nothing is
     * fetched here.
     */
    private void addCachedCatalogItems(ArrayList<CarouselItem> items, HashSet<String> seen, String type) {
        PreloadCache.CatalogData data = PreloadCache.getCatalog(type, vodServer, username, password);
        if (data == null || data.items == null) return;
        addCatalogItems(items, seen, data.items);
    }

    /**
     * Any type other than series is treated as movies. Network or parse failures become an empty
     * list, so the caller moves on to the next source.
     */
    private List<XtreamClient.ContentItem> fetchCatalogItems(String type) {
        try {
            if ("series".equals(type)) return XtreamClient.fetchSeries(vodServer, username, password);
            return XtreamClient.fetchVodStreams(vodServer, username, password);
        } catch (Exception ignored) {
            return new ArrayList<XtreamClient.ContentItem>();
        }
    }

    /**
     * The poster-resolved icon URL serves as dedupe key, poster and backdrop alike. The slide gets
     * the catalog name but no overview.
     */
    private void addCatalogItems(ArrayList<CarouselItem> items, HashSet<String> seen, List<XtreamClient.ContentItem> source) {
        if (source == null) return;
        for (XtreamClient.ContentItem item : source) {
            if (item == null || item.iconUrl.length() == 0) continue;
            String key = Artwork.poster(prefs, item.iconUrl);
            if (key.length() == 0 || seen.contains(key)) continue;
            seen.add(key);
            items.add(new CarouselItem(item.name, key, key, ""));
        }
    }

    /**
     * Returns an empty carousel when no URL is configured or the URL is only an image base path.
     * An HTML reply that mentions movies.php is replaced by that page, resolved against the
     * configured URL. A reply starting with '[' is read as a bare list with the default interval.
     * Otherwise a JSON object supplies an optional intervalSeconds and a list under items,
     * results, data or movies, with a plain images array as the last fallback. Any failure returns
     * a new empty carousel.
     */
    private RemoteCarousel fetchRemoteCarousel() {
        RemoteCarousel carousel = new RemoteCarousel();
        String url = prefs == null ? "" : prefs.getString("home_carousel_url", "");
        if (url == null || url.trim().length() == 0 || looksLikeImageBaseUrl(url)) return carousel;
        try {
            String body = readUrl(url.trim()).trim();
            if (body.startsWith("<") && body.contains("movies.php")) {
                body = readUrl(resolveRelativeUrl(url.trim(), "movies.php")).trim();
            }
            if (body.startsWith("[")) {
                parseRemoteCarouselArray(new JSONArray(body), carousel);
                return carousel;
            }
            JSONObject json = new JSONObject(body);
            // intervalSeconds defaults to the preference and is clamped the same way as in
            // applyCarousel: 4 gives 4000 ms, 30 gives 5000.
            carousel.intervalMs = Math.max(HOME_CAROUSEL_MIN_INTERVAL_MS, Math.min(HOME_CAROUSEL_MAX_INTERVAL_MS, json.optInt("intervalSeconds", prefs.getInt("home_carousel_interval_seconds", 5)) * 1000));
            JSONArray array = json.optJSONArray("items");
            if (array == null) array = json.optJSONArray("results");
            if (array == null) array = json.optJSONArray("data");
            if (array == null) array = json.optJSONArray("movies");
            if (array != null) parseRemoteCarouselArray(array, carousel);
            if (carousel.items.isEmpty()) {
                JSONArray images = json.optJSONArray("images");
                if (images != null) {
                    for (int i = 0; i < images.length(); i++) {
                        String imageUrl = images.optString(i, "").trim();
                        if (imageUrl.length() > 0) carousel.items.add(new CarouselItem("", imageUrl, imageUrl, ""));
                    }
                }
            }
        } catch (Exception ignored) {
            return new RemoteCarousel();
        }
        return carousel;
    }

    /**
     * Plain string elements become image-only slides. Objects need a poster or a backdrop under
     * one of several key spellings, and the title and subtitle come from the first non-empty
     * alias.
     */
    private void parseRemoteCarouselArray(JSONArray array, RemoteCarousel carousel) {
        if (array == null || carousel == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                String imageUrl = array.optString(i, "").trim();
                if (imageUrl.length() > 0) carousel.items.add(new CarouselItem("", imageUrl, imageUrl, ""));
                continue;
            }
            String poster = firstText(object, "artWork", "artwork", "poster", "posterUrl", "poster_path");
            String backdrop = firstText(object, "image", "backdrop", "backdropUrl", "background", "backdrop_path");
            if (poster.length() == 0 && backdrop.length() == 0) continue;
            String title = firstText(object, "title", "name", "original_title", "original_name");
            String subtitle = firstText(object, "subtitle", "overview", "plot", "description", "sinopsis");
            carousel.items.add(new CarouselItem(title, poster, backdrop, subtitle));
        }
    }

    /**
     * A URL equal to, or ending with, the bare image host path is treated as a base for building
     * image links rather than a feed, so no request is made.
     */
    private boolean looksLikeImageBaseUrl(String url) {
        String lower = url == null ? "" : url.trim().toLowerCase();
        return lower.equals("https://image.tmdb.org/t/p/") || lower.equals("http://image.tmdb.org/t/p/") || lower.endsWith("image.tmdb.org/t/p") || lower.endsWith("image.tmdb.org/t/p/");
    }

    /**
     * Standard URL resolution: a base that ends in a directory keeps it, otherwise its last path
     * segment is replaced by the relative path.
     */
    private String resolveRelativeUrl(String baseUrl, String relativePath) throws Exception {
        return new URL(new URL(baseUrl), relativePath).toString();
    }

    /**
     * Blocking GET with a 6 s connect timeout, a 9 s read timeout and caching off. Lines are
     * concatenated without separators, which keeps JSON intact. The connection is disconnected
     * even when reading throws.
     */
    private String readUrl(String rawUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) (new URL(rawUrl)).openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(9000);
        connection.setRequestProperty("User-Agent", "LMZ-IPTV/" + AppConfig.VERSION_NAME);
        try {
            InputStream input = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
            reader.close();
            return out.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the first trimmed value that is non-empty and not the literal text null, or an empty
     * string when no key qualifies.
     */
    private String firstText(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "").trim();
            if (value.length() > 0 && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * Records the first button added this way as the initial focus target.
     */
    private void addHomeMenuButton(LinearLayout menu, int iconRes, String text, View.OnClickListener action) {
        LinearLayout button = menuButton(iconRes, text, action);
        if (firstButton == null) firstButton = button;
        menu.addView(button, menuButtonParams());
    }

    /**
     * Only the exact value fixed selects fixed mode. Missing preferences or any other value mean
     * carousel mode.
     */
    private boolean isFixedHomeMode() {
        if (prefs == null) return false;
        return "fixed".equals(prefs.getString("home_display_mode", "carousel"));
    }

    /**
     * Stops rotation and the pool refresh, bumps the generation so background loads in flight are
     * discarded, and empties the pool. The info panel is hidden, and the configured backdrop is
     * shown, or the bundled background when none is set.
     */
    private void showFixedHomeImage() {
        handler.removeCallbacks(advanceCarousel);
        handler.removeCallbacks(refreshCarouselPool);
        carouselLoadGeneration++;
        carouselItems.clear();
        lastCarouselLoadMs = System.currentTimeMillis();
        if (homeInfoPanel != null) homeInfoPanel.setVisibility(LinearLayout.GONE);
        if (backgroundView == null) return;
        String fixedBackdrop = prefs == null ? "" : prefs.getString("home_backdrop_url", "");
        if (fixedBackdrop != null && fixedBackdrop.trim().length() > 0) {
            ImageLoader.loadKeepingCurrent(backgroundView, Artwork.backdrop(prefs, fixedBackdrop.trim()), R.drawable.home_static_background);
        } else {
            backgroundView.setImageResource(R.drawable.home_static_background);
        }
    }


    /**
     * The button is focusable for the D-pad but not in touch mode, so a tap clicks without first
     * taking focus. Releasing center or Enter invokes the same listener as a tap, and focus swaps
     * in a lighter fill with an accent border.
     */
    private LinearLayout menuButton(int iconRes, String text, final View.OnClickListener action) {
        final LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 14), 0);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setClickable(true);
        button.setOnClickListener(action);
        button.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && isCenterKey(keyCode)) {
                    // Passes the button itself as the clicked view, which is the view a tap would
                    // pass.
                    action.onClick(button);
                    return true;
                }
                return false;
            }
        });
        button.setBackground(Ui.rounded(0xCC2B2B2B, Ui.dp(this, 5), 0));
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                button.setBackground(Ui.rounded(hasFocus ? 0xEE333333 : 0xCC2B2B2B, Ui.dp(HomeActivity.this, 5), hasFocus ? Ui.ACCENT : 0));
            }
        });

        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 46));
        iconParams.setMargins(0, 0, Ui.dp(this, 16), 0);
        button.addView(icon, iconParams);

        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(Ui.TEXT);
        label.setTextSize(22);
        label.setTypeface(Ui.FONT_REGULAR);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        button.addView(label, labelParams);

        return button;
    }

    /**
     * Full width, 62dp tall, with a 9dp gap below. A new instance is created for each button.
     */
    private LinearLayout.LayoutParams menuButtonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 62));
        params.setMargins(0, 0, 0, Ui.dp(this, 9));
        return params;
    }

    /**
     * Keys treated as select: D-pad center, Enter and numpad Enter.
     */
    private boolean isCenterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private void updateAccountExpiration() {
        if (accountView == null || prefs == null) return;
        accountView.setText(accountSummary());
    }

    /**
     * With no message, the warning is hidden and cleared, so a resume after the warning stops
     * applying removes it.
     */
    private void updateExpirationWarning() {
        if (expirationWarningView == null || prefs == null) return;
        String message = expirationWarningMessage();
        if (message.length() == 0) {
            expirationWarningView.setVisibility(TextView.GONE);
            expirationWarningView.setText("");
            return;
        }
        expirationWarningView.setText(message);
        expirationWarningView.setVisibility(TextView.VISIBLE);
    }

    /**
     * Shows the stored expiration text as is, not the parsed date.
     */
    private String accountSummary() {
        String expiration = prefs.getString("account_expiration", "");
        if (expiration == null || expiration.length() == 0) return "Vence: sin fecha";
        return "Vence: " + expiration;
    }

    /**
     * Warns only when the setting is enabled and the account is within five days of expiry or
     * already past it. An unknown date gives Integer.MAX_VALUE and no warning. A configured seller
     * contact text is appended after a space.
     */
    private String expirationWarningMessage() {
        if (!prefs.getBoolean("expiration_warning_enabled", false)) return "";
        int days = daysUntilExpiration(prefs.getString("account_expiration", ""));
        if (days > 5 || days == Integer.MAX_VALUE) return "";
        String base;
        if (days < 0) base = "Tu cuenta venci\u00f3. Comunicate con tu proveedor.";
        else if (days == 0) base = "Hoy es el \u00faltimo d\u00eda de tu cuenta. Comunicate con tu proveedor.";
        else if (days == 1) base = "Falta 1 d\u00eda para el vencimiento de tu cuenta. Comunicate con tu proveedor.";
        else base = "Faltan " + days + " d\u00edas para el vencimiento de tu cuenta. Comunicate con tu proveedor.";
        String contact = prefs.getString("seller_contact_text", "");
        if (contact != null && contact.trim().length() > 0) base += " " + contact.trim();
        return base;
    }

    /**
     * Both dates are cut to local midnight before subtracting, so time of day doesn't matter. An
     * expiry tomorrow gives 86400000 ms, which is 1 day, and yesterday gives −1. toDays truncates
     * toward zero.
     */
    private int daysUntilExpiration(String expiration) {
        Date expirationDate = parseExpirationDate(expiration);
        if (expirationDate == null) return Integer.MAX_VALUE;
        Calendar today = Calendar.getInstance();
        startOfDay(today);
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(expirationDate);
        startOfDay(expiry);
        long diff = expiry.getTimeInMillis() - today.getTimeInMillis();
        return (int) TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Empty text, or Sin vencimiento in any case, means no date. All-digit text is an epoch value;
     * otherwise the day-first and year-first patterns are tried strictly in order, and the first
     * one that parses wins.
     */
    private Date parseExpirationDate(String value) {
        String text = value == null ? "" : value.trim();
        if (text.length() == 0 || "Sin vencimiento".equalsIgnoreCase(text)) return null;
        if (text.matches("\\d+")) {
            try {
                long number = Long.parseLong(text);
                // Values with more than ten digits are epoch millis, otherwise epoch seconds.
                if (number > 9999999999L) return new Date(number);
                // A ten-digit value such as 1000000000 is taken as seconds and becomes
                // 1000000000000 ms.
                return new Date(number * 1000L);
            } catch (Exception ignored) {
                return null;
            }
        }
        // parse reads only a leading match, so text with a time part already succeeds with the
        // matching date-only pattern before the time patterns are tried. The time is dropped, and
        // daysUntilExpiration discards it anyway.
        String[] patterns = new String[] {"dd/MM/yyyy", "dd-MM-yyyy", "yyyy-MM-dd", "yyyy/MM/dd", "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                format.setLenient(false);
                return format.parse(text);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Mutates the calendar in place, zeroing its time-of-day fields.
     */
    private void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Reloads remote configuration and preloads all content on the shared worker, so this job runs
     * after any queued carousel job. Server and credentials are read again after the config step,
     * so values stored by that step are used. The UI then updates the account views and restarts
     * the carousel; partial errors only change the toast.
     */
    private void refreshXuiContent() {
        refreshConnectionFromPrefs();
        Toast.makeText(this, "Actualizando contenido...", Toast.LENGTH_SHORT).show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RemoteConfigClient.fetchAndApply(prefs, true);
                final String finalLive = ServerPrefs.liveServer(prefs);
                final String finalVod = ServerPrefs.vodServer(prefs);
                final String finalUser = prefs.getString("username", username);
                final String finalPass = prefs.getString("password", password);
                final PreloadCache.PreloadReport report = PreloadCache.preloadAll(prefs, finalLive, finalVod, finalUser, finalPass, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshConnectionFromPrefs();
                        updateAccountExpiration();
                        updateExpirationWarning();
                        // Both outcomes reload the carousel, so the refreshed preload cache is
                        // used either way.
                        if (report.hasErrors()) {
                            Toast.makeText(HomeActivity.this, "Contenido actualizado parcialmente", Toast.LENGTH_SHORT).show();
                            loadHomeCarousel();
                            return;
                        }
                        Toast.makeText(HomeActivity.this, "Contenido actualizado", Toast.LENGTH_SHORT).show();
                        loadHomeCarousel();
                    }
                });
            }
        });
    }

    /**
     * The live and vod servers always come from preferences. A missing username or password key
     * keeps the current value.
     */
    private void refreshConnectionFromPrefs() {
        if (prefs == null) return;
        liveServer = ServerPrefs.liveServer(prefs);
        vodServer = ServerPrefs.vodServer(prefs);
        username = prefs.getString("username", username);
        password = prefs.getString("password", password);
    }

    /**
     * Carousel work is cancelled before leaving, so no network refresh runs behind the live
     * screen. Reorder-to-front reuses an existing live screen instead of stacking another.
     */
    private void openLive() {
        if (!FeatureVisibility.tvEnabled(prefs)) {
            Toast.makeText(this, "Television desactivada", Toast.LENGTH_SHORT).show();
            return;
        }
        cancelHomeCarouselWork();
        Intent intent = new Intent(this, ChannelsActivity.class);
        putConnection(intent, liveServer);
        intent.putExtra("auto_restore_tv", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Both the TV feature and the special category must be enabled. The extra asks the live screen
     * to open that category.
     */
    private void openSpecialCategory() {
        if (!FeatureVisibility.tvEnabled(prefs)) {
            Toast.makeText(this, "Television desactivada", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!SpecialCategoryConfig.enabled(prefs)) {
            Toast.makeText(this, "Categoria no disponible", Toast.LENGTH_SHORT).show();
            return;
        }
        cancelHomeCarouselWork();
        Intent intent = new Intent(this, ChannelsActivity.class);
        putConnection(intent, liveServer);
        intent.putExtra("open_special_category", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * A saved return group sends the user straight to live TV on resume. The flag limits this to
     * once per activity instance, and onResume calls this method last.
     */
    private void resumeYoutubeReturnIfNeeded() {
        if (openingYoutubeReturn || prefs == null) return;
        String returnGroup = prefs.getString("youtube_return_group_id", "");
        if (returnGroup == null || returnGroup.trim().length() == 0) return;
        openingYoutubeReturn = true;
        openLive();
    }

    /**
     * Checks the feature flag for the given type, then opens the catalog with the vod server.
     */
    private void openCatalog(String type) {
        if (!FeatureVisibility.catalogEnabled(prefs, type)) {
            Toast.makeText(this, "Seccion desactivada", Toast.LENGTH_SHORT).show();
            return;
        }
        cancelHomeCarouselWork();
        Intent intent = new Intent(this, CatalogActivity.class);
        putConnection(intent, vodServer);
        intent.putExtra("catalog_type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Carousel work stops here, and onResume re-reads every preference when the user returns.
     */
    private void openSettings() {
        cancelHomeCarouselWork();
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Only one server is passed, chosen by the caller: the live server for channels, the vod
     * server for catalogs.
     */
    private void putConnection(Intent intent, String server) {
        intent.putExtra("server", server);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
    }

    /**
     * Clears the task so this screen is not left underneath, and sets the force_manual_login extra
     * for the login screen.
     */
    private void goToLogin() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("force_manual_login", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Null fields become empty strings, so callers can use length() and trim() without null
     * checks.
     */
    private static final class CarouselItem {
        final String title;
        final String poster;
        final String backdrop;
        final String overview;

        CarouselItem(String title, String poster, String backdrop, String overview) {
            this.title = title == null ? "" : title;
            this.poster = poster == null ? "" : poster;
            this.backdrop = backdrop == null ? "" : backdrop;
            this.overview = overview == null ? "" : overview;
        }
    }

    /**
     * Copies the sort keys from the catalog entry once. A null type defaults to movies, which
     * routes to the movie detail lookup.
     */
    private static final class LatestCandidate {
        final String type;
        final XtreamClient.ContentItem item;
        final String name;
        final long added;
        final int number;

        LatestCandidate(String type, XtreamClient.ContentItem item) {
            this.type = type == null ? "movies" : type;
            this.item = item;
            this.name = item == null ? "" : item.name;
            this.added = item == null ? 0L : item.added;
            this.number = item == null ? 0 : item.number;
        }
    }

    /**
     * Mutable result of fetchRemoteCarousel. A new instance has no items and the default 5000 ms
     * interval.
     */
    private static final class RemoteCarousel {
        final ArrayList<CarouselItem> items = new ArrayList<CarouselItem>();
        int intervalMs = HOME_CAROUSEL_DEFAULT_INTERVAL_MS;
    }
}

/*
 * Plays one live TV stream full screen in an ExoPlayer and lets the viewer change channel with
 * remote keys, typed digits, touch gestures and a side panel that lists the current category or
 * the favorites. onCreate reads the server credentials and the starting channel from the intent,
 * seeds the list with a cached or single-channel list, builds the view tree in code, configures
 * the player and starts playback; a full channel list is fetched later on one background thread
 * and applied on the UI thread. A single main-thread Handler drives every timed behaviour: hiding
 * the banner and overlays, committing a typed number, long-press favorites, hiding the idle panel
 * and the reconnect backoff. Recent and favorite stream ids are held in memory and written to
 * SharedPreferences on each change, and adult channels are kept out of both. When the player
 * closes, the current channel is published as the activity result.
 */
package com.beldetor.iptv;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
public class PlayerActivity extends ScaledActivity {
    /**
     * Panel shows the channels of the current channel's category.
     */
    private static final int MODE_GUIDE = 0;
    /**
     * Panel shows the saved favorite channels in their saved order.
     */
    private static final int MODE_FAVORITES = 1;
    /**
     * Milliseconds without a key press before an open quick panel hides itself.
     */
    private static final int QUICK_PANEL_IDLE_MS = 7000;
    /**
     * How long the channel banner stays up after a channel change or a return from
     * picture-in-picture.
     */
    private static final int CHANNEL_BANNER_MS = 6000;
    /**
     * Minimum gap in milliseconds between two accepted panel mode switches, checked by
     * canSwitchPanelModeNow.
     */
    private static final int PANEL_SWITCH_THROTTLE_MS = 650;
    /**
     * Cap on remembered recent channels; trimRecentIds drops the oldest entries at the end of the
     * list.
     */
    private static final int MAX_RECENT_CHANNELS = 20;
    /**
     * How long a remote center key must be held before the highlighted or current channel is
     * toggled as a favorite.
     */
    private static final int FAVORITE_LONG_PRESS_MS = 1100;
    /**
     * A touch held at least this long, but shorter than the favorite threshold, opens the guide
     * panel.
     */
    private static final int TOUCH_MENU_LONG_PRESS_MS = 550;
    /**
     * A touch held at least this long toggles the current channel as a favorite instead of opening
     * the panel.
     */
    private static final int TOUCH_FAVORITE_LONG_PRESS_MS = 1300;
    /**
     * How long the on-screen up/down channel buttons and the back button stay visible after a
     * touch.
     */
    private static final int TOUCH_CHANNEL_CONTROLS_MS = 4200;
    /**
     * Group ids carried in selectedGroupId; a category group is the prefix followed by the
     * category id, so "category:12" selects category 12.
     */
    private static final String GROUP_ALL = "all";
    private static final String GROUP_RECENT = "recent";
    private static final String GROUP_FAVORITES = "favorites";
    private static final String GROUP_CATEGORY_PREFIX = "category:";
    /**
     * Failed attempts allowed before the reconnect loop stops and the error dialog is shown.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;

    /**
     * Settings store shared with other screens; holds credentials, buffer mode, recent and
     * favorite ids and the last channel.
     */
    private SharedPreferences prefs;

    /**
     * Server used to build live URLs; playChannel may replace it with the channel's own playback
     * server.
     */
    private String server;

    private String username;

    private String password;

    /**
     * Channel identity used for lists, favorites, recents and matching the current channel.
     */
    private String streamId;

    /**
     * Id used to build the live stream URL; it falls back to streamId when the intent does not
     * carry one.
     */
    private String rawStreamId;

    /**
     * Name of the channel now playing, also used as a fallback banner title and in the adult-name
     * check.
     */
    private String title;

    /**
     * Group the viewer came from, which limits channel up/down zapping to that group's channels.
     */
    private String selectedGroupId = GROUP_ALL;

    /**
     * When true, adult channels take part in numbering, zapping and the guide.
     */
    private boolean adultUnlocked;

    /**
     * Adult flag of the channel now playing; while set, the channel is kept out of the recents and
     * last-channel settings.
     */
    private boolean currentChannelAdult;

    private ExoPlayer exoPlayer;

    private SurfaceView surfaceView;

    private FrameLayout videoRoot;

    private ProgressBar progressBar;

    private TextView reconnectText;

    private View playbackBlackout;

    private Button playerBackButton;

    private LinearLayout touchChannelControls;

    private LinearLayout quickPanel;

    private TextView panelTitle;

    private Button favoriteButton;

    private Button guideButton;

    private ListView panelList;

    /**
     * Single worker thread for the channel list download, so at most one fetch runs at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Either the one seeded channel or the full list; its order, minus locked adult channels,
     * gives the channel numbers.
     */
    private final List<XtreamClient.Channel> allChannels = new ArrayList<>();

    /**
     * Backing list of the panel adapter; it is cleared and refilled in place, so the adapter sees
     * every change.
     */
    private final List<XtreamClient.Channel> panelChannels = new ArrayList<>();

    /**
     * Category id to display name, used for the guide panel title.
     */
    private final Map<String, String> categoryNames = new HashMap<>();

    /**
     * Recent stream ids, most recent first, capped at MAX_RECENT_CHANNELS.
     */
    private final List<String> recentStreamIds = new ArrayList<>();

    /**
     * Favorite stream ids in the order they were added; this is the order that is saved and shown.
     */
    private final List<String> favoriteStreamIds = new ArrayList<>();

    /**
     * Set mirror of favoriteStreamIds for quick membership checks; both must be changed together.
     */
    private final Set<String> favoriteIds = new LinkedHashSet<>();

    /**
     * Categories flagged adult by the server; channels in them are marked adult when the list is
     * applied.
     */
    private final Set<String> adultCategoryIds = new HashSet<>();

    /**
     * Main-thread handler for all delayed UI work; onDestroy clears every callback it holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Digits typed so far for direct channel entry, at most four.
     */
    private final StringBuilder typedNumber = new StringBuilder();

    /**
     * Commits the typed number after a pause; appendDigit restarts this delay on each digit.
     */
    private final Runnable numberCommit = this::tuneTypedChannel;

    private final Runnable hideChannelBanner = new Runnable() {
        @Override
        public void run() {
            if (channelBanner != null) {
                channelBanner.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable hideFavoriteOverlay = new Runnable() {
        @Override
        public void run() {
            if (favoriteOverlay != null) {
                favoriteOverlay.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable hideTouchChannelControls = new Runnable() {
        @Override
        public void run() {
            if (touchChannelControls != null) {
                touchChannelControls.setVisibility(View.GONE);
            }
            if (playerBackButton != null) {
                playerBackButton.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable hidePlaybackBlackout = new Runnable() {
        @Override
        public void run() {
            if (playbackBlackout != null) {
                playbackBlackout.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable hideQuickPanelIdle = new Runnable() {
        @Override
        public void run() {
            if (isQuickPanelVisible()) {
                hideQuickPanel();
            }
        }
    };

    /**
     * Fires only if the key is still held after FAVORITE_LONG_PRESS_MS; setting centerLongHandled
     * makes the following key-up a no-op instead of opening the panel or playing a row.
     */
    private final Runnable centerFavoriteLongPress = new Runnable() {
        @Override
        public void run() {
            if (pendingCenterFavoriteChannel != null && !centerLongHandled) {
                toggleFavorite(pendingCenterFavoriteChannel);
                centerLongHandled = true;
                pendingCenterFavoriteChannel = null;
            }
        }
    };

    /**
     * Reconnect step; passing false keeps the attempt count and re-prepares the existing media
     * item.
     */
    private final Runnable reconnectPlayback = new Runnable() {
        @Override
        public void run() {
            startPlayback(false);
        }
    };

    /**
     * Position of the current channel in allChannels, or -1 when it is not known.
     */
    private int currentIndex = -1;

    private int panelMode = MODE_GUIDE;

    /**
     * False while allChannels holds only the seeded channel; zapping waits until the full list is
     * applied.
     */
    private boolean fullChannelListReady;

    /**
     * Guards against starting a second channel list fetch while one is running.
     */
    private boolean loadingChannels;

    private String streamUrl;

    /**
     * Set on the first STATE_READY of the current stream; decides whether a reconnect hides the
     * picture behind the black layer.
     */
    private boolean playbackStarted;

    /**
     * Failures since the last successful READY or manual start; drives the backoff delay.
     */
    private int reconnectAttempts;

    /**
     * True while the error dialog is shown, which stops further reconnect scheduling.
     */
    private boolean showingPlayerError;

    private LinearLayout channelBanner;

    private ImageView bannerLogo;

    private TextView bannerTitle;

    private TextView bannerNumber;

    private TextView numberInputView;

    private TextView favoriteOverlay;

    /**
     * Time of the last accepted panel mode switch, in milliseconds since the epoch.
     */
    private long lastPanelSwitchAt;

    /**
     * Set by the long-press runnable so the matching key-up is swallowed; cleared on that key-up.
     */
    private boolean centerLongHandled;

    /**
     * Non-null when the channel plays from a direct URL with its own headers or DRM instead of a
     * built live URL.
     */
    private XtreamClient.Channel directPlaybackChannel;

    /**
     * Set before asking for picture-in-picture so onPause does not pause the player during the
     * transition.
     */
    private boolean enteringPictureInPicture;

    /**
     * Touch controls are shown only on devices reporting a touchscreen.
     */
    private boolean hasTouchScreen;

    /**
     * Finger-down position, compared on ACTION_UP to tell a tap from a swipe.
     */
    private float touchStartX;

    private float touchStartY;

    /**
     * Channel the running long press will toggle; null when no long press is armed.
     */
    private XtreamClient.Channel pendingCenterFavoriteChannel;

    /**
     * Diagnostic strings filled by the analytics listener and reset on each playback start, so a
     * report covers the current stream only.
     */
    private String diagnosticsAudioDecoder = "";

    private String diagnosticsVideoDecoder = "";

    private String diagnosticsAudioFormat = "";

    private String diagnosticsVideoFormat = "";

    private String diagnosticsTracks = "";

    private String diagnosticsLastError = "";

    private String diagnosticsAudioSinkError = "";

    private String diagnosticsAudioCodecError = "";

    private String diagnosticsVideoCodecError = "";

    /**
     * Counts short taps; when onTap returns true the diagnostics report is copied.
     */
    private final HiddenDiagnosticsGesture hiddenDiagnosticsGesture = new HiddenDiagnosticsGesture();

    /**
     * Renders panel rows from the list it is given by reference, here panelChannels, so it shows
     * whatever that list holds at draw time. Each row shows the star mark for favorites, the
     * channel number from channelNumberFor, the cleaned name, a fixed subtitle and the logo.
     */
    private final class PlayerListAdapter extends BaseAdapter {

        private final List<XtreamClient.Channel> channels;

        private final String subtitle;

        PlayerListAdapter(List<XtreamClient.Channel> channels, String subtitle) {
            this.channels = channels;
            this.subtitle = subtitle;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public XtreamClient.Channel getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id; rows have no stable id of their own.
            return position;
        }

        /**
         * Builds the row views only when there is no recycled view and caches them in a Holder
         * tag, so scrolling only rebinds text and logo.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                LinearLayout row = new LinearLayout(PlayerActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Ui.dp(PlayerActivity.this, 8), Ui.dp(PlayerActivity.this, 8),
                        Ui.dp(PlayerActivity.this, 8), Ui.dp(PlayerActivity.this, 8));
                row.setMinimumHeight(Ui.dp(PlayerActivity.this, 72));

                ImageView logo = new ImageView(PlayerActivity.this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                        Ui.dp(PlayerActivity.this, 54), Ui.dp(PlayerActivity.this, 54));
                logoParams.setMargins(0, 0, Ui.dp(PlayerActivity.this, 12), 0);
                row.addView(logo, logoParams);

                LinearLayout text = new LinearLayout(PlayerActivity.this);
                text.setOrientation(LinearLayout.VERTICAL);
                text.setGravity(Gravity.CENTER_VERTICAL);

                TextView name = new TextView(PlayerActivity.this);
                name.setTextColor(Ui.TEXT);
                name.setTextSize(17);
                name.setTypeface(Ui.FONT_MEDIUM);
                name.setSingleLine(false);
                text.addView(name);

                TextView info = new TextView(PlayerActivity.this);
                info.setTextColor(Ui.TEXT_MUTED);
                info.setTextSize(13);
                info.setPadding(0, Ui.dp(PlayerActivity.this, 2), 0, 0);
                text.addView(info);

                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                convertView = row;
                holder = new Holder(logo, name, info);
                row.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            XtreamClient.Channel channel = getItem(position);
            // A channel at playable position 12 named "012 News" shows as "12. News", and as "★
            // 12. News" when it is a favorite.
            int channelNumber = channelNumberFor(channel);
            String number = channelNumber > 0 ? channelNumber + ". " : "";
            String favoriteMark = favoriteIds.contains(channel.streamId) ? "\u2605 " : "";
            holder.name.setText(favoriteMark + number + cleanChannelName(channel.name, channelNumber));
            holder.info.setText(subtitle);
            ImageLoader.load(holder.logo, channel.iconUrl, R.drawable.like_channel_placeholder);
            return convertView;
        }

        /**
         * View cache stored in each row's tag to avoid repeated lookups.
         */
        private final class Holder {

            final ImageView logo;

            final TextView name;

            final TextView info;

            Holder(ImageView logo, TextView name, TextView info) {
                this.logo = logo;
                this.name = name;
                this.info = info;
            }
        }
    }

    /**
     * Order matters here: the intent fields must be read before channelFromIntent uses them, the
     * views must exist before seeding shows the banner, and the player must be configured before
     * startPlayback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the flags make the player full
        // screen and keep the display awake while it runs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hasTouchScreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

        prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        server = getIntent().getStringExtra("server");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        streamId = getIntent().getStringExtra("stream_id");
        rawStreamId = getIntent().getStringExtra("raw_stream_id");
        if (rawStreamId == null || rawStreamId.length() == 0) {
            rawStreamId = streamId;
        }
        title = getIntent().getStringExtra("title");
        selectedGroupId = getIntent().getStringExtra("selected_group_id");
        if (selectedGroupId == null || selectedGroupId.length() == 0) {
            selectedGroupId = GROUP_ALL;
        }
        // Builds a direct-URL channel from the intent fields read above, or null when no direct
        // URL is given.
        directPlaybackChannel = channelFromIntent();
        adultUnlocked = getIntent().getBooleanExtra("adult_unlocked", false);
        currentChannelAdult = getIntent().getBooleanExtra("channel_adult", false);
        // A direct channel plays its own URL; any other channel gets a live URL built from server,
        // credentials and rawStreamId.
        streamUrl = directPlaybackChannel != null && directPlaybackChannel.hasDirectPlayback()
                ? directPlaybackChannel.directUrl
                : XtreamClient.buildLiveUrl(server, username, password, rawStreamId);

        loadRecentIds();
        loadFavoriteIds();
        // Clears stored recent and last-channel traces right away when the starting channel is
        // adult.
        forgetAdultPlaybackIfNeeded();
        setContentView(buildContent());
        // A cached full list is applied inside usePreloadedChannels; without one, a single seeded
        // channel lets the banner and numbering work until the list loads.
        if (!usePreloadedChannels()) {
            seedCurrentChannel();
        }
        configurePlayer();
        startPlayback(true);
    }

    /**
     * Playback keeps running while in picture-in-picture or while entering it; otherwise the
     * stream pauses with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (exoPlayer != null && !isInPipMode() && !enteringPictureInPicture) {
            exoPlayer.pause();
        }
        forgetAdultPlaybackIfNeeded();
    }

    /**
     * On non-mobile devices a real stop finishes the player, but not for a rotation or an already
     * finishing activity; on mobile only adult playback is closed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!DeviceMode.isMobile(this) && !isFinishing() && !isChangingConfigurations()) {
            finishFromBackgroundLeave();
            return;
        }
        closeAdultPlaybackWhenLeavingApp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (exoPlayer != null) {
            exoPlayer.play();
        }
    }

    /**
     * On mobile, leaving tries picture-in-picture first and closes adult playback when that is not
     * possible; other devices finish at once.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (DeviceMode.isMobile(this)) {
            if (!tryEnterPictureInPicture()) {
                closeAdultPlaybackWhenLeavingApp();
            }
            return;
        }
        finishFromBackgroundLeave();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Mirrors the real mode so a later onPause outside picture-in-picture pauses normally.
        enteringPictureInPicture = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {
            hidePictureInPictureOverlays();
        } else {
            if (exoPlayer != null) {
                exoPlayer.play();
            }
            showChannelBanner(currentChannelForBanner());
        }
    }

    /**
     * shutdownNow interrupts a running list fetch; removing all handler callbacks stops delayed
     * work such as a reconnect from touching the released player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
        forgetAdultPlaybackIfNeeded();
        handler.removeCallbacksAndMessages(null);
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Back closes the panel first, then clears typed digits, and only then leaves the player.
     */
    @Override
    public void onBackPressed() {
        if (isQuickPanelVisible()) {
            hideQuickPanel();
            return;
        }
        if (typedNumber.length() > 0) {
            clearTypedNumber();
            return;
        }
        closePlayerOrReturnHome();
    }

    /**
     * The open panel gets keys first. Center keys are handled on both edges: key-down arms the
     * long-press favorite, key-up either ends a long press, commits typed digits or opens the
     * guide. All other keys act on key-up only.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (isQuickPanelVisible() && handleQuickPanelKey(event, keyCode)) {
            return true;
        }

        if (isCenterKey(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Only the first key-down starts the timer, so auto-repeat while holding does not
                // restart it.
                if (event.getRepeatCount() == 0) {
                    scheduleCenterLongFavorite(currentChannelForBanner());
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                cancelCenterLongFavorite();
                if (centerLongHandled) {
                    centerLongHandled = false;
                    return true;
                }
                if (typedNumber.length() > 0) {
                    handler.removeCallbacks(numberCommit);
                    tuneTypedChannel();
                    return true;
                }
                showQuickPanel(MODE_GUIDE);
                return true;
            }
        }

        if (event.getAction() != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }

        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (isQuickPanelVisible()) {
                hideQuickPanel();
                return true;
            }
            if (typedNumber.length() > 0) {
                clearTypedNumber();
                return true;
            }
            closePlayerOrReturnHome();
            return true;
        }

        // Digit keys from the top row and the number pad both feed direct channel entry.
        int number = keyToDigit(keyCode);
        if (number >= 0) {
            appendDigit(number);
            return true;
        }

        // Channel and page keys zap within the selected group; pending digits are dropped first.
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            clearTypedNumber();
            changeChannel(1);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            clearTypedNumber();
            changeChannel(-1);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles keys while the panel is open and returns false to let the list move its own
     * selection. Every key restarts the idle timer so the panel stays up while the viewer
     * navigates.
     */
    private boolean handleQuickPanelKey(KeyEvent event, int keyCode) {
        scheduleQuickPanelIdleHide();

        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && event.getAction() == KeyEvent.ACTION_UP) {
            hideQuickPanel();
            return true;
        }

        if (isCenterKey(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    XtreamClient.Channel selected = selectedPanelChannel();
                    // The long press targets the highlighted row, or the playing channel when the
                    // list is empty.
                    scheduleCenterLongFavorite(selected == null ? currentChannelForBanner() : selected);
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                cancelCenterLongFavorite();
                if (centerLongHandled) {
                    centerLongHandled = false;
                    return true;
                }
                // A center press on a tab switches to that tab's mode; on anything else it plays
                // the highlighted row.
                View focused = getCurrentFocus();
                if (focused == guideButton) {
                    showQuickPanel(MODE_GUIDE);
                    return true;
                }
                if (focused == favoriteButton) {
                    showQuickPanel(MODE_FAVORITES);
                    return true;
                }
                return playSelectedPanelChannel();
            }
        }

        // Left and right switch modes on the first key-down only; repeats and key-ups are consumed
        // so the list does not scroll sideways.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                showQuickPanel(nextPanelMode(panelMode, direction));
            }
            return true;
        }

        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }

        // Moving down from a tab puts focus into the list.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isPanelTabFocused()) {
            focusPanelList();
            return true;
        }

        // Moving up from the first row returns focus to the tab of the current mode.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && panelList != null && panelList.hasFocus()
                && panelList.getSelectedItemPosition() <= 0) {
            Button modeButton = buttonForMode(panelMode);
            if (modeButton != null) {
                modeButton.requestFocus();
                refreshPanelButtons();
                return true;
            }
        }

        return false;
    }

    private boolean isCenterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Arms the long-press favorite for this channel, replacing any earlier pending press.
     */
    private void scheduleCenterLongFavorite(XtreamClient.Channel channel) {
        pendingCenterFavoriteChannel = channel;
        centerLongHandled = false;
        handler.removeCallbacks(centerFavoriteLongPress);
        handler.postDelayed(centerFavoriteLongPress, FAVORITE_LONG_PRESS_MS);
    }

    /**
     * Leaves centerLongHandled alone so the key-up that follows can still see whether the long
     * press fired.
     */
    private void cancelCenterLongFavorite() {
        handler.removeCallbacks(centerFavoriteLongPress);
        pendingCenterFavoriteChannel = null;
    }

    /**
     * Accepts at most one switch per PANEL_SWITCH_THROTTLE_MS; with 650 ms, calls at 1000 and 1400
     * give true then false, and a call at 1700 gives true and becomes the new reference.
     */
    private boolean canSwitchPanelModeNow() {
        long now = System.currentTimeMillis();
        if (now - lastPanelSwitchAt < PANEL_SWITCH_THROTTLE_MS) {
            return false;
        }
        lastPanelSwitchAt = now;
        return true;
    }

    /**
     * Publishes the result and clears adult traces before finishing, so the caller gets the
     * channel and no adult entry stays stored.
     */
    private void closeAdultPlaybackWhenLeavingApp() {
        if (!isCurrentAdultPlayback()) {
            return;
        }
        publishCurrentChannelResult();
        forgetAdultPlaybackIfNeeded();
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Picture-in-picture is requested only on mobile, API 26 or later, with a live player, for a
     * channel that is not adult, while not finishing. The flag is set before the request and
     * cleared again on refusal or on any exception.
     */
    private boolean tryEnterPictureInPicture() {
        if (!DeviceMode.isMobile(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || exoPlayer == null || isCurrentAdultPlayback() || isFinishing()) {
            return false;
        }
        hidePictureInPictureOverlays();
        try {
            enteringPictureInPicture = true;
            // The window uses a fixed 16:9 ratio whatever the video size.
            boolean entered = enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9))
                    .build());
            if (!entered) {
                enteringPictureInPicture = false;
            }
            return entered;
        } catch (Throwable ignored) {
            enteringPictureInPicture = false;
            return false;
        }
    }

    /**
     * Hides every overlay and control so the small window shows only video.
     */
    private void hidePictureInPictureOverlays() {
        hideQuickPanel();
        if (channelBanner != null) {
            channelBanner.setVisibility(View.GONE);
        }
        if (numberInputView != null) {
            numberInputView.setVisibility(View.GONE);
        }
        if (playbackBlackout != null) {
            playbackBlackout.setVisibility(View.GONE);
        }
        if (favoriteOverlay != null) {
            favoriteOverlay.setVisibility(View.GONE);
        }
        if (touchChannelControls != null) {
            touchChannelControls.setVisibility(View.GONE);
        }
        if (playerBackButton != null) {
            playerBackButton.setVisibility(View.GONE);
        }
        if (reconnectText != null) {
            reconnectText.setVisibility(View.GONE);
        }
    }

    /**
     * isInPictureInPictureMode exists only from API 26, hence the version check.
     */
    private boolean isInPipMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
    }

    /**
     * When the player is the root of its task on mobile, it starts the channel list first so
     * leaving does not exit the app; stored credentials take priority over the ones passed in.
     */
    private void closePlayerOrReturnHome() {
        publishCurrentChannelResult();
        if (DeviceMode.isMobile(this) && isTaskRoot()) {
            Intent intent = new Intent(this, ChannelsActivity.class);
            intent.putExtra("server", ServerPrefs.liveServer(prefs));
            intent.putExtra("username", prefs.getString("username", username));
            intent.putExtra("password", prefs.getString("password", password));
            startActivity(intent);
        }
        finish();
    }

    /**
     * Stops and releases the player before finishing so audio does not keep playing in the
     * background.
     */
    private void finishFromBackgroundLeave() {
        publishCurrentChannelResult();
        releasePlayerNow();
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * The pending reconnect is removed first so it cannot call startPlayback after the player is
     * released and set to null.
     */
    private void releasePlayerNow() {
        handler.removeCallbacks(reconnectPlayback);
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Returns the current channel, group and adult state to the caller; category and icon are
     * added only when the current channel is in the list.
     */
    private void publishCurrentChannelResult() {
        Intent result = new Intent();
        XtreamClient.Channel current = currentChannelForBanner();
        result.putExtra("server", server);
        result.putExtra("stream_id", streamId);
        result.putExtra("raw_stream_id", rawStreamId);
        result.putExtra("title", title);
        result.putExtra("selected_group_id", selectedGroupId);
        result.putExtra("adult_unlocked", adultUnlocked);
        result.putExtra("channel_adult", currentChannelAdult);
        if (current != null) {
            result.putExtra("category_id", current.categoryId);
            result.putExtra("icon_url", current.iconUrl);
        }
        setResult(RESULT_OK, result);
    }

    /**
     * A channel counts as adult by its flag or by its title alone, which also covers a seeded
     * channel before the list is loaded.
     */
    private boolean isCurrentAdultPlayback() {
        return currentChannelAdult || XtreamClient.looksAdult(title);
    }

    private boolean isPanelTabFocused() {
        View focused = getCurrentFocus();
        return focused == guideButton || focused == favoriteButton;
    }

    /**
     * Gives the favorites mode only when the favorites tab has focus; any other focus gives the
     * guide mode.
     */
    private int focusedTabMode() {
        View focused = getCurrentFocus();
        return focused == favoriteButton ? MODE_FAVORITES : MODE_GUIDE;
    }

    /**
     * With two modes, moving either way lands on the other one.
     */
    private int nextPanelMode(int mode, int direction) {
        return mode == MODE_GUIDE ? MODE_FAVORITES : MODE_GUIDE;
    }

    private Button buttonForMode(int mode) {
        return mode == MODE_FAVORITES ? favoriteButton : guideButton;
    }

    /**
     * Selects the first row when nothing is selected, so focus lands on a real channel.
     */
    private void focusPanelList() {
        if (panelList == null || panelChannels.size() == 0) {
            return;
        }
        if (panelList.getSelectedItemPosition() < 0) {
            panelList.setSelection(0);
        }
        panelList.requestFocus();
    }

    /**
     * Falls back to the first row when nothing is selected, as in touch mode or while a tab has
     * focus.
     */
    private XtreamClient.Channel selectedPanelChannel() {
        if (panelList == null || panelChannels.size() == 0) {
            return null;
        }
        int position = panelList.getSelectedItemPosition();
        if (position < 0 || position >= panelChannels.size()) {
            position = 0;
        }
        return panelChannels.get(position);
    }

    /**
     * Consumes the key even for an empty list so the press does not fall through.
     */
    private boolean playSelectedPanelChannel() {
        XtreamClient.Channel channel = selectedPanelChannel();
        if (channel == null) {
            return true;
        }
        // Panel rows come from allChannels, so this finds the same entry and keeps currentIndex in
        // step.
        playChannel(channel, allChannels.indexOf(channel));
        hideQuickPanel();
        return true;
    }

    /**
     * Stacks the layers in a FrameLayout, where later children draw above earlier ones: video,
     * black cover, spinner, reconnect text, banner, typed number, favorite overlay, touch
     * controls, back button and quick panel. The root, the surface and the black cover all send
     * touches to handleTouch.
     */
    private FrameLayout buildContent() {
        FrameLayout root = new FrameLayout(this);
        videoRoot = root;
        root.setBackgroundColor(Color.BLACK);
        root.setOnTouchListener((view, event) -> handleTouch(event));

        surfaceView = new SurfaceView(this);
        surfaceView.setOnTouchListener((view, event) -> handleTouch(event));
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        playbackBlackout = new View(this);
        playbackBlackout.setBackgroundColor(Color.BLACK);
        playbackBlackout.setVisibility(View.GONE);
        playbackBlackout.setOnTouchListener((view, event) -> handleTouch(event));
        root.addView(playbackBlackout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(progressBar, progressParams);

        reconnectText = new TextView(this);
        reconnectText.setTextColor(Ui.TEXT);
        reconnectText.setTextSize(18);
        reconnectText.setTypeface(Ui.FONT_MEDIUM);
        reconnectText.setGravity(Gravity.CENTER);
        reconnectText.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        reconnectText.setBackground(Ui.rounded(0xcc101820, Ui.dp(this, 8), Ui.ACCENT));
        reconnectText.setVisibility(View.GONE);
        FrameLayout.LayoutParams reconnectParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        reconnectParams.setMargins(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        root.addView(reconnectText, reconnectParams);

        channelBanner = buildChannelBanner();
        channelBanner.setVisibility(View.GONE);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        bannerParams.setMargins(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), 0);
        root.addView(channelBanner, bannerParams);

        numberInputView = new TextView(this);
        numberInputView.setTextColor(Ui.TEXT);
        numberInputView.setTextSize(30);
        numberInputView.setTypeface(Ui.FONT_MEDIUM);
        numberInputView.setGravity(Gravity.CENTER);
        numberInputView.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        numberInputView.setBackground(Ui.rounded(0xdd101820, Ui.dp(this, 8), Ui.ACCENT));
        numberInputView.setVisibility(View.GONE);
        FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        numberParams.setMargins(0, Ui.dp(this, 18), Ui.dp(this, 18), 0);
        root.addView(numberInputView, numberParams);

        favoriteOverlay = buildFavoriteOverlay();
        favoriteOverlay.setVisibility(View.GONE);
        FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        favoriteParams.setMargins(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        root.addView(favoriteOverlay, favoriteParams);

        touchChannelControls = buildTouchChannelControls();
        touchChannelControls.setVisibility(View.GONE);
        FrameLayout.LayoutParams touchParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 78),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        touchParams.setMargins(0, 0, Ui.dp(this, 18), 0);
        root.addView(touchChannelControls, touchParams);

        // The back button exists only on mobile; elsewhere the remote back key does this job.
        if (DeviceMode.isMobile(this)) {
            playerBackButton = Ui.button(this, "Atras", false);
            playerBackButton.setTextColor(Ui.TEXT);
            playerBackButton.setAllCaps(false);
            playerBackButton.setBackground(Ui.rounded(0xd8000000, Ui.dp(this, 24), 0x8838bdf8));
            playerBackButton.setVisibility(View.GONE);
            playerBackButton.setOnClickListener(view -> closePlayerOrReturnHome());
            // A remote center key-up also triggers the button, for devices that have both a remote
            // and a touchscreen.
            playerBackButton.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && isCenterKey(keyCode)) {
                    playerBackButton.performClick();
                    return true;
                }
                return false;
            });
            // Focus swaps the fill and border so the button shows when it is selected with a
            // remote.
            playerBackButton.setOnFocusChangeListener((v, hasFocus) -> playerBackButton.setBackground(
                    Ui.rounded(hasFocus ? 0xee101820 : 0xd8000000, Ui.dp(this, 24),
                            hasFocus ? Ui.ACCENT : 0x8838bdf8)));
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                    Ui.dp(this, 120),
                    Ui.dp(this, 48),
                    Gravity.BOTTOM | Gravity.LEFT);
            backParams.setMargins(Ui.dp(this, 18), 0, 0, Ui.dp(this, 18));
            root.addView(playerBackButton, backParams);
        }

        quickPanel = buildQuickPanel();
        quickPanel.setVisibility(View.GONE);
        // Panel width: 38% of the screen, clamped to 380..500dp and at most 72% of the screen
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // If Ui.dp gives 760 and 1000 px for 380 and 500 on a 1920 px wide screen, 38% is 729 px,
        // raised to 760, which stays under the 72% limit of 1382 px.
        int panelWidth = Math.min(Ui.dp(this, 500),
                Math.max(Ui.dp(this, 380), (int) (screenWidth * 0.38f)));
        panelWidth = Math.min(panelWidth, (int) (screenWidth * 0.72f));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                panelWidth,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT);
        root.addView(quickPanel, panelParams);
        return root;
    }

    /**
     * Up moves +1 and down moves -1 through the zapping list; each clears pending digits first so
     * a half-typed number is not committed later.
     */
    private LinearLayout buildTouchChannelControls() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setClickable(true);
        box.setPadding(Ui.dp(this, 7), Ui.dp(this, 8), Ui.dp(this, 7), Ui.dp(this, 8));
        box.setBackground(Ui.rounded(0xd8000000, Ui.dp(this, 32), 0x8838bdf8));

        TextView up = touchChannelButton("\u25B2");
        up.setOnClickListener(view -> {
            clearTypedNumber();
            changeChannelFromTouch(1);
        });
        box.addView(up, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 68)));

        View divider = new View(this);
        divider.setBackgroundColor(0x3338bdf8);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 1));
        dividerParams.setMargins(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
        box.addView(divider, dividerParams);

        TextView down = touchChannelButton("\u25BC");
        down.setOnClickListener(view -> {
            clearTypedNumber();
            changeChannelFromTouch(-1);
        });
        box.addView(down, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 68)));
        return box;
    }

    /**
     * Focusable text arrow; its background changes on focus for remote navigation.
     */
    private TextView touchChannelButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(Ui.ACCENT);
        button.setTextSize(34);
        button.setTypeface(Ui.FONT_MEDIUM);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(Ui.rounded(0x11000000, Ui.dp(this, 24), 0));
        button.setOnFocusChangeListener((view, hasFocus) -> button.setBackground(
                Ui.rounded(hasFocus ? 0x33ffffff : 0x11000000,
                        Ui.dp(this, 24), hasFocus ? Ui.ACCENT : 0)));
        return button;
    }

    /**
     * Assigns bannerNumber, bannerLogo and bannerTitle, which showChannelBanner fills in, so this
     * must run before any banner is shown.
     */
    private LinearLayout buildChannelBanner() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setMinimumWidth(Ui.dp(this, 380));
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 12));
        box.setBackground(Ui.rounded(0xdd101820, Ui.dp(this, 8), 0x884e6370));

        bannerNumber = new TextView(this);
        bannerNumber.setTextColor(Ui.ACCENT);
        bannerNumber.setTextSize(30);
        bannerNumber.setTypeface(Ui.FONT_MEDIUM);
        bannerNumber.setGravity(Gravity.CENTER);
        bannerNumber.setMinWidth(Ui.dp(this, 58));
        box.addView(bannerNumber, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        bannerLogo = new ImageView(this);
        bannerLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 62), Ui.dp(this, 62));
        logoParams.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 14), 0);
        box.addView(bannerLogo, logoParams);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);

        bannerTitle = new TextView(this);
        bannerTitle.setTextColor(Ui.TEXT);
        bannerTitle.setTextSize(22);
        bannerTitle.setTypeface(Ui.FONT_MEDIUM);
        bannerTitle.setSingleLine(false);
        text.addView(bannerTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView live = new TextView(this);
        live.setText("En vivo");
        live.setTextColor(Ui.TEXT_MUTED);
        live.setTextSize(13);
        live.setPadding(0, Ui.dp(this, 2), 0, 0);
        text.addView(live);

        box.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /**
     * Centered label used for the short favorite confirmation.
     */
    private TextView buildFavoriteOverlay() {
        TextView label = new TextView(this);
        label.setTextColor(Ui.TEXT);
        label.setTextSize(20);
        label.setTypeface(Ui.FONT_MEDIUM);
        label.setGravity(Gravity.CENTER);
        label.setPadding(Ui.dp(this, 22), Ui.dp(this, 14), Ui.dp(this, 22), Ui.dp(this, 14));
        label.setBackground(Ui.rounded(0xe6101820, Ui.dp(this, 10), Ui.ACCENT));
        return label;
    }

    /**
     * Title, two mode tabs and a list that takes the remaining height through its weight of 1; the
     * tab and list fields set here are used by every panel method.
     */
    private LinearLayout buildQuickPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        panel.setFocusable(true);
        panel.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 16));
        panel.setBackground(Ui.rounded(0xf0101820, 0, 0x664e6370));

        panelTitle = new TextView(this);
        panelTitle.setTextColor(Ui.TEXT);
        panelTitle.setTextSize(24);
        panelTitle.setTypeface(Ui.FONT_MEDIUM);
        panelTitle.setPadding(0, 0, 0, Ui.dp(this, 12));
        panel.addView(panelTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);

        guideButton = Ui.button(this, "Guia", false);
        guideButton.setOnClickListener(view -> showQuickPanel(MODE_GUIDE));
        tabs.addView(guideButton, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));

        favoriteButton = Ui.button(this, "Favoritos", false);
        favoriteButton.setOnClickListener(view -> showQuickPanel(MODE_FAVORITES));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1);
        second.setMargins(Ui.dp(this, 8), 0, 0, 0);
        tabs.addView(favoriteButton, second);

        // Restyling on focus lets the focused tab look different from the active one.
        View.OnFocusChangeListener tabFocusChangeListener = (view, hasFocus) -> refreshPanelButtons();
        guideButton.setOnFocusChangeListener(tabFocusChangeListener);
        favoriteButton.setOnFocusChangeListener(tabFocusChangeListener);

        panel.addView(tabs, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        panelList = new ListView(this);
        panelList.setCacheColorHint(Color.TRANSPARENT);
        panelList.setDividerHeight(1);
        panelList.setFocusable(true);
        panelList.setItemsCanFocus(false);
        panelList.setSelector(Ui.listSelector(this));
        panelList.setDrawSelectorOnTop(false);
        // Plays the tapped row and closes the panel; out-of-range positions are ignored.
        panelList.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= panelChannels.size()) {
                return;
            }
            XtreamClient.Channel channel = panelChannels.get(position);
            playChannel(channel, allChannels.indexOf(channel));
            hideQuickPanel();
        });
        // Long press toggles the favorite and returns true so the click handler does not also play
        // the row.
        panelList.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < panelChannels.size()) {
                toggleFavorite(panelChannels.get(position));
            }
            return true;
        });

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1);
        listParams.setMargins(0, Ui.dp(this, 12), 0, 0);
        panel.addView(panelList, listParams);
        return panel;
    }

    /**
     * Prefers extension renderers where available, uses the media source factory built from the
     * settings and a load control chosen by the buffer mode, then attaches the surface and the
     * listeners.
     */
    private void configurePlayer() {
        @SuppressWarnings("deprecation")
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(LiveDnsHttp.mediaSourceFactory(prefs))
                .setLoadControl(buildLoadControl())
                .build();
        exoPlayer.setVideoSurfaceView(surfaceView);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // READY clears all reconnect state and the error flag, and lifts the black cover
                // after a short delay; ENDED on a live stream is treated like a failure and goes
                // into the reconnect loop.
                if (state == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.GONE);
                } else if (state == Player.STATE_READY) {
                    playbackStarted = true;
                    progressBar.setVisibility(View.GONE);
                    schedulePlaybackBlackoutHide();
                    reconnectText.setVisibility(View.GONE);
                    reconnectAttempts = 0;
                    showingPlayerError = false;
                } else if (state == Player.STATE_ENDED) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // The summary is kept for the diagnostics report before the reconnect is
                // scheduled.
                diagnosticsLastError = PlaybackDiagnostics.errorSummary(error);
                progressBar.setVisibility(View.GONE);
                scheduleReconnect();
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                resizeVideoSurface(videoSize);
            }
        });
        // These callbacks only record decoder, format, track and error text for the diagnostics
        // report; they do not change playback.
        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs,
                                                  long initializationDurationMs) {
                diagnosticsAudioDecoder = decoderName;
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs,
                                                  long initializationDurationMs) {
                diagnosticsVideoDecoder = decoderName;
            }

            @Override
            public void onAudioInputFormatChanged(EventTime eventTime, Format format,
                                                  @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
                diagnosticsAudioFormat = PlaybackDiagnostics.formatSummary(format);
            }

            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                                                  @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
                diagnosticsVideoFormat = PlaybackDiagnostics.formatSummary(format);
            }

            @Override
            public void onTracksChanged(EventTime eventTime, Tracks tracks) {
                diagnosticsTracks = PlaybackDiagnostics.tracksSummary(tracks);
            }

            @Override
            public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
                diagnosticsAudioSinkError = PlaybackDiagnostics.errorSummary(audioSinkError);
            }

            @Override
            public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
                diagnosticsAudioCodecError = PlaybackDiagnostics.errorSummary(audioCodecError);
            }

            @Override
            public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
                diagnosticsVideoCodecError = PlaybackDiagnostics.errorSummary(videoCodecError);
            }
        });
    }

    /**
     * Sizes the surface to the video's display aspect ratio inside the container. The work is
     * posted so the container has been measured. For a 1920x1080 container and a 720x576 video
     * with pixel ratio 1, the video aspect 1.25 is below 1.78, so the surface becomes 1350x1080
     * and is centered.
     */
    private void resizeVideoSurface(VideoSize videoSize) {
        if (videoRoot == null || surfaceView == null || videoSize == null
                || videoSize.width <= 0 || videoSize.height <= 0) {
            return;
        }
        videoRoot.post(() -> {
            int containerWidth = videoRoot.getWidth();
            int containerHeight = videoRoot.getHeight();
            if (containerWidth <= 0 || containerHeight <= 0) {
                return;
            }
            // A non-positive pixel ratio is treated as square pixels.
            float pixelRatio = videoSize.pixelWidthHeightRatio > 0
                    ? videoSize.pixelWidthHeightRatio
                    : 1f;
            float videoAspect = (videoSize.width * pixelRatio) / videoSize.height;
            float screenAspect = containerWidth / (float) containerHeight;
            int targetWidth;
            int targetHeight;
            // Letterbox: fit the video inside the container keeping its aspect ratio
            if (videoAspect > screenAspect) {
                targetHeight = Math.round(containerWidth / videoAspect);
                targetWidth = containerWidth;
            } else {
                targetHeight = containerHeight;
                targetWidth = Math.round(containerHeight * videoAspect);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Math.max(1, targetWidth),
                    Math.max(1, targetHeight),
                    Gravity.CENTER);
            surfaceView.setLayoutParams(params);
        });
    }

    /**
     * Buffer durations in milliseconds. "fast" buffers 2 to 10 s and starts after 1 s, or 1.5 s
     * after a rebuffer; any other mode buffers 50 s and starts after 2.5 s, or 5 s after a
     * rebuffer.
     */
    private DefaultLoadControl buildLoadControl() {
        String mode = ChannelPrefs.bufferMode(prefs);
        int minBuffer;
        int maxBuffer;
        int bufferForPlayback;
        int bufferForPlaybackAfterRebuffer;
        if ("fast".equals(mode)) {
            minBuffer = 2000;
            maxBuffer = 10000;
            bufferForPlayback = 1000;
            bufferForPlaybackAfterRebuffer = 1500;
        } else if ("stable".equals(mode)) {
            minBuffer = 50000;
            maxBuffer = 50000;
            bufferForPlayback = 2500;
            bufferForPlaybackAfterRebuffer = 5000;
        } else {
            minBuffer = 50000;
            maxBuffer = 50000;
            bufferForPlayback = 2500;
            bufferForPlaybackAfterRebuffer = 5000;
        }
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBuffer, maxBuffer, bufferForPlayback, bufferForPlaybackAfterRebuffer)
                .build();
    }

    /**
     * Starts or restarts the stream. A true argument is a new channel or a manual retry and clears
     * reconnect state; false is a reconnect step. Ends by showing the banner and the touch
     * controls.
     */
    private void startPlayback(boolean resetReconnect) {
        if (resetReconnect) {
            resetReconnectState();
        }
        // A reconnect attempt re-prepares the existing media item instead of reloading it
        boolean canResume = !resetReconnect && exoPlayer.getMediaItemCount() > 0;
        // A reconnect after the first frame keeps the last picture visible; any other start covers
        // the surface in black until the next READY.
        if (canResume && playbackStarted) {
            if (playbackBlackout != null) {
                playbackBlackout.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
        } else {
            showPlaybackBlackout();
            progressBar.setVisibility(View.GONE);
            playbackStarted = false;
        }
        resetPlaybackDiagnostics();
        // A fresh start drops the old item before setting the new one, so no frames from the
        // previous channel play.
        if (!canResume) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            if (directPlaybackChannel != null && directPlaybackChannel.hasDirectPlayback()) {
                // Direct channels need a custom media source built from the channel, which holds
                // its headers and DRM fields.
                exoPlayer.setMediaSource(CaelumPlayback.mediaSource(directPlaybackChannel));
            } else {
                exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(streamUrl)));
            }
        }
        exoPlayer.prepare();
        exoPlayer.play();
        showChannelBanner(currentChannelForBanner());
        showTouchChannelControls();
    }

    private void resetPlaybackDiagnostics() {
        diagnosticsAudioDecoder = "";
        diagnosticsVideoDecoder = "";
        diagnosticsAudioFormat = "";
        diagnosticsVideoFormat = "";
        diagnosticsTracks = "";
        diagnosticsLastError = "";
        diagnosticsAudioSinkError = "";
        diagnosticsAudioCodecError = "";
        diagnosticsVideoCodecError = "";
    }

    private void showPlaybackBlackout() {
        handler.removeCallbacks(hidePlaybackBlackout);
        if (playbackBlackout != null) {
            playbackBlackout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The black cover stays 450 ms past READY before it is lifted.
     */
    private void schedulePlaybackBlackoutHide() {
        handler.removeCallbacks(hidePlaybackBlackout);
        handler.postDelayed(hidePlaybackBlackout, 450L);
    }

    /**
     * Switches identity fields, URL and stored state to the given channel and restarts playback.
     * Server must be updated before the URL is built because buildLiveUrl reads it, and a negative
     * index is resolved by searching allChannels.
     */
    private void playChannel(XtreamClient.Channel channel, int index) {
        if (channel == null) {
            return;
        }
        currentIndex = index < 0 ? allChannels.indexOf(channel) : index;
        server = channel.playbackServer(server);
        streamId = channel.streamId;
        rawStreamId = channel.playbackStreamId();
        title = channel.name;
        currentChannelAdult = channel.adult;
        directPlaybackChannel = channel.hasDirectPlayback() ? channel : null;
        streamUrl = channel.hasDirectPlayback()
                ? channel.directUrl
                : XtreamClient.buildLiveUrl(server, username, password, rawStreamId);
        // Recents are updated before the adult check, which then removes any adult trace for the
        // new channel.
        rememberChannel(channel);
        forgetAdultPlaybackIfNeeded();
        // The result is published on each change so the caller sees the latest channel even if the
        // player ends unexpectedly.
        publishCurrentChannelResult();
        startPlayback(true);
    }

    /**
     * Moves through the channels of the selected group. Until the full list is loaded it starts a
     * fetch and shows a toast. The current position is found by streamId, defaulting to 0 when
     * absent; with 5 channels and the current at 4, moving +1 wraps to 0.
     */
    private void changeChannel(int direction) {
        if (!fullChannelListReady || allChannels.size() == 0) {
            if (!loadingChannels) {
                loadChannels(true);
            }
            Toast.makeText(this, "Cargando lista de canales...", Toast.LENGTH_SHORT).show();
            return;
        }
        List<XtreamClient.Channel> channels = zappingChannels();
        if (channels.size() == 0) {
            Toast.makeText(this, "No hay canales en esta carpeta", Toast.LENGTH_SHORT).show();
            return;
        }
        int currentPosition = indexOfStream(channels, streamId);
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        int nextPosition = currentPosition + direction;
        // Wrap around the list, skipping locked adult channels
        for (int tries = 0; tries < channels.size(); tries++) {
            if (nextPosition >= channels.size()) {
                nextPosition = 0;
            } else if (nextPosition < 0) {
                nextPosition = channels.size() - 1;
            }
            XtreamClient.Channel candidate = channels.get(nextPosition);
            if (adultUnlocked || !candidate.adult) {
                playChannel(candidate, allChannels.indexOf(candidate));
                return;
            }
            nextPosition += direction;
        }
        // Reached only when every channel tried is a locked adult channel.
        Toast.makeText(this, "Ingrese al area adulto con PIN", Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the touch controls up after a tap so the viewer can tap again.
     */
    private void changeChannelFromTouch(int direction) {
        changeChannel(direction);
        showTouchChannelControls();
    }

    /**
     * Shows the digits typed so far and commits them 1200 ms after the last one. A fifth digit
     * starts a new number, so typing 1, 2, 3, 4, 5 leaves "5". With no channels loaded it starts a
     * fetch instead.
     */
    private void appendDigit(int digit) {
        if (allChannels.size() == 0) {
            if (!loadingChannels) {
                loadChannels(true);
            }
            Toast.makeText(this, "Cargando lista de canales...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (typedNumber.length() >= 4) {
            typedNumber.setLength(0);
        }
        typedNumber.append(digit);
        numberInputView.setText(typedNumber.toString());
        numberInputView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(numberCommit);
        handler.postDelayed(numberCommit, 1200);
    }

    /**
     * The typed number is a 1-based position in playableChannels, not in the selected group: "7"
     * plays playable.get(6). Numbers out of range give a toast and leave the current channel
     * playing.
     */
    private void tuneTypedChannel() {
        if (typedNumber.length() == 0) {
            return;
        }
        int channelNumber;
        try {
            channelNumber = Integer.parseInt(typedNumber.toString());
        } catch (NumberFormatException exception) {
            // A parse failure only clears the input.
            clearTypedNumber();
            return;
        }
        clearTypedNumber();
        List<XtreamClient.Channel> playable = playableChannels();
        if (channelNumber <= 0 || channelNumber > playable.size()) {
            Toast.makeText(this, "Canal " + channelNumber + " no disponible", Toast.LENGTH_SHORT).show();
            return;
        }
        XtreamClient.Channel channel = playable.get(channelNumber - 1);
        playChannel(channel, allChannels.indexOf(channel));
    }

    private void clearTypedNumber() {
        handler.removeCallbacks(numberCommit);
        typedNumber.setLength(0);
        if (numberInputView != null) {
            numberInputView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the top-row and number-pad digit keys to 0..9, as KEYCODE_7 to 7; any other key gives
     * -1.
     */
    private int keyToDigit(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return keyCode - KeyEvent.KEYCODE_0;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }

    /**
     * With the panel open, any touch outside it is consumed and its release closes the panel.
     * Otherwise a release within 45 units of the down point is a tap, classed by duration: under
     * 550 ms shows the touch controls, 550 to 1299 ms opens the guide, and 1300 ms or more toggles
     * the favorite. A 800 ms hold opens the guide.
     */
    private boolean handleTouch(MotionEvent event) {
        if (isQuickPanelVisible()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                hideQuickPanel();
                showTouchChannelControls();
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
            touchStartY = event.getY();
            return true;
        }

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        float endX = event.getX();
        float endY = event.getY();
        float xDelta = endX - touchStartX;
        float yDelta = endY - touchStartY;
        // Larger movements are swipes and do nothing.
        if (Math.abs(xDelta) > Ui.dp(this, 45) || Math.abs(yDelta) > Ui.dp(this, 45)) {
            return true;
        }

        long durationMs = Math.max(0L, event.getEventTime() - event.getDownTime());
        // A hidden sequence of short taps copies the playback diagnostics
        if (durationMs < 350L
                && hiddenDiagnosticsGesture.onTap(event.getEventTime())) {
            copyPlaybackDiagnostics();
        }
        clearTypedNumber();
        if (durationMs >= TOUCH_FAVORITE_LONG_PRESS_MS) {
            toggleFavorite(currentChannelForBanner());
            showTouchChannelControls();
        } else if (durationMs >= TOUCH_MENU_LONG_PRESS_MS) {
            showQuickPanel(MODE_GUIDE);
        } else {
            showTouchChannelControls();
        }
        return true;
    }

    /**
     * Shows the up/down buttons and the back button on touch devices outside picture-in-picture,
     * and restarts their hide timer each time.
     */
    private void showTouchChannelControls() {
        if (touchChannelControls == null || isInPipMode() || !hasTouchScreen) {
            return;
        }
        touchChannelControls.setVisibility(View.VISIBLE);
        touchChannelControls.bringToFront();
        if (playerBackButton != null) {
            playerBackButton.setVisibility(View.VISIBLE);
            playerBackButton.bringToFront();
        }
        handler.removeCallbacks(hideTouchChannelControls);
        handler.postDelayed(hideTouchChannelControls, TOUCH_CHANNEL_CONTROLS_MS);
    }

    /**
     * Fills panelChannels for the mode and shows the panel; without a loaded list it starts a
     * fetch instead. Touch controls are hidden so they do not overlap the panel.
     */
    private void showQuickPanel(int mode) {
        if (allChannels.size() == 0) {
            if (!loadingChannels) {
                loadChannels(true);
            }
            Toast.makeText(this, "Cargando lista de canales...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (touchChannelControls != null) {
            touchChannelControls.setVisibility(View.GONE);
            handler.removeCallbacks(hideTouchChannelControls);
        }
        if (playerBackButton != null) {
            playerBackButton.setVisibility(View.GONE);
        }
        panelMode = mode;
        panelTitle.setText(panelTitleFor(mode));
        refreshPanelButtons();

        List<XtreamClient.Channel> channels = channelsForPanel(mode);
        panelChannels.clear();
        panelChannels.addAll(channels);
        panelList.setAdapter(new PlayerListAdapter(panelChannels, panelSubtitleFor(mode)));
        // An empty mode still opens the panel with focus on the tab, so the viewer can switch to
        // the other mode.
        if (channels.size() == 0) {
            String message = mode == MODE_FAVORITES ? "No hay favoritos todavia" : "No hay canales en esta carpeta";
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            quickPanel.setVisibility(View.VISIBLE);
            quickPanel.bringToFront();
            scheduleQuickPanelIdleHide();
            Button modeButton = buttonForMode(mode);
            if (modeButton != null) {
                modeButton.requestFocus();
                refreshPanelButtons();
            }
            return;
        }
        panelList.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= panelChannels.size()) {
                return;
            }
            XtreamClient.Channel channel = panelChannels.get(position);
            playChannel(channel, allChannels.indexOf(channel));
            hideQuickPanel();
        });

        // showChannelBanner schedules its own hide, which is removed right after so the banner
        // stays up as long as the panel does; hideQuickPanel schedules it again.
        showChannelBanner(currentChannelForBanner());
        handler.removeCallbacks(hideChannelBanner);
        channelBanner.setVisibility(View.VISIBLE);
        quickPanel.setVisibility(View.VISIBLE);
        channelBanner.bringToFront();
        quickPanel.bringToFront();
        scheduleQuickPanelIdleHide();
        // Posted so the selection is set after the list has taken the new adapter; the playing
        // channel is highlighted, or the first row when it is not in the list.
        panelList.post(() -> {
            int position = indexOfStream(panelChannels, streamId);
            panelList.setSelection(position < 0 ? 0 : position);
            panelList.requestFocus();
        });
    }

    private String panelTitleFor(int mode) {
        if (mode == MODE_FAVORITES) {
            return "Favoritos";
        }
        // The guide title names the current channel's category.
        return "Guia: " + currentGuideName();
    }

    private String panelSubtitleFor(int mode) {
        if (mode == MODE_FAVORITES) {
            return "Favorito";
        }
        return "Canal";
    }

    /**
     * Favorites mode shows saved favorites; guide mode shows the current category.
     */
    private List<XtreamClient.Channel> channelsForPanel(int mode) {
        if (mode == MODE_FAVORITES) {
            return favoriteChannels();
        }
        return currentFolderGuideChannels();
    }

    /**
     * The banner pinned by showQuickPanel gets 1800 ms more before it hides.
     */
    private void hideQuickPanel() {
        if (quickPanel != null) {
            quickPanel.setVisibility(View.GONE);
        }
        handler.removeCallbacks(hideQuickPanelIdle);
        handler.removeCallbacks(hideChannelBanner);
        handler.postDelayed(hideChannelBanner, 1800);
    }

    private void scheduleQuickPanelIdleHide() {
        handler.removeCallbacks(hideQuickPanelIdle);
        handler.postDelayed(hideQuickPanelIdle, QUICK_PANEL_IDLE_MS);
    }

    private boolean isQuickPanelVisible() {
        return quickPanel != null && quickPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Active mode gets the filled style; the other tab only reacts to focus.
     */
    private void refreshPanelButtons() {
        stylePanelButton(guideButton, panelMode == MODE_GUIDE);
        stylePanelButton(favoriteButton, panelMode == MODE_FAVORITES);
    }

    /**
     * The active tab is filled with the accent color, a focused inactive tab gets a different
     * fill, and either gets a border. Scale is reset to 1 so no focus zoom stays on the button.
     */
    private void stylePanelButton(Button button, boolean active) {
        if (button == null) {
            return;
        }
        boolean focused = button.hasFocus();
        int fill = active ? Ui.ACCENT : (focused ? 0xff3a5260 : Ui.PANEL_SOFT);
        int stroke = active || focused ? Ui.TEXT : 0;
        button.setTextColor(active ? Ui.BACKGROUND : Ui.TEXT);
        button.setBackground(Ui.rounded(fill, Ui.dp(this, 6), stroke));
        button.setScaleX(1f);
        button.setScaleY(1f);
    }

    private void copyPlaybackDiagnostics() {
        PlaybackDiagnostics.copy(this, buildPlaybackDiagnostics());
    }

    /**
     * Builds a plain-text report from the device, player configuration, channel and URL, DNS
     * choice, player state, renderer types and the diagnostic strings gathered since the last
     * start.
     */
    private String buildPlaybackDiagnostics() {
        StringBuilder info = new StringBuilder();
        info.append("LMZ IBO - diagnostico de reproduccion\n");
        PlaybackDiagnostics.appendDevice(info, this);
        PlaybackDiagnostics.appendPlayerConfiguration(info, this, "tv",
                exoPlayer == null ? "ninguno" : "Exo Player",
                exoPlayer == null ? "" : exoPlayer.getClass().getName(),
                "");
        info.append("Canal: ").append(PlaybackDiagnostics.safe(title)).append("\n");
        info.append("Stream ID: ").append(PlaybackDiagnostics.safe(rawStreamId)).append("\n");
        info.append("Grupo: ").append(PlaybackDiagnostics.safe(selectedGroupId)).append("\n");
        info.append("URL: ").append(PlaybackDiagnostics.safe(streamUrl)).append("\n");
        info.append("DNS TV: ")
                .append(PlaybackDiagnostics.safe(LiveDnsPrefs.label(LiveDnsPrefs.provider(prefs))))
                .append("\n");
        if (exoPlayer != null) {
            info.append("Estado: ").append(PlaybackDiagnostics.playerState(exoPlayer.getPlaybackState()))
                    .append(" playing=").append(exoPlayer.isPlaying())
                    .append(" playWhenReady=").append(exoPlayer.getPlayWhenReady())
                    .append("\n");
            info.append("Renderers: ").append(exoPlayer.getRendererCount()).append("\n");
            for (int index = 0; index < exoPlayer.getRendererCount(); index++) {
                int type = exoPlayer.getRendererType(index);
                info.append("  renderer[").append(index).append("] type=").append(type).append("\n");
            }
        }
        info.append("Audio decoder: ").append(PlaybackDiagnostics.safe(diagnosticsAudioDecoder)).append("\n");
        info.append("Audio format: ").append(PlaybackDiagnostics.safe(diagnosticsAudioFormat)).append("\n");
        info.append("Video decoder: ").append(PlaybackDiagnostics.safe(diagnosticsVideoDecoder)).append("\n");
        info.append("Video format: ").append(PlaybackDiagnostics.safe(diagnosticsVideoFormat)).append("\n");
        info.append("Ultimo error: ").append(PlaybackDiagnostics.safe(diagnosticsLastError)).append("\n");
        info.append("AudioTrack/Sink: ").append(PlaybackDiagnostics.safe(diagnosticsAudioSinkError)).append("\n");
        info.append("Audio codec error: ").append(PlaybackDiagnostics.safe(diagnosticsAudioCodecError)).append("\n");
        info.append("Video codec error: ").append(PlaybackDiagnostics.safe(diagnosticsVideoCodecError)).append("\n");
        info.append("Pistas:\n").append(PlaybackDiagnostics.safe(diagnosticsTracks));
        return info.toString();
    }

    /**
     * A null channel falls back to the current title and currentIndex + 1 for the number; an
     * unknown logo gets the placeholder. The banner hides after CHANNEL_BANNER_MS.
     */
    private void showChannelBanner(XtreamClient.Channel channel) {
        int number = channelNumberFor(channel);
        String name = channel == null ? title : channel.name;
        bannerNumber.setText(number > 0 ? String.valueOf(number) : "");
        bannerTitle.setText(cleanChannelName(name, number));
        ImageLoader.load(bannerLogo, channel == null ? "" : channel.iconUrl, R.drawable.like_channel_placeholder);
        channelBanner.setVisibility(View.VISIBLE);
        channelBanner.bringToFront();
        handler.removeCallbacks(hideChannelBanner);
        handler.postDelayed(hideChannelBanner, CHANNEL_BANNER_MS);
    }

    /**
     * Fetches categories and channels on the worker thread, stores them in the preload cache and
     * applies them on the UI thread. A true argument means the viewer asked for it: it skips the
     * cache and shows the result as a toast. A false argument returns early when cached data was
     * applied.
     */
    private void loadChannels(boolean showPanel) {
        if (loadingChannels) {
            return;
        }
        if (!showPanel && usePreloadedChannels()) {
            return;
        }
        loadingChannels = true;
        executor.execute(() -> {
            try {
                LiveSources.LiveData data = LiveSources.fetch(prefs, server, username, password);
                List<XtreamClient.Category> categories = data.categories;
                List<XtreamClient.Channel> channels = data.channels;
                PreloadCache.putLive(LiveSources.cacheKey(prefs, server), username, password, categories, channels);
                runOnUiThread(() -> {
                    loadingChannels = false;
                    applyChannelData(categories, channels);
                    if (showPanel) {
                        Toast.makeText(PlayerActivity.this, allChannels.size() + " canales cargados", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    loadingChannels = false;
                    if (showPanel) {
                        Toast.makeText(PlayerActivity.this, "No se pudo cargar la lista", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Applies cached data as a side effect and reports whether there was any; a cache with no
     * channels counts as none.
     */
    private boolean usePreloadedChannels() {
        PreloadCache.LiveData cached = PreloadCache.getLive(LiveSources.cacheKey(prefs, server), username, password);
        if (cached != null && cached.channels.size() != 0) {
            applyChannelData(cached.categories, cached.channels);
            return true;
        }
        return false;
    }

    /**
     * Replaces the channel list and recomputes adult flags from the server categories and the name
     * check. Recents and favorites are pruned after the list is in place because pruning looks
     * channels up by id. The current channel is then found again by streamId to refresh its adult
     * flag, the recents and the banner.
     */
    private void applyChannelData(List<XtreamClient.Category> categories, List<XtreamClient.Channel> channels) {
        adultCategoryIds.clear();
        categoryNames.clear();
        for (XtreamClient.Category category : categories) {
            categoryNames.put(category.id, category.name);
            if (category.adult) {
                adultCategoryIds.add(category.id);
            }
        }
        allChannels.clear();
        for (XtreamClient.Channel channel : channels) {
            channel.adult = adultCategoryIds.contains(channel.categoryId)
                    || XtreamClient.looksAdult(channel.name);
            allChannels.add(channel);
        }
        fullChannelListReady = true;
        pruneAdultRecentChannels();
        pruneAdultFavoriteChannels();
        currentIndex = findCurrentIndex();
        if (currentIndex >= 0) {
            currentChannelAdult = allChannels.get(currentIndex).adult;
            rememberChannel(allChannels.get(currentIndex));
            showChannelBanner(allChannels.get(currentIndex));
        }
    }

    /**
     * Builds a one-entry list from the intent so the banner and numbering work at once;
     * fullChannelListReady stays false so zapping still triggers a full load. Nothing is seeded
     * without a streamId.
     */
    private void seedCurrentChannel() {
        if (streamId == null || streamId.length() == 0) {
            return;
        }
        XtreamClient.Channel current = directPlaybackChannel != null
                ? directPlaybackChannel
                : new XtreamClient.Channel(streamId,
                        title == null ? "Canal" : title,
                        "",
                        "",
                        server,
                        rawStreamId);
        current.adult = currentChannelAdult || XtreamClient.looksAdult(title);
        allChannels.clear();
        allChannels.add(current);
        currentIndex = 0;
        fullChannelListReady = false;
        showChannelBanner(current);
    }

    /**
     * Creates a channel only when a non-blank direct URL was passed, and copies the DRM and header
     * extras onto it for the direct media source.
     */
    private XtreamClient.Channel channelFromIntent() {
        String directUrl = getIntent().getStringExtra("direct_url");
        if (directUrl == null || directUrl.trim().length() == 0) {
            return null;
        }
        XtreamClient.Channel channel = new XtreamClient.Channel(
                streamId,
                title == null ? "Canal" : title,
                selectedGroupId == null ? "" : selectedGroupId,
                getIntent().getStringExtra("icon_url"),
                server,
                rawStreamId);
        channel.directUrl = directUrl;
        channel.drmLicenseUri = getIntent().getStringExtra("drm_license_uri");
        channel.drmType = getIntent().getStringExtra("drm_type");
        channel.headersJson = getIntent().getStringExtra("headers");
        channel.headers2Json = getIntent().getStringExtra("headers2");
        channel.headersM3u8Json = getIntent().getStringExtra("headers_m3u8");
        channel.headersUrlJson = getIntent().getStringExtra("headers_url");
        return channel;
    }

    /**
     * Linear search by streamId; -1 when the current channel is not in the list.
     */
    private int findCurrentIndex() {
        for (int index = 0; index < allChannels.size(); index++) {
            if (allChannels.get(index).streamId.equals(streamId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Uses the cached index when it is in range, otherwise searches by streamId and caches the
     * result.
     */
    private XtreamClient.Channel currentChannelForBanner() {
        if (currentIndex >= 0 && currentIndex < allChannels.size()) {
            return allChannels.get(currentIndex);
        }
        int fromStream = findCurrentIndex();
        if (fromStream >= 0) {
            currentIndex = fromStream;
            return allChannels.get(fromStream);
        }
        return null;
    }

    /**
     * Returns a new list, so callers can keep it without seeing later list changes.
     */
    private List<XtreamClient.Channel> playableChannels() {
        if (adultUnlocked) {
            return new ArrayList<>(allChannels);
        }
        List<XtreamClient.Channel> channels = new ArrayList<>();
        for (XtreamClient.Channel channel : allChannels) {
            if (!channel.adult) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Channels the viewer may play that also belong to the selected group, in list order.
     */
    private List<XtreamClient.Channel> zappingChannels() {
        List<XtreamClient.Channel> channels = new ArrayList<>();
        for (XtreamClient.Channel channel : allChannels) {
            if (isPlayable(channel) && belongsToSelectedGroup(channel)) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * A null channel, a null group or the "all" group accepts everything; an unknown group id also
     * accepts everything. The recent group also accepts the playing channel when it is not yet in
     * the stored list.
     */
    private boolean belongsToSelectedGroup(XtreamClient.Channel channel) {
        if (channel == null || selectedGroupId == null || GROUP_ALL.equals(selectedGroupId)) {
            return true;
        }
        if (GROUP_RECENT.equals(selectedGroupId)) {
            return channel.streamId != null
                    && (recentStreamIds.contains(channel.streamId) || channel.streamId.equals(streamId));
        }
        if (GROUP_FAVORITES.equals(selectedGroupId)) {
            return channel.streamId != null && favoriteIds.contains(channel.streamId);
        }
        if (selectedGroupId.startsWith(GROUP_CATEGORY_PREFIX)) {
            String categoryId = selectedGroupId.substring(GROUP_CATEGORY_PREFIX.length());
            return categoryId.equals(channel.categoryId);
        }
        return true;
    }

    /**
     * Lists the playable channels of the current channel's category, or falls back to the selected
     * group when there is no category.
     */
    private List<XtreamClient.Channel> currentFolderGuideChannels() {
        String categoryId = currentGuideCategoryId();
        if (categoryId == null || categoryId.length() == 0) {
            return zappingChannels();
        }
        List<XtreamClient.Channel> channels = new ArrayList<>();
        for (XtreamClient.Channel channel : allChannels) {
            if (isPlayable(channel) && categoryId.equals(channel.categoryId)) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Prefers the playing channel's category, then a category group id, else an empty string.
     */
    private String currentGuideCategoryId() {
        XtreamClient.Channel current = currentChannelForBanner();
        if (current != null && current.categoryId != null && current.categoryId.length() > 0) {
            return current.categoryId;
        }
        if (selectedGroupId != null && selectedGroupId.startsWith(GROUP_CATEGORY_PREFIX)) {
            return selectedGroupId.substring(GROUP_CATEGORY_PREFIX.length());
        }
        return "";
    }

    /**
     * Falls back to a generic label when there is no category or no name for it.
     */
    private String currentGuideName() {
        String categoryId = currentGuideCategoryId();
        if (categoryId == null || categoryId.length() <= 0) {
            return "carpeta actual";
        }
        String name = categoryNames.get(categoryId);
        return name == null || name.trim().length() <= 0 ? "carpeta actual" : name;
    }

    /**
     * Current channel first, then the stored recents in order, skipping adult channels even when
     * unlocked, unknown ids and duplicates.
     */
    private List<XtreamClient.Channel> recentChannels() {
        List<XtreamClient.Channel> recent = new ArrayList<>();
        XtreamClient.Channel currentRecent = findChannelByStreamId(streamId);
        if (isRecentEligible(currentRecent)) {
            recent.add(currentRecent);
        }
        for (String recentId : recentStreamIds) {
            XtreamClient.Channel channel = findChannelByStreamId(recentId);
            if (isRecentEligible(channel) && !containsStream(recent, channel.streamId)) {
                recent.add(channel);
            }
        }
        return recent;
    }

    /**
     * Keeps the saved order and skips ids no longer in the list, adult channels and duplicates.
     */
    private List<XtreamClient.Channel> favoriteChannels() {
        List<XtreamClient.Channel> favorites = new ArrayList<>();
        for (String favoriteId : favoriteStreamIds) {
            XtreamClient.Channel channel = findChannelByStreamId(favoriteId);
            if (channel != null && !channel.adult && !containsStream(favorites, channel.streamId)) {
                favorites.add(channel);
            }
        }
        return favorites;
    }

    private boolean isPlayable(XtreamClient.Channel channel) {
        return channel != null && (adultUnlocked || !channel.adult);
    }

    private boolean isRecentEligible(XtreamClient.Channel channel) {
        return channel != null && !channel.adult;
    }

    /**
     * Linear search; null for a null id or an id not in the list.
     */
    private XtreamClient.Channel findChannelByStreamId(String targetStreamId) {
        if (targetStreamId == null) {
            return null;
        }
        for (XtreamClient.Channel channel : allChannels) {
            if (targetStreamId.equals(channel.streamId)) {
                return channel;
            }
        }
        return null;
    }

    private boolean containsStream(List<XtreamClient.Channel> channels, String targetStreamId) {
        for (XtreamClient.Channel channel : channels) {
            if (channel.streamId.equals(targetStreamId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position of the stream in the given list, or -1; used to keep the highlight and zapping
     * position on the playing channel.
     */
    private int indexOfStream(List<XtreamClient.Channel> channels, String targetStreamId) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).streamId.equals(targetStreamId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Number shown to the viewer: the 1-based position among playable channels, matching what
     * tuneTypedChannel accepts. With adult locked and channels [A, X adult, B], B is 2. A channel
     * missing from that list uses its absolute position, and null uses currentIndex + 1.
     */
    private int channelNumberFor(XtreamClient.Channel channel) {
        if (channel == null) {
            return currentIndex >= 0 ? currentIndex + 1 : 0;
        }
        int playableIndex = playableChannels().indexOf(channel);
        if (playableIndex >= 0) {
            return playableIndex + 1;
        }
        int absoluteIndex = allChannels.indexOf(channel);
        return absoluteIndex >= 0 ? absoluteIndex + 1 : 0;
    }

    /**
     * Ids are stored per username, then trimmed to the cap.
     */
    private void loadRecentIds() {
        recentStreamIds.clear();
        recentStreamIds.addAll(ChannelPrefs.loadIds(prefs, "recent_channels", username));
        trimRecentIds();
    }

    /**
     * Fills the ordered list first and rebuilds the set from it, so both hold the same ids.
     */
    private void loadFavoriteIds() {
        favoriteStreamIds.clear();
        favoriteStreamIds.addAll(ChannelPrefs.loadIds(prefs, "favorite_channels", username));
        trimFavoriteIds();
        favoriteIds.clear();
        favoriteIds.addAll(favoriteStreamIds);
    }

    /**
     * Moves a channel to the front of the recents and saves both the list and the last TV state
     * with the current group. Remembering C in [A, B, C] gives [C, A, B].
     */
    private void rememberChannel(XtreamClient.Channel channel) {
        if (channel == null || channel.streamId == null || channel.streamId.length() == 0) {
            return;
        }
        // Adult channels are never kept in the recent list or as last channel
        if (channel.adult) {
            if (recentStreamIds.remove(channel.streamId)) {
                saveRecentIds();
            }
            ChannelPrefs.clearLastChannel(prefs, username, channel.streamId);
            return;
        }
        recentStreamIds.remove(channel.streamId);
        recentStreamIds.add(0, channel.streamId);
        trimRecentIds();
        saveRecentIds();
        ChannelPrefs.saveLastTvState(prefs, username, selectedGroupId, channel);
    }

    /**
     * Removes the playing adult channel from the recents and from the stored last channel; does
     * nothing for other channels or an empty streamId.
     */
    private void forgetAdultPlaybackIfNeeded() {
        if (!isCurrentAdultPlayback() || streamId == null || streamId.length() == 0) {
            return;
        }
        if (recentStreamIds.remove(streamId)) {
            saveRecentIds();
        }
        ChannelPrefs.clearLastChannel(prefs, username, streamId);
    }

    /**
     * Walks backwards so removing an entry does not shift the indices still to be visited; saves
     * only when something changed.
     */
    private void pruneAdultRecentChannels() {
        boolean changed = false;
        for (int index = recentStreamIds.size() - 1; index >= 0; index--) {
            XtreamClient.Channel channel = findChannelByStreamId(recentStreamIds.get(index));
            if (channel != null && channel.adult) {
                recentStreamIds.remove(index);
                ChannelPrefs.clearLastChannel(prefs, username, channel.streamId);
                changed = true;
            }
        }
        if (changed) {
            saveRecentIds();
        }
    }

    /**
     * Removes adult entries from both the ordered list and the set, walking backwards for safe
     * index removal.
     */
    private void pruneAdultFavoriteChannels() {
        boolean changed = false;
        for (int index = favoriteStreamIds.size() - 1; index >= 0; index--) {
            XtreamClient.Channel channel = findChannelByStreamId(favoriteStreamIds.get(index));
            if (channel != null && channel.adult) {
                favoriteIds.remove(channel.streamId);
                favoriteStreamIds.remove(index);
                changed = true;
            }
        }
        if (changed) {
            saveFavoriteIds();
        }
    }

    /**
     * Drops entries from the end, which holds the oldest ones.
     */
    private void trimRecentIds() {
        while (recentStreamIds.size() > MAX_RECENT_CHANNELS) {
            recentStreamIds.remove(recentStreamIds.size() - 1);
        }
    }

    /**
     * Favorites are capped at 50, the same limit toggleFavorite checks.
     */
    private void trimFavoriteIds() {
        while (favoriteStreamIds.size() > 50) {
            favoriteStreamIds.remove(favoriteStreamIds.size() - 1);
        }
    }

    private void saveRecentIds() {
        ChannelPrefs.saveIds(prefs, "recent_channels", username, recentStreamIds);
    }

    private void saveFavoriteIds() {
        ChannelPrefs.saveIds(prefs, "favorite_channels", username, favoriteStreamIds);
    }

    /**
     * Removal is always allowed; adding is refused for adult channels, by flag or by name, and
     * once 50 favorites exist. Both collections are changed together, saved, and an open panel is
     * refreshed.
     */
    private void toggleFavorite(XtreamClient.Channel channel) {
        if (channel == null || channel.streamId == null || channel.streamId.length() == 0) {
            return;
        }
        if (favoriteIds.contains(channel.streamId)) {
            favoriteIds.remove(channel.streamId);
            // The argument is a String, so this calls List.remove(Object) and removes by value,
            // not by index.
            favoriteStreamIds.remove(channel.streamId);
            saveFavoriteIds();
            Toast.makeText(this, "Quitado de favoritos", Toast.LENGTH_SHORT).show();
            refreshVisiblePanelList();
        } else {
            if (channel.adult || XtreamClient.looksAdult(channel.name)) {
                Toast.makeText(this, "Contenido adulto no se guarda en favoritos", Toast.LENGTH_SHORT).show();
                return;
            }
            if (favoriteStreamIds.size() >= 50) {
                Toast.makeText(this, "Maximo 50 favoritos", Toast.LENGTH_SHORT).show();
                return;
            }
            favoriteStreamIds.add(channel.streamId);
            favoriteIds.add(channel.streamId);
            saveFavoriteIds();
            showFavoriteOverlay("Canal agregado a favoritos");
            refreshVisiblePanelList();
        }
    }

    /**
     * Rebuilds an open panel after a favorite change and keeps the selection near where it was:
     * with the old row at 5 and only 3 rows left, row 2 is selected. An empty result moves focus
     * to the mode tab.
     */
    private void refreshVisiblePanelList() {
        if (!isQuickPanelVisible()) {
            return;
        }
        int previousPosition = panelList == null ? -1 : panelList.getSelectedItemPosition();
        List<XtreamClient.Channel> channels = channelsForPanel(panelMode);
        panelChannels.clear();
        panelChannels.addAll(channels);
        panelList.setAdapter(new PlayerListAdapter(panelChannels, panelSubtitleFor(panelMode)));
        if (panelChannels.size() > 0) {
            int nextPosition = previousPosition >= 0
                    ? Math.min(previousPosition, panelChannels.size() - 1)
                    : 0;
            panelList.setSelection(nextPosition);
            panelList.requestFocus();
        } else {
            Button modeButton = buttonForMode(panelMode);
            if (modeButton != null) {
                modeButton.requestFocus();
                refreshPanelButtons();
            }
        }
    }

    /**
     * Falls back to a toast when the overlay view does not exist yet; otherwise shows it for 1800
     * ms.
     */
    private void showFavoriteOverlay(String text) {
        if (favoriteOverlay == null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            return;
        }
        favoriteOverlay.setText("\u2665  " + text);
        favoriteOverlay.setVisibility(View.VISIBLE);
        favoriteOverlay.bringToFront();
        handler.removeCallbacks(hideFavoriteOverlay);
        handler.postDelayed(hideFavoriteOverlay, 1800);
    }

    /**
     * Trims the name and, for a positive number, removes a leading copy of that number. With 7,
     * "07. Sports" becomes "Sports". If nothing is left, as with "7.", the trimmed original is
     * returned.
     */
    private String cleanChannelName(String rawName, int number) {
        if (rawName == null) {
            return "";
        }
        String clean = rawName.trim();
        if (number <= 0) {
            return clean;
        }
        // Strip a leading channel number prefix such as "012 ", "12." or "12) "
        clean = clean.replaceFirst("^0*" + number + "(\\s+|[.\\-)]+\\s*)", "").trim();
        return clean.length() > 0 ? clean : rawName.trim();
    }

    /**
     * Cancels any pending reconnect and clears the count, the error flag and the reconnect text.
     */
    private void resetReconnectState() {
        handler.removeCallbacks(reconnectPlayback);
        reconnectAttempts = 0;
        showingPlayerError = false;
        if (reconnectText != null) {
            reconnectText.setVisibility(View.GONE);
        }
    }

    /**
     * Waits 2 s after the first failure, 5 s after the second and 10 s after later ones; the sixth
     * failure shows the error dialog instead. Before the first frame the black cover shows
     * "Reconectando... n/5"; after it, the last picture stays with no overlay.
     */
    private void scheduleReconnect() {
        if (showingPlayerError) {
            return;
        }
        handler.removeCallbacks(reconnectPlayback);
        reconnectAttempts++;
        if (reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
            showingPlayerError = true;
            reconnectText.setVisibility(View.GONE);
            showPlayerError();
            return;
        }
        int delay = reconnectAttempts == 1 ? 2000 : reconnectAttempts == 2 ? 5000 : 10000;
        if (playbackStarted) {
            reconnectText.setVisibility(View.GONE);
            if (playbackBlackout != null) {
                playbackBlackout.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
        } else {
            reconnectText.setText("Reconectando... " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
            reconnectText.setVisibility(View.VISIBLE);
            showPlaybackBlackout();
            progressBar.setVisibility(View.GONE);
        }
        handler.postDelayed(reconnectPlayback, delay);
    }

    /**
     * "Volver" leaves the player; "Reintentar" restarts with a fresh count through
     * startPlayback(true).
     */
    private void showPlayerError() {
        new AlertDialog.Builder(this)
                .setTitle("No se pudo reconectar")
                .setMessage("Probamos varias veces. Puede ser un corte del canal o del servidor.")
                .setNegativeButton("Volver", (dialog, which) -> closePlayerOrReturnHome())
                .setPositiveButton("Reintentar", (dialog, which) -> startPlayback(true))
                .show();
    }

    /**
     * Opens the current URL in another app through a chooser; a missing handler shows a toast
     * instead of throwing.
     */
    private void openExternalPlayer() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(streamUrl), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(intent, "Abrir canal"));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "No hay reproductor externo instalado", Toast.LENGTH_LONG).show();
        }
    }
}

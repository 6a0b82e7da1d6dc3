/*
 * Plays one stream full screen through libVLC, with a player UI built entirely in code that works
 * with both touch and a D-pad remote. onCreate reads the stream and episode extras, builds the
 * view tree, and calls startVlcPlayback. That method creates a VlcBridge and starts a one-second
 * progressTick on the shared main-thread handler. Each tick runs updateProgress, which moves the
 * seek bar, saves the position every five seconds, and can switch to the next episode. Changing
 * the subtitle style, toggling Ultra Color, or switching episode all restart through
 * startVlcPlayback. Before a restart, the caller sets the one-shot forcedStartPositionMs and
 * forcedSubtitleTrackId, and the new player consumes them once. userPaused, remoteSeeking,
 * trackingSeek and controlsLocked are the shared flags that decide how keys, taps and lifecycle
 * callbacks act on the player.
 */
package com.beldetor.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.media.AudioManager;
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
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class VlcPlayerActivity extends ScaledActivity {
    /**
     * Throttles the periodic save in maybeSavePlaybackPosition. With the one-second progressTick,
     * only about one tick in five writes to preferences; pauses, stops and episode switches still
     * save at once through the other overload.
     */
    private static final long POSITION_SAVE_INTERVAL_MS = 5000L;
    /**
     * A position inside the last 20 s of a known length counts as finished. For example, with a
     * length of 2,700,000 ms, any position from 2,680,000 ms on removes the saved entry instead of
     * storing it, and no resume is offered.
     */
    private static final long RESUME_END_GUARD_MS = 20000L;
    /**
     * Positions under 15 s are neither stored nor offered for resume, so a stream closed right
     * after opening leaves no resume entry.
     */
    private static final long RESUME_MIN_POSITION_MS = 15000L;
    /**
     * These keys live in the shared "lmz_iptv_config" preferences and are not tied to a stream
     * URL. The chosen subtitle track id and style therefore carry over to every stream played
     * afterwards.
     */
    private static final String PREF_SUBTITLE_TRACK_ID = "vlc_subtitle_track_id";
    private static final String PREF_SUBTITLE_FONT_SIZE = "vlc_subtitle_font_size";
    private static final String PREF_SUBTITLE_COLOR = "vlc_subtitle_color";
    private static final String SUBTITLE_COLOR_WHITE = "white";
    private static final String SUBTITLE_COLOR_YELLOW = "yellow";
    /**
     * Used when no font size is stored or the stored value has the wrong type.
     * subtitleFontSizeOption turns 20 into a VLC size of 48.
     */
    private static final int DEFAULT_SUBTITLE_FONT_SIZE = 20;

    /**
     * ASPECT_LABELS and ASPECT_VALUES are parallel arrays indexed by aspectIndex. A null value
     * hands the choice back to VLC. updateVideoSurfaceLayout hard-codes indices 1 to 3 as 16:9,
     * 4:3 and 21:9, so reordering these arrays must be mirrored there.
     */
    private static final String[] ASPECT_LABELS = {"Auto", "16:9", "4:3", "21:9"};
    private static final String[] ASPECT_VALUES = {null, "16:9", "4:3", "21:9"};
    /**
     * Parallel arrays indexed by speedIndex; cycleSpeed walks them in order and wraps from 2x back
     * to 1x.
     */
    private static final float[] SPEED_VALUES = {1.0f, 1.25f, 1.5f, 2.0f};
    private static final String[] SPEED_LABELS = {"1x", "1.25x", "1.5x", "2x"};
    /**
     * Sizes offered by the subtitle size menu. The chosen entry is stored as-is and scaled by
     * subtitleFontSizeOption only when the player is built.
     */
    private static final int[] SUBTITLE_FONT_SIZES = {14, 16, 18, 20, 22, 24, 26, 28, 30};
    /**
     * Both seek steps are 10 s. D-pad previews add one step per key-down event, so holding the key
     * accumulates several steps before the release commits them.
     */
    private static final int SEEK_BACK_MS = 10 * 1000;
    private static final int SEEK_FORWARD_MS = 10 * 1000;
    /**
     * Idle time before hideOverlay runs. Every scheduleOverlayHide call removes the pending hide
     * and posts a new one, so each interaction restarts the full 5.5 s.
     */
    private static final int OVERLAY_MS = 5500;

    /**
     * All delayed work goes through this one main-looper handler: progress ticks, overlay hiding,
     * seek corrections, subtitle retries and the resume prompt. onDestroy and
     * finishFromBackgroundLeave cancel all of it with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hides the top bar, the bottom controls, the mobile sliders and the lock button, but leaves
     * the side menu and episode panel alone. Opening either of those cancels this runnable so the
     * panel stays up until it is closed.
     */
    private final Runnable hideOverlay = new Runnable() {
        @Override
        public void run() {
            if (topOverlay != null) {
                topOverlay.setVisibility(View.GONE);
            }
            if (controlsOverlay != null) {
                controlsOverlay.setVisibility(View.GONE);
            }
            setMobileTouchControlsVisible(false);
            if (lockButton != null) {
                lockButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Reposts itself every second, forming one chain that runs for the life of the player.
     * startVlcPlayback removes any pending tick before posting a new one, so a restart does not
     * start a second chain.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 1000);
        }
    };

    private String streamUrl;
    private String title;
    private String contentType;
    private String episodePanelTitle;
    /**
     * The five episode lists are parallel and indexed by episode position. After onCreate they are
     * never null because safeStringList swaps null for an empty list. They may differ in length:
     * the adapter shows only min(titles, urls) rows, and valueAt returns "" past the end of a
     * list.
     */
    private ArrayList<String> episodeTitles = new ArrayList<String>();
    private ArrayList<String> episodeUrls = new ArrayList<String>();
    private ArrayList<String> episodeImages = new ArrayList<String>();
    private ArrayList<String> episodePlots = new ArrayList<String>();
    private ArrayList<String> episodeDurations = new ArrayList<String>();
    /**
     * Index of the playing episode in the lists above, or -1 when not known. With -1, auto-advance
     * is off and playNextEpisode starts from episode 0.
     */
    private int currentEpisodeIndex = -1;
    private FrameLayout playerRoot;
    private SurfaceView surfaceView;
    private ProgressBar progressBar;
    private TextView loadingText;
    private LinearLayout topOverlay;
    private LinearLayout controlsOverlay;
    private LinearLayout sideMenu;
    private LinearLayout episodePanel;
    private ListView episodeListView;
    private VlcBridge vlc;
    private PlayerIconButton backButton;
    private PlayerIconButton settingsButton;
    private PlayerIconButton rewindButton;
    private PlayerIconButton playButton;
    private PlayerIconButton forwardButton;
    private PlayerIconButton lockButton;
    private PlayerActionButton speedButton;
    private PlayerActionButton episodeButton;
    private PlayerActionButton subtitleButton;
    private PlayerActionButton audioButton;
    private PlayerActionButton nextButton;
    private PlayerActionButton aspectButton;
    private PlayerActionButton vividModeButton;
    private Button vividMenuButton;
    private boolean vividModeEnabled;
    private LinearLayout brightnessOverlay;
    private LinearLayout volumeOverlay;
    private PlayerVerticalSlider brightnessSlider;
    private PlayerVerticalSlider volumeSlider;
    private ImageView volumeIcon;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView statusView;
    private TextView timeView;
    private TextView durationView;
    private int speedIndex;
    private int aspectIndex;
    private boolean userPaused;
    /**
     * While trackingSeek is true, updateProgress leaves the UI alone so a touch drag or a D-pad
     * preview is not overwritten by the player's real time. remoteSeeking marks a D-pad preview
     * that has not yet been applied to the player.
     */
    private boolean trackingSeek;
    private boolean remoteSeeking;
    /**
     * Latch that keeps the spinner from reappearing. startVlcPlayback resets it for every new
     * stream, and maybeHideLoading sets it once playback is confirmed.
     */
    private boolean loadingHidden;
    /**
     * Wall-clock start of the current stream. maybeAutoPlayNextEpisode ignores the first 10 s
     * after it, so a player that reports its end position at once does not skip straight to the
     * next episode.
     */
    private long playbackStartedAt;
    private long lastPositionSaveAt;
    /**
     * Set before the picture-in-picture request and kept equal to the actual mode afterwards.
     * onPause checks it so the video keeps playing while the activity moves into the small window.
     */
    private boolean enteringPictureInPicture;
    private boolean controlsLocked;
    /**
     * Set when the jump to the next episode is queued. The ticks that run during the 250 ms delay
     * then cannot queue the same switch again; startVlcPlayback clears the flag.
     */
    private boolean autoAdvancingEpisode;
    /**
     * Geometry reported by onNewVideoLayout. Until the first report these are zero, and
     * updateVideoSurfaceLayout returns early, leaving the surface at full size.
     */
    private int videoWidth;
    private int videoHeight;
    private int visibleVideoWidth;
    private int visibleVideoHeight;
    private int videoSarNum;
    private int videoSarDen;
    /**
     * Target of the pending D-pad seek preview. It is only meaningful while remoteSeeking is true.
     */
    private long remoteSeekPositionMs = -1L;
    /**
     * One-shot start position read and reset by startVlcPlayback. A value above zero seeks
     * straight there and skips the resume prompt; -1 lets the saved position decide.
     */
    private long forcedStartPositionMs = -1L;
    /**
     * One-shot subtitle track for the next start. Integer.MIN_VALUE means none was forced, and the
     * stored preference is used instead.
     */
    private int forcedSubtitleTrackId = Integer.MIN_VALUE;
    private String vlcLastError = "";
    private AudioManager audioManager;
    /**
     * Starts at 1, and is never set below 1, so the volume divisions in currentVolumeProgress and
     * setMusicVolume cannot divide by zero even when no AudioManager is found.
     */
    private int maxMusicVolume = 1;
    /**
     * Fed the event time of each short tap in handleTouch. When its onTap returns true, the tap
     * copies the diagnostics report instead of toggling the controls.
     */
    private final HiddenDiagnosticsGesture hiddenDiagnosticsGesture =
            new HiddenDiagnosticsGesture();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which is why the window flags are
        // set here, ahead of building the layout.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Every setting for this session comes from intent extras. The episode lists and return_*
        // extras are read again later by the resume and navigation code, so they must stay on the
        // intent.
        streamUrl = getIntent().getStringExtra("stream_url");
        title = getIntent().getStringExtra("title");
        contentType = getIntent().getStringExtra("content_type");
        episodePanelTitle = getIntent().getStringExtra("episode_panel_title");
        currentEpisodeIndex = getIntent().getIntExtra("episode_index", -1);
        forcedStartPositionMs = getIntent().getLongExtra("start_position_ms", -1L);
        episodeTitles = safeStringList(getIntent().getStringArrayListExtra("episode_titles"));
        episodeUrls = safeStringList(getIntent().getStringArrayListExtra("episode_urls"));
        episodeImages = safeStringList(getIntent().getStringArrayListExtra("episode_images"));
        episodePlots = safeStringList(getIntent().getStringArrayListExtra("episode_plots"));
        episodeDurations = safeStringList(getIntent().getStringArrayListExtra("episode_durations"));

        // A blank URL finishes before any view or player exists. onDestroy still runs afterwards,
        // but savePlaybackPosition returns at once because vlc is null.
        if (streamUrl == null || streamUrl.trim().length() == 0) {
            finish();
            return;
        }

        // The views must exist first, because startVlcPlayback writes to statusView and playButton
        // and hands surfaceView to the bridge.
        setContentView(buildContent());
        startVlcPlayback();
    }

    @Override
    protected void onPause() {
        // Saves the position before pausing. Playback keeps going only when in, or about to enter,
        // picture-in-picture, so the small window does not freeze.
        super.onPause();
        savePlaybackPosition();
        if (vlc != null && !isInPipMode() && !enteringPictureInPicture) {
            vlc.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On non-mobile devices, leaving the screen tears the player down and finishes the
        // activity. A configuration change is excluded because the activity comes straight back.
        if (!DeviceMode.isMobile(this) && !isFinishing() && !isChangingConfigurations()) {
            finishFromBackgroundLeave();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only when the user had not paused by hand, so returning to a deliberately paused
        // video keeps it paused.
        if (vlc != null && !userPaused) {
            vlc.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must run before release: savePlaybackPosition reads the time from vlc, and once vlc is
        // null the save becomes a no-op.
        savePlaybackPosition();
        handler.removeCallbacksAndMessages(null);
        if (vlc != null) {
            vlc.release();
            vlc = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Mobile devices try picture-in-picture and ignore the result. If the request fails,
        // enteringPictureInPicture is false again and onPause pauses normally. Other devices close
        // the player.
        if (DeviceMode.isMobile(this)) {
            tryEnterPictureInPicture();
        } else {
            finishFromBackgroundLeave();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode,
            Configuration newConfig
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Kept equal to the real mode so the next onPause pauses normally once the window is back
        // to full screen.
        enteringPictureInPicture = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {
            hidePictureInPictureOverlays();
            return;
        }
        // Leaving picture-in-picture resumes unless the user had paused, then shows the controls
        // for a normal idle period.
        if (vlc != null && !userPaused) {
            vlc.play();
        }
        showOverlay();
        scheduleOverlayHide();
    }

    /**
     * Same teardown order as onDestroy: save, cancel callbacks, release. It can be reached from
     * both onUserLeaveHint and onStop; the second call finds vlc null and isFinishing true, so it
     * does nothing more.
     */
    private void finishFromBackgroundLeave() {
        savePlaybackPosition();
        handler.removeCallbacksAndMessages(null);
        if (vlc != null) {
            vlc.release();
            vlc = null;
        }
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Key-down events are used only for D-pad left and right seek previews. Each down event,
        // including auto-repeats, adds one 10 s step. Everything else acts on key-up. Example:
        // three right-key downs preview +30 s, and the release commits it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (shouldRemoteSeek(keyCode)) {
                previewRemoteSeek(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        ? SEEK_FORWARD_MS
                        : -SEEK_BACK_MS);
                return true;
            }
            // With no panel open, key-downs for the D-pad and MENU are swallowed so the framework
            // does not move focus. The matching key-up handlers below decide where focus goes.
            if (!isEpisodePanelVisible() && !isSideMenuVisible()) {
                if (isTopNavigationKey(keyCode)
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }
        // Back closes things in order: episode panel, side menu, then the player itself on mobile
        // or when nothing is shown. Otherwise it only hides the controls, dropping any seek
        // preview first.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (isEpisodePanelVisible()) {
                hideEpisodePanel();
                return true;
            }
            if (sideMenu != null && sideMenu.getVisibility() == View.VISIBLE) {
                hideSideMenu();
                return true;
            }
            if (DeviceMode.isMobile(this) || !arePlayerControlsVisible()) {
                closePlayerOrReturnHome();
                return true;
            }
            cancelRemoteSeekPreview();
            hidePlayerControls();
            if (playerRoot != null) {
                playerRoot.requestFocus();
            }
            return true;
        }
        // Center and Enter choose the first match: commit a pending seek, play the selected
        // episode in the panel, click the focused control, and finally toggle play/pause.
        if (isCenterKey(keyCode)) {
            if (remoteSeeking) {
                commitRemoteSeek();
                return true;
            }
            if (clickSelectedEpisodeFromPanel()) {
                return true;
            }
            if (clickFocusedPlayerControl()) {
                return true;
            }
            togglePlayback();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
            togglePlayback();
            return true;
        }
        // Releasing a left or right key during a preview applies it, so a held key seeks once, on
        // release.
        if (remoteSeeking && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            commitRemoteSeek();
            return true;
        }
        if (handleTopNavigation(keyCode)) {
            return true;
        }
        // Inside the bottom action row, left and right move focus with wrap-around instead of
        // seeking.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && moveActionFocus(
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1
        )) {
            return true;
        }
        // Other focused controls get the framework's normal left/right focus movement, with the
        // hide timer restarted.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && isPlayerControlFocused()) {
            scheduleOverlayHide();
            return super.dispatchKeyEvent(event);
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleSideMenu();
            return true;
        }
        // Up from the action row goes to the seek bar or play button; up from anywhere else goes
        // to the top bar. Down from a control outside the top bar goes to the first action button;
        // otherwise it goes to the main controls.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                && !isEpisodePanelVisible()
                && !isSideMenuVisible()) {
            showOverlay();
            View focus = getCurrentFocus();
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (focus instanceof PlayerActionButton) {
                    focusMainControls();
                } else {
                    focusSettingsButton();
                }
            } else {
                if (isPlayerControlFocused()
                        && !isDescendantOf(topOverlay, focus)) {
                    focusFirstActionButton();
                } else {
                    focusMainControls();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private FrameLayout buildContent() {
        // Children are added in drawing order: surface, spinner, top bar, bottom controls, mobile
        // sliders, side menu, episode panel. The panels are added last and also call bringToFront
        // when opened, so they draw over everything else.
        playerRoot = new FrameLayout(this);
        playerRoot.setBackgroundColor(Color.BLACK);
        playerRoot.setFocusable(true);
        playerRoot.setFocusableInTouchMode(true);
        playerRoot.setOnTouchListener((v, event) -> handleTouch(event));
        // Tells VLC the container size on every layout and refits the surface. The size is floored
        // at 1 so a collapsed view never reports zero. It does nothing before a player exists.
        playerRoot.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (vlc != null) {
                        vlc.setWindowSize(
                                Math.max(1, right - left),
                                Math.max(1, bottom - top)
                        );
                        updateVideoSurfaceLayout();
                    }
                }
        );

        // The surface starts filling the root. updateVideoSurfaceLayout later shrinks it to the
        // video's aspect ratio and keeps it centered.
        surfaceView = new SurfaceView(this);
        surfaceView.setOnTouchListener((v, event) -> handleTouch(event));
        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        playerRoot.addView(surfaceView, surfaceParams);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        playerRoot.addView(progressBar, spinnerParams);

        topOverlay = new LinearLayout(this);
        topOverlay.setOrientation(LinearLayout.HORIZONTAL);
        topOverlay.setGravity(Gravity.CENTER_VERTICAL);
        topOverlay.setPadding(
                Ui.dp(this, 18),
                Ui.dp(this, 14),
                Ui.dp(this, 18),
                Ui.dp(this, 8)
        );
        playerRoot.addView(
                topOverlay,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP
                )
        );

        backButton = iconButton(PlayerIconButton.BACK, v -> closePlayerOrReturnHome(), 58);
        topOverlay.addView(backButton);

        titleView = new TextView(this);
        titleView.setText(displayTitle());
        titleView.setTextColor(Ui.TEXT);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(Ui.FONT_MEDIUM);
        titleView.setSingleLine(true);
        topOverlay.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        0,
                        Ui.dp(this, 56),
                        1
                )
        );

        // With settingsButton null, focusSettingsButton falls back to backButton.
        settingsButton = null;

        controlsOverlay = new LinearLayout(this);
        controlsOverlay.setOrientation(LinearLayout.VERTICAL);
        controlsOverlay.setPadding(
                Ui.dp(this, 32),
                Ui.dp(this, 8),
                Ui.dp(this, 32),
                Ui.dp(this, 14)
        );
        controlsOverlay.setBackgroundColor(0x99000000);
        controlsOverlay.setClipChildren(false);
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        playerRoot.addView(controlsOverlay, controlsParams);

        statusView = new TextView(this);
        statusView.setText("");
        statusView.setTextColor(Ui.TEXT_MUTED);
        statusView.setTextSize(13);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(
                0,
                0,
                0,
                Ui.dp(this, 4)
        );
        statusView.setVisibility(View.GONE);
        controlsOverlay.addView(
                statusView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        // Weighted spacers before, between and after the three buttons share the leftover width
        // equally, which keeps play centered.
        LinearLayout centerRow = new LinearLayout(this);
        centerRow.setGravity(Gravity.CENTER);
        centerRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams centerRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 92)
        );
        controlsOverlay.addView(centerRow, centerRowParams);

        centerRow.addView(centerSpacer());
        rewindButton = iconButton(PlayerIconButton.REWIND, v -> seekByButton(-SEEK_BACK_MS), 76);
        centerRow.addView(rewindButton);
        centerRow.addView(centerSpacer());
        playButton = iconButton(PlayerIconButton.PAUSE, v -> togglePlayback(), 92);
        centerRow.addView(playButton);
        centerRow.addView(centerSpacer());
        forwardButton = iconButton(PlayerIconButton.FORWARD, v -> seekByButton(SEEK_FORWARD_MS), 76);
        centerRow.addView(forwardButton);
        centerRow.addView(centerSpacer());

        seekBar = new SeekBar(this);
        // Progress is in thousandths of the length. Example: at 900,000 ms of a 3,600,000 ms
        // stream, the bar reads 250.
        seekBar.setMax(1000);
        seekBar.setFocusable(true);
        seekBar.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        styleSeekBar(false);
        seekBar.setOnFocusChangeListener((v, hasFocus) -> styleSeekBar(hasFocus));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Suspends updateProgress during the drag so the next tick does not pull the thumb
                // back.
                trackingSeek = true;
                showOverlay();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackingSeek = false;
                seekToBar(seekBar.getProgress());
                scheduleOverlayHide();
            }
        });
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        seekParams.setMargins(
                Ui.dp(this, 22),
                0,
                Ui.dp(this, 22),
                0
        );
        controlsOverlay.addView(seekBar, seekParams);

        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsOverlay.addView(
                timeRow,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        timeView = new TextView(this);
        timeView.setText("00:00");
        timeView.setTextColor(Ui.TEXT);
        timeView.setTextSize(13);
        timeRow.addView(
                timeView,
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                )
        );
        durationView = new TextView(this);
        durationView.setText("--:--");
        durationView.setTextColor(Ui.TEXT);
        durationView.setTextSize(13);
        durationView.setGravity(Gravity.RIGHT);
        timeRow.addView(
                durationView,
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                )
        );

        // Reset first because only some of these are created below. actionButtons skips nulls, so
        // with no bottom row the action-focus code finds no buttons.
        speedButton = null;
        episodeButton = null;
        subtitleButton = null;
        audioButton = null;
        nextButton = null;
        aspectButton = null;
        vividModeButton = null;
        // Live "tv" content gets no bottom action row; any other content type gets one.
        if (hasBottomActions()) {
            LinearLayout bottomRow = new LinearLayout(this);
            bottomRow.setGravity(Gravity.CENTER);
            bottomRow.setOrientation(LinearLayout.HORIZONTAL);
            bottomRow.setClipChildren(false);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Ui.dp(this, 76)
            );
            bottomParams.setMargins(0, Ui.dp(this, 8), 0, 0);
            controlsOverlay.addView(bottomRow, bottomParams);

            subtitleButton = actionButton(
                    PlayerActionButton.SUBTITLES,
                    "SUBTITULOS",
                    v -> showSubtitleMenu()
            );
            bottomRow.addView(subtitleButton, actionParams());

            // Episode and next buttons appear only for "series" content that has at least one
            // episode URL.
            if (hasEpisodePanel()) {
                episodeButton = actionButton(
                        PlayerActionButton.EPISODES,
                        "EPISODIOS",
                        v -> toggleEpisodePanel()
                );
                bottomRow.addView(episodeButton, actionParams());
            }

            audioButton = actionButton(
                    PlayerActionButton.AUDIO,
                    "AUDIO",
                    v -> showAudioMenu()
            );
            bottomRow.addView(audioButton, actionParams());

            if (hasEpisodePanel()) {
                nextButton = actionButton(
                        PlayerActionButton.NEXT,
                        "SIGUIENTE",
                        v -> playNextEpisode()
                );
                bottomRow.addView(nextButton, actionParams());
            }

            // The first labels come from the current indices, which are 0 on the first build, so
            // the row shows Auto and 1x.
            aspectButton = actionButton(
                    PlayerActionButton.ASPECT,
                    ASPECT_LABELS[aspectIndex],
                    v -> cycleAspect()
            );
            bottomRow.addView(aspectButton, actionParams());

            vividModeButton = actionButton(
                    PlayerActionButton.VIVID,
                    vividModeLabel(),
                    v -> toggleVividMode()
            );
            bottomRow.addView(vividModeButton, actionParams());

            speedButton = actionButton(
                    PlayerActionButton.SPEED,
                    "VELOCIDAD (" + SPEED_LABELS[speedIndex] + ")",
                    v -> cycleSpeed()
            );
            bottomRow.addView(speedButton, actionParams());
        }
        if (isMobileVlcMode()) {
            addMobileTouchControls(playerRoot);
        }

        sideMenu = buildSideMenu();
        FrameLayout.LayoutParams sideParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 330),
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT
        );
        playerRoot.addView(sideMenu, sideParams);
        sideMenu.setVisibility(View.GONE);

        episodePanel = buildEpisodePanel();
        // The episode panel takes 82% of the screen width, capped at 900dp, and is anchored to the
        // right edge.
        FrameLayout.LayoutParams episodeParams = new FrameLayout.LayoutParams(
                Math.min(Ui.dp(this, 900), (int) (getResources().getDisplayMetrics().widthPixels * 0.82f)),
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT
        );
        playerRoot.addView(episodePanel, episodeParams);
        episodePanel.setVisibility(View.GONE);

        return playerRoot;
    }

    /**
     * Builds a focusable square icon button of sizeDp with 14dp of horizontal margin. Its
     * appearance follows the type constant passed to PlayerIconButton.
     */
    private PlayerIconButton iconButton(int type, View.OnClickListener listener, int sizeDp) {
        PlayerIconButton button = new PlayerIconButton(this, type);
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Ui.dp(this, sizeDp),
                Ui.dp(this, sizeDp)
        );
        params.setMargins(
                Ui.dp(this, 14),
                0,
                Ui.dp(this, 14),
                0
        );
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Focus animates the button to 1.16x scale over 120 ms. invalidate is needed because onDraw
     * picks its color from hasFocus.
     */
    private PlayerActionButton actionButton(
            int type,
            String label,
            View.OnClickListener listener
    ) {
        PlayerActionButton button = new PlayerActionButton(this, type, label);
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(listener);
        button.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate()
                    .scaleX(hasFocus ? 1.16f : 1.0f)
                    .scaleY(hasFocus ? 1.16f : 1.0f)
                    .setDuration(120)
                    .start();
            v.invalidate();
        });
        return button;
    }

    /**
     * Equal weights make every action button the same width, however many buttons the row holds.
     */
    private LinearLayout.LayoutParams actionParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
        );
        params.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        return params;
    }

    private View centerSpacer() {
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return view;
    }

    private boolean isMobileVlcMode() {
        return DeviceMode.isMobile(this);
    }

    private void addMobileTouchControls(FrameLayout layout) {
        // The AudioManager must be read before the volume slider is built, because
        // currentVolumeProgress divides by maxMusicVolume.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            maxMusicVolume = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        brightnessOverlay = sideControlOverlay(R.drawable.lmz_brightness_high);
        brightnessSlider = new PlayerVerticalSlider(this);
        brightnessSlider.setProgress(currentBrightnessProgress());
        brightnessSlider.setOnProgressChanged(progress -> {
            setWindowBrightness(progress);
            showOverlay();
            scheduleOverlayHide();
        });
        brightnessOverlay.addView(
                brightnessSlider,
                new LinearLayout.LayoutParams(
                        Ui.dp(this, 48),
                        Ui.dp(this, 178)
                )
        );
        // Both side overlays are shifted up 34dp from vertical center. The brightness overlay sits
        // at the left edge with a 58dp margin.
        brightnessOverlay.setTranslationY(-Ui.dp(this, 34));
        FrameLayout.LayoutParams brightnessParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 78),
                Ui.dp(this, 250),
                Gravity.LEFT | Gravity.CENTER_VERTICAL
        );
        brightnessParams.leftMargin = Ui.dp(this, 58);
        layout.addView(brightnessOverlay, brightnessParams);

        volumeOverlay = sideControlOverlay(R.drawable.lmz_volume_up);
        // The icon is child 0 because sideControlOverlay adds it before the slider is appended.
        // setMusicVolume swaps this image when the volume reaches zero.
        volumeIcon = (ImageView) volumeOverlay.getChildAt(0);
        volumeSlider = new PlayerVerticalSlider(this);
        volumeSlider.setProgress(currentVolumeProgress());
        volumeSlider.setOnProgressChanged(progress -> {
            setMusicVolume(progress);
            showOverlay();
            scheduleOverlayHide();
        });
        volumeOverlay.addView(
                volumeSlider,
                new LinearLayout.LayoutParams(
                        Ui.dp(this, 48),
                        Ui.dp(this, 178)
                )
        );
        volumeOverlay.setTranslationY(-Ui.dp(this, 34));
        FrameLayout.LayoutParams volumeParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 78),
                Ui.dp(this, 250),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL
        );
        volumeParams.rightMargin = Ui.dp(this, 58);
        layout.addView(volumeOverlay, volumeParams);

        // The lock button exists only on mobile. Every other method checks lockButton for null, so
        // the lock logic does nothing on remote-driven devices.
        lockButton = iconButton(PlayerIconButton.LOCK_OPEN, v -> toggleControlsLock(), 60);
        FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 60),
                Ui.dp(this, 60),
                Gravity.RIGHT | Gravity.TOP
        );
        lockParams.topMargin = Ui.dp(this, 20);
        lockParams.rightMargin = Ui.dp(this, 128);
        layout.addView(lockButton, lockParams);
    }

    /**
     * Returns a vertical column holding only the icon. The caller appends the slider below it.
     */
    private LinearLayout sideControlOverlay(int drawableRes) {
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        overlay.setClipChildren(false);

        ImageView icon = new ImageView(this);
        icon.setImageResource(drawableRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 44),
                Ui.dp(this, 44)
        );
        iconParams.setMargins(0, 0, 0, Ui.dp(this, 8));
        overlay.addView(icon, iconParams);
        return overlay;
    }

    private int currentBrightnessProgress() {
        // A negative screenBrightness means the window follows the system setting. The slider then
        // starts at 0.55, which shows as 55.
        float value = getWindow().getAttributes().screenBrightness;
        if (value < 0f) {
            value = 0.55f;
        }
        // Clamped to 1 to 100, so the slider never starts fully off. Example: a window brightness
        // of 0.8 shows as 80.
        return Math.max(1, Math.min(100, Math.round(value * 100f)));
    }

    private void setWindowBrightness(int progress) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The floor of 0.02 keeps the screen from going fully dark at the bottom of the slider.
        // Example: progress 0 gives 0.02, and 75 gives 0.75.
        params.screenBrightness = Math.max(0.02f, Math.min(1.0f, progress / 100f));
        getWindow().setAttributes(params);
    }

    private int currentVolumeProgress() {
        if (audioManager == null) {
            return 50;
        }
        // Converts the stream's step index to percent. Example: step 9 of a 15-step maximum gives
        // round(60.0) = 60.
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return Math.max(0, Math.min(100, Math.round(current * 100f / maxMusicVolume)));
    }

    private void setMusicVolume(int progress) {
        if (audioManager == null) {
            return;
        }
        // Percent back to steps, rounded and clamped. Example: 50% of 15 steps gives round(7.5) =
        // 8. The flags value of 0 sets the volume without asking for any system volume UI.
        int value = Math.max(
                0,
                Math.min(maxMusicVolume, Math.round((progress / 100f) * maxMusicVolume))
        );
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        if (volumeIcon != null) {
            int icon = value == 0 ? R.drawable.lmz_volume_off : R.drawable.lmz_volume_up;
            volumeIcon.setImageResource(icon);
        }
    }

    /**
     * Only the "tv" content type hides the bottom action row; a null content type still gets it.
     */
    private boolean hasBottomActions() {
        return !"tv".equalsIgnoreCase(contentType);
    }

    /**
     * Holds the same actions as the bottom row. Most entries close the menu before acting. The
     * Ultra Color entry is kept in a field so updateVividModeButton can relabel it, and
     * toggleVividMode closes the menu itself.
     */
    private LinearLayout buildSideMenu() {
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(0xEE111318);
        menu.setPadding(
                Ui.dp(this, 20),
                Ui.dp(this, 26),
                Ui.dp(this, 14),
                Ui.dp(this, 20)
        );
        menu.addView(menuButton("Velocidad", v -> {
            cycleSpeed();
            hideSideMenu();
        }));
        if (hasEpisodePanel()) {
            menu.addView(menuButton("Episodios", v -> {
                hideSideMenu();
                toggleEpisodePanel();
            }));
        }
        menu.addView(menuButton("Subtitulos", v -> {
            hideSideMenu();
            showSubtitleMenu();
        }));
        menu.addView(menuButton("Audio", v -> {
            hideSideMenu();
            showAudioMenu();
        }));
        if (hasEpisodePanel()) {
            menu.addView(menuButton("Episodio siguiente", v -> {
                hideSideMenu();
                playNextEpisode();
            }));
        }
        menu.addView(menuButton("Ajuste de pantalla", v -> {
            hideSideMenu();
            cycleAspect();
        }));
        vividMenuButton = menuButton(vividMenuLabel(), v -> toggleVividMode());
        menu.addView(vividMenuButton);
        menu.addView(menuButton("Informacion", v -> {
            hideSideMenu();
            Toast.makeText(this, displayTitle(), Toast.LENGTH_LONG).show();
        }));
        return menu;
    }

    /**
     * The header back button only hides the panel. The list rows come from EpisodeOverlayAdapter,
     * and a row click plays that episode.
     */
    private LinearLayout buildEpisodePanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xEE000000);
        panel.setPadding(
                Ui.dp(this, 28),
                Ui.dp(this, 26),
                Ui.dp(this, 28),
                Ui.dp(this, 18)
        );

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 72)
        ));

        Button back = Ui.button(this, "<", false);
        back.setTextSize(26);
        back.setOnClickListener(v -> hideEpisodePanel());
        header.addView(back, new LinearLayout.LayoutParams(
                Ui.dp(this, 58),
                Ui.dp(this, 58)
        ));

        TextView titleView = new TextView(this);
        titleView.setText(episodePanelTitle == null || episodePanelTitle.length() == 0
                ? "Episodios"
                : episodePanelTitle);
        titleView.setTextColor(Ui.TEXT);
        titleView.setTextSize(26);
        titleView.setTypeface(Ui.FONT_MEDIUM);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(Ui.dp(this, 18), 0, 0, 0);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        View divider = new View(this);
        divider.setBackgroundColor(0x99FFFFFF);
        panel.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 1)
        ));

        episodeListView = new ListView(this);
        episodeListView.setCacheColorHint(Color.BLACK);
        episodeListView.setDividerHeight(0);
        episodeListView.setSelector(Ui.listSelector(this));
        episodeListView.setFocusable(true);
        // Rows do not take focus, so D-pad moves the list selection. A center press is then
        // handled by clickSelectedEpisodeFromPanel, reading getSelectedItemPosition.
        episodeListView.setItemsCanFocus(false);
        episodeListView.setAdapter(new EpisodeOverlayAdapter());
        episodeListView.setOnItemClickListener((parent, view, position, id) -> playEpisodeFromPanel(position));
        panel.addView(episodeListView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        return panel;
    }

    /**
     * Each side-menu entry is a full-width, left-aligned 62dp button with a transparent rounded
     * background.
     */
    private Button menuButton(String label, View.OnClickListener listener) {
        Button button = Ui.button(this, label, false);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setTextSize(18);
        button.setBackground(Ui.rounded(Color.TRANSPARENT, Ui.dp(this, 6), Color.TRANSPARENT));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 62)
        );
        params.setMargins(0, 0, 0, Ui.dp(this, 4));
        button.setLayoutParams(params);
        return button;
    }

    private void startVlcPlayback() {
        // Start and restart share this method. Any previous player is released first, and the tick
        // chain is stopped so it never polls a released player.
        if (vlc != null) {
            vlc.release();
            vlc = null;
        }
        handler.removeCallbacks(progressTick);
        // Per-stream state is reset so the spinner, auto-advance guard, save throttle and surface
        // geometry start fresh for the new URL.
        autoAdvancingEpisode = false;
        playbackStartedAt = System.currentTimeMillis();
        lastPositionSaveAt = 0L;
        loadingHidden = false;
        videoWidth = 0;
        videoHeight = 0;
        visibleVideoWidth = 0;
        visibleVideoHeight = 0;
        vlcLastError = "";
        showLoading();
        showOverlay();

        try {
            // The bridge throws ClassNotFoundException when libVLC classes are missing. Any other
            // Throwable means the player or media could not be set up.
            vlc = VlcBridge.create(
                    this,
                    surfaceView,
                    streamUrl,
                    bufferMs(),
                    vividModeEnabled,
                    this::onNewVideoLayout
            );
            vlc.play();
            statusView.setText("");
            playButton.setType(PlayerIconButton.PAUSE);
            userPaused = false;
            handler.post(progressTick);
            // Both one-shot values are copied and reset right away, so a later restart, such as a
            // retry, does not reuse them.
            long startPosition = forcedStartPositionMs;
            forcedStartPositionMs = -1L;
            int restoredSubtitleTrack = forcedSubtitleTrackId;
            forcedSubtitleTrackId = Integer.MIN_VALUE;
            if (startPosition > 0L) {
                // The forced seek runs after 650 ms, once the new player has started, rather than
                // right after play().
                handler.postDelayed(() -> {
                    if (vlc != null) {
                        vlc.setTime(startPosition);
                        updateProgress();
                    }
                }, 650L);
            } else {
                // Without a forced position, the saved one may be offered. shouldOfferResume is
                // checked here and again inside the prompt after the delay, once the length may be
                // known.
                long savedPosition = savedPlaybackPosition();
                if (shouldOfferResume(savedPosition)) {
                    handler.postDelayed(() -> showResumePrompt(savedPosition), 650L);
                }
            }
            // With no forced track, the stored preference is used. If neither exists, no restore
            // is scheduled and VLC's default stays.
            if (restoredSubtitleTrack == Integer.MIN_VALUE) {
                restoredSubtitleTrack = subtitleTrackPref(
                        getSharedPreferences("lmz_iptv_config", MODE_PRIVATE)
                );
            }
            if (restoredSubtitleTrack != Integer.MIN_VALUE) {
                scheduleSubtitleTrackRestore(restoredSubtitleTrack);
            }
            updateVividModeButton();
            scheduleOverlayHide();
        } catch (ClassNotFoundException e) {
            // Missing libVLC hands the stream to VodPlayerActivity and finishes this screen.
            openFallback("La libreria VLC interna todavia no esta incluida en este APK.");
        } catch (Throwable e) {
            // When Ultra Color was on, it is turned off and playback retried once. The recursive
            // call cannot loop, because vividModeEnabled is now false and the next failure goes to
            // showPlaybackError.
            if (isVividModeEnabled()) {
                vividModeEnabled = false;
                updateVividModeButton();
                Toast.makeText(
                        this,
                        "Ultra Color no disponible en este dispositivo",
                        Toast.LENGTH_LONG
                ).show();
                startVlcPlayback();
                return;
            }
            showPlaybackError(e);
        }
    }

    private void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (loadingText != null) {
            loadingText.setVisibility(View.GONE);
        }
    }

    private void maybeHideLoading() {
        // Runs on every tick but acts only once per stream, because loadingHidden latches.
        if (loadingHidden || vlc == null) {
            return;
        }
        // The spinner goes only when the player reports playing and either video dimensions have
        // arrived or the time has advanced past zero. Audio-only streams therefore clear it
        // through the time check.
        if (vlc.isPlaying() && (videoWidth > 0 && videoHeight > 0 || vlc.getTime() > 0L)) {
            loadingHidden = true;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (loadingText != null) {
                loadingText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the "buffer_mode" preference to a caching time in ms: "fast" gives 300, "stable" gives
     * 1800, and anything else, including missing, gives 900. It is used for both the global and
     * the per-media caching options.
     */
    private int bufferMs() {
        SharedPreferences preferences = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        String mode = preferences.getString("buffer_mode", "normal");
        if ("fast".equals(mode)) {
            return 300;
        }
        if ("stable".equals(mode)) {
            return 1800;
        }
        return 900;
    }

    /**
     * A focused bar turns white with a brighter track and grows 25% taller. Unfocused, it uses the
     * accent color.
     */
    private void styleSeekBar(boolean focused) {
        if (seekBar == null) {
            return;
        }
        int active = focused ? Color.WHITE : Ui.ACCENT;
        int inactive = focused ? 0x99FFFFFF : 0x66FFFFFF;
        seekBar.setProgressTintList(ColorStateList.valueOf(active));
        seekBar.setThumbTintList(ColorStateList.valueOf(active));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(inactive));
        seekBar.setScaleY(focused ? 1.25f : 1f);
    }

    private boolean handleTouch(MotionEvent event) {
        // Only the finger lifting counts. Returning true for every other action keeps the gesture
        // coming to this listener, so ACTION_UP arrives.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // While locked, taps only bring the lock button back. Panels and controls cannot be
        // opened.
        if (controlsLocked) {
            showLockedButtonOnly();
            scheduleOverlayHide();
            return true;
        }
        long duration = Math.max(0, event.getEventTime() - event.getDownTime());
        // Taps shorter than 350 ms with no panel open are passed to the diagnostics gesture first.
        // If it fires, the tap does nothing else.
        if (duration < 350
                && !isEpisodePanelVisible()
                && !isSideMenuVisible()
                && hiddenDiagnosticsGesture.onTap(event.getEventTime())) {
            copyVlcDiagnostics();
            return true;
        }
        if (isEpisodePanelVisible()) {
            hideEpisodePanel();
            return true;
        }
        if (sideMenu != null && sideMenu.getVisibility() == View.VISIBLE) {
            hideSideMenu();
            return true;
        }
        // Otherwise a tap closes an open panel, or toggles the controls.
        if (arePlayerControlsVisible()) {
            hidePlayerControls();
        } else {
            showOverlay();
            scheduleOverlayHide();
        }
        return true;
    }

    private boolean hasEpisodePanel() {
        // The panel exists only for "series" content with at least one episode URL. The same check
        // gates the episode buttons, the menu entries, auto-advance and playNextEpisode.
        return "series".equalsIgnoreCase(contentType)
                && episodeUrls != null
                && episodeUrls.size() > 0;
    }

    private boolean isEpisodePanelVisible() {
        return episodePanel != null && episodePanel.getVisibility() == View.VISIBLE;
    }

    private boolean isSideMenuVisible() {
        return sideMenu != null && sideMenu.getVisibility() == View.VISIBLE;
    }

    private void toggleEpisodePanel() {
        if (!hasEpisodePanel() || episodePanel == null) {
            Toast.makeText(this, "No hay episodios disponibles", Toast.LENGTH_SHORT).show();
            return;
        }
        if (episodePanel.getVisibility() == View.VISIBLE) {
            hideEpisodePanel();
            return;
        }
        hideSideMenu();
        showOverlay();
        episodePanel.setVisibility(View.VISIBLE);
        episodePanel.bringToFront();
        if (episodeListView != null) {
            // Highlights the playing episode, clamped to the last row. Example: index 7 with 5
            // rows selects 4. With an empty list, getCount() - 1 is -1, and Math.max(0, ...) turns
            // it into 0.
            int selection = currentEpisodeIndex >= 0
                    ? Math.min(currentEpisodeIndex, episodeListView.getCount() - 1)
                    : 0;
            episodeListView.setSelection(Math.max(0, selection));
            episodeListView.requestFocus();
        } else {
            episodePanel.requestFocus();
        }
        // The hide timer is cancelled so the overlay stays while the panel is open.
        // hideEpisodePanel restarts it.
        handler.removeCallbacks(hideOverlay);
    }

    private void hideEpisodePanel() {
        if (episodePanel != null) {
            episodePanel.setVisibility(View.GONE);
        }
        scheduleOverlayHide();
    }

    private void togglePlayback() {
        if (vlc == null) {
            return;
        }
        // The choice follows the player's own isPlaying, not userPaused. While the stream is still
        // buffering and not yet reported as playing, a press calls play(). userPaused only records
        // intent for onResume and the PiP return.
        if (vlc.isPlaying()) {
            vlc.pause();
            userPaused = true;
            playButton.setType(PlayerIconButton.PLAY);
            statusView.setText("Pausado");
            showOverlay();
            scheduleOverlayHide();
        } else {
            vlc.play();
            userPaused = false;
            playButton.setType(PlayerIconButton.PAUSE);
            statusView.setText("");
            showOverlay();
            scheduleOverlayHide();
        }
    }

    private void seekByButton(long deltaMs) {
        if (vlc == null) {
            return;
        }
        long length = vlc.getLength();
        // Live streams report a length of zero or less, so seeking is refused with a toast.
        if (length <= 0) {
            Toast.makeText(this, "Este vivo no permite avance", Toast.LENGTH_SHORT).show();
            showOverlay();
            scheduleOverlayHide();
            return;
        }
        long current = Math.max(0, vlc.getTime());
        // Clamped to the stream. Example: at 5,000 ms, rewinding 10,000 gives 0; at length −
        // 3,000, forwarding gives exactly the length.
        long next = Math.max(0, Math.min(length, current + deltaMs));
        vlc.setTime(next);
        // play() is called again after the jump unless the user had paused.
        if (!userPaused) {
            vlc.play();
        }
        updateProgress();
        statusView.setVisibility(View.VISIBLE);
        statusView.setText((deltaMs > 0 ? "+" : "-") + SEEK_BACK_MS / 1000 + "s");
        showOverlay();
        scheduleOverlayHide();
    }

    private void previewRemoteSeek(long deltaMs) {
        if (vlc == null) {
            return;
        }
        long length = vlc.getLength();
        if (length <= 0L) {
            Toast.makeText(this, "Este vivo no permite avance", Toast.LENGTH_SHORT).show();
            showOverlay();
            return;
        }

        // The first press of a series starts from the player's current time. Later presses add to
        // the stored target, clamped to 0 through length.
        if (!remoteSeeking) {
            remoteSeeking = true;
            trackingSeek = true;
            remoteSeekPositionMs = Math.max(0L, Math.min(length, vlc.getTime()));
        }
        remoteSeekPositionMs = Math.max(0L, Math.min(length, remoteSeekPositionMs + deltaMs));

        // Only the UI previews the target; the player is not touched. Example: length 600,000 and
        // target 130,000 give a bar value of 216.
        int progress = (int) Math.min(1000L, remoteSeekPositionMs * 1000L / length);
        seekBar.setEnabled(true);
        seekBar.setProgress(progress);
        timeView.setText(formatTime(remoteSeekPositionMs));
        durationView.setText(formatTime(length));
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("Ir a " + formatTime(remoteSeekPositionMs));
        showOverlay();
        seekBar.requestFocus();
        // The hide timer is cancelled so the overlay stays until the preview is committed or
        // cancelled.
        handler.removeCallbacks(hideOverlay);
    }

    private void commitRemoteSeek() {
        // When nothing is pending, both flags are cleared anyway, so a stale trackingSeek cannot
        // keep freezing updateProgress.
        if (vlc == null || !remoteSeeking) {
            remoteSeeking = false;
            trackingSeek = false;
            return;
        }

        final long target = Math.max(0L, remoteSeekPositionMs);
        remoteSeeking = false;
        vlc.setTime(target);
        if (!userPaused) {
            vlc.play();
        }
        timeView.setText(formatTime(target));
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("Reproduciendo desde " + formatTime(target));
        showOverlay();

        // 320 ms after the jump, the seek is repeated if the player is still more than 3 s away
        // from the target.
        handler.postDelayed(() -> {
            if (vlc != null && Math.abs(vlc.getTime() - target) > 3000L) {
                vlc.setTime(target);
            }
        }, 320L);
        // trackingSeek stays true for 850 ms, so ticks in that window cannot pull the bar back to
        // the old time before the player reports the new one.
        handler.postDelayed(() -> {
            trackingSeek = false;
            if (vlc != null) {
                updateProgress();
            }
            scheduleOverlayHide();
        }, 850L);
    }

    private void cancelRemoteSeekPreview() {
        // Drops the preview without seeking. updateProgress then puts the bar back to the player's
        // real time.
        if (!remoteSeeking && !trackingSeek) {
            return;
        }
        remoteSeeking = false;
        trackingSeek = false;
        updateProgress();
    }

    private void seekToBar(int progress) {
        if (vlc == null) {
            return;
        }
        long length = vlc.getLength();
        if (length <= 0) {
            return;
        }
        // Maps thousandths back to time. Example: 250 on a 3,600,000 ms stream seeks to 900,000.
        vlc.setTime(length * progress / 1000L);
        updateProgress();
    }

    private void updateProgress() {
        if (vlc == null || trackingSeek) {
            return;
        }
        // Each tick runs in this order: hide the spinner, save the position, check auto-advance,
        // and only then update the widgets.
        maybeHideLoading();
        long length = vlc.getLength();
        long current = Math.max(0, vlc.getTime());
        maybeSavePlaybackPosition(current, length);
        maybeAutoPlayNextEpisode(current, length);
        // For live streams, the elapsed time is shown against "En vivo" and the bar is disabled.
        // focusMainControls then sends focus to the play button instead.
        if (length <= 0) {
            timeView.setText(formatTime(current));
            durationView.setText("En vivo");
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            return;
        }
        seekBar.setEnabled(true);
        // Capped at 1000 in case the reported time is past the length.
        seekBar.setProgress((int) Math.min(1000, current * 1000 / length));
        timeView.setText(formatTime(current));
        durationView.setText(formatTime(length));
    }

    private void maybeAutoPlayNextEpisode(long current, long length) {
        // Skipped when not a series, already advancing, paused by the user, live, at an unknown
        // index, or in the first 10 s of the stream.
        if (!hasEpisodePanel()
                || autoAdvancingEpisode
                || userPaused
                || length <= 0
                || currentEpisodeIndex < 0
                || System.currentTimeMillis() - playbackStartedAt < 10000L) {
            return;
        }
        int nextIndex = currentEpisodeIndex + 1;
        // No next entry, or an empty URL for it, means the last episode just plays to its end.
        if (nextIndex >= episodeUrls.size()
                || valueAt(episodeUrls, nextIndex).length() == 0) {
            return;
        }
        // Triggers within the last 1.5 s. Example: a 2,400,000 ms episode advances once the time
        // reaches 2,398,500.
        if (current < Math.max(0L, length - 1500L)) {
            return;
        }
        autoAdvancingEpisode = true;
        // The finished episode's saved position is removed before the switch.
        // playEpisodeFromPanel's save is also likely to fall in the end guard.
        clearPlaybackPosition();
        handler.postDelayed(() -> playEpisodeFromPanel(nextIndex), 250L);
    }

    private boolean shouldRememberPosition() {
        // Positions are stored for anything with a non-blank URL except live "tv" content.
        return streamUrl != null
                && streamUrl.trim().length() > 0
                && !"tv".equalsIgnoreCase(contentType);
    }

    private void maybeSavePlaybackPosition(long current, long length) {
        if (!shouldRememberPosition()) {
            return;
        }
        long now = System.currentTimeMillis();
        // lastPositionSaveAt is reset to 0 on each start, so the first tick of a stream always
        // reaches savePlaybackPosition.
        if (now - lastPositionSaveAt < POSITION_SAVE_INTERVAL_MS) {
            return;
        }
        lastPositionSaveAt = now;
        savePlaybackPosition(current, length);
    }

    private void savePlaybackPosition() {
        if (vlc == null) {
            return;
        }
        savePlaybackPosition(Math.max(0L, vlc.getTime()), vlc.getLength());
    }

    private void savePlaybackPosition(long current, long length) {
        if (!shouldRememberPosition() || current < RESUME_MIN_POSITION_MS) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Positions under 15 s change nothing, so leaving during the resume prompt keeps the
        // entry. Within 20 s of a known end the entry is deleted. Example: length 1,800,000 and
        // time 1,790,000 delete it; time 600,000 stores it. With an unknown length (0), every
        // position from 15 s on is stored.
        if (length > 0 && current >= length - RESUME_END_GUARD_MS) {
            editor.remove(playbackPositionKey());
            // Deleting the per-URL entry also clears the series-level resume, but only when it
            // points at this episode.
            clearSeriesResumeIfCurrent(preferences, editor);
        } else {
            editor.putLong(playbackPositionKey(), current);
            saveSeriesResume(editor, current);
        }
        // Every save path applies one editor, so the per-URL entry and the series entry change
        // together.
        editor.apply();
    }

    private long savedPlaybackPosition() {
        if (!shouldRememberPosition()) {
            return 0L;
        }
        return getSharedPreferences("lmz_iptv_config", MODE_PRIVATE)
                .getLong(playbackPositionKey(), 0L);
    }

    private boolean shouldOfferResume(long savedPosition) {
        // With no player there is no prompt. An unknown length still offers the resume, because
        // the end guard cannot be checked yet.
        if (savedPosition < RESUME_MIN_POSITION_MS || vlc == null) {
            return false;
        }
        long length = vlc.getLength();
        return length <= 0 || savedPosition < length - RESUME_END_GUARD_MS;
    }

    private void showResumePrompt(long savedPosition) {
        // Re-checked after the 650 ms delay, when the length may be known and show the position to
        // be near the end.
        if (!shouldOfferResume(savedPosition) || isFinishing()) {
            return;
        }
        if (vlc != null) {
            // The player is paused while the dialog is up. Each of the three callbacks starts it
            // again.
            vlc.pause();
        }
        ExitPrompt.showChoice(
                this,
                "Continuar viendo",
                "Queres continuar desde donde dejaste?",
                "NO",
                "SI",
                () -> {
                    // Choosing NO deletes the saved entry and continues from the start.
                    clearPlaybackPosition();
                    if (vlc != null) {
                        vlc.play();
                        userPaused = false;
                        playButton.setType(PlayerIconButton.PAUSE);
                    }
                },
                () -> {
                    // Choosing SI jumps to the saved time and clears userPaused so lifecycle
                    // resumes behave normally.
                    if (vlc != null) {
                        vlc.setTime(savedPosition);
                        vlc.play();
                        userPaused = false;
                        playButton.setType(PlayerIconButton.PAUSE);
                        updateProgress();
                    }
                },
                () -> {
                    // The third callback resumes playback without seeking or clearing the entry,
                    // so the prompt can appear again next time.
                    if (vlc != null) {
                        vlc.play();
                    }
                },
                true
        );
    }

    private void clearPlaybackPosition() {
        if (!shouldRememberPosition()) {
            return;
        }
        getSharedPreferences("lmz_iptv_config", MODE_PRIVATE)
                .edit()
                .remove(playbackPositionKey())
                .apply();
    }

    private String playbackPositionKey() {
        // The key comes from both content type and URL, so each stream keeps its own saved
        // position.
        return ResumePrefs.playbackPositionKey(contentType, streamUrl);
    }

    private void saveSeriesResume(SharedPreferences.Editor editor, long current) {
        // The series-level entries are keyed by the return_series_id extra and hold the episode
        // URL, its title, the position and a wall-clock timestamp. Nothing is written without a
        // series id and URL.
        String seriesId = getIntent().getStringExtra("return_series_id");
        if (!"series".equalsIgnoreCase(contentType)
                || seriesId == null
                || seriesId.length() == 0
                || streamUrl == null
                || streamUrl.length() == 0) {
            return;
        }
        editor.putString(ResumePrefs.seriesUrlKey(seriesId), streamUrl);
        editor.putString(ResumePrefs.seriesTitleKey(seriesId), currentEpisodeTitleForResume());
        editor.putLong(ResumePrefs.seriesPositionKey(seriesId), current);
        editor.putLong(ResumePrefs.seriesUpdatedKey(seriesId), System.currentTimeMillis());
    }

    private void clearSeriesResumeIfCurrent(
            SharedPreferences preferences,
            SharedPreferences.Editor editor
    ) {
        String seriesId = getIntent().getStringExtra("return_series_id");
        if (!"series".equalsIgnoreCase(contentType)
                || seriesId == null
                || seriesId.length() == 0
                || streamUrl == null) {
            return;
        }
        // Compares the stored URL with this episode's. Finishing an older episode then does not
        // erase a resume entry saved for a different episode of the same series.
        String resumeUrl = ResumePrefs.seriesUrl(preferences, seriesId);
        if (streamUrl.equals(resumeUrl)) {
            ResumePrefs.clearSeries(editor, seriesId);
        }
    }

    private String currentEpisodeTitleForResume() {
        // Prefers the episode list's title at the current index, then the intent title, then "".
        String episodeTitle = valueAt(episodeTitles, currentEpisodeIndex);
        if (episodeTitle.length() > 0) {
            return episodeTitle;
        }
        return title == null ? "" : title;
    }

    private void showAudioMenu() {
        // The two strings are libVLC MediaPlayer method names, called by reflection through
        // VlcBridge.
        showTrackMenu("Audio", "getAudioTracks", "setAudioTrack");
    }

    private void showSubtitleMenu() {
        if (vlc == null) {
            return;
        }
        final SharedPreferences preferences = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        final int fontSize = subtitleFontSizePref(preferences);
        final String subtitleColor = preferences.getString(PREF_SUBTITLE_COLOR, SUBTITLE_COLOR_WHITE);
        // The marked track is the player's current subtitle. When it cannot be read (MIN_VALUE),
        // or the player says off while a stored track exists, such as while restore retries are
        // still pending, the stored id is shown instead.
        int activeTrackId = vlc.currentTrack("getSpuTrack");
        int storedTrackId = subtitleTrackPref(preferences);
        if (activeTrackId == Integer.MIN_VALUE || (activeTrackId < 0 && storedTrackId >= 0)) {
            activeTrackId = storedTrackId;
        }
        final List<TrackOption> tracks = vlc.getTracks("getSpuTracks");

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(
                Ui.dp(this, 22),
                Ui.dp(this, 18),
                Ui.dp(this, 22),
                Ui.dp(this, 20)
        );
        root.setBackgroundColor(0xEE06090D);
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        root.addView(subtitleHeader("CC  PISTAS DE SUBTITULOS"));

        // A one-element array lets the click lambdas built below dismiss the dialog, which is
        // created only after them.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        // "Off" is checked for any negative id, including MIN_VALUE when neither the player nor
        // preferences know a track.
        RadioButton offButton = subtitleRadio("Apagado", activeTrackId < 0);
        offButton.setOnClickListener(v -> {
            applySubtitleTrack(-1);
            if (dialogRef[0] != null) {
                dialogRef[0].dismiss();
            }
            showOverlay();
            scheduleOverlayHide();
        });
        root.addView(offButton, subtitleRadioParams());

        for (final TrackOption track : tracks) {
            // Entries whose names mean "off", and negative ids, are skipped because the fixed
            // Apagado entry already covers them.
            if (isSubtitleOffTrack(track)) {
                continue;
            }
            RadioButton radio = subtitleRadio(track.name, track.id == activeTrackId);
            radio.setOnClickListener(v -> {
                applySubtitleTrack(track.id);
                if (dialogRef[0] != null) {
                    dialogRef[0].dismiss();
                }
                showOverlay();
                scheduleOverlayHide();
            });
            root.addView(radio, subtitleRadioParams());
        }

        View divider = new View(this);
        root.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 12)
        ));

        root.addView(subtitleHeader("Configuracion de subtitulos"));

        LinearLayout sizeRow = new LinearLayout(this);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        sizeRow.setGravity(Gravity.CENTER_VERTICAL);
        sizeRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 2));
        sizeRow.addView(subtitleText("Tamano de fuente"), new LinearLayout.LayoutParams(
                0,
                Ui.dp(this, 54),
                1
        ));
        // The size button closes this dialog, then opens the size list with the values read when
        // this dialog was built.
        Button sizeButton = subtitleOptionButton(fontSize + " v", false);
        sizeButton.setOnClickListener(v -> {
            if (dialogRef[0] != null) {
                dialogRef[0].dismiss();
            }
            showSubtitleSizeMenu(fontSize, subtitleColor);
        });
        sizeRow.addView(sizeButton, new LinearLayout.LayoutParams(
                Ui.dp(this, 118),
                Ui.dp(this, 48)
        ));
        root.addView(sizeRow);

        LinearLayout colorRow = new LinearLayout(this);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        colorRow.setPadding(0, Ui.dp(this, 10), 0, 0);
        colorRow.addView(subtitleText("Color de fuente"), new LinearLayout.LayoutParams(
                0,
                Ui.dp(this, 54),
                1
        ));
        // Each color button dismisses the dialog and applies the style. The current size is kept,
        // and playback restarts.
        Button whiteButton = subtitleOptionButton("Blanco", SUBTITLE_COLOR_WHITE.equals(subtitleColor));
        whiteButton.setOnClickListener(v -> {
            if (dialogRef[0] != null) {
                dialogRef[0].dismiss();
            }
            applySubtitleStyle(fontSize, SUBTITLE_COLOR_WHITE);
        });
        colorRow.addView(whiteButton, new LinearLayout.LayoutParams(
                Ui.dp(this, 124),
                Ui.dp(this, 48)
        ));
        Button yellowButton = subtitleOptionButton("Amarillo", SUBTITLE_COLOR_YELLOW.equals(subtitleColor));
        yellowButton.setOnClickListener(v -> {
            if (dialogRef[0] != null) {
                dialogRef[0].dismiss();
            }
            applySubtitleStyle(fontSize, SUBTITLE_COLOR_YELLOW);
        });
        LinearLayout.LayoutParams yellowParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 138),
                Ui.dp(this, 48)
        );
        yellowParams.setMargins(Ui.dp(this, 8), 0, 0, 0);
        colorRow.addView(yellowButton, yellowParams);
        root.addView(colorRow);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(scroll)
                .create();
        dialogRef[0] = dialog;
        // Closing the dialog by any path restarts the hide timer.
        dialog.setOnDismissListener(d -> scheduleOverlayHide());
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    Ui.rounded(0xEE06090D, Ui.dp(this, 6), 0x55FFFFFF)
            );
            // The window is sized after show(), to the smaller of 520dp and 92% of the screen
            // width.
            dialog.getWindow().setLayout(
                    Math.min(
                            Ui.dp(this, 520),
                            (int) (getResources().getDisplayMetrics().widthPixels * 0.92f)
                    ),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    private void showSubtitleSizeMenu(int currentFontSize, String subtitleColor) {
        String[] labels = new String[SUBTITLE_FONT_SIZES.length];
        for (int i = 0; i < SUBTITLE_FONT_SIZES.length; i++) {
            // The current size is marked "(actual)". A pick applies that size with the color
            // passed in, which triggers a restart.
            labels[i] = SUBTITLE_FONT_SIZES[i]
                    + (SUBTITLE_FONT_SIZES[i] == currentFontSize ? " (actual)" : "");
        }
        new AlertDialog.Builder(this)
                .setTitle("Tamano de fuente")
                .setItems(labels, (dialog, which) -> applySubtitleStyle(
                        SUBTITLE_FONT_SIZES[which],
                        subtitleColor
                ))
                .show();
    }

    private TextView subtitleHeader(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Ui.TEXT);
        view.setTextSize(20);
        view.setTypeface(Ui.FONT_MEDIUM);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(0, 0, 0, Ui.dp(this, 10));
        return view;
    }

    private TextView subtitleText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Ui.TEXT);
        view.setTextSize(16);
        view.setTypeface(Ui.FONT_REGULAR);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private RadioButton subtitleRadio(String text, boolean checked) {
        RadioButton button = new RadioButton(this);
        button.setText(text);
        button.setTextColor(Ui.TEXT);
        button.setTextSize(17);
        button.setTypeface(Ui.FONT_REGULAR);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setChecked(checked);
        button.setFocusable(true);
        button.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        button.setPadding(0, 0, 0, 0);
        button.setOnFocusChangeListener((v, hasFocus) ->
                button.setTextColor(hasFocus ? Ui.ACCENT : Ui.TEXT));
        return button;
    }

    private LinearLayout.LayoutParams subtitleRadioParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 44)
        );
        params.setMargins(0, 0, 0, Ui.dp(this, 2));
        return params;
    }

    private Button subtitleOptionButton(String text, boolean selected) {
        Button button = Ui.button(this, text, selected);
        button.setTextSize(15);
        button.setAllCaps(false);
        return button;
    }

    private void showTrackMenu(
            String title,
            String tracksMethod,
            String setTrackMethod
    ) {
        if (vlc == null) {
            return;
        }
        final List<TrackOption> tracks = vlc.getTracks(tracksMethod);
        // With no tracks the menu is not shown. The same happens when the reflective call fails,
        // because getTracks returns an empty list.
        if (tracks.isEmpty()) {
            Toast.makeText(this, "No hay pistas disponibles", Toast.LENGTH_SHORT).show();
            showOverlay();
            return;
        }
        String[] names = new String[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            names[i] = tracks.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(names, (dialog, which) -> {
                    // The chosen option's id is sent through the setter method name given.
                    vlc.setTrack(setTrackMethod, tracks.get(which).id);
                    statusView.setText(title + ": " + tracks.get(which).name);
                    showOverlay();
                    scheduleOverlayHide();
                })
                .show();
    }

    private void applySubtitleStyle(final int fontSize, final String color) {
        final SharedPreferences preferences = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Font size and color are stored first. VlcBridge.create reads them only when it builds
        // LibVLC, so the change needs a restart to show.
        editor.putInt(PREF_SUBTITLE_FONT_SIZE, fontSize);
        if (color != null) {
            editor.putString(PREF_SUBTITLE_COLOR, color);
        }
        editor.apply();

        // The current time is carried into the restart only when it is above zero; live or
        // unstarted streams begin fresh.
        long resumePosition = vlc == null ? 0L : Math.max(0L, vlc.getTime());
        if (resumePosition > 0L) {
            forcedStartPositionMs = resumePosition;
        }
        // The track to restore is the player's current one if a track is on, or if nothing is
        // stored. Otherwise it is the stored id. Example: current -1 and stored 3 gives 3; current
        // 2 gives 2.
        int trackId = subtitleTrackPref(preferences);
        if (vlc != null) {
            int currentTrackId = vlc.currentTrack("getSpuTrack");
            if (currentTrackId >= 0 || trackId == Integer.MIN_VALUE) {
                trackId = currentTrackId;
            }
        }
        forcedSubtitleTrackId = trackId;
        Toast.makeText(this, "Aplicando subtitulos", Toast.LENGTH_SHORT).show();
        startVlcPlayback();
    }

    private void applySubtitleTrack(int trackId) {
        // Stored before touching the player, so a restart or a later stream picks up the same
        // choice.
        storeSubtitleTrack(trackId);
        if (vlc == null) {
            return;
        }
        if (trackId < 0) {
            vlc.setTrack("setSpuTrack", -1);
        } else {
            // Subtitles are switched off before the new id is set, then the id is set again on the
            // retry schedule.
            vlc.setTrack("setSpuTrack", -1);
            vlc.setTrack("setSpuTrack", trackId);
            scheduleSubtitleTrackRestore(trackId);
        }
    }

    private void storeSubtitleTrack(int trackId) {
        getSharedPreferences("lmz_iptv_config", MODE_PRIVATE)
                .edit()
                .putInt(PREF_SUBTITLE_TRACK_ID, trackId)
                .apply();
    }

    private int subtitleTrackPref(SharedPreferences preferences) {
        // A value stored under this key with another type throws ClassCastException, which is
        // treated as "nothing stored".
        try {
            return preferences.getInt(PREF_SUBTITLE_TRACK_ID, Integer.MIN_VALUE);
        } catch (ClassCastException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static int subtitleFontSizePref(SharedPreferences preferences) {
        try {
            return preferences.getInt(PREF_SUBTITLE_FONT_SIZE, DEFAULT_SUBTITLE_FONT_SIZE);
        } catch (ClassCastException ignored) {
            return DEFAULT_SUBTITLE_FONT_SIZE;
        }
    }

    private static int subtitleFontSizeOption(int savedSize) {
        // Scales the menu size by 2.4, clamped to 34 through 88. Examples: 14 gives 33.6, raised
        // to 34; 20 gives 48; 30 gives 72.
        return Math.max(34, Math.min(88, Math.round(savedSize * 2.4f)));
    }

    private static int subtitleColorOption(String savedColor) {
        return SUBTITLE_COLOR_YELLOW.equals(savedColor) ? 0xFFFF00 : 0xFFFFFF;
    }

    private boolean isSubtitleOffTrack(TrackOption track) {
        // A null track is treated as "off". Otherwise a negative id or one of the listed names
        // marks an off entry. Names are trimmed and lower-cased first.
        if (track == null) {
            return true;
        }
        String name = track.name == null ? "" : track.name.trim().toLowerCase();
        return track.id < 0
                || "disable".equals(name)
                || "disabled".equals(name)
                || "apagado".equals(name)
                || "desactivar".equals(name)
                || "off".equals(name);
    }

    private void scheduleSubtitleTrackRestore(final int trackId) {
        // Turning subtitles off needs one call, 450 ms later.
        if (trackId < 0) {
            handler.postDelayed(() -> {
                if (vlc != null) {
                    vlc.setTrack("setSpuTrack", -1);
                }
            }, 450L);
            return;
        }
        // For a real track, subtitles go off immediately, then the id is applied five times over
        // about 3.6 s. Each delayed call does nothing if the player has been released meanwhile.
        if (vlc != null) {
            vlc.setTrack("setSpuTrack", -1);
        }

        int[] delays = {180, 650, 1300, 2300, 3600};
        for (final int delay : delays) {
            handler.postDelayed(() -> {
                if (vlc != null) {
                    vlc.setTrack("setSpuTrack", trackId);
                }
            }, delay);
        }
    }

    private void cycleAspect() {
        if (vlc == null) {
            return;
        }
        // Wraps after 21:9 back to Auto. The surface is refit right away because
        // updateVideoSurfaceLayout reads aspectIndex.
        aspectIndex = (aspectIndex + 1) % ASPECT_LABELS.length;
        vlc.setAspectRatio(ASPECT_VALUES[aspectIndex]);
        updateVideoSurfaceLayout();
        if (aspectButton != null) {
            aspectButton.setLabel(ASPECT_LABELS[aspectIndex]);
        }
        statusView.setText("Pantalla: " + ASPECT_LABELS[aspectIndex]);
        showOverlay();
        scheduleOverlayHide();
    }

    private void cycleSpeed() {
        if (vlc == null) {
            return;
        }
        // Wraps from the last speed back to 1x. Both the bottom button and the status line show
        // the new label.
        speedIndex = (speedIndex + 1) % SPEED_VALUES.length;
        vlc.setRate(SPEED_VALUES[speedIndex]);
        if (speedButton != null) {
            speedButton.setLabel("VELOCIDAD (" + SPEED_LABELS[speedIndex] + ")");
        }
        statusView.setText("Velocidad: " + SPEED_LABELS[speedIndex]);
        showOverlay();
        scheduleOverlayHide();
    }

    private boolean isVividModeEnabled() {
        return vividModeEnabled;
    }

    /**
     * The four Ultra Color values come from string preferences with AppConfig defaults. Each has
     * its own range: saturation 0.5–4, contrast 0.5–3, brightness 0.5–2, gamma 0.1–3.
     */
    private static String ultraColorSaturation(SharedPreferences preferences) {
        return ultraColorValue(
                preferences,
                "ultra_color_saturation",
                AppConfig.DEFAULT_ULTRA_COLOR_SATURATION,
                0.5f,
                4.0f
        );
    }

    private static String ultraColorContrast(SharedPreferences preferences) {
        return ultraColorValue(
                preferences,
                "ultra_color_contrast",
                AppConfig.DEFAULT_ULTRA_COLOR_CONTRAST,
                0.5f,
                3.0f
        );
    }

    private static String ultraColorBrightness(SharedPreferences preferences) {
        return ultraColorValue(
                preferences,
                "ultra_color_brightness",
                AppConfig.DEFAULT_ULTRA_COLOR_BRIGHTNESS,
                0.5f,
                2.0f
        );
    }

    private static String ultraColorGamma(SharedPreferences preferences) {
        return ultraColorValue(
                preferences,
                "ultra_color_gamma",
                AppConfig.DEFAULT_ULTRA_COLOR_GAMMA,
                0.1f,
                3.0f
        );
    }

    private static String ultraColorValue(
            SharedPreferences preferences,
            String key,
            String fallback,
            float minimum,
            float maximum
    ) {
        String raw = "";
        // A missing key, or one stored with another type, leaves raw empty, which then takes the
        // fallback.
        if (preferences != null) {
            try {
                raw = preferences.getString(key, "");
            } catch (ClassCastException ignored) {
            }
        }
        if (raw == null || raw.trim().length() == 0) {
            raw = fallback;
        }
        // A decimal comma is accepted. Example: "1,8" parses to 1.8, returned as "1.8".
        raw = raw.trim().replace(',', '.');
        try {
            float value = Float.parseFloat(raw);
            // NaN or infinite input falls back to the default. Any value is then clamped; for
            // example, a saturation of 9 becomes "4.0".
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                value = Float.parseFloat(fallback);
            }
            value = Math.max(minimum, Math.min(maximum, value));
            return Float.toString(value);
        } catch (Exception ignored) {
            // Unparseable text returns the fallback string unchanged and unclamped.
            return fallback;
        }
    }

    private String vividModeLabel() {
        return "Ultra Color";
    }

    private String vividMenuLabel() {
        return "Ultra Color: " + (isVividModeEnabled() ? "Activado" : "Desactivado");
    }

    private void updateVividModeButton() {
        if (vividModeButton != null) {
            vividModeButton.setLabel(vividModeLabel());
            // The bottom button only changes its active coloring; the side-menu entry text carries
            // the on/off word.
            vividModeButton.setActive(isVividModeEnabled());
        }
        if (vividMenuButton != null) {
            vividMenuButton.setText(vividMenuLabel());
        }
    }

    private void toggleVividMode() {
        // Flipping the flag alone does nothing to the picture. The restart rebuilds the player
        // with or without the adjust filter and hardware decoding.
        boolean enabled = !isVividModeEnabled();
        vividModeEnabled = enabled;
        updateVividModeButton();
        hideSideMenu();
        Toast.makeText(
                this,
                enabled
                        ? "Ultra Color activado"
                        : "Ultra Color desactivado",
                Toast.LENGTH_SHORT
        ).show();
        restartVlcForVividMode();
    }

    private void restartVlcForVividMode() {
        cancelRemoteSeekPreview();
        boolean wasPaused = userPaused;
        // The position is kept only inside the resume window: a known length, past 15 s, and not
        // within 20 s of the end. Otherwise -1 is forced, so startVlcPlayback goes the
        // saved-position and prompt route.
        long resumePosition = -1L;
        if (vlc != null) {
            long length = vlc.getLength();
            long current = Math.max(0L, vlc.getTime());
            if (length <= 0L
                    || current <= RESUME_MIN_POSITION_MS
                    || current >= length - RESUME_END_GUARD_MS) {
                current = -1L;
            }
            resumePosition = current;
        }
        forcedStartPositionMs = resumePosition;
        startVlcPlayback();
        // startVlcPlayback always plays, so a paused video is paused again 900 ms after the
        // restart.
        if (wasPaused) {
            handler.postDelayed(() -> {
                if (vlc != null) {
                    vlc.pause();
                    userPaused = true;
                    if (playButton != null) {
                        playButton.setType(PlayerIconButton.PLAY);
                    }
                }
            }, 900L);
        }
    }

    private void showOverlay() {
        // While locked, any request to show controls shows only the closed lock.
        if (controlsLocked) {
            showLockedButtonOnly();
            return;
        }
        if (topOverlay != null) {
            topOverlay.setVisibility(View.VISIBLE);
        }
        controlsOverlay.setVisibility(View.VISIBLE);
        setMobileTouchControlsVisible(true);
        if (lockButton != null) {
            lockButton.setType(PlayerIconButton.LOCK_OPEN);
            lockButton.setVisibility(View.VISIBLE);
            lockButton.bringToFront();
        }
    }

    private boolean arePlayerControlsVisible() {
        // The lock button counts as a visible control only when unlocked. When locked, a Back
        // press on mobile closes the player, and a tap shows just the lock.
        return (topOverlay != null && topOverlay.getVisibility() == View.VISIBLE)
                || (controlsOverlay != null && controlsOverlay.getVisibility() == View.VISIBLE)
                || (brightnessOverlay != null && brightnessOverlay.getVisibility() == View.VISIBLE)
                || (volumeOverlay != null && volumeOverlay.getVisibility() == View.VISIBLE)
                || (lockButton != null && !controlsLocked && lockButton.getVisibility() == View.VISIBLE);
    }

    private void hidePlayerControls() {
        if (topOverlay != null) {
            topOverlay.setVisibility(View.GONE);
        }
        if (controlsOverlay != null) {
            controlsOverlay.setVisibility(View.GONE);
        }
        setMobileTouchControlsVisible(false);
        if (lockButton != null) {
            lockButton.setVisibility(View.GONE);
        }
        // The pending hide is dropped as well, since there is nothing left for it to hide.
        handler.removeCallbacks(hideOverlay);
    }

    private void setMobileTouchControlsVisible(boolean visible) {
        // The lock forces the sliders hidden even when visible is requested.
        int visibility = visible && !controlsLocked ? View.VISIBLE : View.GONE;
        if (brightnessOverlay != null) {
            brightnessOverlay.setVisibility(visibility);
        }
        if (volumeOverlay != null) {
            volumeOverlay.setVisibility(visibility);
        }
    }

    private void toggleControlsLock() {
        // Locking closes both panels and every control, leaving only the closed-lock icon, which
        // then hides after the usual delay. Unlocking shows everything again.
        controlsLocked = !controlsLocked;
        if (controlsLocked) {
            if (sideMenu != null) {
                sideMenu.setVisibility(View.GONE);
            }
            if (episodePanel != null) {
                episodePanel.setVisibility(View.GONE);
            }
            if (topOverlay != null) {
                topOverlay.setVisibility(View.GONE);
            }
            if (controlsOverlay != null) {
                controlsOverlay.setVisibility(View.GONE);
            }
            setMobileTouchControlsVisible(false);
            showLockedButtonOnly();
            scheduleOverlayHide();
        } else {
            if (lockButton != null) {
                lockButton.setType(PlayerIconButton.LOCK_OPEN);
            }
            showOverlay();
            scheduleOverlayHide();
        }
    }

    private void showLockedButtonOnly() {
        if (topOverlay != null) {
            topOverlay.setVisibility(View.GONE);
        }
        if (controlsOverlay != null) {
            controlsOverlay.setVisibility(View.GONE);
        }
        setMobileTouchControlsVisible(false);
        if (lockButton != null) {
            lockButton.setType(PlayerIconButton.LOCK_CLOSED);
            lockButton.setVisibility(View.VISIBLE);
            lockButton.bringToFront();
        }
    }

    private void toggleSideMenu() {
        if (sideMenu == null) {
            return;
        }
        if (sideMenu.getVisibility() == View.VISIBLE) {
            hideSideMenu();
            return;
        }
        showOverlay();
        sideMenu.setVisibility(View.VISIBLE);
        sideMenu.bringToFront();
        // Focus goes to the first entry so the remote can navigate the menu. The hide timer is
        // cancelled while it is open.
        if (sideMenu.getChildCount() > 0) {
            sideMenu.getChildAt(0).requestFocus();
        } else {
            sideMenu.requestFocus();
        }
        handler.removeCallbacks(hideOverlay);
    }

    private void hideSideMenu() {
        if (sideMenu != null) {
            sideMenu.setVisibility(View.GONE);
        }
        scheduleOverlayHide();
    }

    private void scheduleOverlayHide() {
        // Remove-then-post means only one hide is ever pending, counting from the latest call.
        handler.removeCallbacks(hideOverlay);
        handler.postDelayed(hideOverlay, OVERLAY_MS);
    }

    private boolean tryEnterPictureInPicture() {
        // Picture-in-picture is refused off mobile, below Android O, without a player, while
        // finishing, and for titles that XtreamClient.looksAdult flags.
        if (!DeviceMode.isMobile(this)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || vlc == null
                || XtreamClient.looksAdult(title)
                || isFinishing()) {
            return false;
        }
        hidePictureInPictureOverlays();
        try {
            // The flag is raised before the request so onPause, which can run during the
            // transition, does not pause. It is lowered again if the request fails or throws.
            enteringPictureInPicture = true;
            PictureInPictureParams params =
                    new PictureInPictureParams.Builder()
                            .setAspectRatio(new Rational(16, 9))
                            .build();
            boolean entered = enterPictureInPictureMode(params);
            if (!entered) {
                enteringPictureInPicture = false;
            }
            return entered;
        } catch (Throwable ignored) {
            enteringPictureInPicture = false;
            return false;
        }
    }

    private void hidePictureInPictureOverlays() {
        handler.removeCallbacks(hideOverlay);
        if (topOverlay != null) {
            topOverlay.setVisibility(View.GONE);
        }
        if (controlsOverlay != null) {
            controlsOverlay.setVisibility(View.GONE);
        }
        if (sideMenu != null) {
            sideMenu.setVisibility(View.GONE);
        }
        if (episodePanel != null) {
            episodePanel.setVisibility(View.GONE);
        }
        setMobileTouchControlsVisible(false);
        if (lockButton != null) {
            lockButton.setVisibility(View.GONE);
        }
        // The spinner is hidden only if loading had finished, so a stream still loading keeps its
        // indicator in the small window.
        if (progressBar != null && loadingHidden) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private boolean isInPipMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
    }

    private void closePlayerOrReturnHome() {
        // On mobile, when this activity is the last one in its task, a content screen is started
        // first so finishing does not leave the task empty.
        if (DeviceMode.isMobile(this) && isTaskRoot()) {
            startActivity(returnToContentIntent());
        }
        finish();
    }

    private Intent returnToContentIntent() {
        // The server, username and password are read from preferences, because the screen returned
        // to needs them to load its content.
        SharedPreferences preferences = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String returnScreen = getIntent().getStringExtra("return_screen");

        // Live content returns to ChannelsActivity with the live server. The others use
        // return_screen and the VOD server, copying every return_* extra back under its plain
        // name.
        if ("tv".equalsIgnoreCase(contentType)) {
            Intent intent = new Intent(this, ChannelsActivity.class);
            intent.putExtra("server", ServerPrefs.liveServer(preferences));
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            return intent;
        }
        if ("movie_detail".equals(returnScreen)) {
            Intent intent = new Intent(this, MovieDetailActivity.class);
            copyConnectionExtras(intent, ServerPrefs.vodServer(preferences), username, password);
            intent.putExtra("vod_id", getIntent().getStringExtra("return_vod_id"));
            intent.putExtra("title", getIntent().getStringExtra("return_title"));
            intent.putExtra("poster", getIntent().getStringExtra("return_poster"));
            intent.putExtra("extension", getIntent().getStringExtra("return_extension"));
            intent.putExtra("category", getIntent().getStringExtra("return_category"));
            intent.putExtra("favorite", getIntent().getBooleanExtra("return_favorite", false));
            intent.putExtra("rating", getIntent().getDoubleExtra("return_rating", 0.0));
            intent.putExtra("added", getIntent().getLongExtra("return_added", 0L));
            intent.putExtra("adult_unlocked", getIntent().getBooleanExtra("return_adult_unlocked", false));
            intent.putExtra("movie_adult", getIntent().getBooleanExtra("return_movie_adult", false));
            return intent;
        }
        if ("series_detail".equals(returnScreen)) {
            Intent intent = new Intent(this, EpisodesActivity.class);
            copyConnectionExtras(intent, ServerPrefs.vodServer(preferences), username, password);
            intent.putExtra("series_id", getIntent().getStringExtra("return_series_id"));
            intent.putExtra("title", getIntent().getStringExtra("return_title"));
            intent.putExtra("poster", getIntent().getStringExtra("return_poster"));
            intent.putExtra("category", getIntent().getStringExtra("return_category"));
            intent.putExtra("favorite", getIntent().getBooleanExtra("return_favorite", false));
            intent.putExtra("rating", getIntent().getDoubleExtra("return_rating", 0.0));
            intent.putExtra("added", getIntent().getLongExtra("return_added", 0L));
            intent.putExtra("adult_unlocked", getIntent().getBooleanExtra("return_adult_unlocked", false));
            intent.putExtra("series_adult", getIntent().getBooleanExtra("return_series_adult", false));
            return intent;
        }
        // Anything else falls back to the catalog, showing series for series content and movies
        // otherwise.
        Intent intent = new Intent(this, CatalogActivity.class);
        copyConnectionExtras(intent, ServerPrefs.vodServer(preferences), username, password);
        intent.putExtra("catalog_type", "series".equalsIgnoreCase(contentType) ? "series" : "movies");
        return intent;
    }

    private void copyConnectionExtras(Intent intent, String server, String username, String password) {
        intent.putExtra("server", server);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
    }

    private String displayTitle() {
        return title == null || title.trim().length() == 0 ? "Reproduciendo" : title;
    }

    private ArrayList<String> safeStringList(ArrayList<String> values) {
        // The intent's list is used as-is when present; only null is swapped for a new empty list.
        return values == null ? new ArrayList<String>() : values;
    }

    private String valueAt(ArrayList<String> values, int index) {
        // Out-of-range indices, including -1, and null entries both give "". Callers test length()
        // == 0 rather than null.
        if (values == null || index < 0 || index >= values.size()) {
            return "";
        }
        String value = values.get(index);
        return value == null ? "" : value;
    }

    private void playEpisodeFromPanel(int index) {
        String nextUrl = valueAt(episodeUrls, index);
        if (nextUrl.length() == 0) {
            Toast.makeText(this, "Episodio no disponible", Toast.LENGTH_SHORT).show();
            return;
        }
        // The outgoing episode is saved first, because the position key depends on streamUrl,
        // which changes on the next lines.
        savePlaybackPosition();
        currentEpisodeIndex = index;
        streamUrl = nextUrl;
        title = valueAt(episodeTitles, index);
        titleView.setText(displayTitle());
        // Refreshes the playing marker in the panel rows.
        if (episodeListView != null && episodeListView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) episodeListView.getAdapter()).notifyDataSetChanged();
        }
        // Every episode switch turns Ultra Color off, so the next episode starts without the
        // filter.
        vividModeEnabled = false;
        updateVividModeButton();
        hideEpisodePanel();
        startVlcPlayback();
    }

    private void playNextEpisode() {
        if (!hasEpisodePanel()) {
            return;
        }
        // An unknown index starts at episode 0. Past the last episode, a toast is shown instead.
        int next = currentEpisodeIndex < 0 ? 0 : currentEpisodeIndex + 1;
        if (next >= episodeUrls.size()) {
            Toast.makeText(this, "No hay mas episodios", Toast.LENGTH_SHORT).show();
            return;
        }
        playEpisodeFromPanel(next);
    }

    private String formatEpisodeDuration(String rawDuration) {
        String value = rawDuration == null ? "" : rawDuration.trim();
        // Blank or "0" shows "0m". Text that is not all digits is shown unchanged.
        if (value.length() == 0 || "0".equals(value)) {
            return "0m";
        }
        if (!value.matches("\\d+")) {
            return value;
        }
        long seconds;
        try {
            // A digit string too long for a long fails to parse and is treated as 0 seconds,
            // showing "0m".
            seconds = Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            seconds = 0L;
        }
        if (seconds <= 0L) {
            return "0m";
        }
        // Digits are seconds, floored to minutes with a minimum of 1. Examples: 30 gives "1m",
        // 3600 gives "1h", 5460 (91 minutes) gives "1h 31m".
        long totalMinutes = Math.max(1L, seconds / 60L);
        if (totalMinutes >= 60L) {
            long hours = totalMinutes / 60L;
            long minutes = totalMinutes % 60L;
            if (minutes == 0L) {
                return hours + "h";
            }
            return hours + "h " + minutes + "m";
        }
        return totalMinutes + "m";
    }

    private String formatTime(long ms) {
        // Hours appear only when non-zero. Example: 3,725,000 ms gives "1:02:05", and 65,000 ms
        // gives "01:05".
        long seconds = Math.max(0, ms / 1000);
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        }
        return String.format("%02d:%02d", m, s);
    }

    private boolean isCenterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private boolean shouldRemoteSeek(int keyCode) {
        // Because && binds tighter than ||, this reads: locked, or neither left nor right.
        if (controlsLocked
                || keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        if (isEpisodePanelVisible() || isSideMenuVisible()) {
            return false;
        }
        // Remote seek also needs focus to be outside the action row and the top bar, so those keep
        // their own left/right navigation.
        View focus = getCurrentFocus();
        if (focus instanceof PlayerActionButton) {
            return false;
        }
        return !isDescendantOf(topOverlay, focus);
    }

    private boolean isTopNavigationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_MENU;
    }

    private boolean handleTopNavigation(int keyCode) {
        // Swaps focus between the back and settings buttons. Each branch needs the other button to
        // exist.
        View focus = getCurrentFocus();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                && focus == settingsButton
                && backButton != null) {
            backButton.requestFocus();
            showOverlay();
            scheduleOverlayHide();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && focus == backButton
                && settingsButton != null) {
            settingsButton.requestFocus();
            showOverlay();
            scheduleOverlayHide();
            return true;
        }
        return false;
    }

    private boolean clickFocusedPlayerControl() {
        View focus = getCurrentFocus();
        // The root, the surface and the seek bar are not "clicked". A center press on them falls
        // through to togglePlayback.
        if (focus == null || focus == playerRoot || focus == surfaceView) {
            return false;
        }
        if (focus == seekBar) {
            return false;
        }
        // Only views inside a visible overlay or panel are clicked this way.
        if (!isDescendantOf(topOverlay, focus)
                && !isDescendantOf(controlsOverlay, focus)
                && !isDescendantOf(sideMenu, focus)
                && !isDescendantOf(episodePanel, focus)) {
            return false;
        }
        if (!focus.isClickable()) {
            return false;
        }
        focus.performClick();
        showOverlay();
        // After a click that leaves a panel open, the hide timer stays cancelled; otherwise it is
        // restarted.
        if (isSideMenuVisible() || isEpisodePanelVisible()) {
            handler.removeCallbacks(hideOverlay);
        } else {
            scheduleOverlayHide();
        }
        return true;
    }

    private boolean clickSelectedEpisodeFromPanel() {
        if (!isEpisodePanelVisible() || episodeListView == null) {
            return false;
        }
        View focus = getCurrentFocus();
        // Only applies while focus is in the episode list itself.
        if (focus != episodeListView && !isDescendantOf(episodeListView, focus)) {
            return false;
        }
        int selected = episodeListView.getSelectedItemPosition();
        // With no selection, the playing episode is used, or 0. It is then checked against the
        // adapter count before playing.
        if (selected < 0) {
            selected = currentEpisodeIndex >= 0 ? currentEpisodeIndex : 0;
        }
        if (selected < 0 || selected >= episodeListView.getCount()) {
            return false;
        }
        playEpisodeFromPanel(selected);
        return true;
    }

    private boolean focusFirstActionButton() {
        List<PlayerActionButton> buttons = actionButtons();
        if (buttons.size() == 0) {
            return false;
        }
        buttons.get(0).requestFocus();
        showOverlay();
        scheduleOverlayHide();
        return true;
    }

    private boolean moveActionFocus(int direction) {
        View focus = getCurrentFocus();
        if (!(focus instanceof PlayerActionButton)) {
            return false;
        }
        List<PlayerActionButton> buttons = actionButtons();
        int index = buttons.indexOf(focus);
        if (index < 0 || buttons.size() == 0) {
            return false;
        }
        // Wraps at both ends. Example: with 5 buttons, right from index 4 goes to 0, and left from
        // 0 goes to 4.
        int next = index + direction;
        if (next >= buttons.size()) {
            next = 0;
        } else if (next < 0) {
            next = buttons.size() - 1;
        }
        buttons.get(next).requestFocus();
        showOverlay();
        scheduleOverlayHide();
        return true;
    }

    private List<PlayerActionButton> actionButtons() {
        ArrayList<PlayerActionButton> buttons = new ArrayList<PlayerActionButton>();
        // The order matches the order the buttons were added to the bottom row, so wrap-around
        // follows what is on screen.
        addActionButton(buttons, subtitleButton);
        addActionButton(buttons, episodeButton);
        addActionButton(buttons, audioButton);
        addActionButton(buttons, nextButton);
        addActionButton(buttons, aspectButton);
        addActionButton(buttons, vividModeButton);
        addActionButton(buttons, speedButton);
        return buttons;
    }

    private void addActionButton(List<PlayerActionButton> buttons, PlayerActionButton button) {
        if (button != null && button.getVisibility() == View.VISIBLE) {
            buttons.add(button);
        }
    }

    private boolean isPlayerControlFocused() {
        View focus = getCurrentFocus();
        return isDescendantOf(topOverlay, focus)
                || isDescendantOf(controlsOverlay, focus)
                || isDescendantOf(sideMenu, focus)
                || isDescendantOf(episodePanel, focus);
    }

    private boolean isDescendantOf(View parent, View child) {
        // A hidden parent never counts, so focus left on a control inside a hidden overlay is
        // treated as focus elsewhere.
        if (parent == null || child == null || parent.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (parent == child) {
            return true;
        }
        android.view.ViewParent current = child.getParent();
        // Walks up the parent chain until it leaves the View hierarchy at the root.
        while (current instanceof View) {
            if (current == parent) {
                return true;
            }
            current = ((View) current).getParent();
        }
        return false;
    }

    private void focusMainControls() {
        // The seek bar is preferred. When it is disabled, as for live streams, focus goes to the
        // play button.
        if (seekBar != null && seekBar.isEnabled()) {
            seekBar.requestFocus();
            return;
        }
        if (playButton != null) {
            playButton.requestFocus();
        }
    }

    private void focusSettingsButton() {
        if (settingsButton != null) {
            settingsButton.requestFocus();
            return;
        }
        if (backButton != null) {
            backButton.requestFocus();
        }
    }

    private void onNewVideoLayout(
            final int width,
            final int height,
            final int visibleWidth,
            final int visibleHeight,
            final int sarNum,
            final int sarDen
    ) {
        // Called from the player through the listener proxy in VlcBridge.create. The fields and
        // views are touched only on the UI thread, hence runOnUiThread.
        runOnUiThread(() -> {
            videoWidth = width;
            videoHeight = height;
            visibleVideoWidth = visibleWidth;
            visibleVideoHeight = visibleHeight;
            videoSarNum = sarNum;
            videoSarDen = sarDen;
            updateVideoSurfaceLayout();
            maybeHideLoading();
        });
    }

    private void updateVideoSurfaceLayout() {
        if (surfaceView == null || playerRoot == null) {
            return;
        }
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        int containerWidth = playerRoot.getWidth();
        int containerHeight = playerRoot.getHeight();
        // Before the first layout the root has no size, so the display size stands in.
        if (containerWidth <= 0 || containerHeight <= 0) {
            containerWidth = getResources().getDisplayMetrics().widthPixels;
            containerHeight = getResources().getDisplayMetrics().heightPixels;
        }

        // The visible area is preferred over the coded size, and the sample aspect ratio widens or
        // narrows it. Example: 720x576 visible with SAR 16:15 gives 720 × 1.0667 / 576 ≈ 1.333.
        double sourceWidth = visibleVideoWidth > 0 ? visibleVideoWidth : videoWidth;
        double sourceHeight = visibleVideoHeight > 0 ? visibleVideoHeight : videoHeight;
        double pixelAspect = 1.0d;
        if (videoSarNum > 0 && videoSarDen > 0) {
            pixelAspect = (double) videoSarNum / (double) videoSarDen;
        }
        double sourceAspect = (sourceWidth * pixelAspect) / Math.max(1.0d, sourceHeight);
        // A forced aspect replaces the computed one, matching ASPECT_LABELS entries 1 to 3.
        if (aspectIndex == 1) {
            sourceAspect = 16.0d / 9.0d;
        } else if (aspectIndex == 2) {
            sourceAspect = 4.0d / 3.0d;
        } else if (aspectIndex == 3) {
            sourceAspect = 21.0d / 9.0d;
        }

        double containerAspect = containerWidth / (double) Math.max(1, containerHeight);
        int targetWidth;
        int targetHeight;
        // Fits inside the container without cropping. On 1920x1080 (1.778), a 1.333 source becomes
        // 1440x1080, and a forced 21:9 (2.333) becomes 1920x823.
        if (sourceAspect > containerAspect) {
            targetWidth = containerWidth;
            targetHeight = (int) Math.round(containerWidth / sourceAspect);
        } else {
            targetHeight = containerHeight;
            targetWidth = (int) Math.round(containerHeight * sourceAspect);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Layout params are reassigned only on change, so the layout listener that calls this
        // method does not keep requesting layouts.
        if (params.width != targetWidth
                || params.height != targetHeight
                || params.gravity != Gravity.CENTER) {
            params.width = Math.max(1, targetWidth);
            params.height = Math.max(1, targetHeight);
            params.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(params);
        }
        // The surface buffer is fixed to the coded video size; the view bounds set above decide
        // how it is scaled on screen.
        surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
    }

    private void copyVlcDiagnostics() {
        // Builds the report now and hands it to PlaybackDiagnostics.copy.
        PlaybackDiagnostics.copy(this, buildVlcDiagnostics());
    }

    private String buildVlcDiagnostics() {
        // The report holds the stream URL, player state, track lists, surface geometry and the
        // last error summary. The Ultra Color values are listed as the clamped strings that create
        // passes to VLC.
        StringBuilder report = new StringBuilder();
        report.append("LMZ IBO - diagnostico de reproduccion\n");
        PlaybackDiagnostics.appendDevice(report, this);
        PlaybackDiagnostics.appendPlayerConfiguration(
                report,
                this,
                contentType,
                vlc == null ? "ninguno" : "VLC interno",
                vlc == null ? "" : vlc.activeClassName(),
                getIntent().getStringExtra("player_fallback_reason")
        );
        report.append("Contenido: ").append(PlaybackDiagnostics.safe(contentType)).append("\n");
        report.append("Titulo: ").append(PlaybackDiagnostics.safe(displayTitle())).append("\n");
        report.append("URL: ").append(PlaybackDiagnostics.safe(streamUrl)).append("\n");
        report.append("Ultra Color VLC: ")
                .append(isVividModeEnabled() ? "activado" : "desactivado")
                .append("\n");
        if (isVividModeEnabled()) {
            SharedPreferences preferences =
                    getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
            report.append("Perfil Ultra Color VLC: ")
                    .append("sat=").append(ultraColorSaturation(preferences))
                    .append(" contrast=").append(ultraColorContrast(preferences))
                    .append(" brillo=").append(ultraColorBrightness(preferences))
                    .append(" gamma=").append(ultraColorGamma(preferences))
                    .append(" hw=software")
                    .append("\n");
        }
        if (vlc != null) {
            report.append("Reproduciendo: ").append(vlc.isPlaying()).append("\n");
            report.append("Tiempo: ").append(vlc.getTime()).append(" / ").append(vlc.getLength()).append("\n");
            report.append("Audio actual: ").append(vlc.currentTrack("getAudioTrack")).append("\n");
            report.append("Subtitulo actual: ").append(vlc.currentTrack("getSpuTrack")).append("\n");
            report.append("Pistas audio:\n").append(describeVlcTracks("getAudioTracks")).append("\n");
            report.append("Pistas subtitulo:\n").append(describeVlcTracks("getSpuTracks")).append("\n");
        }
        report.append("Video surface: ").append(videoWidth).append("x").append(videoHeight)
                .append(" visible=").append(visibleVideoWidth).append("x").append(visibleVideoHeight)
                .append("\n");
        report.append("Ultimo error: ").append(PlaybackDiagnostics.safe(vlcLastError));
        return report.toString();
    }

    private String describeVlcTracks(String method) {
        if (vlc == null) {
            return "sin reproductor";
        }
        List<TrackOption> tracks = vlc.getTracks(method);
        // An empty result also covers a failed reflective call, since getTracks then returns no
        // tracks.
        if (tracks.isEmpty()) {
            return "sin pistas detectadas";
        }
        StringBuilder out = new StringBuilder();
        for (TrackOption track : tracks) {
            out.append("  id=").append(track.id).append(" name=").append(track.name).append("\n");
        }
        return out.toString().trim();
    }

    private void showPlaybackError(Throwable error) {
        // The summary is kept so a diagnostics copy made after the dialog still shows the error.
        vlcLastError = PlaybackDiagnostics.errorSummary(error);
        progressBar.setVisibility(View.GONE);
        if (loadingText != null) {
            loadingText.setVisibility(View.GONE);
        }
        String detail = "";
        if (error != null) {
            String message = error.getMessage();
            detail = "\n\nDetalle: " + error.getClass().getSimpleName()
                    + (message == null || message.length() == 0 ? "" : " - " + message);
        }
        new AlertDialog.Builder(this)
                .setTitle("No se pudo reproducir")
                .setMessage("El reproductor VLC interno no pudo abrir este contenido." + detail)
                .setNegativeButton("Volver", (dialog, which) -> closePlayerOrReturnHome())
                .setPositiveButton("Reintentar", (dialog, which) -> startVlcPlayback())
                .show();
    }

    private void openFallback(String reason) {
        // The reason is shown and passed on as "player_fallback_reason", the same extra
        // buildVlcDiagnostics reads from its own intent.
        progressBar.setVisibility(View.GONE);
        Toast.makeText(
                this,
                reason + " Uso el reproductor interno.",
                Toast.LENGTH_LONG
        ).show();
        Intent intent = new Intent(this, VodPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("stream_url", streamUrl);
        intent.putExtra("content_type", contentType);
        intent.putExtra("player_fallback_reason", reason);
        startActivity(intent);
        finish();
    }

    /**
     * Receives the six numbers from VLC's layout event without the vout argument: coded size,
     * visible size, then sample aspect numerator and denominator.
     */
    private interface VideoLayoutCallback {
        void onNewVideoLayout(
                int width,
                int height,
                int visibleWidth,
                int visibleHeight,
                int sarNum,
                int sarDen
        );
    }

    /**
     * Immutable track entry. An empty or null name becomes "Pista " plus the id, so every menu row
     * has text.
     */
    private static final class TrackOption {
        final int id;
        final String name;

        TrackOption(int id, String name) {
            this.id = id;
            this.name = name == null || name.length() == 0
                    ? "Pista " + id
                    : name;
        }
    }

    /**
     * Draws its icon from the type constant: shapes for back, settings, play and pause; tinted
     * bitmaps for seek and lock. All of them turn to the accent color while focused.
     */
    private static final class PlayerIconButton extends View {
        static final int BACK = 1;
        static final int REWIND = 2;
        static final int FORWARD = 3;
        static final int PLAY = 4;
        static final int PAUSE = 5;
        static final int SETTINGS = 6;
        static final int LOCK_OPEN = 7;
        static final int LOCK_CLOSED = 8;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bitmapPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        private int type;
        private Bitmap iconBitmap;

        PlayerIconButton(Context context, int type) {
            super(context);
            this.type = type;
            // Only the seek and lock types load a bitmap at construction. Play, pause, back and
            // settings are drawn entirely with paths.
            if (type == REWIND) {
                iconBitmap = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.quantum_ic_replay_10_white_24
                );
            } else if (type == FORWARD) {
                iconBitmap = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.quantum_ic_forward_10_white_24
                );
            } else if (type == LOCK_OPEN) {
                iconBitmap = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.lmz_lock_open
                );
            } else if (type == LOCK_CLOSED) {
                iconBitmap = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.lmz_lock_closed
                );
            }
        }

        /**
         * Only the lock types load a new bitmap here. Switching between play and pause just
         * changes which shape onDraw draws.
         */
        void setType(int type) {
            this.type = type;
            if (type == LOCK_OPEN) {
                iconBitmap = BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.lmz_lock_open
                );
            } else if (type == LOCK_CLOSED) {
                iconBitmap = BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.lmz_lock_closed
                );
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            float size = Math.min(w, h);
            float cx = w / 2f;
            float cy = h / 2f;
            // Every call recomputes color and stroke from the current size, so the same button
            // scales with its layout.
            int color = hasFocus() ? Ui.ACCENT : Color.WHITE;
            paint.setColor(color);
            paint.setStrokeWidth(size * 0.065f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setColor(color);
            textPaint.setTypeface(Ui.FONT_REGULAR);
            textPaint.setTextAlign(Paint.Align.CENTER);

            if (type == BACK) {
                paint.setStrokeWidth(size * 0.105f);
                canvas.drawLine(w * 0.62f, h * 0.28f, w * 0.34f, h * 0.50f, paint);
                canvas.drawLine(w * 0.34f, h * 0.50f, w * 0.62f, h * 0.72f, paint);
                canvas.drawLine(w * 0.37f, h * 0.50f, w * 0.78f, h * 0.50f, paint);
                return;
            }
            if (type == SETTINGS) {
                float inner = size * 0.14f;
                float outer = size * 0.28f;
                paint.setStrokeWidth(size * 0.075f);
                for (int i = 0; i < 8; i++) {
                    double angle = (Math.PI * 2.0 * i) / 8.0;
                    canvas.drawLine(
                            cx + (float) Math.cos(angle) * outer,
                            cy + (float) Math.sin(angle) * outer,
                            cx + (float) Math.cos(angle) * size * 0.38f,
                            cy + (float) Math.sin(angle) * size * 0.38f,
                            paint
                    );
                }
                rect.set(cx - outer, cy - outer, cx + outer, cy + outer);
                canvas.drawOval(rect, paint);
                rect.set(cx - inner, cy - inner, cx + inner, cy + inner);
                canvas.drawOval(rect, paint);
                return;
            }
            if (type == PAUSE) {
                paint.setStyle(Paint.Style.FILL);
                float barWidth = size * 0.16f;
                float gap = size * 0.13f;
                rect.set(cx - gap - barWidth, cy - size * 0.29f, cx - gap, cy + size * 0.29f);
                canvas.drawRoundRect(rect, barWidth * 0.25f, barWidth * 0.25f, paint);
                rect.set(cx + gap, cy - size * 0.29f, cx + gap + barWidth, cy + size * 0.29f);
                canvas.drawRoundRect(rect, barWidth * 0.25f, barWidth * 0.25f, paint);
                return;
            }
            if (type == PLAY) {
                paint.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(cx - size * 0.18f, cy - size * 0.28f);
                path.lineTo(cx - size * 0.18f, cy + size * 0.28f);
                path.lineTo(cx + size * 0.30f, cy);
                path.close();
                canvas.drawPath(path, paint);
                return;
            }
            // SRC_IN recolors the bitmap's shape to the focus color while keeping its
            // transparency. The filter is cleared afterwards because the paint is reused.
            if ((type == REWIND || type == FORWARD || type == LOCK_OPEN || type == LOCK_CLOSED)
                    && iconBitmap != null) {
                float iconSize = size * 0.78f;
                rect.set(cx - iconSize / 2f, cy - iconSize / 2f, cx + iconSize / 2f, cy + iconSize / 2f);
                bitmapPaint.setColorFilter(
                        new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                );
                canvas.drawBitmap(iconBitmap, null, rect, bitmapPaint);
                bitmapPaint.setColorFilter(null);
                return;
            }
            // Fallback drawing when the bitmap icon could not be decoded
            float radius = size * 0.31f;
            rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // When no bitmap is available, the circular arrow, chevrons and "10" are drawn by
            // hand.
            if (type == REWIND) {
                canvas.drawArc(rect, 42f, 292f, false, paint);
                float chevronY = cy - size * 0.40f;
                float chevronSize = size * 0.15f;
                drawChevron(canvas, cx - size * 0.25f, chevronY, false, chevronSize);
                drawChevron(canvas, cx - size * 0.12f, chevronY, false, chevronSize);
            } else {
                canvas.drawArc(rect, 206f, 292f, false, paint);
                float chevronY = cy - size * 0.40f;
                float chevronSize = size * 0.15f;
                drawChevron(canvas, cx + size * 0.12f, chevronY, true, chevronSize);
                drawChevron(canvas, cx + size * 0.25f, chevronY, true, chevronSize);
            }
            textPaint.setTextSize(size * 0.34f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Vertically centers the text: subtracting half of ascent+descent from cy puts the
            // glyphs' middle on the center line.
            float textY = cy - (metrics.ascent + metrics.descent) / 2.0f;
            canvas.drawText("10", cx, textY, textPaint);
        }

        /**
         * Draws a two-stroke chevron whose tip is at (cx, cy), pointing right or left.
         */
        private void drawChevron(Canvas canvas, float cx, float cy, boolean right, float size) {
            if (right) {
                canvas.drawLine(cx - size, cy - size, cx, cy, paint);
                canvas.drawLine(cx, cy, cx - size, cy + size, paint);
            } else {
                canvas.drawLine(cx + size, cy - size, cx, cy, paint);
                canvas.drawLine(cx, cy, cx + size, cy + size, paint);
            }
        }
    }

    /**
     * Action button with a drawn icon in the upper part and a label along the bottom. The Ultra
     * Color type is colored by the active flag as well as by focus.
     */
    private static final class PlayerActionButton extends View {
        static final int SPEED = 1;
        static final int EPISODES = 2;
        static final int SUBTITLES = 3;
        static final int NEXT = 4;
        static final int ASPECT = 5;
        static final int AUDIO = 6;
        static final int VIVID = 7;

        private final int type;
        private String label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        private boolean active;

        PlayerActionButton(Context context, int type, String label) {
            super(context);
            this.type = type;
            this.label = label == null ? "" : label;
        }

        void setLabel(String label) {
            this.label = label == null ? "" : label;
            invalidate();
        }

        void setActive(boolean active) {
            this.active = active;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            // The Ultra Color icon shows accent when active, otherwise white when focused and grey
            // when not. Every other type is white, or accent when focused.
            int color = type == VIVID
                    ? (active
                    ? Ui.ACCENT
                    : (hasFocus() ? Color.WHITE : 0xFF8A8F96))
                    : (hasFocus() ? Ui.ACCENT : Color.WHITE);
            // The icon size is the smaller of 30% of the width and 42% of the height, and its
            // center sits near the top, leaving room for the label.
            float iconSize = Math.min(w * 0.30f, h * 0.42f);
            float cx = w / 2f;
            float cy = iconSize * 0.48f + h * 0.08f;
            paint.setColor(color);
            paint.setStrokeWidth(Math.max(2f, iconSize * 0.075f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            if (type == SPEED) {
                rect.set(
                        cx - iconSize * 0.45f,
                        cy - iconSize * 0.28f,
                        cx + iconSize * 0.45f,
                        cy + iconSize * 0.62f
                );
                canvas.drawArc(rect, 200f, 140f, false, paint);
                canvas.drawLine(
                        cx,
                        cy + iconSize * 0.22f,
                        cx + iconSize * 0.22f,
                        cy - iconSize * 0.10f,
                        paint
                );
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy + iconSize * 0.22f, iconSize * 0.055f, paint);
            } else if (type == EPISODES) {
                float sq = iconSize * 0.58f;
                drawRound(canvas, cx - iconSize * 0.48f, cy + iconSize * 0.05f, sq, iconSize * 0.34f);
                drawRound(canvas, cx - iconSize * 0.22f, cy - iconSize * 0.10f, sq, iconSize * 0.34f);
                drawRound(canvas, cx + iconSize * 0.04f, cy - iconSize * 0.25f, sq, iconSize * 0.34f);
            } else if (type == SUBTITLES) {
                rect.set(cx - iconSize * 0.52f, cy - iconSize * 0.32f, cx + iconSize * 0.52f, cy + iconSize * 0.36f);
                canvas.drawRoundRect(rect, iconSize * 0.08f, iconSize * 0.08f, paint);
                path.reset();
                path.moveTo(cx + iconSize * 0.10f, cy + iconSize * 0.36f);
                path.lineTo(cx + iconSize * 0.26f, cy + iconSize * 0.54f);
                path.lineTo(cx + iconSize * 0.24f, cy + iconSize * 0.36f);
                canvas.drawPath(path, paint);
                canvas.drawLine(cx - iconSize * 0.32f, cy - iconSize * 0.08f, cx - iconSize * 0.04f, cy - iconSize * 0.08f, paint);
                canvas.drawLine(cx + iconSize * 0.12f, cy - iconSize * 0.08f, cx + iconSize * 0.34f, cy - iconSize * 0.08f, paint);
                canvas.drawLine(cx - iconSize * 0.32f, cy + iconSize * 0.14f, cx + iconSize * 0.30f, cy + iconSize * 0.14f, paint);
            } else if (type == AUDIO) {
                path.reset();
                path.moveTo(cx - iconSize * 0.52f, cy - iconSize * 0.16f);
                path.lineTo(cx - iconSize * 0.30f, cy - iconSize * 0.16f);
                path.lineTo(cx - iconSize * 0.04f, cy - iconSize * 0.40f);
                path.lineTo(cx - iconSize * 0.04f, cy + iconSize * 0.40f);
                path.lineTo(cx - iconSize * 0.30f, cy + iconSize * 0.16f);
                path.lineTo(cx - iconSize * 0.52f, cy + iconSize * 0.16f);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                rect.set(cx - iconSize * 0.05f, cy - iconSize * 0.36f, cx + iconSize * 0.55f, cy + iconSize * 0.36f);
                canvas.drawArc(rect, -38f, 76f, false, paint);
                rect.set(cx + iconSize * 0.08f, cy - iconSize * 0.54f, cx + iconSize * 0.82f, cy + iconSize * 0.54f);
                canvas.drawArc(rect, -36f, 72f, false, paint);
            } else if (type == NEXT) {
                path.reset();
                float triangleSize = iconSize * 0.42f;
                path.moveTo(cx - iconSize * 0.36f, cy - triangleSize);
                path.lineTo(cx - iconSize * 0.36f, cy + triangleSize);
                path.lineTo(cx + iconSize * 0.30f, cy);
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawLine(cx + iconSize * 0.44f, cy - triangleSize, cx + iconSize * 0.44f, cy + triangleSize, paint);
            } else if (type == VIVID) {
                canvas.drawCircle(cx, cy, iconSize * 0.26f, paint);
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * 2.0 * i / 8.0;
                    float inner = iconSize * 0.42f;
                    float outer = iconSize * 0.56f;
                    canvas.drawLine(
                            cx + (float) Math.cos(angle) * inner,
                            cy + (float) Math.sin(angle) * inner,
                            cx + (float) Math.cos(angle) * outer,
                            cy + (float) Math.sin(angle) * outer,
                            paint
                    );
                }
            } else {
                rect.set(cx - iconSize * 0.4f, cy - iconSize * 0.30f, cx + iconSize * 0.4f, cy + iconSize * 0.30f);
                canvas.drawRoundRect(rect, iconSize * 0.04f, iconSize * 0.04f, paint);
            }

            textPaint.setColor(color);
            textPaint.setTypeface(Ui.FONT_MEDIUM);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The label starts at 19% of the height, at least 10, and shrinks 1 unit at a time
            // until it fits 92% of the width or reaches 8.
            float textSize = Math.max(10f, h * 0.19f);
            textPaint.setTextSize(textSize);
            // The Ultra Color button always measures and draws "Ultra Color", whatever label was
            // set.
            String actualLabel = type == VIVID ? "Ultra Color" : label;
            while (textSize > 8f && textPaint.measureText(actualLabel) > w * 0.92f) {
                textSize -= 1f;
                textPaint.setTextSize(textSize);
            }
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float y = h - Ui.dp(getContext(), 5) - metrics.descent;
            if (type == VIVID) {
                drawVividLabel(canvas, cx, y, w);
            } else {
                canvas.drawText(label, cx, y, textPaint);
            }
        }

        private void drawRound(Canvas canvas, float left, float top, float width, float height) {
            rect.set(left, top, left + width, top + height);
            canvas.drawRoundRect(rect, width * 0.06f, width * 0.06f, paint);
        }

        /**
         * Draws "Ultra" and "Color" side by side, each in its own color when active and both grey
         * otherwise. Alignment is switched to LEFT to place the two words, then restored to CENTER
         * for the shared paint.
         */
        private void drawVividLabel(Canvas canvas, float cx, float y, int w) {
            String first = "Ultra";
            String second = "Color";
            float spaceWidth = textPaint.measureText(" ");
            float total = textPaint.measureText(first) + spaceWidth + textPaint.measureText(second);
            float left = cx - total / 2f;
            int inactiveColor = hasFocus() ? 0xFFD5D8DD : 0xFF8A8F96;

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(active ? 0xFFFF2D2D : inactiveColor);
            canvas.drawText(first, left, y, textPaint);
            textPaint.setColor(active ? 0xFF22C55E : inactiveColor);
            canvas.drawText(second, left + textPaint.measureText(first) + spaceWidth, y, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    // Drives libVLC through reflection so the app still runs when the library is absent.
    private static final class VlcBridge {
        /**
         * The native library, player and video-output objects are held as plain Objects. Every
         * call on them goes by method name, so no libVLC type appears in this code.
         */
        private final Object libVlc;
        private final Object mediaPlayer;
        private final Object vout;

        private VlcBridge(Object libVlc, Object mediaPlayer, Object vout) {
            this.libVlc = libVlc;
            this.mediaPlayer = mediaPlayer;
            this.vout = vout;
        }

        static VlcBridge create(
                Activity activity,
                SurfaceView surfaceView,
                String url,
                int bufferMs,
                boolean vividModeEnabled,
                VideoLayoutCallback videoLayoutCallback
        ) throws Exception {
            // These lookups fail first when libVLC is missing. The ClassNotFoundException then
            // reaches startVlcPlayback, which opens the fallback player.
            Class<?> libVlcClass = Class.forName("org.videolan.libvlc.LibVLC");
            Class<?> mediaClass = Class.forName("org.videolan.libvlc.Media");
            Class<?> mediaPlayerClass = Class.forName("org.videolan.libvlc.MediaPlayer");
            Class<?> iLibVlcClass = Class.forName("org.videolan.libvlc.interfaces.ILibVLC");
            Class<?> iMediaClass = Class.forName("org.videolan.libvlc.interfaces.IMedia");
            Class<?> iVoutClass = Class.forName("org.videolan.libvlc.interfaces.IVLCVout");
            Class<?> layoutListenerClass = Class.forName(
                    "org.videolan.libvlc.interfaces.IVLCVout$OnNewVideoLayoutListener"
            );

            ArrayList<String> options = new ArrayList<String>();
            SharedPreferences preferences = activity.getSharedPreferences(
                    "lmz_iptv_config",
                    MODE_PRIVATE
            );
            // The same caching time applies to network, live and file sources, and dropped HTTP
            // connections are reconnected.
            options.add("--network-caching=" + bufferMs);
            options.add("--live-caching=" + bufferMs);
            options.add("--file-caching=" + bufferMs);
            options.add("--http-reconnect");
            // Ultra Color turns hardware decoding off and adds VLC's adjust filter with the four
            // clamped values.
            options.add(vividModeEnabled ? "--avcodec-hw=none" : "--avcodec-hw=any");
            if (vividModeEnabled) {
                String vividSaturation = ultraColorSaturation(preferences);
                String vividContrast = ultraColorContrast(preferences);
                String vividBrightness = ultraColorBrightness(preferences);
                String vividGamma = ultraColorGamma(preferences);
                options.add("--video-filter=adjust");
                options.add("--saturation=" + vividSaturation);
                options.add("--contrast=" + vividContrast);
                options.add("--brightness=" + vividBrightness);
                options.add("--gamma=" + vividGamma);
            }
            // Subtitle size and color are LibVLC options, fixed for this instance, which is why a
            // style change recreates the player.
            options.add("--freetype-fontsize=" + subtitleFontSizeOption(subtitleFontSizePref(preferences)));
            options.add("--freetype-color=" + subtitleColorOption(preferences.getString(PREF_SUBTITLE_COLOR, SUBTITLE_COLOR_WHITE)));
            options.add("--freetype-outline-color=0");
            options.add("--freetype-outline-thickness=2");

            Object libVlc = libVlcClass
                    .getConstructor(Context.class, List.class)
                    .newInstance(activity.getApplicationContext(), options);
            Object player = mediaPlayerClass
                    .getConstructor(iLibVlcClass)
                    .newInstance(libVlc);
            Object vout = mediaPlayerClass
                    .getMethod("getVLCVout")
                    .invoke(player);

            // A dynamic proxy implements VLC's layout listener without a compile-time dependency.
            // Only onNewVideoLayout with at least seven arguments is forwarded, skipping the first
            // argument. Every call returns null.
            Object layoutListener = Proxy.newProxyInstance(
                    layoutListenerClass.getClassLoader(),
                    new Class<?>[]{layoutListenerClass},
                    (proxy, method, args) -> {
                        if ("onNewVideoLayout".equals(method.getName())
                                && args != null
                                && args.length >= 7
                                && videoLayoutCallback != null) {
                            videoLayoutCallback.onNewVideoLayout(
                                    number(args[1]),
                                    number(args[2]),
                                    number(args[3]),
                                    number(args[4]),
                                    number(args[5]),
                                    number(args[6])
                            );
                        }
                        return null;
                    }
            );

            // The surface and the listener must be attached before playback so frames and layout
            // events reach this activity.
            iVoutClass.getMethod("setVideoView", SurfaceView.class)
                    .invoke(vout, surfaceView);
            iVoutClass.getMethod("attachViews", layoutListenerClass)
                    .invoke(vout, layoutListener);
            // Methods called through invokeOptional may be absent; a missing one is skipped
            // without error.
            invokeOptional(
                    vout,
                    "setWindowSize",
                    new Class<?>[]{int.class, int.class},
                    activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels
            );

            // The media repeats the caching, reconnect and Ultra Color settings as per-media
            // options, alongside the LibVLC-wide ones.
            Object media = mediaClass
                    .getConstructor(iLibVlcClass, Uri.class)
                    .newInstance(libVlc, Uri.parse(url));
            // Hardware decoding for this media is on unless Ultra Color is active.
            invokeOptional(media, "setHWDecoderEnabled", new Class<?>[]{boolean.class, boolean.class}, !vividModeEnabled, false);
            invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":network-caching=" + bufferMs);
            invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":live-caching=" + bufferMs);
            invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":file-caching=" + bufferMs);
            invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":http-reconnect");
            invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":clock-jitter=0");
            invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":clock-synchro=0");
            if (vividModeEnabled) {
                String vividSaturation = ultraColorSaturation(preferences);
                String vividContrast = ultraColorContrast(preferences);
                String vividBrightness = ultraColorBrightness(preferences);
                String vividGamma = ultraColorGamma(preferences);
                invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":avcodec-hw=none");
                invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":video-filter=adjust");
                invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":saturation=" + vividSaturation);
                invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":contrast=" + vividContrast);
                invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":brightness=" + vividBrightness);
                invokeOptional(media, "addOption", new Class<?>[]{String.class}, ":gamma=" + vividGamma);
            }
            mediaPlayerClass.getMethod("setMedia", iMediaClass)
                    .invoke(player, media);
            // The local media handle is released once it has been handed to the player.
            invokeOptional(media, "release", new Class<?>[0]);
            return new VlcBridge(libVlc, player, vout);
        }

        void play() {
            // Every wrapper goes through invokeNoThrow. A failed call returns null, which makes
            // isPlaying false, getLength and getTime 0, and turns setters into silent no-ops.
            invokeNoThrow(mediaPlayer, "play");
        }

        void pause() {
            invokeNoThrow(mediaPlayer, "pause");
        }

        boolean isPlaying() {
            Object value = invokeNoThrow(mediaPlayer, "isPlaying");
            return value instanceof Boolean && ((Boolean) value).booleanValue();
        }

        long getLength() {
            return longValue(invokeNoThrow(mediaPlayer, "getLength"));
        }

        long getTime() {
            return longValue(invokeNoThrow(mediaPlayer, "getTime"));
        }

        void setTime(long ms) {
            invokeNoThrow(mediaPlayer, "setTime", new Class<?>[]{long.class}, ms);
        }

        void setAspectRatio(String value) {
            invokeNoThrow(mediaPlayer, "setAspectRatio", new Class<?>[]{String.class}, value);
            // Choosing Auto also sets the scale to 0.
            if (value == null) {
                invokeNoThrow(mediaPlayer, "setScale", new Class<?>[]{float.class}, Float.valueOf(0f));
            }
        }

        void setRate(float value) {
            invokeNoThrow(mediaPlayer, "setRate", new Class<?>[]{float.class}, Float.valueOf(value));
        }

        void setWindowSize(int width, int height) {
            if (vout != null) {
                invokeNoThrow(
                        vout,
                        "setWindowSize",
                        new Class<?>[]{int.class, int.class},
                        Integer.valueOf(width),
                        Integer.valueOf(height)
                );
            }
        }

        List<TrackOption> getTracks(String method) {
            ArrayList<TrackOption> tracks = new ArrayList<TrackOption>();
            Object value = invokeNoThrow(mediaPlayer, method);
            // A result that is not an array gives an empty list.
            if (value == null || !value.getClass().isArray()) {
                return tracks;
            }
            int count = Array.getLength(value);
            for (int i = 0; i < count; i++) {
                Object track = Array.get(value, i);
                if (track == null) {
                    continue;
                }
                // The id is read from an "id" or "mId" field, falling back to the array index. The
                // name comes from "name" or "mName".
                int id = readInt(track, i, "id", "mId");
                String name = readString(track, "name", "mName");
                tracks.add(new TrackOption(id, name));
            }
            return tracks;
        }

        void setTrack(String method, int trackId) {
            invokeNoThrow(mediaPlayer, method, new Class<?>[]{int.class}, Integer.valueOf(trackId));
        }

        int currentTrack(String method) {
            Object value = invokeNoThrow(mediaPlayer, method);
            // Integer.MIN_VALUE means "could not read". Callers use it to tell that apart from -1,
            // which means subtitles are off.
            return value instanceof Number ? ((Number) value).intValue() : Integer.MIN_VALUE;
        }

        String activeClassName() {
            return mediaPlayer == null ? "" : mediaPlayer.getClass().getName();
        }

        void release() {
            // Teardown order: stop, detach views from player and output, then release the player
            // before LibVLC itself. Each step ignores its own failure so the rest still run.
            invokeNoThrow(mediaPlayer, "stop");
            invokeNoThrow(mediaPlayer, "detachViews");
            if (vout != null) {
                invokeNoThrow(vout, "detachViews");
            }
            invokeNoThrow(mediaPlayer, "release");
            invokeNoThrow(libVlc, "release");
        }

        private static Object invokeNoThrow(Object target, String method) {
            return invokeNoThrow(target, method, new Class<?>[0]);
        }

        /**
         * Looks up a public method, including inherited ones, with exactly these parameter types.
         * Boxed arguments satisfy primitive parameters. Any failure in lookup or in the call
         * itself yields null.
         */
        private static Object invokeNoThrow(Object target, String method, Class<?>[] types, Object... args) {
            try {
                Method m = target.getClass().getMethod(method, types);
                return m.invoke(target, args);
            } catch (Throwable ignored) {
                return null;
            }
        }

        private static void invokeOptional(Object target, String method, Class<?>[] types, Object... args) {
            invokeNoThrow(target, method, types, args);
        }

        private static long longValue(Object value) {
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        }

        private static int number(Object value) {
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }

        private static int readInt(Object target, int fallback, String... names) {
            Object value = readField(target, names);
            return value instanceof Number ? ((Number) value).intValue() : fallback;
        }

        private static String readString(Object target, String... names) {
            Object value = readField(target, names);
            return value == null ? "" : String.valueOf(value);
        }

        /**
         * Each name is tried first as a public field, including inherited, then as a field
         * declared on the object's own class, made accessible. The first name that reads wins.
         */
        private static Object readField(Object target, String... names) {
            for (String name : names) {
                try {
                    Field field = target.getClass().getField(name);
                    return field.get(target);
                } catch (Throwable ignored) {
                }
                try {
                    Field field = target.getClass().getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    /**
     * Vertical slider from 0 at the bottom to 100 at the top. It reports every touch position to
     * one listener.
     */
    private static final class PlayerVerticalSlider extends View {
        interface OnProgressChanged {
            void onChanged(int progress);
        }

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private int progress = 50;
        private OnProgressChanged listener;

        PlayerVerticalSlider(Context context) {
            super(context);
            setClickable(true);
        }

        void setProgress(int value) {
            // Values are clamped to 0..100, so callers can pass unclamped numbers.
            progress = Math.max(0, Math.min(100, value));
            invalidate();
        }

        void setOnProgressChanged(OnProgressChanged listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            float trackWidth = Math.max(8f, w * 0.16f);
            float cx = w / 2f;
            float pad = trackWidth / 2f;
            // Converts progress to a y coordinate: 100 is the top edge and 0 the bottom. The
            // filled part runs from the knob down.
            float knobY = (1f - progress / 100f) * h;

            rect.set(cx - pad, 0f, cx + pad, h);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x88FFFFFF);
            canvas.drawRoundRect(rect, pad, pad, paint);

            rect.set(cx - pad, knobY, cx + pad, h);
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(rect, pad, pad, paint);

            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, knobY, Math.max(10f, w * 0.20f), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                // The touch y is clamped to the view, then inverted into percent. Example: height
                // 200 and y 50 give 75.
                float y = Math.max(0f, Math.min(getHeight(), event.getY()));
                setProgress(Math.round(100f * (1f - (y / Math.max(1f, getHeight())))));
                // The listener fires on down, move and up, so brightness and volume follow the
                // finger continuously.
                if (listener != null) {
                    listener.onChanged(progress);
                }
                return true;
            }
            // All touch actions are consumed so the tap handler on the root never sees drags on
            // the slider.
            return true;
        }
    }

    private final class EpisodeOverlayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Only rows that have both a title and a URL are shown; extra entries in either list
            // are dropped.
            return Math.min(episodeTitles.size(), episodeUrls.size());
        }

        @Override
        public String getItem(int position) {
            return valueAt(episodeTitles, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are built once and reused. The Holder in the tag keeps the four child views so
            // rebinding avoids lookups.
            if (convertView == null) {
                LinearLayout row = new LinearLayout(VlcPlayerActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(VlcPlayerActivity.this, 12), 0, Ui.dp(VlcPlayerActivity.this, 12));
                row.setMinimumHeight(Ui.dp(VlcPlayerActivity.this, 144));

                ImageView image = new ImageView(VlcPlayerActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        Ui.dp(VlcPlayerActivity.this, 250),
                        Ui.dp(VlcPlayerActivity.this, 108)
                );
                imageParams.setMargins(0, 0, Ui.dp(VlcPlayerActivity.this, 20), 0);
                row.addView(image, imageParams);

                LinearLayout textColumn = new LinearLayout(VlcPlayerActivity.this);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setGravity(Gravity.CENTER_VERTICAL);

                TextView name = new TextView(VlcPlayerActivity.this);
                name.setTextColor(Ui.TEXT);
                name.setTextSize(21);
                name.setTypeface(Ui.FONT_MEDIUM);
                name.setSingleLine(false);
                textColumn.addView(name);

                TextView durationView = new TextView(VlcPlayerActivity.this);
                durationView.setTextColor(Ui.TEXT);
                durationView.setTextSize(15);
                durationView.setTypeface(Ui.FONT_MEDIUM);
                durationView.setPadding(0, Ui.dp(VlcPlayerActivity.this, 7), 0, Ui.dp(VlcPlayerActivity.this, 4));
                textColumn.addView(durationView);

                TextView plot = new TextView(VlcPlayerActivity.this);
                plot.setTextColor(Ui.TEXT_MUTED);
                plot.setTextSize(17);
                plot.setMaxLines(2);
                plot.setSingleLine(false);
                textColumn.addView(plot);

                row.addView(textColumn, new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                ));
                holder = new Holder(image, name, durationView, plot);
                row.setTag(holder);
                convertView = row;
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The playing episode gets a "> " prefix and an accent border. Other rows have a
            // transparent background.
            boolean selected = position == currentEpisodeIndex;
            holder.name.setText((selected ? "> " : "") + valueAt(episodeTitles, position));
            holder.duration.setText(formatEpisodeDuration(valueAt(episodeDurations, position)));
            holder.plot.setText(valueAt(episodePlots, position));
            // The backdrop URL goes through Artwork.backdrop with the app preferences, and the
            // placeholder shows until or unless an image loads.
            ImageLoader.load(
                    holder.image,
                    Artwork.backdrop(
                            getSharedPreferences("lmz_iptv_config", MODE_PRIVATE),
                            valueAt(episodeImages, position)
                    ),
                    R.drawable.like_backdrop_placeholder
            );
            convertView.setBackground(Ui.rounded(
                    selected ? 0x33333333 : Color.TRANSPARENT,
                    Ui.dp(VlcPlayerActivity.this, 4),
                    selected ? Ui.ACCENT : Color.TRANSPARENT
            ));
            return convertView;
        }

        private final class Holder {
            final ImageView image;
            final TextView name;
            final TextView duration;
            final TextView plot;

            Holder(ImageView image, TextView name, TextView duration, TextView plot) {
                this.image = image;
                this.name = name;
                this.duration = duration;
                this.plot = plot;
            }
        }
    }
}

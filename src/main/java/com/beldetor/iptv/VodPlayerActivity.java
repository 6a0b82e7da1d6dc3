/*
 * Plays a URL from intent extras full-screen in ExoPlayer, under overlays driven by both touch and
 * D-pad keys. onCreate reads the extras, buildContent builds every view and wires remote focus,
 * configurePlayer creates the player and its listeners, and startPlayback loads the item and
 * starts a once-a-second progressTick that refreshes the seek bar and periodically saves the
 * position. At the first STATE_READY a stored or forced start position is applied, possibly after
 * a resume prompt, and at the end of a series episode the next queued one starts if present. All
 * timers share one main-thread handler, and hideOverlay hides the controls after each idle period.
 */
package com.beldetor.iptv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VodPlayerActivity extends ScaledActivity {
    /**
     * Rewind step in milliseconds; seekByButton receives it negated, and the status text there
     * shows a fixed "10s", so the two must be kept in step.
     */
    private static final int SEEK_BACK_MS = 10000;
    /**
     * Idle time before hideOverlay runs; every scheduleOverlayHide call cancels the pending hide
     * and starts this full delay again.
     */
    private static final int OVERLAY_MS = 4500;
    private static final int SEEK_FORWARD_MS = 10000;
    /**
     * Indexed by aspectIndex. Index 0 follows the video's own ratio, and indexes 1 to 3 force the
     * ratio named by the label in updateVideoSurfaceLayout, which tests the index rather than the
     * text.
     */
    private static final String[] ASPECT_LABELS = new String[]{"Auto", "16:9", "4:3", "21:9"};
    /**
     * Parallel to SPEED_LABELS; both are indexed by speedIndex, so the two arrays must keep the
     * same length and order.
     */
    private static final float[] SPEED_VALUES = new float[]{1.0f, 1.25f, 1.5f, 2.0f};
    private static final String[] SPEED_LABELS = new String[]{"1x", "1.25x", "1.5x", "2x"};
    /**
     * Minimum wall-clock gap between the periodic saves that updateProgress triggers through
     * maybeSavePlaybackPosition.
     */
    private static final long POSITION_SAVE_INTERVAL_MS = 5000L;
    /**
     * Positions under 15 s are never stored or resumed. A save below this mark leaves a stored
     * one alone.
     */
    private static final long RESUME_MIN_POSITION_MS = 15000L;
    /**
     * Positions within 90 s of a known end count as finished: they are not stored, the stored key
     * is removed, and no resume is offered. Example: on a 2,700,000 ms item, saving stops from
     * 2,610,000 ms on.
     */
    private static final long RESUME_END_GUARD_MS = 90000L;

    private SurfaceView surfaceView;
    private ProgressBar progressBar;
    private TextView loadingText;
    /**
     * Icon buttons are the canvas-drawn LmzPlayerIconButton views defined near the end of this
     * class; playButton switches between PLAY and PAUSE through setType.
     */
    private LmzPlayerIconButton rewindButton;
    private LmzPlayerIconButton playButton;
    private LmzPlayerIconButton forwardButton;
    private TextView titleView;
    private TextView engineLabel;
    private TextView statusView;
    private TextView timeView;
    private TextView durationView;
    /**
     * Created in buildContent; episodeButton and nextButton stay null unless hasEpisodePanel is
     * true, and actionButtons skips null entries when building the focus ring.
     */
    private LmzPlayerActionButton subtitleButton;
    private LmzPlayerActionButton episodeButton;
    private LmzPlayerActionButton audioButton;
    private LmzPlayerActionButton nextButton;
    private LmzPlayerActionButton aspectButton;
    private LmzPlayerActionButton speedButton;
    private LmzPlayerIconButton backButton;
    private LmzPlayerIconButton lockButton;
    /**
     * Range 0 to 1000, a per-mille of the duration; every conversion to milliseconds multiplies by
     * the duration and divides by 1000.
     */
    private SeekBar seekBar;

    /**
     * Holds the back button and title; isDescendantOf tests against it decide where D-pad moves
     * and center presses go.
     */
    private LinearLayout topOverlay;
    private LinearLayout controlsOverlay;
    /**
     * The two side overlays, their sliders, the volume icon and lockButton exist only when
     * addMobileTouchControls ran; elsewhere they stay null and each use checks for null.
     */
    private LinearLayout brightnessOverlay;
    private LinearLayout volumeOverlay;
    private LmzVerticalSlider brightnessSlider;
    private LmzVerticalSlider volumeSlider;
    private ImageView volumeIcon;
    private FrameLayout playerRoot;
    /**
     * Right-side list of episodes; hidden by default and brought to the front by
     * toggleEpisodePanel.
     */
    private LinearLayout episodePanel;
    private ListView episodeListView;
    /**
     * Built in configurePlayer and set to null after release in onDestroy or
     * finishFromBackgroundLeave, so methods reached from callbacks test it for null first.
     */
    private ExoPlayer exoPlayer;
    /**
     * Main-thread handler shared by the overlay timer, progressTick, delayed seek refreshes and
     * auto-advance; removeCallbacksAndMessages(null) on teardown clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hides every overlay element but not the episode panel; posted by scheduleOverlayHide and
     * removed while a seek preview or the episode panel is active.
     */
    private final Runnable hideOverlay = new Runnable() {
        @Override
        public void run() {
            if (engineLabel != null) {
                engineLabel.setVisibility(View.GONE);
            }
            if (backButton != null) {
                backButton.setVisibility(View.GONE);
            }
            if (topOverlay != null) {
                topOverlay.setVisibility(View.GONE);
            }
            if (controlsOverlay != null) {
                controlsOverlay.setVisibility(View.GONE);
            }
            // Passing false hides both side sliders regardless of the lock state.
            setMobileTouchControlsVisible(false);
            if (lockButton != null) {
                lockButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Reposts itself each second until the handler is cleared; startPlayback removes any pending
     * copy before posting, so only one chain runs per item.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The one-second period also paces maybeSavePlaybackPosition, which then throttles
            // writes to POSITION_SAVE_INTERVAL_MS.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Current item URL; playEpisodeFromQueue replaces it, and it is part of the key the playback
     * position is stored under.
     */
    private String streamUrl;
    private String title;
    /**
     * Compared case-insensitively with "series" and "tv": "series" enables the episode panel,
     * auto-advance and series resume data, and "tv" turns off position memory.
     */
    private String contentType;
    /**
     * When non-blank, the error dialog's neutral button opens this page instead of an external
     * player.
     */
    private String fallbackWebUrl;
    private String httpUserAgent;
    private String httpReferer;
    /**
     * When true, configurePlayer routes loading through CaelumPngTsDataSource and startPlayback
     * declares the item as an HLS playlist.
     */
    private boolean caelumHlsPngTs;

    /**
     * True while the user moves the seek bar; updateProgress returns early so the periodic tick
     * does not overwrite the previewed time.
     */
    private boolean trackingSeek;
    private String episodePanelTitle;
    /**
     * Parallel lists from the intent, indexed by episode position; the panel lists the shorter of
     * titles and URLs, and valueAt turns missing or null entries into empty strings.
     */
    private ArrayList<String> episodeTitles = new ArrayList<>();
    private ArrayList<String> episodeUrls = new ArrayList<>();
    private ArrayList<String> episodeImages = new ArrayList<>();
    private ArrayList<String> episodePlots = new ArrayList<>();
    private ArrayList<String> episodeDurations = new ArrayList<>();
    /**
     * -1 when the intent gave no index; auto-advance and the next button then target the first
     * episode, index 0.
     */
    private int currentEpisodeIndex = -1;
    /**
     * Set by showPlayerError to block repeat dialogs and stop onResume from restarting playback;
     * startPlayback clears it on retry.
     */
    private boolean showingError;
    /**
     * Records an explicit pause so onResume and bar seeks without resume do not restart what the
     * user stopped.
     */
    private boolean userPaused;
    /**
     * Blocks a second auto-advance while the delayed one is pending, since STATE_ENDED may be
     * reported again; playEpisodeFromQueue clears it.
     */
    private boolean autoAdvancingEpisode;
    /**
     * Keeps a repeated STATE_READY from opening a second resume dialog while one is shown.
     */
    private boolean resumePromptShowing;
    /**
     * Wall-clock time of the last periodic save; zero makes the next tick save.
     */
    private long lastPositionSaveAt;
    /**
     * True when the start position came from the intent; such a position is seeked to directly,
     * without the resume prompt.
     */
    private boolean pendingStartForced;
    /**
     * Start position waiting for STATE_READY, when the duration is known for the end guard; zeroed
     * once applied or declined.
     */
    private long pendingStartPositionMs;
    /**
     * Makes applyPendingStartPosition act once per item even though STATE_READY recurs after every
     * buffering pause.
     */
    private boolean startPositionApplied;
    /**
     * Seek-bar value from 0 to 1000 chosen but not yet committed, or -1; repeated key presses step
     * from it rather than from the bar, and commits prefer it.
     */
    private int pendingSeekProgress = -1;
    /**
     * From the start_position_ms extra; the first resolveStartPosition consumes it and resets it
     * to -1, so a retry or a later episode uses the stored position instead.
     */
    private long forcedStartPositionMs = -1L;
    /**
     * Index into ASPECT_LABELS, advanced by cycleAspect; 0 is the automatic mode.
     */
    private int aspectIndex;
    private int speedIndex;
    /**
     * Last size reported by onVideoSizeChanged; zero until then, which makes the automatic aspect
     * fall back to the root's own ratio.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * While true, showOverlay and touches show only the lock button, and D-pad seeks are refused.
     */
    private boolean controlsLocked;
    private AudioManager audioManager;
    /**
     * Starts at 1 so the volume arithmetic never divides by zero, even if the audio manager is
     * unavailable.
     */
    private int maxMusicVolume = 1;

    /**
     * Latest values reported by the player listeners; they only feed the text built by
     * buildVodDiagnostics and never affect playback.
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
     * Receives the time of each short tap in handleTouch and reports when its tap sequence is
     * complete.
     */
    private final HiddenDiagnosticsGesture hiddenDiagnosticsGesture = new HiddenDiagnosticsGesture();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so the window setup comes before
        // buildContent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        streamUrl = getIntent().getStringExtra("stream_url");
        title = getIntent().getStringExtra("title");
        contentType = getIntent().getStringExtra("content_type");
        fallbackWebUrl = getIntent().getStringExtra("fallback_web_url");
        httpUserAgent = getIntent().getStringExtra("http_user_agent");
        httpReferer = getIntent().getStringExtra("http_referer");
        caelumHlsPngTs = getIntent().getBooleanExtra("caelum_hls_png_ts", false);
        forcedStartPositionMs = getIntent().getLongExtra("start_position_ms", -1L);
        episodePanelTitle = getIntent().getStringExtra("episode_panel_title");
        currentEpisodeIndex = getIntent().getIntExtra("episode_index", -1);
        // safeStringList replaces a missing extra with an empty list, so later code can call
        // size() without a null check.
        episodeTitles = safeStringList(getIntent().getStringArrayListExtra("episode_titles"));
        episodeUrls = safeStringList(getIntent().getStringArrayListExtra("episode_urls"));
        episodeImages = safeStringList(getIntent().getStringArrayListExtra("episode_images"));
        episodePlots = safeStringList(getIntent().getStringArrayListExtra("episode_plots"));
        episodeDurations = safeStringList(getIntent().getStringArrayListExtra("episode_durations"));

        // Without a URL there is nothing to play, so the activity closes before any view or player
        // exists; the lifecycle methods check exoPlayer for null for this path.
        if (streamUrl == null || streamUrl.length() == 0) {
            finish();
            return;
        }

        // Views must exist first because configurePlayer attaches the player to surfaceView and
        // its listener uses progressBar and loadingText.
        setContentView(buildContent());
        configurePlayer();
        startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!DeviceMode.isMobile(this) && !isFinishing() && !isChangingConfigurations()) {
            finishFromBackgroundLeave();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (exoPlayer != null && !showingError && !userPaused) {
            exoPlayer.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        savePlaybackPosition();
        handler.removeCallbacksAndMessages(null);
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!DeviceMode.isMobile(this)) {
            finishFromBackgroundLeave();
        }
    }

    /**
     * Tears down in a fixed order: save the position while the player still reports it, drop
     * posted callbacks, then stop and release; finish is called only if not already finishing.
     */
    private void finishFromBackgroundLeave() {
        savePlaybackPosition();
        handler.removeCallbacksAndMessages(null);
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Left or right on the focused seek bar only moves the preview; the seek itself is
                // committed on key up.
                if (getCurrentFocus() == seekBar) {
                    previewSeekBarMove(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, event.isLongPress());
                    return true;
                }
                // Consumed so the default focus search does not move; moveActionButtonFocus does
                // the wrapping move on key up.
                if (getCurrentFocus() instanceof LmzPlayerActionButton) {
                    showOverlay();
                    return true;
                }
                // Consumed on down so no focus move happens before the 10 s seek fires on key up.
                if (shouldRemoteSeek(keyCode)) {
                    showOverlay();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            // Up and down reveal the overlay instead of moving focus, except inside the open
            // episode panel, where the list handles them.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (isEpisodePanelVisible()) {
                    return super.dispatchKeyEvent(event);
                }
                showOverlay();
                return true;
            }
            // A center press on a player control is consumed on down; clickFocusedPlayerControl
            // performs the click on key up.
            if (isCenterKey(keyCode) && isPlayerControlFocused()) {
                showOverlay();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // Any action other than UP, such as a multiple-key event, is left to the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }
        // Back closes the innermost thing first: the episode panel, then the visible controls on
        // non-mobile devices, and only then the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (isEpisodePanelVisible()) {
                hideEpisodePanel();
                return true;
            }
            if (!DeviceMode.isMobile(this) && arePlayerControlsVisible()) {
                hidePlayerControls();
                return true;
            }
            finish();
            return true;
        }
        // Center on key up tries, in order: commit the seek bar, play the selected episode, click
        // the focused control; with none of those it toggles play and pause.
        if (isCenterKey(keyCode)) {
            if (getCurrentFocus() == seekBar) {
                commitSeekBarPosition();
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
        // On key up, left or right commits a seek-bar preview, moves within the action row, or
        // seeks 10 s when nothing in the overlays holds focus.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (getCurrentFocus() == seekBar) {
                commitSeekBarPosition();
                return true;
            }
            if (moveActionButtonFocus(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)) {
                return true;
            }
            if (shouldRemoteSeek(keyCode)) {
                // Example: with focus on the surface, a right press seeks forward 10,000 ms
                // through seekByButton, which clamps to the duration.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    seekByButton(-SEEK_BACK_MS);
                } else {
                    seekByButton(SEEK_FORWARD_MS);
                }
                return true;
            }
            // Other left/right moves keep the overlay up for another full delay while the default
            // dispatch moves focus.
            scheduleOverlayHide();
            return super.dispatchKeyEvent(event);
        }
        // On key up, up and down route focus between three levels: top bar, main controls (seek
        // bar or play button) and the action row.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (isEpisodePanelVisible()) {
                return super.dispatchKeyEvent(event);
            }
            showOverlay();
            View focused = getCurrentFocus();
            // Up goes from the action row to the main controls, from the seek bar or another
            // bottom control to the back button, and from anywhere else to the main controls.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (focused instanceof LmzPlayerActionButton) {
                    focusMainControls();
                } else if (focused == seekBar || isDescendantOf(controlsOverlay, focused)) {
                    focusTopControls();
                } else {
                    focusMainControls();
                }
            } else {
                // Down goes from the seek bar to the first action button; other bottom controls
                // keep focus; from the top bar or outside the controls it goes to the main
                // controls.
                if (isPlayerControlFocused() && !isDescendantOf(topOverlay, focused)) {
                    if (focused == seekBar) {
                        focusFirstActionButton();
                    }
                } else {
                    focusMainControls();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Adds children in drawing order, since later children of a FrameLayout draw above earlier
     * ones: the surface first, then spinner and labels, the overlays, the mobile controls, and the
     * episode panel last so it covers everything.
     */
    private FrameLayout buildContent() {
        playerRoot = new FrameLayout(this);
        playerRoot.setBackgroundColor(Color.BLACK);
        // A focusable root gives D-pad focus somewhere to rest when every control is hidden;
        // shouldRemoteSeek treats focus there as a request to seek.
        playerRoot.setFocusable(true);
        playerRoot.setFocusableInTouchMode(true);
        // Both root and surface send touches to handleTouch, which consumes every event so the up
        // reaches it.
        playerRoot.setOnTouchListener((v, event) -> handleTouch(event));

        surfaceView = new SurfaceView(this);
        surfaceView.setOnTouchListener((v, event) -> handleTouch(event));
        playerRoot.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Indeterminate spinner, shown by the player listener while buffering.
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        playerRoot.addView(progressBar, progressParams);

        loadingText = new TextView(this);
        loadingText.setText("");
        loadingText.setTextColor(Ui.TEXT);
        loadingText.setTextSize(12);
        loadingText.setTypeface(Ui.FONT_MEDIUM);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, 0, 0, 0);
        loadingText.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        // The 90 dp top margin places the loading text below the centered spinner.
        loadingParams.setMargins(0, Ui.dp(this, 90), 0, 0);
        playerRoot.addView(loadingText, loadingParams);
        loadingText.setVisibility(View.GONE);

        // Always reads "Exo"; it shows and hides together with the overlays.
        engineLabel = new TextView(this);
        engineLabel.setText("Exo");
        engineLabel.setTextColor(Ui.TEXT);
        engineLabel.setTextSize(12);
        engineLabel.setTypeface(Ui.FONT_MEDIUM);
        engineLabel.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        engineLabel.setBackground(Ui.rounded(0xaa101820, Ui.dp(this, 5), 0x55ffffff));
        FrameLayout.LayoutParams engineLabelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT
        );
        engineLabelParams.setMargins(Ui.dp(this, 18), Ui.dp(this, 82), Ui.dp(this, 18), 0);
        engineLabel.setVisibility(View.GONE);
        playerRoot.addView(engineLabel, engineLabelParams);

        topOverlay = new LinearLayout(this);
        topOverlay.setOrientation(LinearLayout.HORIZONTAL);
        topOverlay.setGravity(Gravity.CENTER_VERTICAL);
        topOverlay.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 8));
        playerRoot.addView(topOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
        ));

        backButton = iconButton(LmzPlayerIconButton.BACK, v -> finish(), 58);
        topOverlay.addView(backButton);

        titleView = new TextView(this);
        titleView.setText(displayTitle());
        titleView.setTextColor(Ui.TEXT);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(Ui.FONT_MEDIUM);
        titleView.setSingleLine(true);
        // Zero width with weight 1 lets the title take whatever width the back button leaves, on a
        // single line.
        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
                0,
                Ui.dp(this, 56),
                1f
        );
        topOverlay.addView(titleView, titleViewParams);

        controlsOverlay = new LinearLayout(this);
        controlsOverlay.setOrientation(LinearLayout.VERTICAL);
        controlsOverlay.setPadding(Ui.dp(this, 32), Ui.dp(this, 8), Ui.dp(this, 32), Ui.dp(this, 14));
        controlsOverlay.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        playerRoot.addView(controlsOverlay, controlsParams);

        // Starts hidden; each action sets a message and makes it visible, and it stays visible
        // while the controls overlay is shown.
        statusView = new TextView(this);
        statusView.setText("");
        statusView.setTextColor(Ui.TEXT_MUTED);
        statusView.setTextSize(13);
        statusView.setGravity(Gravity.CENTER);
        statusView.setVisibility(View.GONE);
        controlsOverlay.addView(statusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Four weight-1 spacers around three fixed-size buttons keep rewind, play and forward
        // evenly spaced and centered at any screen width.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setOrientation(LinearLayout.HORIZONTAL);
        controlsOverlay.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 92)
        ));

        row.addView(centerSpacer());

        rewindButton = iconButton(LmzPlayerIconButton.REWIND, v -> seekByButton(-SEEK_BACK_MS), 76);
        row.addView(rewindButton);

        row.addView(centerSpacer());

        playButton = iconButton(LmzPlayerIconButton.PAUSE, v -> togglePlayback(), 92);
        row.addView(playButton);

        row.addView(centerSpacer());

        forwardButton = iconButton(LmzPlayerIconButton.FORWARD, v -> seekByButton(SEEK_FORWARD_MS), 76);
        row.addView(forwardButton);

        row.addView(centerSpacer());

        seekBar = new SeekBar(this);
        seekBar.setId(View.generateViewId());
        // Per-mille resolution: on a 7,200,000 ms film one unit moves the seek target by 7,200 ms.
        seekBar.setMax(1000);
        seekBar.setFocusable(true);
        seekBar.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        styleSeekBar(false);
        // Losing focus in the middle of a preview commits it, so moving away from the bar does not
        // drop the chosen position.
        seekBar.setOnFocusChangeListener((v, hasFocus) -> {
            styleSeekBar(hasFocus);
            if (!hasFocus && trackingSeek) {
                commitSeekBarPosition();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes start a preview; setProgress calls from updateProgress and
                // previewSeekBarMove arrive with fromUser false and are ignored here.
                if (fromUser) {
                    trackingSeek = true;
                    rememberSeekProgress(progress);
                    updateSeekPreview(progress);
                    showOverlay();
                    // Keeps the overlay up while dragging; the commit reschedules the hide.
                    handler.removeCallbacks(hideOverlay);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingSeek = true;
                rememberSeekProgress(seekBar.getProgress());
                showOverlay();
                handler.removeCallbacks(hideOverlay);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                rememberSeekProgress(seekBar.getProgress());
                commitSeekBarPosition();
            }
        });
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        seekParams.setMargins(Ui.dp(this, 22), 0, Ui.dp(this, 22), 0);
        controlsOverlay.addView(seekBar, seekParams);

        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsOverlay.addView(timeRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        timeView = new TextView(this);
        timeView.setText("00:00");
        timeView.setTextColor(Ui.TEXT);
        timeView.setTextSize(13);
        timeRow.addView(timeView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        durationView = new TextView(this);
        durationView.setText("--:--");
        durationView.setTextColor(Ui.TEXT);
        durationView.setTextSize(13);
        durationView.setGravity(Gravity.RIGHT);
        timeRow.addView(durationView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // The fields are reset first because actionButtons reads them; a button not created below
        // must remain null so it is left out of the focus ring.
        subtitleButton = null;
        episodeButton = null;
        audioButton = null;
        nextButton = null;
        aspectButton = null;
        speedButton = null;

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setGravity(Gravity.CENTER);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        // Unclipped children let the 1.16 focus scale of an action button draw past its slot.
        actionRow.setClipChildren(false);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 76)
        );
        actionsParams.setMargins(0, Ui.dp(this, 8), 0, 0);
        controlsOverlay.addView(actionRow, actionsParams);

        // The order buttons are added here is the left-to-right order, which actionButtons repeats
        // for focus wrapping.
        subtitleButton = actionButton(LmzPlayerActionButton.SUBTITLES, "SUBTITULOS", v -> showSubtitleMenu());
        actionRow.addView(subtitleButton, actionParams());

        // Episodes and next buttons appear only when hasEpisodePanel is true, giving six buttons
        // instead of four.
        if (hasEpisodePanel()) {
            episodeButton = actionButton(LmzPlayerActionButton.EPISODES, "EPISODIOS", v -> toggleEpisodePanel());
            actionRow.addView(episodeButton, actionParams());
        }

        audioButton = actionButton(LmzPlayerActionButton.AUDIO, "AUDIO", v -> showAudioMenu());
        actionRow.addView(audioButton, actionParams());

        if (hasEpisodePanel()) {
            nextButton = actionButton(LmzPlayerActionButton.NEXT, "SIGUIENTE", v -> playRelativeEpisode(1));
            actionRow.addView(nextButton, actionParams());
        }

        aspectButton = actionButton(LmzPlayerActionButton.ASPECT, ASPECT_LABELS[aspectIndex], v -> cycleAspect());
        actionRow.addView(aspectButton, actionParams());

        speedButton = actionButton(LmzPlayerActionButton.SPEED, "VELOCIDAD (" + SPEED_LABELS[speedIndex] + ")", v -> cycleSpeed());
        actionRow.addView(speedButton, actionParams());

        // Runs after every button exists, because it reads their generated IDs for the next-focus
        // links.
        wireRemoteFocus();
        // Side sliders and the lock button exist only on mobile devices.
        if (DeviceMode.isMobile(this)) {
            addMobileTouchControls(playerRoot);
        }

        episodePanel = buildEpisodePanel();
        // The panel takes the smaller of 900 dp and 82% of the screen width, aligned to the right
        // edge.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                Math.min(Ui.dp(this, 900), (int) (getResources().getDisplayMetrics().widthPixels * 0.82f)),
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT
        );
        playerRoot.addView(episodePanel, panelParams);
        episodePanel.setVisibility(View.GONE);

        // Shows the controls at start and lets them hide after OVERLAY_MS.
        showOverlay();
        scheduleOverlayHide();
        return playerRoot;
    }

    /**
     * Builds a square focusable icon button with 14 dp side margins. The LinearLayout params fit
     * the top and main rows; when the lock button is added to the FrameLayout root, the params
     * passed to addView replace them.
     */
    private LmzPlayerIconButton iconButton(int type, View.OnClickListener listener, int sizeDp) {
        LmzPlayerIconButton button = new LmzPlayerIconButton(this, type);
        button.setId(View.generateViewId());
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Ui.dp(this, sizeDp),
                Ui.dp(this, sizeDp)
        );
        params.setMargins(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Zero-width, weight-1 view that absorbs free space in the main control row.
     */
    private View centerSpacer() {
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
        ));
        return view;
    }

    /**
     * Focus scales the button to 1.16 over 120 ms; invalidate makes onDraw run again, which takes
     * the accent color from hasFocus.
     */
    private LmzPlayerActionButton actionButton(int type, String label, View.OnClickListener listener) {
        LmzPlayerActionButton button = new LmzPlayerActionButton(this, type, label);
        button.setId(View.generateViewId());
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(listener);
        button.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate()
                    .scaleX(hasFocus ? 1.16f : 1f)
                    .scaleY(hasFocus ? 1.16f : 1f)
                    .setDuration(120)
                    .start();
            v.invalidate();
        });
        return button;
    }

    /**
     * Equal weights with zero width share the action row evenly among however many buttons exist,
     * four or six.
     */
    private LinearLayout.LayoutParams actionParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
        );
        params.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        return params;
    }

    /**
     * Sets explicit D-pad neighbours so focus moves in a fixed grid: rewind, play and forward
     * above the seek bar, the seek bar above the action row, and the action row wrapping at both
     * ends.
     */
    private void wireRemoteFocus() {
        if (backButton != null) {
            // NO_ID leaves the back button's down move to the default focus search.
            backButton.setNextFocusDownId(View.NO_ID);
        }
        if (rewindButton != null) {
            rewindButton.setNextFocusRightId(playButton == null ? View.NO_ID : playButton.getId());
            rewindButton.setNextFocusDownId(seekBar == null ? View.NO_ID : seekBar.getId());
        }
        if (playButton != null) {
            playButton.setNextFocusLeftId(rewindButton == null ? View.NO_ID : rewindButton.getId());
            playButton.setNextFocusRightId(forwardButton == null ? View.NO_ID : forwardButton.getId());
            playButton.setNextFocusDownId(seekBar == null ? View.NO_ID : seekBar.getId());
        }
        if (forwardButton != null) {
            forwardButton.setNextFocusLeftId(playButton == null ? View.NO_ID : playButton.getId());
            forwardButton.setNextFocusDownId(seekBar == null ? View.NO_ID : seekBar.getId());
        }
        if (seekBar != null) {
            seekBar.setNextFocusUpId(playButton == null ? View.NO_ID : playButton.getId());
            LmzPlayerActionButton first = firstActionButton();
            seekBar.setNextFocusDownId(first == null ? View.NO_ID : first.getId());
        }
        List<LmzPlayerActionButton> buttons = actionButtons();
        for (int i = 0; i < buttons.size(); i++) {
            LmzPlayerActionButton button = buttons.get(i);
            button.setNextFocusUpId(seekBar == null ? View.NO_ID : seekBar.getId());
            // Modular indexes wrap the row: with four buttons, left from index 0 goes to (0 - 1 +
            // 4) % 4 = 3 and right from index 3 goes to 0.
            button.setNextFocusLeftId(buttons.get((i - 1 + buttons.size()) % buttons.size()).getId());
            button.setNextFocusRightId(buttons.get((i + 1) % buttons.size()).getId());
        }
    }

    /**
     * Null when no action button is visible, so callers must check before requesting focus.
     */
    private LmzPlayerActionButton firstActionButton() {
        List<LmzPlayerActionButton> buttons = actionButtons();
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    /**
     * Requires content type "series" and at least one entry in both the URL and the title lists;
     * an episode count of zero hides the panel and its buttons.
     */
    private boolean hasEpisodePanel() {
        return "series".equalsIgnoreCase(contentType)
                && episodeUrls != null
                && episodeTitles != null
                && Math.min(episodeUrls.size(), episodeTitles.size()) > 0;
    }

    /**
     * Builds a header with a back button and heading above the episode list, on a near-opaque
     * black background.
     */
    private LinearLayout buildEpisodePanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xEE000000);
        panel.setPadding(Ui.dp(this, 28), Ui.dp(this, 26), Ui.dp(this, 28), Ui.dp(this, 18));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 72)
        ));

        Button back = Ui.button(this, "<", false);
        back.setTextSize(26);
        back.setOnClickListener(v -> hideEpisodePanel());
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58)));

        TextView heading = new TextView(this);
        // A missing or empty panel title falls back to "Episodios".
        heading.setText(episodePanelTitle == null || episodePanelTitle.length() == 0 ? "Episodios" : episodePanelTitle);
        heading.setTextColor(Ui.TEXT);
        heading.setTextSize(26);
        heading.setTypeface(Ui.FONT_MEDIUM);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(Ui.dp(this, 18), 0, 0, 0);
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        View divider = new View(this);
        divider.setBackgroundColor(0x99ffffff);
        panel.addView(divider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 1)
        ));

        episodeListView = new ListView(this);
        episodeListView.setCacheColorHint(0xff000000);
        episodeListView.setDividerHeight(0);
        episodeListView.setSelector(Ui.listSelector(this));
        episodeListView.setFocusable(true);
        // Rows do not take focus themselves, so the list keeps focus, D-pad moves its selection
        // row by row, and clickSelectedEpisodeFromPanel reads that selection on center.
        episodeListView.setItemsCanFocus(false);
        episodeListView.setAdapter(new EpisodeOverlayAdapter());
        // Touch taps on a row go through the same path as a remote center press.
        episodeListView.setOnItemClickListener((parent, view, position, id) -> playEpisodeFromPanel(position));
        panel.addView(episodeListView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        return panel;
    }

    /**
     * Opening cancels the overlay hide so the controls behind stay as they are while browsing;
     * hideEpisodePanel restarts the countdown.
     */
    private void toggleEpisodePanel() {
        if (!hasEpisodePanel() || episodePanel == null) {
            Toast.makeText(this, "No hay episodios disponibles", Toast.LENGTH_SHORT).show();
            return;
        }
        if (episodePanel.getVisibility() == View.VISIBLE) {
            hideEpisodePanel();
            return;
        }
        handler.removeCallbacks(hideOverlay);
        episodePanel.setVisibility(View.VISIBLE);
        episodePanel.bringToFront();
        if (episodeListView != null) {
            // Preselects the playing episode clamped to the list: index 7 in a five-row list
            // selects row 4, and with no current index or an empty list row 0.
            int selected = currentEpisodeIndex >= 0 ? Math.min(currentEpisodeIndex, episodeListView.getCount() - 1) : 0;
            episodeListView.setSelection(Math.max(0, selected));
            episodeListView.requestFocus();
        }
    }

    /**
     * Closing shows the controls again for a full OVERLAY_MS.
     */
    private void hideEpisodePanel() {
        if (episodePanel != null) {
            episodePanel.setVisibility(View.GONE);
        }
        showOverlay();
        scheduleOverlayHide();
    }

    private boolean isEpisodePanelVisible() {
        return episodePanel != null && episodePanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the panel before switching, so the new item starts with the panel closed.
     */
    private void playEpisodeFromPanel(int position) {
        hideEpisodePanel();
        playEpisodeFromQueue(position);
    }

    /**
     * Subtitles get an "Apagado" entry that turns the text track type off.
     */
    private void showSubtitleMenu() {
        showTrackMenu(C.TRACK_TYPE_TEXT, "CC  PISTAS DE SUBTITULOS", true);
    }

    /**
     * Audio has no off entry, so allowDisable is false and a disabled choice never reaches
     * applyTrackChoice for audio.
     */
    private void showAudioMenu() {
        showTrackMenu(C.TRACK_TYPE_AUDIO, "Pistas de audio", false);
    }

    /**
     * Builds a dialog of radio rows from the current tracks. The radios sit in a plain
     * LinearLayout, not a RadioGroup, so each row's click applies its choice and dismisses the
     * dialog rather than relying on checked state. No player or no tracks shows a toast instead.
     */
    private void showTrackMenu(int trackType, String heading, boolean allowDisable) {
        if (exoPlayer == null) {
            return;
        }
        ArrayList<TrackChoice> choices = currentTrackChoices(trackType, allowDisable);
        if (choices.isEmpty()) {
            Toast.makeText(this, "No hay pistas disponibles", Toast.LENGTH_SHORT).show();
            showOverlay();
            scheduleOverlayHide();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 20));
        panel.setBackgroundColor(0xee06090d);
        scroll.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        panel.addView(subtitleHeader(heading));

        // One-element array lets the click lambdas, created before the dialog exists, reach it
        // once it is built; it is filled right after create.
        final AlertDialog[] holder = new AlertDialog[1];
        for (TrackChoice choice : choices) {
            RadioButton item = subtitleRadio(choice.label, choice.selected);
            item.setOnClickListener(v -> {
                applyTrackChoice(trackType, choice);
                if (holder[0] != null) {
                    holder[0].dismiss();
                }
                showOverlay();
                scheduleOverlayHide();
            });
            panel.addView(item, subtitleRadioParams());
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(scroll)
                .create();
        holder[0] = dialog;
        // However the dialog closes, the overlay hide is scheduled again.
        dialog.setOnDismissListener(d -> scheduleOverlayHide());
        dialog.show();
        // Styled after show; the width is the smaller of 520 dp and 92% of the screen width.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(Ui.rounded(0xee06090d, Ui.dp(this, 6), 0x55ffffff));
            dialog.getWindow().setLayout(
                    Math.min(Ui.dp(this, 520), (int) (getResources().getDisplayMetrics().widthPixels * 0.92f)),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Lists the off entry first when allowed, checked if the type is disabled, then each supported
     * track of the type across all groups, numbered from 1 in shown order for fallback labels.
     * Unsupported tracks are skipped and take no number, so groups holding [supported,
     * unsupported, supported] give "Pista 1" and "Pista 2" when formats lack labels.
     */
    private ArrayList<TrackChoice> currentTrackChoices(int trackType, boolean allowDisable) {
        ArrayList<TrackChoice> choices = new ArrayList<>();
        if (allowDisable) {
            choices.add(TrackChoice.disabled(
                    "Apagado",
                    exoPlayer.getTrackSelectionParameters().disabledTrackTypes.contains(trackType)
            ));
        }
        int visibleIndex = 1;
        for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                Format format = group.getTrackFormat(i);
                choices.add(new TrackChoice(group, i, trackLabel(format, visibleIndex), group.isTrackSelected(i), false));
                visibleIndex++;
            }
        }
        return choices;
    }

    /**
     * Takes the first non-blank of the format label, the language upper-cased, and the sample MIME
     * type, else "Pista n". Example: language "es" with no label gives "ES".
     */
    private String trackLabel(Format format, int index) {
        if (format == null) {
            return "Pista " + index;
        }
        if (format.label != null && format.label.trim().length() > 0) {
            return format.label.trim();
        }
        if (format.language != null && format.language.trim().length() > 0) {
            return format.language.trim().toUpperCase(Locale.US);
        }
        if (format.sampleMimeType != null && format.sampleMimeType.trim().length() > 0) {
            return format.sampleMimeType.trim();
        }
        return "Pista " + index;
    }

    /**
     * Off turns the whole track type off and drops its overrides. Otherwise the type is
     * re-enabled, earlier overrides of that type are cleared, and the chosen track of its group is
     * forced, so one override per type remains.
     */
    private void applyTrackChoice(int trackType, TrackChoice choice) {
        if (exoPlayer == null || choice == null) {
            return;
        }
        if (choice.disabled) {
            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(trackType, true)
                    .clearOverridesOfType(trackType)
                    .build());
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
                // Only the subtitle menu offers the off entry, which is why this message names
                // subtitles.
                statusView.setText("Subtitulos apagados");
            }
            return;
        }
        exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(trackType, false)
                .clearOverridesOfType(trackType)
                .setOverrideForType(new TrackSelectionOverride(
                        choice.group.getMediaTrackGroup(),
                        choice.trackIndex
                ))
                .build());
        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText((trackType == C.TRACK_TYPE_AUDIO ? "Audio: " : "Subtitulos: ") + choice.label);
        }
    }

    private TextView subtitleHeader(String text) {
        TextView header = new TextView(this);
        header.setText(text);
        header.setTextColor(Ui.TEXT);
        header.setTextSize(20);
        header.setTypeface(Ui.FONT_MEDIUM);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, Ui.dp(this, 10));
        return header;
    }

    private RadioButton subtitleRadio(String text, boolean checked) {
        RadioButton item = new RadioButton(this);
        item.setText(text);
        item.setTextColor(Ui.TEXT);
        item.setTextSize(17);
        item.setTypeface(Ui.FONT_REGULAR);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setChecked(checked);
        item.setFocusable(true);
        item.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        item.setPadding(0, 0, 0, 0);
        item.setOnFocusChangeListener((v, hasFocus) -> item.setTextColor(hasFocus ? Ui.ACCENT : Ui.TEXT));
        return item;
    }

    private LinearLayout.LayoutParams subtitleRadioParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 44)
        );
        params.setMargins(0, 0, 0, Ui.dp(this, 2));
        return params;
    }

    /**
     * Advances Auto, 16:9, 4:3, 21:9 and back to Auto. Auto uses plain fit; forced ratios use
     * fit-with-cropping, and updateVideoSurfaceLayout resizes the surface itself to the chosen
     * ratio.
     */
    private void cycleAspect() {
        if (exoPlayer == null) {
            return;
        }
        aspectIndex = (aspectIndex + 1) % ASPECT_LABELS.length;
        exoPlayer.setVideoScalingMode(aspectIndex == 0
                ? C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                : C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        updateVideoSurfaceLayout();
        if (aspectButton != null) {
            aspectButton.setLabel(ASPECT_LABELS[aspectIndex]);
        }
        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Pantalla: " + ASPECT_LABELS[aspectIndex]);
        }
        showOverlay();
        scheduleOverlayHide();
    }

    /**
     * Sizes the surface to the largest box of the target ratio that fits the root, centered.
     * Example on a 1920x1080 root at 4:3: width 1920 gives height 1440, which is too tall, so
     * height becomes 1080 and width round(1080 x 4/3) = 1440.
     */
    private void updateVideoSurfaceLayout() {
        if (surfaceView == null || playerRoot == null) {
            return;
        }
        int rootWidth = playerRoot.getWidth();
        int rootHeight = playerRoot.getHeight();
        if (rootWidth <= 0 || rootHeight <= 0) {
            // Before the first layout the root measures 0x0, so the work is retried after layout
            // through post.
            playerRoot.post(this::updateVideoSurfaceLayout);
            return;
        }

        float targetRatio;
        if (aspectIndex == 1) {
            targetRatio = 16f / 9f;
        } else if (aspectIndex == 2) {
            targetRatio = 4f / 3f;
        } else if (aspectIndex == 3) {
            targetRatio = 21f / 9f;
        } else {
            // Auto uses the size from onVideoSizeChanged; while that is unknown the ratio is 0 and
            // falls back to the root's own ratio, filling the root.
            targetRatio = videoWidth > 0 && videoHeight > 0
                    ? (float) videoWidth / (float) videoHeight
                    : 0f;
        }
        if (targetRatio <= 0f) {
            targetRatio = (float) rootWidth / (float) rootHeight;
        }

        int width = rootWidth;
        int height = Math.round(width / targetRatio);
        if (height > rootHeight) {
            height = rootHeight;
            width = Math.round(height * targetRatio);
        }
        // Forced ratios also cap each side at the root size.
        if (aspectIndex != 0) {
            width = Math.min(rootWidth, width);
            height = Math.min(rootHeight, height);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width,
                height,
                Gravity.CENTER
        );
        surfaceView.setLayoutParams(params);
    }

    /**
     * Advances 1x, 1.25x, 1.5x, 2x and back to 1x, updating the player, the button label and the
     * status line together.
     */
    private void cycleSpeed() {
        if (exoPlayer == null) {
            return;
        }
        speedIndex = (speedIndex + 1) % SPEED_VALUES.length;
        exoPlayer.setPlaybackSpeed(SPEED_VALUES[speedIndex]);
        if (speedButton != null) {
            speedButton.setLabel("VELOCIDAD (" + SPEED_LABELS[speedIndex] + ")");
        }
        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Velocidad: " + SPEED_LABELS[speedIndex]);
        }
        showOverlay();
        scheduleOverlayHide();
    }

    /**
     * The focused bar turns white with a brighter track and grows to 1.25 times its height, as the
     * remote highlight; unfocused it uses the accent color.
     */
    private void styleSeekBar(boolean focused) {
        if (seekBar == null) {
            return;
        }
        int accent = focused ? Color.WHITE : Ui.ACCENT;
        int track = focused ? 0x99ffffff : 0x66ffffff;
        seekBar.setProgressTintList(ColorStateList.valueOf(accent));
        seekBar.setThumbTintList(ColorStateList.valueOf(accent));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(track));
        seekBar.setScaleY(focused ? 1.25f : 1f);
    }

    /**
     * Adds the brightness slider on the left, the volume slider on the right and the lock button
     * top-right as direct children of the root, so they float over the video. Slider changes apply
     * at once and reschedule the overlay hide.
     */
    private void addMobileTouchControls(FrameLayout root) {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // At least 1, so volume conversions never divide by zero.
            maxMusicVolume = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        brightnessOverlay = sideControlOverlay(R.drawable.lmz_brightness_high);
        brightnessSlider = new LmzVerticalSlider(this);
        // The slider starts at the window's current brightness, read as a 1 to 100 value.
        brightnessSlider.setProgress(currentBrightnessProgress());
        brightnessSlider.setOnProgressChanged(progress -> {
            setWindowBrightness(progress);
            showOverlay();
            scheduleOverlayHide();
        });
        brightnessOverlay.addView(brightnessSlider, new LinearLayout.LayoutParams(
                Ui.dp(this, 48),
                Ui.dp(this, 178)
        ));
        // Both side overlays are raised 34 dp above the vertical center.
        brightnessOverlay.setTranslationY(-Ui.dp(this, 34));
        FrameLayout.LayoutParams brightnessParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 76),
                Ui.dp(this, 250),
                Gravity.LEFT | Gravity.CENTER_VERTICAL
        );
        brightnessParams.setMargins(Ui.dp(this, 70), 0, 0, 0);
        root.addView(brightnessOverlay, brightnessParams);

        volumeOverlay = sideControlOverlay(R.drawable.lmz_volume_up);
        // The icon is child 0 because sideControlOverlay adds it before the slider is appended.
        volumeIcon = (ImageView) volumeOverlay.getChildAt(0);
        volumeSlider = new LmzVerticalSlider(this);
        volumeSlider.setProgress(currentVolumeProgress());
        volumeSlider.setOnProgressChanged(progress -> {
            setMusicVolume(progress);
            showOverlay();
            scheduleOverlayHide();
        });
        volumeOverlay.addView(volumeSlider, new LinearLayout.LayoutParams(
                Ui.dp(this, 48),
                Ui.dp(this, 178)
        ));
        volumeOverlay.setTranslationY(-Ui.dp(this, 34));
        FrameLayout.LayoutParams volumeParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 76),
                Ui.dp(this, 250),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL
        );
        volumeParams.setMargins(0, 0, Ui.dp(this, 70), 0);
        root.addView(volumeOverlay, volumeParams);

        // The lock button starts open and is replaced by FrameLayout params when added to the
        // root.
        lockButton = iconButton(LmzPlayerIconButton.LOCK_OPEN, v -> toggleControlsLock(), 60);
        FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(
                Ui.dp(this, 60),
                Ui.dp(this, 60),
                Gravity.TOP | Gravity.RIGHT
        );
        lockParams.setMargins(0, Ui.dp(this, 24), Ui.dp(this, 96), 0);
        root.addView(lockButton, lockParams);
    }

    /**
     * Vertical column topped by a white-tinted icon; callers append their slider below it.
     */
    private LinearLayout sideControlOverlay(int iconRes) {
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Color.WHITE);
        overlay.addView(icon, new LinearLayout.LayoutParams(
                Ui.dp(this, 36),
                Ui.dp(this, 36)
        ));
        return overlay;
    }

    /**
     * Sliders show only when asked and not locked, so a locked screen keeps them hidden even when
     * showOverlay runs.
     */
    private void setMobileTouchControlsVisible(boolean visible) {
        int value = visible && !controlsLocked ? View.VISIBLE : View.GONE;
        if (brightnessOverlay != null) {
            brightnessOverlay.setVisibility(value);
        }
        if (volumeOverlay != null) {
            volumeOverlay.setVisibility(value);
        }
    }

    /**
     * Locking hides everything but the lock button, shown with the closed icon, which itself hides
     * after OVERLAY_MS; unlocking restores the open icon and the full overlay.
     */
    private void toggleControlsLock() {
        controlsLocked = !controlsLocked;
        if (controlsLocked) {
            if (topOverlay != null) {
                topOverlay.setVisibility(View.GONE);
            }
            if (controlsOverlay != null) {
                controlsOverlay.setVisibility(View.GONE);
            }
            if (engineLabel != null) {
                engineLabel.setVisibility(View.GONE);
            }
            setMobileTouchControlsVisible(false);
            showLockedButtonOnly();
            scheduleOverlayHide();
            return;
        }
        if (lockButton != null) {
            lockButton.setType(LmzPlayerIconButton.LOCK_OPEN);
        }
        showOverlay();
        scheduleOverlayHide();
    }

    /**
     * Used both when locking and for each touch while locked, so a tap brings back just the lock
     * button.
     */
    private void showLockedButtonOnly() {
        if (topOverlay != null) {
            topOverlay.setVisibility(View.GONE);
        }
        if (controlsOverlay != null) {
            controlsOverlay.setVisibility(View.GONE);
        }
        if (engineLabel != null) {
            engineLabel.setVisibility(View.GONE);
        }
        setMobileTouchControlsVisible(false);
        if (lockButton != null) {
            lockButton.setType(LmzPlayerIconButton.LOCK_CLOSED);
            lockButton.setVisibility(View.VISIBLE);
            lockButton.bringToFront();
        }
    }

    /**
     * A negative screenBrightness means the window follows the system setting and is read as 50.
     * The result stays within 1 to 100: 0.004 rounds to 0 and is raised to 1.
     */
    private int currentBrightnessProgress() {
        float value = getWindow().getAttributes().screenBrightness;
        if (value < 0f) {
            value = 0.5f;
        }
        return Math.max(1, Math.min(100, Math.round(value * 100f)));
    }

    /**
     * Floors at 0.02 so the screen never goes fully dark: progress 1 gives 0.01, raised to 0.02,
     * and progress 80 gives 0.8.
     */
    private void setWindowBrightness(int progress) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = Math.max(0.02f, Math.min(1f, progress / 100f));
        getWindow().setAttributes(params);
    }

    /**
     * Without an audio manager the slider shows 50. Example: volume 7 of a maximum of 15 gives
     * round(46.67) = 47.
     */
    private int currentVolumeProgress() {
        if (audioManager == null) {
            return 50;
        }
        return Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / Math.max(1, maxMusicVolume));
    }

    /**
     * Example: progress 47 with a maximum of 15 gives round(7.05) = 7. The zero flags argument
     * sets the volume without the system volume panel.
     */
    private void setMusicVolume(int progress) {
        if (audioManager == null) {
            return;
        }
        int value = Math.max(0, Math.min(maxMusicVolume, Math.round(progress * maxMusicVolume / 100f)));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        if (volumeIcon != null) {
            // The icon switches to the muted drawable exactly when the stream volume reaches 0.
            volumeIcon.setImageResource(value <= 0 ? R.drawable.lmz_volume_off : R.drawable.lmz_volume_up);
        }
    }

    /**
     * Builds the player once per activity. The media source factory comes from the extras: the
     * PNG-stripping source when caelumHlsPngTs is set, an HTTP source with the given user agent
     * and Referer when either is non-blank, or the default factory otherwise.
     */
    private void configurePlayer() {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        // Movie audio attributes with the second argument true let the player manage audio focus,
        // and becoming noisy pauses playback.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true);
        if (caelumHlsPngTs) {
            // A blank user agent falls back to "ExoPlayer".
            String userAgent = httpUserAgent == null || httpUserAgent.trim().length() == 0
                    ? "ExoPlayer" : httpUserAgent.trim();
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setAllowCrossProtocolRedirects(true);
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(
                    new CaelumPngTsDataSourceFactory(httpFactory)
            ));
        } else if ((httpUserAgent != null && httpUserAgent.trim().length() > 0)
                || (httpReferer != null && httpReferer.trim().length() > 0)) {
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
            if (httpUserAgent != null && httpUserAgent.trim().length() > 0) {
                httpFactory.setUserAgent(httpUserAgent.trim());
            }
            Map<String, String> headers = new HashMap<>();
            if (httpReferer != null && httpReferer.trim().length() > 0) {
                headers.put("Referer", httpReferer.trim());
            }
            if (!headers.isEmpty()) {
                httpFactory.setDefaultRequestProperties(headers);
            }
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory));
        }
        exoPlayer = builder.build();
        exoPlayer.setVideoSurfaceView(surfaceView);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Buffering shows the spinner; READY hides it and applies the start position;
                // ENDED advances or shows the end message.
                if (state == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                } else if (state == Player.STATE_READY) {
                    progressBar.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    // The start position is applied here rather than before prepare, because the
                    // duration is known now and the 90 s end guard can be checked.
                    applyPendingStartPosition();
                    // The icon is read from isPlaying, since READY can arrive paused, for example
                    // while the resume prompt is up.
                    if (playButton != null) playButton.setType(exoPlayer != null && exoPlayer.isPlaying() ? LmzPlayerIconButton.PAUSE : LmzPlayerIconButton.PLAY);
                    updateProgress();
                    scheduleOverlayHide();
                } else if (state == Player.STATE_ENDED) {
                    // If a next episode is queued, nothing else is updated; the delayed
                    // playEpisodeFromQueue replaces the item.
                    if (autoPlayNextEpisodeIfAvailable()) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText("Fin de reproduccion");
                    }
                    // Brings the whole overlay back so the user can leave after the last item.
                    showBackButton();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Keeps the error summary for the diagnostics text before showing the dialog.
                diagnosticsLastError = PlaybackDiagnostics.errorSummary(error);
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                showPlayerError();
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // A new video size can change the automatic aspect, so the surface is laid out
                // again.
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                updateVideoSurfaceLayout();
            }
        });
        // These callbacks only record text for the diagnostics report; none of them changes
        // playback.
        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioDecoderInitialized(
                    AnalyticsListener.EventTime eventTime,
                    String decoderName,
                    long initializedTimestampMs,
                    long initializationDurationMs
            ) {
                diagnosticsAudioDecoder = decoderName;
            }

            @Override
            public void onVideoDecoderInitialized(
                    AnalyticsListener.EventTime eventTime,
                    String decoderName,
                    long initializedTimestampMs,
                    long initializationDurationMs
            ) {
                diagnosticsVideoDecoder = decoderName;
            }

            @Override
            public void onAudioInputFormatChanged(
                    AnalyticsListener.EventTime eventTime,
                    Format format,
                    DecoderReuseEvaluation decoderReuseEvaluation
            ) {
                diagnosticsAudioFormat = PlaybackDiagnostics.formatSummary(format);
            }

            @Override
            public void onVideoInputFormatChanged(
                    AnalyticsListener.EventTime eventTime,
                    Format format,
                    DecoderReuseEvaluation decoderReuseEvaluation
            ) {
                diagnosticsVideoFormat = PlaybackDiagnostics.formatSummary(format);
            }

            @Override
            public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
                diagnosticsTracks = PlaybackDiagnostics.tracksSummary(tracks);
            }

            @Override
            public void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception audioSinkError) {
                diagnosticsAudioSinkError = PlaybackDiagnostics.errorSummary(audioSinkError);
            }

            @Override
            public void onAudioCodecError(AnalyticsListener.EventTime eventTime, Exception audioCodecError) {
                diagnosticsAudioCodecError = PlaybackDiagnostics.errorSummary(audioCodecError);
            }

            @Override
            public void onVideoCodecError(AnalyticsListener.EventTime eventTime, Exception videoCodecError) {
                diagnosticsVideoCodecError = PlaybackDiagnostics.errorSummary(videoCodecError);
            }
        });
    }

    /**
     * Used for the first play, for each episode change and for the error dialog's retry. It resets
     * per-item state, loads the item, and restarts progressTick from scratch.
     */
    private void startPlayback() {
        showingError = false;
        lastPositionSaveAt = 0L;
        startPositionApplied = false;
        // The stored position is read before progressTick starts. Positions under
        // RESUME_MIN_POSITION_MS leave the stored key alone, so leaving during the resume prompt or
        // before playback gets going keeps it.
        pendingStartPositionMs = resolveStartPosition();
        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        engineLabel.setText("Exo");
        // Shows the whole overlay at the start of each item.
        showBackButton();
        // caelumHlsPngTs forces the HLS MIME type so the URL is parsed as a playlist whatever its
        // extension; otherwise the type is inferred from the URI.
        MediaItem item = caelumHlsPngTs
                ? new MediaItem.Builder()
                .setUri(streamUrl)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build()
                : MediaItem.fromUri(streamUrl);
        exoPlayer.setMediaItem(item);
        // The spinner is shown before prepare so it covers the gap until the first state change.
        progressBar.setVisibility(View.VISIBLE);
        exoPlayer.prepare();
        exoPlayer.play();
        userPaused = false;
        if (playButton != null) playButton.setType(LmzPlayerIconButton.PAUSE);
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    /**
     * A forced position is used once and then reset to -1, so a retry after an error falls back to
     * the stored position; the stored value is 0 when none exists or memory is off.
     */
    private long resolveStartPosition() {
        if (forcedStartPositionMs > 0L) {
            long forced = forcedStartPositionMs;
            forcedStartPositionMs = -1L;
            pendingStartForced = true;
            return forced;
        }
        pendingStartForced = false;
        return savedPlaybackPosition();
    }

    /**
     * Three outcomes: nothing to do (already applied, no player, or under 15 s) marks it applied;
     * within 90 s of a known end clears the stored key and plays from the start; otherwise a
     * forced position seeks directly and a stored one is first offered through showResumePrompt.
     * Example: stored 1,200,000 ms on a 2,700,000 ms item prompts, stored 2,650,000 ms is cleared.
     */
    private void applyPendingStartPosition() {
        if (startPositionApplied || exoPlayer == null || pendingStartPositionMs < RESUME_MIN_POSITION_MS) {
            startPositionApplied = true;
            return;
        }
        long duration = exoPlayer.getDuration();
        if (duration > 0L && duration != C.TIME_UNSET && pendingStartPositionMs >= duration - RESUME_END_GUARD_MS) {
            clearPlaybackPosition();
            startPositionApplied = true;
            pendingStartPositionMs = 0L;
            return;
        }
        // Until the prompt resolves startPositionApplied stays false, so a repeated READY reaches
        // showResumePrompt again, whose resumePromptShowing check keeps a second prompt from
        // opening.
        if (!pendingStartForced) {
            showResumePrompt(pendingStartPositionMs);
            return;
        }
        exoPlayer.seekTo(Math.max(0L, pendingStartPositionMs));
        exoPlayer.play();
        userPaused = false;
        startPositionApplied = true;
        pendingStartPositionMs = 0L;
        updateProgress();
    }

    /**
     * Example: at index 2 with five URLs, index 3 plays after 250 ms; at index 4 it returns false
     * and the end message shows. With index -1 the first entry plays. An empty URL at the next
     * index also returns false.
     */
    private boolean autoPlayNextEpisodeIfAvailable() {
        if (!"series".equalsIgnoreCase(contentType) || autoAdvancingEpisode || episodeUrls == null) {
            return false;
        }
        int nextIndex = currentEpisodeIndex < 0 ? 0 : currentEpisodeIndex + 1;
        if (nextIndex < 0 || nextIndex >= episodeUrls.size() || valueAt(episodeUrls, nextIndex).length() == 0) {
            return false;
        }
        autoAdvancingEpisode = true;
        // The switch is posted rather than run inside the player's state callback, so stopping and
        // reloading the player happen after the callback returns.
        handler.postDelayed(() -> playEpisodeFromQueue(nextIndex), 250);
        return true;
    }

    /**
     * An empty URL or a released player cancels the switch and clears the auto-advance flag.
     */
    private void playEpisodeFromQueue(int index) {
        String nextUrl = valueAt(episodeUrls, index);
        if (nextUrl.length() == 0 || exoPlayer == null) {
            autoAdvancingEpisode = false;
            return;
        }
        // Saves the old item's position before streamUrl changes, since the storage key is derived
        // from the URL.
        savePlaybackPosition();
        currentEpisodeIndex = index;
        streamUrl = nextUrl;
        title = valueAt(episodeTitles, index);
        if (titleView != null) {
            titleView.setText(displayTitle());
        }
        // Refreshes the rows so the "> " marker and highlight move to the new episode.
        if (episodeListView != null && episodeListView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) episodeListView.getAdapter()).notifyDataSetChanged();
        }
        autoAdvancingEpisode = false;
        // Stops and clears the old item before startPlayback loads the new one.
        exoPlayer.stop();
        exoPlayer.clearMediaItems();
        // Zeroing both start fields makes the new item start from its own stored position through
        // resolveStartPosition, not from a value carried over.
        pendingStartPositionMs = 0L;
        forcedStartPositionMs = -1L;
        startPlayback();
    }

    /**
     * With no current index the target is 0 whatever the delta is. Only the URL list bounds the
     * index; an empty URL at the target is dropped silently by playEpisodeFromQueue.
     */
    private void playRelativeEpisode(int delta) {
        int targetIndex = currentEpisodeIndex < 0 ? 0 : currentEpisodeIndex + delta;
        if (targetIndex < 0 || targetIndex >= episodeUrls.size()) {
            Toast.makeText(this, delta > 0 ? "No hay mas episodios" : "No hay episodio anterior", Toast.LENGTH_SHORT).show();
            return;
        }
        playEpisodeFromQueue(targetIndex);
    }

    private ArrayList<String> safeStringList(ArrayList<String> list) {
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Returns "" for a null list, an index out of range or a null entry, so callers can test
     * length() instead of null.
     */
    private String valueAt(ArrayList<String> list, int index) {
        if (list == null || index < 0 || index >= list.size()) {
            return "";
        }
        String value = list.get(index);
        return value == null ? "" : value;
    }

    /**
     * Acts only on ACTION_UP but returns true for every action, so the down is consumed and the
     * matching up arrives. A locked screen only flashes the lock button. If the diagnostics
     * gesture is not complete, the tap toggles the controls.
     */
    private boolean handleTouch(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (controlsLocked) {
            showLockedButtonOnly();
            scheduleOverlayHide();
            return true;
        }
        // A sequence of short taps copies the playback diagnostics.
        if (Math.max(0L, event.getEventTime() - event.getDownTime()) < 350L
                && hiddenDiagnosticsGesture.onTap(event.getEventTime())) {
            copyVodDiagnostics();
            return true;
        }
        if (arePlayerControlsVisible()) {
            hidePlayerControls();
        } else {
            showOverlay();
            scheduleOverlayHide();
        }
        return true;
    }

    /**
     * Hands the full report to PlaybackDiagnostics.copy.
     */
    private void copyVodDiagnostics() {
        PlaybackDiagnostics.copy(this, buildVodDiagnostics());
    }

    /**
     * Plain-text report of device, player setup, item, state and renderers, then the last values
     * the listeners recorded; each value passes through PlaybackDiagnostics.safe, and an empty
     * track summary prints a fixed note instead.
     */
    private String buildVodDiagnostics() {
        StringBuilder builder = new StringBuilder();
        builder.append("LMZ IBO - diagnostico de reproduccion\n");
        PlaybackDiagnostics.appendDevice(builder, this);
        PlaybackDiagnostics.appendPlayerConfiguration(builder, this, diagnosticContentType(),
                exoPlayer == null ? "ninguno" : "Exo Player",
                exoPlayer == null ? "" : exoPlayer.getClass().getName(),
                getIntent().getStringExtra("player_fallback_reason"));
        builder.append("Contenido: ").append(PlaybackDiagnostics.safe(diagnosticContentType())).append("\n");
        builder.append("Titulo: ").append(PlaybackDiagnostics.safe(title)).append("\n");
        builder.append("URL: ").append(PlaybackDiagnostics.safe(streamUrl)).append("\n");
        if (exoPlayer != null) {
            builder.append("Estado: ").append(PlaybackDiagnostics.playerState(exoPlayer.getPlaybackState()))
                    .append(" playing=").append(exoPlayer.isPlaying())
                    .append(" playWhenReady=").append(exoPlayer.getPlayWhenReady()).append("\n");
            builder.append("Renderers: ").append(exoPlayer.getRendererCount()).append("\n");
            for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
                builder.append("  renderer[").append(i).append("] type=").append(exoPlayer.getRendererType(i))
                        .append("\n");
            }
        }
        builder.append("Audio decoder: ").append(PlaybackDiagnostics.safe(diagnosticsAudioDecoder)).append("\n");
        builder.append("Audio format: ").append(PlaybackDiagnostics.safe(diagnosticsAudioFormat)).append("\n");
        builder.append("Video decoder: ").append(PlaybackDiagnostics.safe(diagnosticsVideoDecoder)).append("\n");
        builder.append("Video format: ").append(PlaybackDiagnostics.safe(diagnosticsVideoFormat)).append("\n");
        builder.append("Ultimo error: ").append(PlaybackDiagnostics.safe(diagnosticsLastError)).append("\n");
        builder.append("AudioTrack/Sink: ").append(PlaybackDiagnostics.safe(diagnosticsAudioSinkError)).append("\n");
        builder.append("Audio codec error: ").append(PlaybackDiagnostics.safe(diagnosticsAudioCodecError)).append("\n");
        builder.append("Video codec error: ").append(PlaybackDiagnostics.safe(diagnosticsVideoCodecError)).append("\n");
        builder.append("Pistas:\n")
                .append(diagnosticsTracks == null || diagnosticsTracks.length() == 0
                        ? "sin pistas detectadas" : diagnosticsTracks);
        return builder.toString();
    }

    /**
     * Anything other than "series" is reported as "vod".
     */
    private String diagnosticContentType() {
        return "series".equalsIgnoreCase(contentType) ? "series" : "vod";
    }

    /**
     * Decides from isPlaying, so while buffering with play requested, which is not yet playing, a
     * toggle calls play again rather than pausing.
     */
    private void togglePlayback() {
        if (exoPlayer == null) {
            return;
        }
        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
            userPaused = true;
            if (playButton != null) playButton.setType(LmzPlayerIconButton.PLAY);
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText("Pausado");
            }
            showOverlay();
            scheduleOverlayHide();
            return;
        }
        exoPlayer.play();
        userPaused = false;
        if (playButton != null) playButton.setType(LmzPlayerIconButton.PAUSE);
        if (statusView != null) {
            statusView.setText("");
        }
        showOverlay();
        scheduleOverlayHide();
    }

    /**
     * Clamps the target to between 0 and the duration: at 5,000 ms a -10,000 ms step lands on 0,
     * and 5 s before the end a +10,000 ms step lands on the duration. Items without a known
     * duration refuse with a toast.
     */
    private void seekByButton(long deltaMs) {
        if (exoPlayer == null) {
            return;
        }
        long duration = exoPlayer.getDuration();
        if (duration <= 0L || duration == C.TIME_UNSET) {
            Toast.makeText(this, "Este contenido no permite avance", Toast.LENGTH_SHORT).show();
            showOverlay();
            scheduleOverlayHide();
            return;
        }
        long target = Math.max(0L, Math.min(duration, Math.max(0L, exoPlayer.getCurrentPosition()) + deltaMs));
        exoPlayer.seekTo(target);
        // Seeking keeps the pause state: a paused item stays paused at the new point.
        if (!userPaused) {
            exoPlayer.play();
        }
        updateProgress();
        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText((deltaMs > 0L ? "+" : "-") + "10s");
        }
        showOverlay();
        scheduleOverlayHide();
    }

    /**
     * Removing before posting keeps a single pending hide, and each interaction restarts the full
     * OVERLAY_MS.
     */
    private void scheduleOverlayHide() {
        handler.removeCallbacks(hideOverlay);
        handler.postDelayed(hideOverlay, OVERLAY_MS);
    }

    /**
     * When locked it shows only the lock button; otherwise every overlay element, with the lock
     * icon reset to open.
     */
    private void showOverlay() {
        if (controlsLocked) {
            showLockedButtonOnly();
            return;
        }
        if (topOverlay != null) {
            topOverlay.setVisibility(View.VISIBLE);
        }
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
        }
        if (controlsOverlay != null) {
            controlsOverlay.setVisibility(View.VISIBLE);
        }
        if (engineLabel != null) {
            engineLabel.setVisibility(View.VISIBLE);
        }
        setMobileTouchControlsVisible(true);
        if (lockButton != null) {
            lockButton.setType(LmzPlayerIconButton.LOCK_OPEN);
            lockButton.setVisibility(View.VISIBLE);
            lockButton.bringToFront();
        }
    }

    /**
     * True if any overlay element is up. The lock button counts only while unlocked.
     */
    private boolean arePlayerControlsVisible() {
        return (topOverlay != null && topOverlay.getVisibility() == View.VISIBLE)
                || (controlsOverlay != null && controlsOverlay.getVisibility() == View.VISIBLE)
                || (engineLabel != null && engineLabel.getVisibility() == View.VISIBLE)
                || (brightnessOverlay != null && brightnessOverlay.getVisibility() == View.VISIBLE)
                || (volumeOverlay != null && volumeOverlay.getVisibility() == View.VISIBLE)
                || (lockButton != null && !controlsLocked && lockButton.getVisibility() == View.VISIBLE);
    }

    /**
     * Left and right seek only when controls are unlocked, the episode panel is closed and focus
     * is outside the seek bar, the action row and both overlays, for example on the root or the
     * surface.
     */
    private boolean shouldRemoteSeek(int keyCode) {
        if (controlsLocked) {
            return false;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        if (isEpisodePanelVisible()) {
            return false;
        }
        View focused = getCurrentFocus();
        if (focused == seekBar || focused instanceof LmzPlayerActionButton) {
            return false;
        }
        return !isDescendantOf(topOverlay, focused) && !isDescendantOf(controlsOverlay, focused);
    }

    /**
     * Clicks the focused view only if it is inside the top bar, the controls overlay or the
     * episode panel, or is the lock button, and is clickable. The root, surface and seek bar are
     * excluded because center already has other meanings for them.
     */
    private boolean clickFocusedPlayerControl() {
        View focused = getCurrentFocus();
        if (focused == null || focused == playerRoot || focused == surfaceView || focused == seekBar) {
            return false;
        }
        if (!isDescendantOf(topOverlay, focused) && !isDescendantOf(controlsOverlay, focused)
                && !isDescendantOf(episodePanel, focused) && focused != lockButton) {
            return false;
        }
        if (!focused.isClickable()) {
            return false;
        }
        focused.performClick();
        showOverlay();
        // If the click opened the episode panel, the hide stays cancelled while it is open.
        if (isEpisodePanelVisible()) {
            handler.removeCallbacks(hideOverlay);
        } else {
            scheduleOverlayHide();
        }
        return true;
    }

    /**
     * Falls back to the current episode, or row 0, when the list reports no selection as a
     * negative position.
     */
    private boolean clickSelectedEpisodeFromPanel() {
        if (!isEpisodePanelVisible() || episodeListView == null) {
            return false;
        }
        View focused = getCurrentFocus();
        if (focused != episodeListView && !isDescendantOf(episodeListView, focused)) {
            return false;
        }
        int position = episodeListView.getSelectedItemPosition();
        if (position < 0) {
            position = currentEpisodeIndex >= 0 ? currentEpisodeIndex : 0;
        }
        if (position < 0 || position >= episodeListView.getCount()) {
            return false;
        }
        playEpisodeFromPanel(position);
        return true;
    }

    /**
     * Returns false with no visible action button, leaving focus where it was.
     */
    private boolean focusFirstActionButton() {
        LmzPlayerActionButton first = firstActionButton();
        if (first == null) {
            return false;
        }
        first.requestFocus();
        showOverlay();
        scheduleOverlayHide();
        return true;
    }

    /**
     * With one button the key is consumed without moving. Example with four buttons: right from
     * index 3 goes to (3 + 1 + 4) % 4 = 0. A focused button outside the list returns false.
     */
    private boolean moveActionButtonFocus(int direction) {
        View focused = getCurrentFocus();
        if (!(focused instanceof LmzPlayerActionButton)) {
            return false;
        }
        List<LmzPlayerActionButton> buttons = actionButtons();
        if (buttons.size() <= 1) {
            return true;
        }
        int index = buttons.indexOf(focused);
        if (index < 0) {
            return false;
        }
        buttons.get((index + direction + buttons.size()) % buttons.size()).requestFocus();
        showOverlay();
        scheduleOverlayHide();
        return true;
    }

    /**
     * Steps 15 per-mille, or 35 on a long press, from the pending preview, clamped to 0 to 1000.
     * Example: pending 990 plus 15 gives 1000; on a 3,600,000 ms item one short step moves 54,000
     * ms.
     */
    private void previewSeekBarMove(int direction, boolean longPress) {
        if (seekBar == null || exoPlayer == null || !seekBar.isEnabled()) {
            return;
        }
        trackingSeek = true;
        int step = longPress ? 35 : 15;
        int base = pendingSeekProgress >= 0 ? pendingSeekProgress : seekBar.getProgress();
        int progress = Math.max(0, Math.min(1000, base + direction * step));
        rememberSeekProgress(progress);
        // Setting progress in code reports fromUser false, so the change listener does not start a
        // second preview.
        seekBar.setProgress(progress);
        updateSeekPreview(progress);
        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
            // updateSeekPreview has just written the target time into timeView, so the status
            // shows the destination.
            statusView.setText("Ir a " + (timeView == null ? "" : timeView.getText()));
        }
        showOverlay();
        handler.removeCallbacks(hideOverlay);
    }

    /**
     * Prefers the remembered preview over the bar's value, clears trackingSeek so updateProgress
     * runs again, seeks with resume, then resets the preview to -1.
     */
    private void commitSeekBarPosition() {
        if (seekBar == null) {
            return;
        }
        int progress = pendingSeekProgress >= 0 ? pendingSeekProgress : seekBar.getProgress();
        trackingSeek = false;
        seekToBar(progress, true);
        pendingSeekProgress = -1;
        if (statusView != null && timeView != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Reproduciendo desde " + timeView.getText());
        }
        showOverlay();
        scheduleOverlayHide();
    }

    /**
     * Recomputed on each call in the fixed row order, with only non-null, visible buttons.
     */
    private List<LmzPlayerActionButton> actionButtons() {
        ArrayList<LmzPlayerActionButton> buttons = new ArrayList<>();
        addActionButton(buttons, subtitleButton);
        addActionButton(buttons, episodeButton);
        addActionButton(buttons, audioButton);
        addActionButton(buttons, nextButton);
        addActionButton(buttons, aspectButton);
        addActionButton(buttons, speedButton);
        return buttons;
    }

    private void addActionButton(ArrayList<LmzPlayerActionButton> buttons, LmzPlayerActionButton button) {
        if (button != null && button.getVisibility() == View.VISIBLE) {
            buttons.add(button);
        }
    }

    /**
     * The side sliders and lock button count as player controls even though they are not inside
     * either overlay.
     */
    private boolean isPlayerControlFocused() {
        View focused = getCurrentFocus();
        return focused != null && (isDescendantOf(topOverlay, focused)
                || isDescendantOf(controlsOverlay, focused)
                || focused == lockButton
                || focused == brightnessSlider
                || focused == volumeSlider);
    }

    /**
     * Walks up the parent chain; a view counts as its own descendant, and a null on either side
     * gives false.
     */
    private boolean isDescendantOf(View ancestor, View view) {
        if (ancestor == null || view == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Hides the same elements as hideOverlay and also cancels the pending hide, so nothing else is
     * scheduled.
     */
    private void hidePlayerControls() {
        if (engineLabel != null) {
            engineLabel.setVisibility(View.GONE);
        }
        if (topOverlay != null) {
            topOverlay.setVisibility(View.GONE);
        }
        if (controlsOverlay != null) {
            controlsOverlay.setVisibility(View.GONE);
        }
        setMobileTouchControlsVisible(false);
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
        if (lockButton != null) {
            lockButton.setVisibility(View.GONE);
        }
        handler.removeCallbacks(hideOverlay);
    }

    /**
     * Shows the whole overlay, not only the back button.
     */
    private void showBackButton() {
        showOverlay();
    }

    private void hideBackButton() {
        hidePlayerControls();
    }

    /**
     * Refreshes the bar, the two times and the play icon from the player, then passes the position
     * on for throttled saving. Example: 900,000 ms of 3,600,000 ms sets the bar to 250. An unknown
     * or zero duration disables the bar and shows "--:--".
     */
    private void updateProgress() {
        if (exoPlayer == null || trackingSeek) {
            return;
        }
        long position = Math.max(0L, exoPlayer.getCurrentPosition());
        long duration = exoPlayer.getDuration();
        boolean seekable = duration > 0L && duration != C.TIME_UNSET;
        if (seekBar != null) {
            seekBar.setEnabled(seekable);
            seekBar.setProgress(seekable ? (int) Math.min(1000L, position * 1000L / duration) : 0);
        }
        if (timeView != null) {
            timeView.setText(formatTime(position));
        }
        if (durationView != null) {
            durationView.setText(seekable ? formatTime(duration) : "--:--");
        }
        if (playButton != null) {
            playButton.setType(exoPlayer.isPlaying() ? LmzPlayerIconButton.PAUSE : LmzPlayerIconButton.PLAY);
        }
        maybeSavePlaybackPosition(position, duration);
    }

    private void seekToBar(int progress) {
        seekToBar(progress, false);
    }

    /**
     * Converts per-mille to milliseconds: 500 on a 5,400,000 ms item gives 2,700,000. With resume,
     * userPaused is cleared and play is forced; without it, play continues only if the user had
     * not paused. Unknown durations do nothing.
     */
    private void seekToBar(int progress, boolean resume) {
        if (exoPlayer == null) {
            return;
        }
        long duration = exoPlayer.getDuration();
        if (duration <= 0L || duration == C.TIME_UNSET) {
            return;
        }
        int clamped = Math.max(0, Math.min(1000, progress));
        long target = Math.max(0L, Math.min(duration, clamped * duration / 1000L));
        if (seekBar != null) {
            seekBar.setProgress(clamped);
        }
        updateSeekPreview(clamped);
        if (resume) {
            userPaused = false;
            exoPlayer.setPlayWhenReady(true);
        }
        exoPlayer.seekTo(target);
        if (resume) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.play();
            if (playButton != null) playButton.setType(LmzPlayerIconButton.PAUSE);
        } else if (!userPaused) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.play();
        }
        // 450 ms later play is requested again when resuming, and the display is refreshed from
        // the player once the seek has settled.
        handler.postDelayed(() -> {
            if (exoPlayer != null && resume && !userPaused) {
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.play();
            }
            updateProgress();
        }, 450L);
    }

    private boolean handleSeekBarKey(int keyCode, KeyEvent event) {
        if (seekBar == null || exoPlayer == null) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                trackingSeek = true;
                int step = event.isLongPress() ? 35 : 15;
                int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                int base = pendingSeekProgress >= 0 ? pendingSeekProgress : seekBar.getProgress();
                int progress = Math.max(0, Math.min(1000, base + direction * step));
                rememberSeekProgress(progress);
                seekBar.setProgress(progress);
                updateSeekPreview(progress);
                showOverlay();
            }
            return true;
        }
        if (isCenterKey(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                trackingSeek = false;
                seekToBar(seekBar.getProgress(), true);
                scheduleOverlayHide();
            }
            return true;
        }
        return false;
    }

    /**
     * Clamps to 0 to 1000; -1 is set only by commitSeekBarPosition to mean no pending preview.
     */
    private void rememberSeekProgress(int progress) {
        pendingSeekProgress = Math.max(0, Math.min(1000, progress));
    }

    /**
     * Writes the previewed time into timeView without seeking; previewSeekBarMove and
     * commitSeekBarPosition then read that text for their status lines. Unknown durations leave
     * the views unchanged.
     */
    private void updateSeekPreview(int progress) {
        if (exoPlayer == null) {
            return;
        }
        long duration = exoPlayer.getDuration();
        if (duration <= 0L || duration == C.TIME_UNSET) {
            return;
        }
        long target = Math.max(0L, Math.min(duration, progress * duration / 1000L));
        if (timeView != null) {
            timeView.setText(formatTime(target));
        }
        if (durationView != null) {
            durationView.setText(formatTime(duration));
        }
    }

    /**
     * Targets the seek bar when it is enabled, meaning the duration is known, else the play
     * button.
     */
    private void focusMainControls() {
        if (seekBar != null && seekBar.isEnabled()) {
            seekBar.requestFocus();
        } else if (playButton != null) {
            playButton.requestFocus();
        }
    }

    /**
     * The back button when present, otherwise the main controls.
     */
    private void focusTopControls() {
        if (backButton != null) {
            backButton.requestFocus();
        } else {
            focusMainControls();
        }
    }

    /**
     * A missing or blank title shows "Reproduciendo".
     */
    private String displayTitle() {
        return title == null || title.trim().length() == 0 ? "Reproduciendo" : title.trim();
    }

    /**
     * Every content type except "tv", and only with a non-blank URL.
     */
    private boolean shouldRememberPosition() {
        return streamUrl != null && streamUrl.trim().length() > 0 && !"tv".equalsIgnoreCase(contentType);
    }

    /**
     * Saves at most once per POSITION_SAVE_INTERVAL_MS of wall-clock time. startPlayback resets
     * lastPositionSaveAt, so the first tick of each item always reaches savePlaybackPosition.
     */
    private void maybeSavePlaybackPosition(long positionMs, long durationMs) {
        if (!shouldRememberPosition()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastPositionSaveAt < POSITION_SAVE_INTERVAL_MS) {
            return;
        }
        lastPositionSaveAt = now;
        savePlaybackPosition(positionMs, durationMs);
    }

    /**
     * Reads the position and duration from the player; used on pause, destroy, background exit and
     * episode switch.
     */
    private void savePlaybackPosition() {
        if (exoPlayer == null) {
            return;
        }
        savePlaybackPosition(Math.max(0L, exoPlayer.getCurrentPosition()), exoPlayer.getDuration());
    }

    /**
     * Under 15 s nothing changes. Stores the position when either the duration is unknown or more
     * than 90 s remain; otherwise the stored position is removed. Either way the edits are written
     * with apply().
     */
    private void savePlaybackPosition(long positionMs, long durationMs) {
        if (!shouldRememberPosition() || positionMs < RESUME_MIN_POSITION_MS) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (durationMs <= 0L || durationMs == C.TIME_UNSET || positionMs < durationMs - RESUME_END_GUARD_MS) {
            editor.putLong(playbackPositionKey(), positionMs);
            saveSeriesResume(editor, positionMs);
            editor.apply();
            return;
        }
        editor.remove(playbackPositionKey());
        clearSeriesResumeIfCurrent(prefs, editor);
        editor.apply();
    }

    /**
     * Returns 0 when nothing is stored or position memory is off for this item.
     */
    private long savedPlaybackPosition() {
        if (!shouldRememberPosition()) {
            return 0L;
        }
        return getSharedPreferences("lmz_iptv_config", MODE_PRIVATE).getLong(playbackPositionKey(), 0L);
    }

    /**
     * Repeats the saving rules against the duration known at READY, so a position stored while the
     * duration was unknown is rejected if it now lies within 90 s of the end.
     */
    private boolean shouldOfferResume(long positionMs) {
        if (positionMs < RESUME_MIN_POSITION_MS || exoPlayer == null) {
            return false;
        }
        long duration = exoPlayer.getDuration();
        return duration <= 0L || duration == C.TIME_UNSET || positionMs < duration - RESUME_END_GUARD_MS;
    }

    /**
     * Pauses until the user answers. The first callback clears the stored position and restarts
     * from 0, the second seeks to the stored position, and the third only resumes play where the
     * player is. Each clears the prompt flag and marks the start applied.
     */
    private void showResumePrompt(long positionMs) {
        // If the prompt cannot be offered the start position is dropped and playback continues
        // from the beginning.
        if (resumePromptShowing || !shouldOfferResume(positionMs) || isFinishing()) {
            startPositionApplied = true;
            pendingStartPositionMs = 0L;
            return;
        }
        resumePromptShowing = true;
        exoPlayer.pause();
        ExitPrompt.showChoice(this, "Continuar viendo", "Queres continuar desde donde dejaste?", "NO", "SI",
                () -> {
                    resumePromptShowing = false;
                    startPositionApplied = true;
                    pendingStartPositionMs = 0L;
                    clearPlaybackPosition();
                    if (exoPlayer != null) {
                        exoPlayer.seekTo(0L);
                        exoPlayer.play();
                        userPaused = false;
                        if (playButton != null) playButton.setType(LmzPlayerIconButton.PAUSE);
                    }
                },
                () -> {
                    resumePromptShowing = false;
                    startPositionApplied = true;
                    pendingStartPositionMs = 0L;
                    if (exoPlayer != null) {
                        exoPlayer.seekTo(Math.max(0L, positionMs));
                        exoPlayer.play();
                        userPaused = false;
                        if (playButton != null) playButton.setType(LmzPlayerIconButton.PAUSE);
                        updateProgress();
                    }
                },
                () -> {
                    resumePromptShowing = false;
                    startPositionApplied = true;
                    pendingStartPositionMs = 0L;
                    if (exoPlayer != null) {
                        exoPlayer.play();
                    }
                },
                true);
    }

    /**
     * Removes only this item's key; the series resume entry is untouched.
     */
    private void clearPlaybackPosition() {
        if (!shouldRememberPosition()) {
            return;
        }
        getSharedPreferences("lmz_iptv_config", MODE_PRIVATE).edit().remove(playbackPositionKey()).apply();
    }

    /**
     * The key is derived by ResumePrefs from the content type and URL, so each episode has its own
     * stored position.
     */
    private String playbackPositionKey() {
        return ResumePrefs.playbackPositionKey(contentType, streamUrl);
    }

    /**
     * For series with a return_series_id, also records which episode URL, title and position were
     * watched last and when, in the same editor, so it commits together with the position.
     */
    private void saveSeriesResume(SharedPreferences.Editor editor, long positionMs) {
        String seriesId = getIntent().getStringExtra("return_series_id");
        if (!"series".equalsIgnoreCase(contentType) || seriesId == null || seriesId.length() == 0
                || streamUrl == null || streamUrl.length() == 0) {
            return;
        }
        editor.putString(ResumePrefs.seriesUrlKey(seriesId), streamUrl);
        editor.putString(ResumePrefs.seriesTitleKey(seriesId), currentEpisodeTitleForResume());
        editor.putLong(ResumePrefs.seriesPositionKey(seriesId), positionMs);
        editor.putLong(ResumePrefs.seriesUpdatedKey(seriesId), System.currentTimeMillis());
    }

    /**
     * Clears the series entry only while it still points at this URL, so finishing an older
     * episode does not erase progress recorded for a later one.
     */
    private void clearSeriesResumeIfCurrent(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String seriesId = getIntent().getStringExtra("return_series_id");
        if (!"series".equalsIgnoreCase(contentType) || seriesId == null || seriesId.length() == 0
                || streamUrl == null) {
            return;
        }
        String savedUrl = ResumePrefs.seriesUrl(prefs, seriesId);
        if (streamUrl.equals(savedUrl)) {
            ResumePrefs.clearSeries(editor, seriesId);
        }
    }

    /**
     * Prefers the episode list title at the current index, then the activity title, then "".
     */
    private String currentEpisodeTitleForResume() {
        String episodeTitle = valueAt(episodeTitles, currentEpisodeIndex);
        if (episodeTitle.length() > 0) {
            return episodeTitle;
        }
        return title == null ? "" : title;
    }

    /**
     * Example: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05"; negative input shows
     * "00:00".
     */
    private String formatTime(long ms) {
        long totalSeconds = Math.max(0L, ms / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * A whole number of seconds under one day is formatted as time: "2700" gives "45:00". Null,
     * blank or "0" give ""; other text, including numbers out of that range, is shown trimmed.
     */
    private String formatEpisodeDuration(String value) {
        if (value == null || value.trim().length() == 0 || "0".equals(value.trim())) {
            return "";
        }
        try {
            long seconds = Long.parseLong(value.trim());
            if (seconds > 0L && seconds < 86400L) {
                return formatTime(seconds * 1000L);
            }
        } catch (NumberFormatException e) {
            // Not a number of seconds; shown as given.
        }
        return value.trim();
    }

    /**
     * D-pad center and both Enter keys all count as the select key.
     */
    private boolean isCenterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Offers back (finish), a neutral button that opens the fallback page when one was given or an
     * external player chooser otherwise, and retry through startPlayback, which clears
     * showingError.
     */
    private void showPlayerError() {
        if (showingError) {
            return;
        }
        showingError = true;
        new AlertDialog.Builder(this)
                .setTitle("No se pudo reproducir")
                .setMessage("Puede ser un corte del servidor o un formato no disponible.")
                .setNegativeButton("Volver", (d, which) -> finish())
                .setNeutralButton(hasFallbackWebUrl() ? "Abrir oficial" : "Externo", (d, which) -> {
                    if (hasFallbackWebUrl()) {
                        openOfficialFallback();
                    } else {
                        openExternalPlayer();
                    }
                })
                .setPositiveButton("Reintentar", (d, which) -> startPlayback())
                .show();
    }

    private boolean hasFallbackWebUrl() {
        return fallbackWebUrl != null && fallbackWebUrl.trim().length() > 0;
    }

    /**
     * Hands the same title and the fallback page URL to LpfWebActivity.
     */
    private void openOfficialFallback() {
        Intent intent = new Intent(this, LpfWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", fallbackWebUrl);
        startActivity(intent);
    }

    /**
     * Offers the stream to any installed video app through a chooser; without one, a toast is
     * shown instead of a crash.
     */
    private void openExternalPlayer() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(streamUrl), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(intent, "Abrir video"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No hay reproductor externo instalado", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row count is the shorter of titles and URLs, matching hasEpisodePanel; images, plots and
     * durations are read through valueAt, so shorter lists just leave those fields empty.
     */
    private final class EpisodeOverlayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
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
            // Builds a row once and keeps its views in a Holder tag for recycling; every bind
            // resets all fields, including the background, so a recycled row does not keep the
            // playing highlight.
            Holder holder;
            if (convertView == null) {
                LinearLayout row = new LinearLayout(VodPlayerActivity.this);
                convertView = row;
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(VodPlayerActivity.this, 12), 0, Ui.dp(VodPlayerActivity.this, 12));
                row.setMinimumHeight(Ui.dp(VodPlayerActivity.this, 144));

                ImageView image = new ImageView(VodPlayerActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        Ui.dp(VodPlayerActivity.this, 250),
                        Ui.dp(VodPlayerActivity.this, 108)
                );
                imageParams.setMargins(0, 0, Ui.dp(VodPlayerActivity.this, 20), 0);
                row.addView(image, imageParams);

                LinearLayout textColumn = new LinearLayout(VodPlayerActivity.this);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setGravity(Gravity.CENTER_VERTICAL);

                TextView name = new TextView(VodPlayerActivity.this);
                name.setTextColor(Ui.TEXT);
                name.setTextSize(21);
                name.setTypeface(Ui.FONT_MEDIUM);
                name.setSingleLine(false);
                textColumn.addView(name);

                TextView duration = new TextView(VodPlayerActivity.this);
                duration.setTextColor(Ui.TEXT);
                duration.setTextSize(15);
                duration.setTypeface(Ui.FONT_MEDIUM);
                duration.setPadding(0, Ui.dp(VodPlayerActivity.this, 7), 0, Ui.dp(VodPlayerActivity.this, 4));
                textColumn.addView(duration);

                TextView plot = new TextView(VodPlayerActivity.this);
                plot.setTextColor(Ui.TEXT_MUTED);
                plot.setTextSize(17);
                plot.setMaxLines(2);
                plot.setSingleLine(false);
                textColumn.addView(plot);

                row.addView(textColumn, new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                ));
                holder = new Holder(image, name, duration, plot);
                row.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The playing row gets a "> " prefix and an accent border; notifyDataSetChanged after
            // an episode switch moves them.
            boolean playing = position == currentEpisodeIndex;
            holder.name.setText((playing ? "> " : "") + valueAt(episodeTitles, position));
            holder.duration.setText(formatEpisodeDuration(valueAt(episodeDurations, position)));
            holder.plot.setText(valueAt(episodePlots, position));
            // The image URL comes from Artwork.backdrop, given the stored config and the raw image
            // value for the row.
            String imageUrl = Artwork.backdrop(
                    getSharedPreferences("lmz_iptv_config", MODE_PRIVATE),
                    valueAt(episodeImages, position)
            );
            ImageLoader.load(holder.image, imageUrl, R.drawable.like_backdrop_placeholder);
            convertView.setBackground(Ui.rounded(
                    playing ? 0x33333333 : Color.TRANSPARENT,
                    Ui.dp(VodPlayerActivity.this, 4),
                    playing ? Ui.ACCENT : Color.TRANSPARENT
            ));
            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row's tag.
         */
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

    /**
     * One menu row: either a concrete track, given by its group and index within that group, or,
     * through disabled(), the off entry with no group and index -1.
     */
    private static final class TrackChoice {
        final Tracks.Group group;
        final int trackIndex;
        final String label;
        final boolean selected;
        final boolean disabled;

        TrackChoice(Tracks.Group group, int trackIndex, String label, boolean selected, boolean disabled) {
            this.group = group;
            this.trackIndex = trackIndex;
            this.label = label;
            this.selected = selected;
            this.disabled = disabled;
        }

        static TrackChoice disabled(String label, boolean selected) {
            return new TrackChoice(null, -1, label, selected, true);
        }
    }

    /**
     * Vertical 0 to 100 slider drawn on canvas: a translucent full-height track, a white fill from
     * the bottom up to the value, and a white knob at the value. Touch down, move and up each set
     * the value from the finger's height and report it.
     */
    private static final class LmzVerticalSlider extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private int progress = 50;
        private OnProgressChanged listener;

        LmzVerticalSlider(Context context) {
            super(context);
            setClickable(true);
        }

        void setProgress(int value) {
            progress = Math.max(0, Math.min(100, value));
            invalidate();
        }

        void setOnProgressChanged(OnProgressChanged listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // The bar is 16% of the width but never thinner than 8 px.
            float stroke = Math.max(8f, width * 0.16f);
            float cx = width / 2f;
            float top = 0f;
            float bottom = height;
            // Knob height: progress 100 sits at the top (y = 0) and 0 at the bottom; on a 200 px
            // view, 75 gives y = 50.
            float y = bottom - (height * (progress / 100f));

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x88ffffff);
            rect.set(cx - stroke / 2f, top, cx + stroke / 2f, bottom);
            canvas.drawRoundRect(rect, stroke / 2f, stroke / 2f, paint);

            rect.set(cx - stroke / 2f, y, cx + stroke / 2f, bottom);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, stroke / 2f, stroke / 2f, paint);

            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, y, Math.max(10f, width * 0.2f), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                // Clamps the finger to the view, then maps top to 100 and bottom to 0: on a 200 px
                // view, y = 50 gives round(0.75 x 100) = 75.
                float y = Math.max(0f, Math.min(getHeight(), event.getY()));
                // Math.max(1f, ...) keeps a zero-height view from dividing by zero.
                int value = Math.round((1f - (y / Math.max(1f, getHeight()))) * 100f);
                setProgress(value);
                if (listener != null) {
                    listener.onChanged(progress);
                }
                return true;
            }
            // Other actions are consumed too, so the gesture stays with the slider.
            return true;
        }

        interface OnProgressChanged {
            void onChanged(int progress);
        }
    }

    /**
     * Wraps every HTTP source the player requests, so playlist and segment loads all pass through
     * CaelumPngTsDataSource.
     */
    private static final class CaelumPngTsDataSourceFactory implements DataSource.Factory {
        private final DefaultHttpDataSource.Factory upstreamFactory;

        CaelumPngTsDataSourceFactory(DefaultHttpDataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DataSource createDataSource() {
            return new CaelumPngTsDataSource(upstreamFactory.createDataSource());
        }
    }

    // Skips a PNG image that is placed in front of the actual segment data.
    private static final class CaelumPngTsDataSource implements DataSource {
        /**
         * Prefix the first bytes of a response must match before anything is stripped.
         */
        private static final byte[] PNG_SIGNATURE = new byte[]{
                (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
        };
        /**
         * End marker searched for in the head; bytes after it are passed on as the response body.
         */
        private static final byte[] PNG_IEND = new byte[]{
                0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82
        };
        private final DataSource upstream;
        /**
         * Bytes already read from upstream during open that read must hand out before reading
         * upstream again; pendingOffset counts how many have been given.
         */
        private byte[] pending = new byte[0];
        private int pendingOffset;

        CaelumPngTsDataSource(DataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            pending = new byte[0];
            pendingOffset = 0;
            long length = upstream.open(dataSpec);
            if (!shouldUnwrap(dataSpec)) {
                return length;
            }

            ByteArrayOutputStream head = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int iendOffset = -1;
            // Size is checked before each read, so the head can grow to just under 4096 + 512
            // bytes before the search gives up.
            while (head.size() < 4096 && iendOffset < 0) {
                int read = upstream.read(buffer, 0, buffer.length);
                if (read == C.RESULT_END_OF_INPUT) {
                    break;
                }
                if (read <= 0) {
                    break;
                }
                head.write(buffer, 0, read);
                // The whole head is searched again after each chunk, so a marker split across two
                // chunks is still found.
                iendOffset = indexOf(head.toByteArray(), PNG_IEND);
            }

            byte[] data = head.toByteArray();
            if (!startsWith(data, PNG_SIGNATURE) || iendOffset < 0) {
                pending = data;
                return length;
            }

            int appendStart = iendOffset + PNG_IEND.length;
            pending = Arrays.copyOfRange(data, appendStart, data.length);
            // The reported length shrinks by the dropped prefix: length 100,000 with the marker
            // ending at byte 3,200 reports 96,800. An unknown length stays unknown.
            return length == C.LENGTH_UNSET ? C.LENGTH_UNSET : Math.max(0, length - appendStart);
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            if (pendingOffset < pending.length) {
                int copyLength = Math.min(length, pending.length - pendingOffset);
                System.arraycopy(pending, pendingOffset, target, offset, copyLength);
                pendingOffset += copyLength;
                return copyLength;
            }
            return upstream.read(target, offset, length);
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return upstream.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            pending = new byte[0];
            pendingOffset = 0;
            upstream.close();
        }

        /**
         * Only requests starting at position 0 and URIs without ".m3u8" are inspected, so
         * playlists pass through and range requests starting mid-file are not cut.
         */
        private boolean shouldUnwrap(DataSpec dataSpec) {
            return dataSpec != null
                    && dataSpec.uri != null
                    && dataSpec.position <= 0
                    && !dataSpec.uri.toString().toLowerCase().contains(".m3u8");
        }

        /**
         * False when the data is shorter than the prefix.
         */
        private static boolean startsWith(byte[] data, byte[] prefix) {
            if (data == null || data.length < prefix.length) {
                return false;
            }
            for (int i = 0; i < prefix.length; i++) {
                if (data[i] != prefix[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Plain search returning the first index where the pattern fully matches, or -1, including
         * for inputs shorter than the pattern.
         */
        private static int indexOf(byte[] data, byte[] pattern) {
            if (data == null || pattern == null || pattern.length == 0 || data.length < pattern.length) {
                return -1;
            }
            for (int i = 0; i <= data.length - pattern.length; i++) {
                boolean matches = true;
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Labeled action button drawn on canvas: a stroked icon chosen by type in the upper part and
     * the label centered near the bottom, both in the accent color when focused. Types without
     * their own branch, such as ASPECT, draw a plain rounded rectangle.
     */
    private static final class LmzPlayerActionButton extends View {
        static final int SPEED = 1;
        static final int EPISODES = 2;
        static final int SUBTITLES = 3;
        static final int NEXT = 4;
        static final int ASPECT = 5;
        static final int AUDIO = 6;

        private final int type;
        private String label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();

        LmzPlayerActionButton(Context context, int type, String label) {
            super(context);
            this.type = type;
            this.label = label == null ? "" : label;
        }

        void setLabel(String value) {
            label = value == null ? "" : value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            int color = hasFocus() ? Ui.ACCENT : Color.WHITE;
            // Icon size is the smaller of 30% of the width and 42% of the height, so it stays
            // within a button in a six-button row.
            float small = Math.min(width * 0.30f, height * 0.42f);
            float cx = width / 2f;
            // The icon's center sits 8% down the button plus about half the icon size, keeping it
            // clear of the label.
            float cy = height * 0.08f + small * 0.48f;
            paint.setColor(color);
            paint.setStrokeWidth(Math.max(2f, small * 0.075f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            if (type == SPEED) {
                rect.set(cx - small * 0.45f, cy - small * 0.28f, cx + small * 0.45f, cy + small * 0.62f);
                canvas.drawArc(rect, 200, 140, false, paint);
                canvas.drawLine(cx, cy + small * 0.22f, cx + small * 0.22f, cy - small * 0.10f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy + small * 0.22f, small * 0.055f, paint);
            } else if (type == EPISODES) {
                float w = small * 0.58f;
                float h = small * 0.34f;
                drawRound(canvas, cx - small * 0.48f, cy + small * 0.05f, w, h);
                drawRound(canvas, cx - small * 0.22f, cy - small * 0.10f, w, h);
                drawRound(canvas, cx + small * 0.04f, cy - small * 0.25f, w, h);
            } else if (type == SUBTITLES) {
                rect.set(cx - small * 0.52f, cy - small * 0.32f, cx + small * 0.52f, cy + small * 0.36f);
                canvas.drawRoundRect(rect, small * 0.08f, small * 0.08f, paint);
                path.reset();
                path.moveTo(cx + small * 0.10f, cy + small * 0.36f);
                path.lineTo(cx + small * 0.26f, cy + small * 0.54f);
                path.lineTo(cx + small * 0.24f, cy + small * 0.36f);
                canvas.drawPath(path, paint);
                float lineY = cy - small * 0.08f;
                canvas.drawLine(cx - small * 0.32f, lineY, cx - small * 0.04f, lineY, paint);
                canvas.drawLine(cx + small * 0.12f, lineY, cx + small * 0.34f, lineY, paint);
                canvas.drawLine(cx - small * 0.32f, cy + small * 0.14f, cx + small * 0.30f, cy + small * 0.14f, paint);
            } else if (type == AUDIO) {
                path.reset();
                path.moveTo(cx - small * 0.52f, cy - small * 0.16f);
                path.lineTo(cx - small * 0.30f, cy - small * 0.16f);
                path.lineTo(cx - small * 0.04f, cy - small * 0.40f);
                path.lineTo(cx - small * 0.04f, cy + small * 0.40f);
                path.lineTo(cx - small * 0.30f, cy + small * 0.16f);
                path.lineTo(cx - small * 0.52f, cy + small * 0.16f);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                rect.set(cx - small * 0.05f, cy - small * 0.36f, cx + small * 0.55f, cy + small * 0.36f);
                canvas.drawArc(rect, -38, 76, false, paint);
                rect.set(cx + small * 0.08f, cy - small * 0.54f, cx + small * 0.82f, cy + small * 0.54f);
                canvas.drawArc(rect, -36, 72, false, paint);
            } else if (type == NEXT) {
                path.reset();
                path.moveTo(cx - small * 0.36f, cy - small * 0.42f);
                path.lineTo(cx - small * 0.36f, cy + small * 0.42f);
                path.lineTo(cx + small * 0.30f, cy);
                path.close();
                canvas.drawPath(path, paint);
                float barX = cx + small * 0.44f;
                canvas.drawLine(barX, cy - small * 0.42f, barX, cy + small * 0.42f, paint);
            } else {
                rect.set(cx - small * 0.40f, cy - small * 0.30f, cx + small * 0.40f, cy + small * 0.30f);
                canvas.drawRoundRect(rect, small * 0.04f, small * 0.04f, paint);
            }

            textPaint.setColor(color);
            textPaint.setTypeface(Ui.FONT_MEDIUM);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The label starts at 19% of the height, at least 10 px, and shrinks one pixel at a
            // time, down to 8, until it fits 92% of the width; a long label such as "VELOCIDAD
            // (1.25x)" in a narrow button shrinks this way.
            float textSize = Math.max(10f, height * 0.19f);
            textPaint.setTextSize(textSize);
            while (textSize > 8f && textPaint.measureText(label) > width * 0.92f) {
                textSize -= 1f;
                textPaint.setTextSize(textSize);
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The baseline sits 5 dp plus the font descent above the bottom edge.
            float textY = height - Ui.dp(getContext(), 5) - fm.descent;
            canvas.drawText(label, cx, textY, textPaint);
        }

        /**
         * Rounded rectangle with corners 6% of its width, used for the stacked cards of the
         * episodes icon.
         */
        private void drawRound(Canvas canvas, float x, float y, float w, float h) {
            rect.set(x, y, x + w, y + h);
            canvas.drawRoundRect(rect, w * 0.06f, w * 0.06f, paint);
        }
    }

    /**
     * Icon button drawn on canvas: BACK, PLAY and PAUSE are vector shapes, while REWIND, FORWARD
     * and the lock types draw a bitmap resource tinted to the current color.
     */
    private static final class LmzPlayerIconButton extends View {
        static final int BACK = 1;
        static final int REWIND = 2;
        static final int FORWARD = 3;
        static final int PLAY = 4;
        static final int PAUSE = 5;
        static final int LOCK_OPEN = 7;
        static final int LOCK_CLOSED = 8;

        private int type;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        private Bitmap icon;

        LmzPlayerIconButton(Context context, int type) {
            super(context);
            setType(type);
        }

        /**
         * Decodes the bitmap for bitmap types on each call and invalidates so the new icon draws;
         * PLAY and PAUSE, which playButton switches between often, decode nothing.
         */
        void setType(int type) {
            this.type = type;
            if (type == REWIND) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.quantum_ic_replay_10_white_24);
            } else if (type == FORWARD) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.quantum_ic_forward_10_white_24);
            } else if (type == LOCK_OPEN) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.lmz_lock_open);
            } else if (type == LOCK_CLOSED) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.lmz_lock_closed);
            } else {
                icon = null;
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            float size = Math.min(width, height);
            float cx = width / 2f;
            float cy = height / 2f;
            int color = hasFocus() ? Ui.ACCENT : Color.WHITE;
            paint.setColor(color);
            // Stroke width scales with the shorter side; BACK thickens it further.
            paint.setStrokeWidth(size * 0.08f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            if (type == BACK) {
                paint.setStrokeWidth(size * 0.105f);
                canvas.drawLine(width * 0.62f, height * 0.28f, width * 0.34f, height * 0.50f, paint);
                canvas.drawLine(width * 0.34f, height * 0.50f, width * 0.62f, height * 0.72f, paint);
                canvas.drawLine(width * 0.37f, height * 0.50f, width * 0.78f, height * 0.50f, paint);
            } else if (type == PAUSE) {
                paint.setStyle(Paint.Style.FILL);
                float barW = size * 0.16f;
                float gap = size * 0.13f;
                float top = cy - size * 0.58f / 2f;
                float bottom = cy + size * 0.58f / 2f;
                rect.set(cx - gap - barW, top, cx - gap, bottom);
                canvas.drawRoundRect(rect, barW * 0.25f, barW * 0.25f, paint);
                rect.set(cx + gap, top, cx + gap + barW, bottom);
                canvas.drawRoundRect(rect, barW * 0.25f, barW * 0.25f, paint);
            } else if (type == PLAY) {
                paint.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(cx - size * 0.18f, cy - size * 0.28f);
                path.lineTo(cx - size * 0.18f, cy + size * 0.28f);
                path.lineTo(cx + size * 0.30f, cy);
                path.close();
                canvas.drawPath(path, paint);
            } else if (icon != null) {
                // The bitmap fills 78% of the shorter side, centered.
                rect.set(cx - size * 0.78f / 2f, cy - size * 0.78f / 2f, cx + size * 0.78f / 2f, cy + size * 0.78f / 2f);
                // SRC_IN paints the bitmap's opaque pixels in the focus color; the filter is
                // cleared after drawing so the shared paint carries no tint into the next frame.
                bitmapPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(icon, null, rect, bitmapPaint);
                bitmapPaint.setColorFilter(null);
            }
        }
    }
}

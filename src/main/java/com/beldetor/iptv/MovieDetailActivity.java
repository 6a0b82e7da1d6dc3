/*
 * Shows one movie's details and launches its playback. onCreate reads the movie's fields from the
 * launching intent, builds the view tree in code, fills it at once from those fields, and then
 * fetches fuller info on a background thread, merging the result back on the UI thread. Play
 * checks the adult PIN gate, records the movie in the recent list, and picks an external VLC app,
 * the in-app VLC screen or PlaybackLauncher. Favourites and recents are stored as per-username id
 * lists in the shared "lmz_iptv_config" preferences.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MovieDetailActivity extends ScaledActivity {
    /**
     * One worker thread runs the info fetch off the UI thread; onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;

    private ImageView posterView;
    private ImageView backdropView;
    private TextView titleView;
    private TextView metaView;
    private TextView ratingView;
    private TextView dateView;
    private TextView plotView;
    private TextView directorView;
    private TextView castView;
    private Button favoriteButton;
    private Button trailerButton;
    private ProgressBar progressBar;

    private String server;
    private String username;
    private String password;
    private String vodId;
    private String title;
    private String poster;
    private String extension;
    private String directUrl;
    private String category;
    /**
     * Rating on a scale where dividing by two gives the 0 to 5 star count; zero or less means no
     * rating is shown.
     */
    private double rating;
    /**
     * Added time in Unix seconds; formatDate multiplies it by 1000 before building a Date.
     */
    private long added;
    private boolean favorite;
    /**
     * Set true by a correct PIN so that re-running playMovie passes the adult gate; it is also
     * forwarded to the player in the return extras.
     */
    private boolean adultUnlocked;
    private boolean movieAdult;
    /**
     * Only set from fetched info; before that the backdrop image is derived from the poster.
     */
    private String backdrop;
    /**
     * Raw trailer value from fetched info, either a full http(s) URL or a bare video code;
     * trailerUrl normalises it.
     */
    private String trailer;
    /**
     * Plot passed in by the caller, kept so that both the fetch failure path and applyMovieInfo
     * can fall back to it.
     */
    private String initialPlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // DefaultPrefs.ensure runs before any read so that the player and artwork lookups below
        // find their keys.
        prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        DefaultPrefs.ensure(prefs);

        Intent intent = getIntent();
        server = intent.getStringExtra("server");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        vodId = intent.getStringExtra("vod_id");
        // Text extras go through clean so later code can call length() without null checks, and a
        // literal "null" becomes empty.
        title = clean(intent.getStringExtra("title"));
        poster = clean(intent.getStringExtra("poster"));
        extension = clean(intent.getStringExtra("extension"));
        directUrl = clean(intent.getStringExtra("direct_url"));
        initialPlot = clean(intent.getStringExtra("plot"));
        category = clean(intent.getStringExtra("category"));
        rating = intent.getDoubleExtra("rating", 0.0);
        added = intent.getLongExtra("added", 0L);
        favorite = intent.getBooleanExtra("favorite", false);
        adultUnlocked = intent.getBooleanExtra("adult_unlocked", false);
        movieAdult = intent.getBooleanExtra("movie_adult", false);

        // Server, credentials and a non-empty vod id are all required to build the stream URL and
        // the favourite and recent entries, so without them the screen closes before any view is
        // built; vodId is null-checked before length() so the check cannot throw.
        if (server == null || username == null || password == null || vodId == null || vodId.length() == 0) {
            finish();
            return;
        }

        // The order matters: applyInitialData needs the views from buildContent, and loadMovieInfo
        // shows the progress bar that buildContent created.
        setContentView(buildContent());
        applyInitialData();
        loadMovieInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    /**
     * Stacks four layers in a FrameLayout, added in drawing order: the backdrop image dimmed to
     * 0.52 alpha, a semi-transparent black scrim over it, the scrolling content, and finally the
     * progress bar, which is added last so it draws above everything at the top-right corner.
     */
    private FrameLayout buildContent() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        backdropView = new ImageView(this);
        backdropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdropView.setAlpha(0.52f);
        root.addView(backdropView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        View scrim = new View(this);
        scrim.setBackgroundColor(0xAA000000);
        root.addView(scrim, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 38), Ui.dp(this, 26), Ui.dp(this, 38), Ui.dp(this, 26));
        scroll.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        // Only mobile devices get an on-screen back button; other devices rely on the system back
        // key.
        if (DeviceMode.isMobile(this)) {
            Button back = Ui.button(this, "Atras", false);
            back.setOnClickListener(v -> finish());
            content.addView(back, new LinearLayout.LayoutParams(
                Ui.dp(this, 130),
                Ui.dp(this, 48)
            ));
        }

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 18));
        content.addView(header, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        posterView = new ImageView(this);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posterView.setBackground(Ui.rounded(Ui.PANEL_SOFT, Ui.dp(this, 6), Ui.PANEL_SOFT));
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
            Ui.dp(this, 200),
            Ui.dp(this, 300)
        );
        posterParams.setMargins(Ui.dp(this, 72), 0, Ui.dp(this, 34), 0);
        header.addView(posterView, posterParams);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 makes the info column take whatever width the fixed 200dp
        // poster and its margins leave.
        header.addView(info, new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        Button play = Ui.button(this, "Reproducir", true);
        play.setFocusable(true);
        play.setFocusableInTouchMode(true);
        play.setOnClickListener(v -> playMovie());
        actions.addView(play, new LinearLayout.LayoutParams(
            Ui.dp(this, 170),
            Ui.dp(this, 52)
        ));
        // Focus is requested in a post so it runs once the button is attached and laid out; this
        // gives remote or D-pad users an initial focus on Play.
        play.post(() -> {
            play.requestFocus();
            play.requestFocusFromTouch();
        });

        // The trailer button stays disabled and dimmed until applyMovieInfo finds a non-blank
        // trailer value.
        trailerButton = Ui.button(this, "Trailer", false);
        trailerButton.setOnClickListener(v -> openTrailer());
        LinearLayout.LayoutParams trailerParams = new LinearLayout.LayoutParams(
            Ui.dp(this, 170),
            Ui.dp(this, 52)
        );
        trailerParams.setMargins(Ui.dp(this, 12), 0, 0, 0);
        actions.addView(trailerButton, trailerParams);

        favoriteButton = Ui.button(this, "♡", false);
        favoriteButton.setTextSize(30);
        favoriteButton.setOnClickListener(v -> toggleFavorite());
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(
            Ui.dp(this, 78),
            Ui.dp(this, 52)
        );
        favoriteParams.setMargins(Ui.dp(this, 12), 0, 0, 0);
        actions.addView(favoriteButton, favoriteParams);
        info.addView(actions);

        titleView = new TextView(this);
        titleView.setTextColor(Ui.TEXT);
        titleView.setTextSize(27);
        titleView.setTypeface(Ui.FONT_MEDIUM);
        titleView.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 6));
        titleView.setSingleLine(false);
        info.addView(titleView);

        metaView = detailText(17, Ui.TEXT_MUTED, true);
        info.addView(metaView);

        ratingView = detailText(17, Ui.TEXT, true);
        ratingView.setTextColor(Ui.ACCENT);
        ratingView.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 3));
        info.addView(ratingView);

        dateView = detailText(16, Ui.TEXT_MUTED, false);
        info.addView(dateView);

        plotView = detailText(18, Ui.TEXT_MUTED, false);
        plotView.setPadding(0, Ui.dp(this, 14), Ui.dp(this, 38), 0);
        info.addView(plotView);

        TextView castTitle = new TextView(this);
        castTitle.setText("Reparto:");
        castTitle.setTextColor(Ui.TEXT);
        castTitle.setTextSize(21);
        castTitle.setTypeface(Ui.FONT_MEDIUM);
        castTitle.setPadding(Ui.dp(this, 58), Ui.dp(this, 16), 0, Ui.dp(this, 8));
        // Cast title, director and cast are added to the full-width content column below the
        // header, not to the info column beside the poster.
        content.addView(castTitle);

        directorView = detailText(16, Ui.TEXT_MUTED, false);
        directorView.setPadding(Ui.dp(this, 58), 0, Ui.dp(this, 58), Ui.dp(this, 5));
        content.addView(directorView);

        castView = detailText(17, Ui.TEXT_MUTED, false);
        castView.setPadding(Ui.dp(this, 58), 0, Ui.dp(this, 58), Ui.dp(this, 28));
        content.addView(castView);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.RIGHT
        );
        progressParams.setMargins(0, Ui.dp(this, 28), Ui.dp(this, 38), 0);
        root.addView(scroll, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        root.addView(progressBar, progressParams);
        return root;
    }

    /**
     * Builds the multi-line text views used for the detail fields; bold switches the typeface to
     * Ui.FONT_MEDIUM.
     */
    private TextView detailText(int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setSingleLine(false);
        if (bold) {
            view.setTypeface(Ui.FONT_MEDIUM);
        }
        return view;
    }

    /**
     * Fills the screen from intent data alone so something is shown before the fetch returns. The
     * backdrop is derived from the poster URL here, because no separate backdrop is known yet. An
     * empty title or category falls back to the generic "Pelicula" label.
     */
    private void applyInitialData() {
        titleView.setText(title.length() == 0 ? "Pelicula" : title);
        ImageLoader.load(posterView, Artwork.poster(prefs, poster), R.drawable.like_poster_placeholder);
        ImageLoader.load(backdropView, Artwork.backdrop(prefs, poster), R.drawable.like_backdrop_placeholder);
        updateFavoriteButton();
        trailerButton.setAlpha(0.65f);
        trailerButton.setEnabled(false);
        metaView.setText(category.length() == 0 ? "Pelicula" : category);
        ratingView.setText(rating > 0 ? ratingStars(rating) + "  " + ratingText(rating) : "");
        dateView.setText(added > 0 ? "Date Added: " + formatDate(added) : "");
        plotView.setText(initialPlot.length() > 0 ? initialPlot : "Cargando datos de la pelicula...");
        directorView.setText("");
        castView.setText("");
    }

    private void loadMovieInfo() {
        progressBar.setVisibility(View.VISIBLE);
        // The fetch runs on the executor and each UI change is posted back with runOnUiThread,
        // since views must only be touched on the main thread.
        executor.execute(() -> {
            try {
                // Caelum entries with a direct URL already carry their data from the catalog
                if (CaelumClient.isEnabled(prefs) && directUrl.length() > 0) {
                    // Throwing sends control to the catch branch, so in that case no network
                    // request is made and the screen keeps the data it was opened with.
                    throw new IllegalStateException("Caelum usa datos del catalogo");
                }
                XtreamClient.MovieInfo info = XtreamClient.fetchVodInfo(server, username, password, vodId);
                runOnUiThread(() -> applyMovieInfo(info));
            } catch (Exception error) {
                // Every failure, network or otherwise, only hides the progress bar; the error text
                // replaces the plot only when no plot was passed in, so an existing description is
                // not overwritten.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (initialPlot.length() == 0) {
                        plotView.setText("No se pudieron cargar los datos extra. Igual podes reproducir la pelicula.");
                    }
                });
            }
        });
    }

    /**
     * Merges fetched info over the intent data. Title, poster, extension, rating and added are
     * replaced only when the fetched value is non-empty or positive, while trailer is always
     * replaced. The meta line joins year, genre and duration: for example, release date
     * "2019-05-10", an empty genre with category "Drama", and duration "5400" give "2019   Drama
     * 01:30:00".
     */
    private void applyMovieInfo(XtreamClient.MovieInfo info) {
        progressBar.setVisibility(View.GONE);
        if (info.title.length() > 0) {
            title = info.title;
            titleView.setText(title);
        }
        if (info.poster.length() > 0) {
            poster = info.poster;
            ImageLoader.load(posterView, Artwork.poster(prefs, poster), R.drawable.like_poster_placeholder);
        }
        // The backdrop prefers the fetched backdrop and otherwise falls back to the current
        // poster, which may already be the newly fetched one.
        if (info.backdrop.length() > 0) {
            backdrop = info.backdrop;
            ImageLoader.load(backdropView, Artwork.backdrop(prefs, backdrop), R.drawable.like_backdrop_placeholder);
        } else if (poster.length() > 0) {
            ImageLoader.load(backdropView, Artwork.backdrop(prefs, poster), R.drawable.like_backdrop_placeholder);
        }
        if (info.extension.length() > 0) {
            extension = info.extension;
        }
        if (info.rating > 0) {
            rating = info.rating;
        }
        if (info.added > 0) {
            added = info.added;
        }
        trailer = info.trailer;
        boolean hasTrailer = trailer != null && trailer.trim().length() > 0;
        trailerButton.setEnabled(hasTrailer);
        trailerButton.setAlpha(hasTrailer ? 1f : 0.65f);
        String meta = joinParts(
            firstNonEmpty(year(info.releaseDate), ""),
            firstNonEmpty(info.genre, category),
            formatDuration(info.duration)
        );
        metaView.setText(meta.length() == 0 ? "Pelicula" : meta);
        ratingView.setText(rating > 0 ? ratingStars(rating) + "  " + ratingText(rating) : "");
        dateView.setText(added > 0 ? "Date Added: " + formatDate(added) : "");
        // The plot falls back from the fetched plot, to the plot passed in, to a fixed "no
        // description" text.
        plotView.setText(info.plot.length() > 0 ? info.plot : initialPlot.length() > 0 ? initialPlot : "Sin descripcion disponible.");
        directorView.setText(info.director.length() == 0 ? "" : "Director: " + info.director);
        castView.setText(info.cast.length() == 0 ? "Sin reparto disponible." : info.cast);
    }

    /**
     * The adult gate comes first: askAdultPin re-invokes playMovie on success, and by then
     * adultUnlocked is true, so the second pass goes straight to playback.
     */
    private void playMovie() {
        if (movieAdult && !adultUnlocked) {
            askAdultPin(this::playMovie);
            return;
        }
        saveRecent();
        // A direct URL from the intent takes precedence; otherwise the stream URL is built from
        // the server, credentials, vod id and the current extension, which a completed fetch may
        // have updated.
        String url = directUrl.length() > 0 ? directUrl : XtreamClient.buildMovieUrl(server, username, password, vodId, extension);
        if (CaelumClient.isEnabled(prefs) || "vlc".equals(PlayerPrefs.vodPlayer(prefs))) {
            // The external VLC app is used only when it is enabled and its play call reports
            // success; otherwise control falls through to the in-app VLC screen.
            if (ExternalVlcPlayer.enabled(prefs) && ExternalVlcPlayer.play(this, title, url)) {
                return;
            }
            Intent player = new Intent(this, VlcPlayerActivity.class);
            player.putExtra("title", title);
            player.putExtra("stream_url", url);
            player.putExtra("content_type", "vod");
            // The return_* extras carry this screen's state so the player can come back to this
            // movie's detail view.
            player.putExtra("return_screen", "movie_detail");
            player.putExtra("return_vod_id", vodId);
            player.putExtra("return_title", title);
            player.putExtra("return_poster", poster);
            player.putExtra("return_extension", extension);
            player.putExtra("return_category", category);
            player.putExtra("return_favorite", favorite);
            player.putExtra("return_rating", rating);
            player.putExtra("return_added", added);
            player.putExtra("return_adult_unlocked", adultUnlocked);
            player.putExtra("return_movie_adult", movieAdult);
            startActivity(player);
            return;
        }
        PlaybackLauncher.playVod(this, prefs, title, url);
    }

    private void openTrailer() {
        String url = trailerUrl();
        if (url.length() == 0) {
            Toast.makeText(this, "No hay trailer disponible", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "No hay app para abrir el trailer", Toast.LENGTH_SHORT).show();
        }
    }

    private String trailerUrl() {
        String code = trailer == null ? "" : trailer.trim();
        if (code.length() == 0 || "null".equalsIgnoreCase(code)) {
            return "";
        }
        if (code.startsWith("http://") || code.startsWith("https://")) {
            return code;
        }
        return "https://www.youtube.com/watch?v=" + code;
    }

    /**
     * The stored list and the in-memory favorite flag are updated together, and the list is saved
     * before the button and toast change. Adding skips ids already present, so repeated toggles
     * never duplicate an entry.
     */
    private void toggleFavorite() {
        List<String> ids = ChannelPrefs.loadIds(prefs, "favorite_movies", username);
        if (favorite) {
            ids.remove(vodId);
            favorite = false;
            ChannelPrefs.saveIds(prefs, "favorite_movies", username, ids);
            updateFavoriteButton();
            Toast.makeText(this, "Quitado de favoritos", Toast.LENGTH_SHORT).show();
        } else {
            if (!ids.contains(vodId)) {
                ids.add(vodId);
            }
            favorite = true;
            ChannelPrefs.saveIds(prefs, "favorite_movies", username, ids);
            updateFavoriteButton();
            Toast.makeText(this, "Agregado a favoritos", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateFavoriteButton() {
        // The null guard lets this run safely even before buildContent has created the button.
        if (favoriteButton != null) {
            favoriteButton.setText(favorite ? "♥" : "♡");
            favoriteButton.setTextColor(favorite ? Ui.ACCENT : Ui.TEXT);
        }
    }

    /**
     * Keeps a most-recent-first list capped at 30 ids. The vod id is removed and reinserted at
     * index 0, so replaying a movie moves it to the front rather than adding a second copy; any
     * ids beyond 30 are dropped from the end.
     */
    private void saveRecent() {
        ArrayList<String> ids = ChannelPrefs.loadIds(prefs, "recent_movies", username);
        ids.remove(vodId);
        ids.add(0, vodId);
        while (ids.size() > 30) {
            ids.remove(ids.size() - 1);
        }
        ChannelPrefs.saveIds(prefs, "recent_movies", username, ids);
    }

    private void askAdultPin(Runnable onSuccess) {
        EditText input = Ui.input(this, "PIN");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setGravity(Gravity.CENTER);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Contenido adulto")
            .setMessage("Ingrese el PIN para continuar")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Entrar", null)
            .create();
        // The positive button's listener is replaced after the dialog is shown, because the
        // builder's own handler would close the dialog on every click. This way a wrong PIN clears
        // the input and keeps the dialog open, and only a match dismisses it and runs onSuccess.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = prefs.getString("adult_pin", "0000");
            // The entered text is trimmed before being compared with the stored adult_pin
            // preference.
            if (value.equals(input.getText().toString().trim())) {
                adultUnlocked = true;
                dialog.dismiss();
                onSuccess.run();
            } else {
                input.setText("");
                Toast.makeText(this, "PIN incorrecto", Toast.LENGTH_SHORT).show();
            }
        }));
        dialog.show();
    }

    private String ratingStars(double value) {
        // Halves the rating, rounds it and clamps it to the 0..5 range. For example, 7.4 becomes
        // 3.7, which rounds to 4 and gives "★★★★☆", while 12 becomes 6 and is clamped to 5 stars.
        int stars = Math.max(0, Math.min(5, (int) Math.round(value / 2.0)));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            builder.append(i < stars ? '★' : '☆');
        }
        return builder.toString();
    }

    private String ratingText(double value) {
        // Locale.US forces a dot as the decimal separator, so 7.45 shows with one decimal and a
        // dot on every device.
        return String.format(Locale.US, "%.1f", value);
    }

    private String formatDate(long timestamp) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(timestamp * 1000L));
    }

    /**
     * An empty value or "0" gives an empty string, and a non-digit value such as "01:45:00" is
     * returned unchanged. An all-digit value is read as seconds: 5400 gives "01:30:00" and 2700
     * gives "45 min". Leftover seconds are dropped, so 59 gives "00 min".
     */
    private String formatDuration(String value) {
        String clean = clean(value);
        if (clean.length() == 0 || "0".equals(clean)) {
            return "";
        }
        if (!clean.matches("\\d+")) {
            return clean;
        }
        long seconds = 0;
        try {
            // Digit strings too long for a long fail to parse here; seconds then stays 0 and the
            // method returns an empty string.
            seconds = Long.parseLong(clean);
        } catch (NumberFormatException ignored) {
        }
        if (seconds <= 0) {
            return "";
        }
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:00", hours, minutes);
        }
        return String.format(Locale.US, "%02d min", minutes);
    }

    /**
     * Takes the first four characters as the year, so "2019-05-10" gives "2019"; shorter values
     * are returned as they are.
     */
    private String year(String value) {
        String clean = clean(value);
        if (clean.length() >= 4) {
            return clean.substring(0, 4);
        }
        return clean;
    }

    private String firstNonEmpty(String first, String second) {
        if (clean(first).length() > 0) {
            return clean(first);
        }
        return clean(second);
    }

    /**
     * Skips parts that are empty after cleaning and separates the rest with three spaces, so an
     * empty result means every part was empty.
     */
    private String joinParts(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            String clean = clean(value);
            if (clean.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("   ");
            }
            builder.append(clean);
        }
        return builder.toString();
    }

    /**
     * Maps null, blank text and the literal "null" in any case to an empty string and trims
     * everything else; most string handling in this class relies on it to avoid null checks.
     */
    private String clean(String value) {
        String text = value == null ? "" : value.trim();
        if ("null".equalsIgnoreCase(text)) {
            return "";
        }
        return text;
    }
}

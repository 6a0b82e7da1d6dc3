/*
 * Shows one series and starts its episodes. onCreate reads the series fields and account from the
 * intent and builds the screen. loadEpisodes then fetches the series on the background executor
 * and hands it to applyInfo on the UI thread. applyInfo fills the episode and season lists, adds
 * one tab per season number and shows the lowest season. showSeason keeps seasonEpisodes in grid
 * order, so a tile position picks its episode. updateContinue matches the saved series URL against
 * each episode's URL, and play hands the whole season to the chosen player.
 */
package com.beldetor.iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One series: its info, a tab per season and the season's episodes. An episode plays with the
 * season as the player's episode list; "Continuar" resumes the episode the players saved.
 */
public class EpisodesActivity extends ScaledActivity {
    /**
     * One background thread runs the series load; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every episode of the series, filled by applyInfo; used for season grouping, resume matching
     * and the player's episode list.
     */
    private final List<XtreamClient.SeriesEpisode> episodes = new ArrayList<>();
    /**
     * Episodes of the season now shown, in grid order, so a grid position indexes this list
     * directly.
     */
    private final List<XtreamClient.SeriesEpisode> seasonEpisodes = new ArrayList<>();
    /**
     * Season entries from the series info, used only to name the tabs.
     */
    private final List<XtreamClient.Season> seasons = new ArrayList<>();
    private SharedPreferences prefs;

    private ImageView backdropView;
    private ImageView posterView;
    private TextView titleView;
    private TextView metaView;
    private TextView plotView;
    private TextView statusView;
    private Button continueButton;
    private Button favoriteButton;
    private LinearLayout seasonRow;
    private GridView grid;

    private String server;
    private String username;
    private String password;
    private String seriesId;
    private String title;
    private String poster;
    private String category;
    private double rating;
    private long added;
    private boolean favorite;
    private boolean adultUnlocked;
    private boolean seriesAdult;
    /**
     * Episode whose URL matches the saved series URL, or null; set by updateContinue and played by
     * the Continuar button.
     */
    private XtreamClient.SeriesEpisode resumeEpisode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        DefaultPrefs.ensure(prefs);

        Intent intent = getIntent();
        server = intent.getStringExtra("server");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        seriesId = intent.getStringExtra("series_id");
        // clean turns a missing extra or the text "null" into an empty string, so later length
        // checks need no null test.
        title = clean(intent.getStringExtra("title"));
        poster = clean(intent.getStringExtra("poster"));
        category = clean(intent.getStringExtra("category"));
        rating = intent.getDoubleExtra("rating", 0.0);
        added = intent.getLongExtra("added", 0L);
        favorite = intent.getBooleanExtra("favorite", false);
        adultUnlocked = intent.getBooleanExtra("adult_unlocked", false);
        seriesAdult = intent.getBooleanExtra("series_adult", false);
        // Without account or series id nothing can be loaded, so the screen closes before building
        // any view; grid then stays null, which onResume checks.
        if (server == null || username == null || password == null || seriesId == null || seriesId.length() == 0) {
            finish();
            return;
        }
        setContentView(buildContent());
        loadEpisodes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The players save the series position while playing.
        if (grid != null) updateContinue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    private View buildContent() {
        boolean mobile = DeviceMode.isMobile(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        backdropView = new ImageView(this);
        backdropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The backdrop is dimmed and covered by a translucent black scrim so the text drawn on top
        // stays readable.
        backdropView.setAlpha(0.52f);
        root.addView(backdropView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        scrim.setBackgroundColor(0xAA000000);
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 38), Ui.dp(this, 20), Ui.dp(this, 38), 0);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mobile) {
            Button back = Ui.button(this, "Atras", false);
            back.setOnClickListener(v -> finish());
            content.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 130), Ui.dp(this, 48)));
        }

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(header);
        posterView = new ImageView(this);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(Ui.dp(this, mobile ? 100 : 150), Ui.dp(this, mobile ? 150 : 225));
        posterParams.setMargins(0, 0, Ui.dp(this, 28), 0);
        header.addView(posterView, posterParams);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        header.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleView = new TextView(this);
        titleView.setTextColor(Ui.TEXT);
        titleView.setTextSize(27);
        titleView.setTypeface(Ui.FONT_MEDIUM);
        info.addView(titleView);
        metaView = Ui.label(this, "");
        info.addView(metaView);
        plotView = Ui.label(this, "Cargando episodios...");
        plotView.setTextSize(16);
        plotView.setMaxLines(mobile ? 2 : 4);
        info.addView(plotView);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, Ui.dp(this, 10), 0, 0);
        info.addView(actions);
        continueButton = Ui.button(this, "Continuar", true);
        // The button is only visible when updateContinue found resumeEpisode, so a click plays
        // that episode from the saved position.
        continueButton.setOnClickListener(v -> play(resumeEpisode, ResumePrefs.seriesPosition(prefs, seriesId)));
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 52));
        continueParams.setMargins(0, 0, Ui.dp(this, 12), 0);
        actions.addView(continueButton, continueParams);
        favoriteButton = Ui.button(this, "", false);
        favoriteButton.setTextSize(30);
        favoriteButton.setOnClickListener(v -> toggleFavorite());
        actions.addView(favoriteButton, new LinearLayout.LayoutParams(Ui.dp(this, 78), Ui.dp(this, 52)));

        HorizontalScrollView seasonScroll = new HorizontalScrollView(this);
        seasonRow = new LinearLayout(this);
        seasonScroll.addView(seasonRow);
        content.addView(seasonScroll);
        statusView = Ui.label(this, "");
        content.addView(statusView);
        grid = CatalogActivity.grid(this, mobile ? 170 : 220);
        // Plain tile clicks start the episode from the beginning; the position matches
        // seasonEpisodes because showSeason builds the tiles and that list in one loop.
        grid.setOnItemClickListener((parent, view, position, id) -> play(seasonEpisodes.get(position), 0L));
        // Zero height with weight 1 gives the grid all the height left under the header, tabs and
        // status line.
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        titleView.setText(title.length() == 0 ? "Serie" : title);
        metaView.setText(category);
        ImageLoader.load(posterView, Artwork.poster(prefs, poster), R.drawable.like_poster_placeholder);
        ImageLoader.load(backdropView, Artwork.backdrop(prefs, poster), R.drawable.like_backdrop_placeholder);
        updateFavoriteButton();
        // Hidden until updateContinue finds a saved episode with enough progress.
        continueButton.setVisibility(View.GONE);
        return root;
    }

    /**
     * Xtream answers get_series_info; Caelum series carry their episodes in the catalog item.
     */
    private void loadEpisodes() {
        executor.execute(() -> {
            try {
                XtreamClient.SeriesInfo info = null;
                // With Caelum enabled the series is taken from the loaded series catalog; if
                // several items share the id the last one wins, and if none matches the error
                // lands in the catch below.
                if (CaelumClient.isEnabled(prefs)) {
                    for (XtreamClient.ContentItem item : CatalogActivity.loadCatalog(prefs, "series", server, username, password).items) {
                        if (item.id.equals(seriesId)) {
                            info = new XtreamClient.SeriesInfo(item.name, item.iconUrl, "", item.plot, item.genre, item.releaseDate, "", "", item.rating, null, item.episodes);
                        }
                    }
                    if (info == null) throw new IllegalStateException("Serie no encontrada");
                } else {
                    info = XtreamClient.fetchSeriesInfo(server, username, password, seriesId);
                }
                // Copied to an effectively final local so the UI-thread lambda can capture it.
                XtreamClient.SeriesInfo result = info;
                runOnUiThread(() -> applyInfo(result));
            } catch (Exception error) {
                // Any failure, including a series missing from the Caelum catalog, only replaces
                // the loading text; no tabs or tiles are added.
                runOnUiThread(() -> plotView.setText("No se pudieron cargar los episodios."));
            }
        });
    }

    private void applyInfo(XtreamClient.SeriesInfo info) {
        if (info.title.length() > 0) {
            title = info.title;
            titleView.setText(title);
        }
        if (info.poster.length() > 0) {
            poster = info.poster;
            ImageLoader.load(posterView, Artwork.poster(prefs, poster), R.drawable.like_poster_placeholder);
        }
        // With no backdrop the poster, possibly just replaced above, is used as the background.
        String backdrop = info.backdrop.length() > 0 ? info.backdrop : poster;
        ImageLoader.load(backdropView, Artwork.backdrop(prefs, backdrop), R.drawable.like_backdrop_placeholder);
        // A date such as "2019-05-01" gives "2019"; shorter values are shown whole.
        String year = info.releaseDate.length() >= 4 ? info.releaseDate.substring(0, 4) : info.releaseDate;
        String genre = info.genre.length() > 0 ? info.genre : category;
        double stars = info.rating > 0 ? info.rating : rating;
        // Series values win and the intent values fill the gaps, giving e.g. "2019   Drama   ★
        // 7.5"; a rating of 0 is left out, trim drops edge spaces when year or genre is empty, and
        // Locale.US keeps a decimal point.
        metaView.setText((year + "   " + genre + (stars > 0 ? String.format(Locale.US, "   \u2605 %.1f", stars) : "")).trim());
        plotView.setText(info.plot.length() == 0 ? "Sin descripcion disponible." : info.plot);
        seasons.addAll(info.seasons);
        episodes.addAll(info.episodes);
        // A TreeSet keeps each season number once, in ascending order, so tabs come out sorted and
        // a listed season with no episodes gets no tab.
        TreeSet<Integer> numbers = new TreeSet<>();
        for (XtreamClient.SeriesEpisode episode : episodes) numbers.add(episode.seasonNumber);
        for (int number : numbers) {
            Ui.TabTextView tab = CatalogActivity.tab(this, seasonName(number), v -> showSeason(number));
            // The tag lets showSeason find the tab that belongs to a season number.
            tab.setTag(number);
            seasonRow.addView(tab);
        }
        if (numbers.isEmpty()) {
            statusView.setText("Sin episodios disponibles");
            return;
        }
        // The lowest season is shown first; grid focus is requested after updateContinue, so right
        // after loading the grid holds focus even when Continuar is shown.
        showSeason(numbers.first());
        updateContinue();
        grid.requestFocus();
    }

    private String seasonName(int number) {
        for (XtreamClient.Season item : seasons) {
            if (item.number == number) return item.name;
        }
        // A season with no named entry falls back to "Temporada N".
        return "Temporada " + number;
    }

    private void showSeason(int number) {
        // Only the tab whose Integer tag equals the number gets its underline; equals compares the
        // boxed values, not references.
        for (int i = 0; i < seasonRow.getChildCount(); i++) {
            ((Ui.TabTextView) seasonRow.getChildAt(i)).setUnderlineVisible(seasonRow.getChildAt(i).getTag().equals(number));
        }
        seasonEpisodes.clear();
        List<CatalogActivity.Tile> tiles = new ArrayList<>();
        for (XtreamClient.SeriesEpisode episode : episodesOf(number)) {
            seasonEpisodes.add(episode);
            String image = episode.image.length() > 0 ? episode.image : poster;
            tiles.add(new CatalogActivity.Tile(episode.episodeNumber + ". " + episode.title, Artwork.backdrop(prefs, image)));
        }
        // A new adapter replaces the previous season's tiles; tile height depends on the device
        // mode.
        grid.setAdapter(new CatalogActivity.TileAdapter(this, tiles, DeviceMode.isMobile(this) ? 96 : 124, R.drawable.like_backdrop_placeholder));
    }

    private List<XtreamClient.SeriesEpisode> episodesOf(int number) {
        List<XtreamClient.SeriesEpisode> list = new ArrayList<>();
        for (XtreamClient.SeriesEpisode episode : episodes) {
            if (episode.seasonNumber == number) list.add(episode);
        }
        return list;
    }

    /**
     * The players key the series position by the URL they were given, so the episode is found by
     * building each URL the same way.
     */
    private void updateContinue() {
        String url = ResumePrefs.seriesUrl(prefs, seriesId);
        resumeEpisode = null;
        for (XtreamClient.SeriesEpisode episode : episodes) {
            // There is no break: if several episodes build the same URL, the last one is kept.
            if (episodeUrl(episode).equals(url)) resumeEpisode = episode;
        }
        // A saved position below ResumePrefs.MIN_POSITION_MS keeps the button hidden even when an
        // episode matches.
        boolean show = resumeEpisode != null && ResumePrefs.seriesPosition(prefs, seriesId) >= ResumePrefs.MIN_POSITION_MS;
        continueButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            continueButton.setText("Continuar T" + resumeEpisode.seasonNumber + " E" + resumeEpisode.episodeNumber);
            // When returning from a player, onResume runs this and moves D-pad focus to the resume
            // button.
            continueButton.requestFocus();
        }
    }

    private String episodeUrl(XtreamClient.SeriesEpisode episode) {
        // A direct URL is used trimmed; otherwise the URL is built from the account and the
        // episode id and extension. play sends this same form, so resume matching lines up.
        if (episode.hasDirectPlayback()) return episode.directUrl.trim();
        return XtreamClient.buildSeriesUrl(server, username, password, episode.id, episode.extension);
    }

    /**
     * The player is chosen as MovieDetailActivity chooses it: external VLC when enabled, else
     * VlcPlayerActivity for Caelum or the "vlc" VOD player, else VodPlayerActivity.
     */
    private void play(XtreamClient.SeriesEpisode episode, long startPositionMs) {
        // Adult series ask for the PIN first; on success the unlock is kept for this screen and
        // play runs again with the same arguments.
        if (seriesAdult && !adultUnlocked) {
            CatalogActivity.askAdultPin(this, prefs, () -> {
                adultUnlocked = true;
                play(episode, startPositionMs);
            });
            return;
        }
        // The series is recorded as recent before any player starts, the external one included.
        saveRecent();
        // The player gets only this episode's season, with titles, URLs, images, plots and
        // durations at matching indexes.
        List<XtreamClient.SeriesEpisode> list = episodesOf(episode.seasonNumber);
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> plots = new ArrayList<>();
        ArrayList<String> durations = new ArrayList<>();
        for (XtreamClient.SeriesEpisode item : list) {
            titles.add(item.title);
            urls.add(episodeUrl(item));
            images.add(item.image);
            plots.add(item.plot);
            durations.add(item.duration);
        }
        String url = episodeUrl(episode);
        // If external VLC is off or fails to start, one of the in-app players is used instead.
        if (ExternalVlcPlayer.enabled(prefs) && ExternalVlcPlayer.play(this, episode.title, url, startPositionMs)) {
            return;
        }
        boolean vlc = CaelumClient.isEnabled(prefs) || "vlc".equals(PlayerPrefs.vodPlayer(prefs));
        Intent player = new Intent(this, vlc ? VlcPlayerActivity.class : VodPlayerActivity.class);
        player.putExtra("title", episode.title);
        player.putExtra("stream_url", url);
        player.putExtra("content_type", "series");
        player.putExtra("episode_panel_title", seasonName(episode.seasonNumber));
        // The episode came from episodes with this season number, so it is in list and indexOf
        // gives its place.
        player.putExtra("episode_index", list.indexOf(episode));
        player.putStringArrayListExtra("episode_titles", titles);
        player.putStringArrayListExtra("episode_urls", urls);
        player.putStringArrayListExtra("episode_images", images);
        player.putStringArrayListExtra("episode_plots", plots);
        player.putStringArrayListExtra("episode_durations", durations);
        // Only a resume passes a start position; tile clicks pass 0 and start from the beginning.
        if (startPositionMs > 0L) player.putExtra("start_position_ms", startPositionMs);
        // The return extras repeat everything this screen read from its intent under a return_
        // prefix, with the current unlock state.
        player.putExtra("return_screen", "series_detail");
        player.putExtra("return_series_id", seriesId);
        player.putExtra("return_title", title);
        player.putExtra("return_poster", poster);
        player.putExtra("return_category", category);
        player.putExtra("return_favorite", favorite);
        player.putExtra("return_rating", rating);
        player.putExtra("return_added", added);
        player.putExtra("return_adult_unlocked", adultUnlocked);
        player.putExtra("return_series_adult", seriesAdult);
        startActivity(player);
    }

    private void toggleFavorite() {
        // Removing first and adding only when turning on keeps the id at most once in this user's
        // list.
        List<String> ids = ChannelPrefs.loadIds(prefs, "favorite_series", username);
        ids.remove(seriesId);
        if (!favorite) ids.add(seriesId);
        favorite = !favorite;
        ChannelPrefs.saveIds(prefs, "favorite_series", username, ids);
        updateFavoriteButton();
        Toast.makeText(this, favorite ? "Agregado a favoritos" : "Quitado de favoritos", Toast.LENGTH_SHORT).show();
    }

    private void updateFavoriteButton() {
        favoriteButton.setText(favorite ? "\u2665" : "\u2661");
        favoriteButton.setTextColor(favorite ? Ui.ACCENT : Ui.TEXT);
    }

    private void saveRecent() {
        // Most recent first, capped at 30: when a 31st id is added at the front, the oldest at the
        // end is dropped.
        ArrayList<String> ids = ChannelPrefs.loadIds(prefs, "recent_series", username);
        ids.remove(seriesId);
        ids.add(0, seriesId);
        while (ids.size() > 30) ids.remove(ids.size() - 1);
        ChannelPrefs.saveIds(prefs, "recent_series", username, ids);
    }

    private static String clean(String value) {
        String text = value == null ? "" : value.trim();
        // The literal text "null", in any letter case, counts as missing.
        return "null".equalsIgnoreCase(text) ? "" : text;
    }
}

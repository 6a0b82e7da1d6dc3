/*
 * Shows a catalog of movies or series as group tabs and a poster grid, loading the data off the UI
 * thread. onCreate builds the views and then calls readIntent, which picks the type and calls
 * load. load clears the lists and runs loadCatalog on a single worker thread; the answer is
 * applied on the UI thread only if no newer load has started. applyCatalog fills categories and
 * items and builds the tabs, and showGroup filters items into shown, which both the adapter and
 * the click handler index. adultUnlocked gates adult tabs and items; entering the PIN sets it and
 * rebuilds the tabs. The static helpers at the end are also used by EpisodesActivity.
 */
package com.beldetor.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Movies or series of the VOD server: groups on the left (all, recent, favourites, then the
 * categories) and poster tiles on the right. A movie opens MovieDetailActivity, a series
 * EpisodesActivity. One instance serves both types: Home brings it forward with a new catalog_type.
 */
public class CatalogActivity extends ScaledActivity {
    /**
     * Fixed group ids. A category group id is GROUP_CATEGORY_PREFIX plus the category id, and
     * showGroup matches it against item.categoryId.
     */
    private static final String GROUP_ALL = "all";
    private static final String GROUP_RECENT = "recent";
    private static final String GROUP_FAVORITES = "favorites";
    private static final String GROUP_CATEGORY_PREFIX = "category:";

    /**
     * A single thread, so loads run one after another in the order they were started; onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<XtreamClient.Category> categories = new ArrayList<>();
    private final List<XtreamClient.ContentItem> items = new ArrayList<>();
    /**
     * The items behind the grid tiles, in tile order. The click listener uses the grid position as
     * an index here, so it must always be rebuilt together with the adapter.
     */
    private final List<XtreamClient.ContentItem> shown = new ArrayList<>();
    /**
     * Ids of categories flagged adult, so that items in them count as adult even when their own
     * flag is false.
     */
    private final Set<String> adultCategoryIds = new HashSet<>();
    private SharedPreferences prefs;
    private String server;
    private String username;
    private String password;
    private String type;
    private String group = GROUP_ALL;
    /**
     * Kept only in this instance, starting false, and passed to the detail screens through the
     * intent.
     */
    private boolean adultUnlocked;
    private List<String> favoriteIds = new ArrayList<>();
    private List<String> recentIds = new ArrayList<>();
    // Bumped by every load, so the answer of an older load (another type) is dropped.
    private int loadGeneration;

    private TextView titleView;
    private TextView statusView;
    private Button retryButton;
    private LinearLayout groupList;
    private GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("lmz_iptv_config", MODE_PRIVATE);
        DefaultPrefs.ensure(prefs);
        // Must run before readIntent, because readIntent and load write to titleView, groupList,
        // grid and statusView.
        setContentView(buildContent());
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the newest intent, not the one the activity was
        // created with.
        setIntent(intent);
        readIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The detail screens write favourites and recents without returning a result. The grid
        // keeps its place.
        int position = grid.getFirstVisiblePosition();
        showGroup();
        // The group may have shrunk since the last visit, e.g. an item was removed from
        // favourites, so the old position is restored only while it still exists.
        if (position < shown.size()) grid.setSelection(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    private View buildContent() {
        boolean mobile = DeviceMode.isMobile(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Ui.BACKGROUND);
        root.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), 0);

        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        if (mobile) {
            Button back = Ui.button(this, "Atras", false);
            back.setOnClickListener(v -> finish());
            side.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 130), Ui.dp(this, 48)));
        }
        titleView = Ui.title(this, "");
        side.addView(titleView);
        ScrollView groupScroll = new ScrollView(this);
        groupList = new LinearLayout(this);
        groupList.setOrientation(LinearLayout.VERTICAL);
        groupScroll.addView(groupList);
        side.addView(groupScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(side, new LinearLayout.LayoutParams(Ui.dp(this, mobile ? 210 : 280), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(Ui.dp(this, 16), 0, 0, 0);
        statusView = Ui.label(this, "");
        statusView.setTextSize(18);
        main.addView(statusView);
        retryButton = Ui.button(this, "Reintentar", true);
        // Reloads the current type with the credentials last read from the intent.
        retryButton.setOnClickListener(v -> load());
        main.addView(retryButton, new LinearLayout.LayoutParams(Ui.dp(this, 170), Ui.dp(this, 52)));
        grid = grid(this, mobile ? 118 : 150);
        grid.setOnItemClickListener((parent, view, position, id) -> open(shown.get(position)));
        main.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(main, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return root;
    }

    private void readIntent(Intent intent) {
        // Any value other than "series", including a missing extra, selects movies.
        String newType = "series".equals(intent.getStringExtra("catalog_type")) ? "series" : "movies";
        server = intent.getStringExtra("server");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        // Brought forward for the type already shown: the loaded catalog and the group stay.
        if (newType.equals(type) && !items.isEmpty()) {
            return;
        }
        type = newType;
        group = GROUP_ALL;
        titleView.setText(series() ? "Series" : "Peliculas");
        load();
    }

    private boolean series() {
        return "series".equals(type);
    }

    private void load() {
        // Each load captures its own number. For example, movies start as load 1, and series start
        // as load 2 before load 1 ends; when load 1 answers, 1 != 2 and its result is dropped.
        final int generation = ++loadGeneration;
        // Captured so the worker fetches the type that was current at start, even if type changes
        // while it runs.
        final String loadType = type;
        items.clear();
        categories.clear();
        shown.clear();
        groupList.removeAllViews();
        // Clears the adapter together with shown, so the grid never shows tiles that shown no
        // longer backs.
        grid.setAdapter(null);
        retryButton.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(series() ? "Cargando series..." : "Cargando peliculas...");
        executor.execute(() -> {
            try {
                // Runs on the worker thread; only the runOnUiThread blocks touch views and fields.
                PreloadCache.CatalogData data = loadCatalog(prefs, loadType, server, username, password);
                runOnUiThread(() -> {
                    if (generation == loadGeneration) applyCatalog(data);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration) return;
                    statusView.setText("No se pudo cargar el contenido. Revisa la conexion.");
                    retryButton.setVisibility(View.VISIBLE);
                    retryButton.requestFocus();
                });
            }
        });
    }

    /**
     * The preloaded catalog, or on a miss the same fetch as the preload (Caelum, else Xtream),
     * stored in the cache for the next screen. An empty catalog counts as a failure.
     */
    static PreloadCache.CatalogData loadCatalog(SharedPreferences prefs, String type, String server, String user, String password) throws Exception {
        PreloadCache.CatalogData cached = PreloadCache.getCatalog(type, server, user, password);
        // A cached catalog with no items is treated as a miss, so it is fetched again.
        if (cached != null && !cached.items.isEmpty()) {
            return cached;
        }
        PreloadCache.PreloadReport report = new PreloadCache.PreloadReport();
        PreloadCache.preloadCatalog(prefs, type, server, user, password, null, report);
        // Errors the preload recorded are turned into an exception, so load shows the error text
        // and the retry button.
        if (report.hasErrors()) {
            throw new IllegalStateException(report.errorSummary());
        }
        return PreloadCache.getCatalog(type, server, user, password);
    }

    private void applyCatalog(PreloadCache.CatalogData data) {
        // Adds to lists that load cleared, so they hold only the catalog of the current load.
        categories.addAll(data.categories);
        items.addAll(data.items);
        adultCategoryIds.clear();
        for (XtreamClient.Category category : categories) {
            if (category.adult) adultCategoryIds.add(category.id);
        }
        buildGroups();
        showGroup();
        grid.requestFocus();
    }

    private void buildGroups() {
        groupList.removeAllViews();
        // The three fixed tabs always come first, followed by the categories in server order;
        // showGroup underlines tabs by comparing each tag to group.
        addGroup(GROUP_ALL, "Todas", false);
        addGroup(GROUP_RECENT, "Recientes", false);
        addGroup(GROUP_FAVORITES, "Favoritos", false);
        for (XtreamClient.Category category : categories) {
            // The lock prefix appears only while locked; after the PIN, buildGroups runs again and
            // the names show without it.
            boolean locked = category.adult && !adultUnlocked;
            addGroup(GROUP_CATEGORY_PREFIX + category.id, (locked ? "\uD83D\uDD12 " : "") + category.name, category.adult);
        }
    }

    private void addGroup(String id, String name, boolean adult) {
        Ui.TabTextView tab = tab(this, name, v -> selectGroup(id, adult));
        tab.setTag(id);
        groupList.addView(tab);
    }

    private void selectGroup(String id, boolean adult) {
        // On a correct PIN, unlocks, rebuilds the tabs without locks, and then selects the tab
        // again with adult false so the PIN is not asked twice.
        if (adult && !adultUnlocked) {
            askAdultPin(this, prefs, () -> {
                adultUnlocked = true;
                buildGroups();
                selectGroup(id, false);
            });
            return;
        }
        group = id;
        showGroup();
    }

    /**
     * Shows the tiles of the selected group. Adult items stay out of every group until the PIN is
     * given.
     */
    private void showGroup() {
        // Before a load finishes there is nothing to filter; this also keeps the loading or error
        // text in statusView.
        if (items.isEmpty()) {
            return;
        }
        // Read again on every call, so stars and lists follow changes made by the detail screens.
        favoriteIds = ChannelPrefs.loadIds(prefs, series() ? "favorite_series" : "favorite_movies", username);
        recentIds = ChannelPrefs.loadIds(prefs, series() ? "recent_series" : "recent_movies", username);
        for (int i = 0; i < groupList.getChildCount(); i++) {
            ((Ui.TabTextView) groupList.getChildAt(i)).setUnderlineVisible(group.equals(groupList.getChildAt(i).getTag()));
        }
        shown.clear();
        if (GROUP_RECENT.equals(group) || GROUP_FAVORITES.equals(group)) {
            // Recents and favourites follow the order of the stored id list, not catalog order.
            // The contains check stops an id that is stored twice from adding the same item twice.
            for (String id : GROUP_RECENT.equals(group) ? recentIds : favoriteIds) {
                for (XtreamClient.ContentItem item : items) {
                    if (item.id.equals(id) && visible(item) && !shown.contains(item)) shown.add(item);
                }
            }
        } else {
            for (XtreamClient.ContentItem item : items) {
                // Every other group is either all visible items or the items whose categoryId
                // matches the selected category suffix.
                if (visible(item) && (GROUP_ALL.equals(group) || group.equals(GROUP_CATEGORY_PREFIX + item.categoryId))) {
                    shown.add(item);
                }
            }
        }
        List<Tile> tiles = new ArrayList<>();
        for (XtreamClient.ContentItem item : shown) {
            // Adds a star prefix to items whose id is in the favourite list.
            String mark = favoriteIds.contains(item.id) ? "\u2605 " : "";
            tiles.add(new Tile(mark + item.name, Artwork.poster(prefs, item.iconUrl)));
        }
        grid.setAdapter(new TileAdapter(this, tiles, DeviceMode.isMobile(this) ? 170 : 215, R.drawable.like_poster_placeholder));
        // The empty-section text is always set but shown only when no tile exists; it also
        // replaces any earlier loading text.
        statusView.setText("Sin contenido en esta seccion");
        statusView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    private boolean visible(XtreamClient.ContentItem item) {
        return adultUnlocked || !isAdult(item);
    }

    private boolean isAdult(XtreamClient.ContentItem item) {
        // Any one of three signs is enough: the item's own flag, a category flagged adult, or a
        // name that XtreamClient.looksAdult flags.
        return item.adult || adultCategoryIds.contains(item.categoryId) || XtreamClient.looksAdult(item.name);
    }

    private void open(XtreamClient.ContentItem item) {
        boolean series = series();
        Intent intent = new Intent(this, series ? EpisodesActivity.class : MovieDetailActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        // The id extra is keyed by type, so the target screen reads the key that matches it.
        intent.putExtra(series ? "series_id" : "vod_id", item.id);
        intent.putExtra("title", item.name);
        intent.putExtra("poster", item.iconUrl);
        intent.putExtra("category", categoryName(item.categoryId));
        intent.putExtra("favorite", favoriteIds.contains(item.id));
        intent.putExtra("rating", item.rating);
        intent.putExtra("added", item.added);
        intent.putExtra("adult_unlocked", adultUnlocked);
        intent.putExtra(series ? "series_adult" : "movie_adult", isAdult(item));
        // Extension, direct URL and plot are sent to the movie screen only; a series screen does
        // not get them.
        if (!series) {
            intent.putExtra("extension", item.extension);
            intent.putExtra("direct_url", item.directUrl);
            intent.putExtra("plot", item.plot);
        }
        startActivity(intent);
    }

    private String categoryName(String id) {
        for (XtreamClient.Category category : categories) {
            // Returns the first category with a matching id, or "" when none matches or id is
            // null.
            if (category.id != null && category.id.equals(id)) return category.name;
        }
        return "";
    }

    // Shared with EpisodesActivity: group/season tabs, the tile grid and the adult PIN dialog.

    static Ui.TabTextView tab(Context context, String text, View.OnClickListener listener) {
        Ui.TabTextView tab = new Ui.TabTextView(context);
        tab.setText(text);
        tab.setTextColor(Ui.TEXT);
        tab.setTextSize(17);
        tab.setTypeface(Ui.FONT_MEDIUM);
        tab.setSingleLine(true);
        tab.setEllipsize(TextUtils.TruncateAt.END);
        tab.setPadding(Ui.dp(context, 16), Ui.dp(context, 12), Ui.dp(context, 16), Ui.dp(context, 14));
        tab.setBackground(Ui.listSelector(context));
        tab.setFocusable(true);
        tab.setOnClickListener(listener);
        return tab;
    }

    static GridView grid(Context context, int columnWidthDp) {
        GridView grid = new GridView(context);
        // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many columns of at least columnWidthDp as the
        // width allows and stretches them to fill the rest.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Ui.dp(context, columnWidthDp));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(Ui.dp(context, 12));
        grid.setVerticalSpacing(Ui.dp(context, 12));
        grid.setSelector(Ui.listSelector(context));
        grid.setDrawSelectorOnTop(true);
        return grid;
    }

    /**
     * The adult PIN as MovieDetailActivity asks it.
     */
    static void askAdultPin(Activity activity, SharedPreferences prefs, Runnable onSuccess) {
        Ui.askPin(activity, "Contenido adulto", "Ingrese el PIN para continuar", "Entrar", pin -> {
            // With no PIN stored, the literal default is compared. A wrong entry returns false
            // without running onSuccess; a match runs onSuccess and then returns true.
            if (!prefs.getString("adult_pin", "0000").equals(pin)) return false;
            onSuccess.run();
            return true;
        });
    }

    static final class Tile {
        final String title;
        final String image;

        Tile(String title, String image) {
            this.title = title;
            this.image = image;
        }
    }

    /**
     * An image over a two-line title; the image is already resolved through Artwork.
     */
    static final class TileAdapter extends BaseAdapter {
        private final Context context;
        private final List<Tile> tiles;
        private final int imageHeightDp;
        private final int placeholder;

        TileAdapter(Context context, List<Tile> tiles, int imageHeightDp, int placeholder) {
            this.context = context;
            this.tiles = tiles;
            this.imageHeightDp = imageHeightDp;
            this.placeholder = placeholder;
        }

        @Override
        public int getCount() {
            return tiles.size();
        }

        @Override
        public Tile getItem(int position) {
            return tiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A reused convertView already holds the image at child 0 and the title at child 1;
            // the lines below depend on that order.
            LinearLayout tile = (LinearLayout) convertView;
            if (tile == null) {
                tile = new LinearLayout(context);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setPadding(Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 6));
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, imageHeightDp)));
                TextView name = new TextView(context);
                name.setTextColor(Ui.TEXT);
                name.setTextSize(14);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setPadding(0, Ui.dp(context, 6), 0, 0);
                tile.addView(name);
            }
            Tile item = getItem(position);
            ((TextView) tile.getChildAt(1)).setText(item.title);
            // The placeholder is passed in from the adapter's constructor.
            ImageLoader.load((ImageView) tile.getChildAt(0), item.image, placeholder);
            return tile;
        }
    }
}

/*
 * Stand-in for the outside servers that the app talks to, which can't be had here: the IPTV
 * servers (player_api.php and the stream paths), the panel (config and uploads, the update
 * download), the home carousel feed, TMDB images and the LPF Play events API and site. Not part of
 * the app. It runs on the plain JDK and answers every request from the request itself and the
 * files under stubs/data, read anew for each request, so they can be edited while it runs.
 *
 * The app keeps its own URLs: stubs/hosts (the JVM's -Djdk.net.hosts.file) points every host at
 * one loopback address, where this server listens on ports 80 (HTTP) and 443 (HTTPS), routing by
 * the Host header. The HTTPS certificate is self-signed, made with the JDK's keytool for every
 * name in stubs/hosts, and doubles as the client's trust store (-Djavax.net.ssl.trustStore).
 *
 * Start it beside the app (as root, for the low ports) with
 *   javac -d target/stubserver stubs/java/stubserver/*.java && java -cp target/stubserver stubserver.StubServer
 * Tests call StubServer.ensureStarted().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Path HOSTS = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
    private static final Path DATA = HOSTS.resolveSibling("data");
    private static final Path KEYSTORE = Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/stubs-tls.p12"));
    private static final String PASSWORD = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
    private static final String TAG = tag();
    private static boolean started;

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Servidor sustituto en " + address() + " (puertos 80 y 443), datos en " + DATA.toAbsolutePath());
    }

    /**
     * Starts the server once per JVM. The server's threads are daemons here, so a test JVM can end.
     * Robolectric may load this class in several class loaders: ports already taken by a server
     * of this JVM (or of another process on the same data and build) count as started, while any
     * other holder of the ports is an error rather than a silent stand-in.
     */
    public static synchronized void ensureStarted() {
        if (started) return;
        Throwable[] failure = new Throwable[1];
        Thread starter = new Thread(() -> {
            try {
                start();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] instanceof BindException) {
            String holder = runningTag();
            if (!TAG.equals(holder)) {
                throw new IllegalStateException("Los puertos 80/443 de " + address() + " los ocupa otro servidor (" + holder + "), no este sustituto: detenerlo o cambiar la direccion en " + HOSTS);
            }
        } else if (failure[0] != null) {
            throw new IllegalStateException("No arranco el servidor sustituto", failure[0]);
        }
        started = true;
    }

    private static void start() throws Exception {
        Map<String, HttpHandler> hosts = hosts();
        HttpHandler router = exchange -> {
            try {
                exchange.getResponseHeaders().set("X-Stubs", TAG);
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                HttpHandler handler = hosts.get(host);
                if (handler == null) send(exchange, 404, "text/plain", "Host desconocido: " + host);
                else handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        };
        InetAddress address = InetAddress.getByName(address());
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        HttpsServer https = HttpsServer.create();
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.bind(new InetSocketAddress(address, 443), 50);
        } catch (Exception e) {
            http.stop(0);
            throw e;
        }
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", router);
            // Thread::new: the workers are daemons exactly when the server's dispatcher is.
            server.setExecutor(Executors.newCachedThreadPool(Thread::new));
            server.start();
        }
    }

    /**
     * Host name to handler.
     */
    private static Map<String, HttpHandler> hosts() {
        Map<String, HttpHandler> hosts = new HashMap<>();
        HttpHandler xtream = StubServer::xtream;
        hosts.put("iptv.example", xtream);
        hosts.put("iptv2.example", xtream);
        hosts.put("iptv-server.example", xtream);
        hosts.put("caelum.example", new CaelumApi(DATA));
        for (String site : new String[] {"panel.example", "feed.example", "insight-api-shared.univtec.com", "www.lpfplay.com"}) {
            hosts.put(site, exchange -> sendFile(exchange, site(DATA.resolve("web").resolve(site), exchange.getRequestURI().getPath())));
        }
        // TMDB sizes (w500, w1280, original...) all give the one file under data/tmdb.
        hosts.put("image.tmdb.org", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            boolean ok = path.length == 5 && path[1].equals("t") && path[2].equals("p");
            sendFile(exchange, ok ? DATA.resolve("tmdb").resolve(path[4]) : null);
        });
        return hosts;
    }

    /**
     * A web root: the file at the request path, else that path (less ".php") with ".json" or
     * ".html" added, so /app/api/config.php is served from app/api/config.json.
     */
    private static Path site(Path root, String path) {
        String base = path.replaceFirst("\\.php$", "");
        for (String name : new String[] {path, base + ".json", base + ".html"}) {
            Path file = root.resolve(name.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) return file;
        }
        return null;
    }

    // ---- the IPTV server: player_api.php, /live|movie|series/user/pass/id.ext and /hls/ segments ----

    @SuppressWarnings("unchecked")
    private static void xtream(HttpExchange exchange) throws IOException {
        Map<String, Object> db = (Map<String, Object>) Json.parse(Files.readString(DATA.resolve("xtream.json")));
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/player_api.php")) {
            Object answer = api(db, query(exchange), exchange.getRequestHeaders().getFirst("Host"));
            if (answer == null) send(exchange, 404, "text/plain", "Accion desconocida");
            else send(exchange, 200, "application/json", Json.write(answer));
            return;
        }
        if (path.startsWith("/hls/")) {
            sendFile(exchange, site(DATA.resolve("media").resolve("hls"), path.substring(4)));
            return;
        }
        String[] part = path.split("/");
        int dot = part.length == 5 ? part[4].lastIndexOf('.') : -1;
        if (dot <= 0) {
            send(exchange, 404, "text/plain", "No encontrado");
            return;
        }
        Map<String, Object> account = account(db, part[2], part[3]);
        if (account == null || !active(account)) {
            send(exchange, 401, "text/plain", "Cuenta no valida");
            return;
        }
        String id = part[4].substring(0, dot);
        String extension = part[4].substring(dot + 1);
        boolean found;
        if (part[1].equals("live")) {
            found = find(list(db, "live_streams"), "stream_id", id) != null;
        } else if (part[1].equals("movie")) {
            Map<String, Object> movie = find(list(db, "vod_streams"), "stream_id", id);
            found = movie != null && extension.equals(String.valueOf(movie.get("container_extension")));
        } else if (part[1].equals("series")) {
            Map<String, Object> episode = null;
            for (Map<String, Object> series : list(db, "series")) {
                for (Object season : ((Map<String, Object>) series.get("episodes")).values()) {
                    if (episode == null) episode = find((List<Map<String, Object>>) season, "id", id);
                }
            }
            found = episode != null && extension.equals(String.valueOf(episode.get("container_extension")));
        } else {
            found = false;
        }
        sendFile(exchange, found ? DATA.resolve("media").resolve("sample." + extension) : null);
    }

    /**
     * The answer for one player_api.php request, or null for an action the app never sends. Bad
     * credentials, or an account that is expired or not Active, get {"user_info":{"auth":0}}
     * (with the account's own fields when the credentials match).
     */
    @SuppressWarnings("unchecked")
    private static Object api(Map<String, Object> db, Map<String, String> query, String host) {
        Map<String, Object> account = account(db, query.get("username"), query.get("password"));
        String action = query.get("action");
        Map<String, Object> userInfo = new LinkedHashMap<>();
        if (account == null || (action != null && !active(account))) {
            userInfo.put("auth", 0);
            return map("user_info", userInfo);
        }
        if (action == null) {
            userInfo.putAll(account);
            userInfo.put("message", "");
            userInfo.put("auth", active(account) ? 1 : 0);
            userInfo.put("exp_date", String.valueOf(time(account.get("exp_date"))));
            userInfo.put("created_at", String.valueOf(time(account.get("created_at"))));
            userInfo.put("allowed_output_formats", List.of("m3u8", "ts"));
            long now = Instant.now().getEpochSecond();
            Map<String, Object> serverInfo = map("url", String.valueOf(host).replaceFirst(":\\d+$", ""));
            serverInfo.putAll(map("port", "80", "https_port", "443", "server_protocol", "http"));
            serverInfo.putAll(map("timezone", "America/Argentina/Buenos_Aires", "timestamp_now", now));
            return map("user_info", userInfo, "server_info", serverInfo);
        }
        String category = query.get("category_id");
        switch (action) {
            case "get_live_categories":
            case "get_vod_categories":
            case "get_series_categories":
                return list(db, action.substring(4));
            case "get_live_streams":
                return catalog(db, "live_streams", category, "live");
            case "get_vod_streams":
                return catalog(db, "vod_streams", category, "movie");
            case "get_series":
                return catalog(db, "series", category, "series");
            case "get_vod_info": {
                Map<String, Object> movie = find(list(db, "vod_streams"), "stream_id", query.get("vod_id"));
                if (movie == null) return map("info", List.of(), "movie_data", List.of());
                Map<String, Object> info = new LinkedHashMap<>(map("name", movie.get("name"), "movie_image", movie.get("stream_icon")));
                info.putAll((Map<String, Object>) movie.getOrDefault("info", Map.of()));
                Map<String, Object> data = new LinkedHashMap<>();
                for (String key : new String[] {"stream_id", "name", "added", "category_id", "container_extension"}) {
                    data.put(key, movie.get(key));
                }
                return map("info", info, "movie_data", data);
            }
            case "get_series_info": {
                Map<String, Object> series = find(list(db, "series"), "series_id", query.get("series_id"));
                if (series == null) return map("seasons", List.of(), "info", List.of(), "episodes", List.of());
                Map<String, Object> episodes = (Map<String, Object>) series.get("episodes");
                List<Object> seasons = new ArrayList<>();
                for (Map<String, Object> season : (List<Map<String, Object>>) series.get("seasons")) {
                    Map<String, Object> copy = new LinkedHashMap<>(season);
                    Object list = episodes.get(String.valueOf(season.get("season_number")));
                    copy.put("episode_count", list == null ? 0 : ((List<?>) list).size());
                    seasons.add(copy);
                }
                Map<String, Object> info = new LinkedHashMap<>(series);
                info.remove("seasons");
                info.remove("episodes");
                return map("seasons", seasons, "info", info, "episodes", episodes);
            }
            default:
                return null;
        }
    }

    /**
     * A stream list, filtered by category_id when the request names one; "num" is the position
     * in the whole list, and details only get_vod_info / get_series_info give are left out.
     */
    private static List<Object> catalog(Map<String, Object> db, String key, String category, String type) {
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> items = list(db, key);
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = new LinkedHashMap<>(items.get(i));
            if (category != null && !category.equals(String.valueOf(item.get("category_id")))) continue;
            item.keySet().removeAll(List.of("info", "seasons", "episodes"));
            item.put("num", i + 1);
            item.put("stream_type", type);
            out.add(item);
        }
        return out;
    }

    private static Map<String, Object> account(Map<String, Object> db, String username, String password) {
        for (Map<String, Object> account : list(db, "accounts")) {
            if (account.get("username").equals(username) && account.get("password").equals(password)) return account;
        }
        return null;
    }

    private static boolean active(Map<String, Object> account) {
        long expires = time(account.get("exp_date"));
        return "Active".equals(account.get("status")) && (expires == 0 || expires > Instant.now().getEpochSecond());
    }

    /**
     * Epoch seconds from a data value: a number, or "+30d" / "-2d" for that many days from now.
     * The time is the real one (Instant), as an outside server's: Robolectric turns
     * System.currentTimeMillis into its own clock in the classes it loads.
     */
    private static long time(Object value) {
        String text = String.valueOf(value);
        if (text.matches("[+-]\\d+d")) {
            return Instant.now().getEpochSecond() + Long.parseLong(text.substring(0, text.length() - 1).replace("+", "")) * 86400L;
        }
        return text.matches("\\d+") ? Long.parseLong(text) : 0L;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> db, String key) {
        return (List<Map<String, Object>>) db.getOrDefault(key, List.of());
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String id) {
        for (Map<String, Object> item : items) {
            if (String.valueOf(item.get(key)).equals(id)) return item;
        }
        return null;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // ---- answers ----

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) exchange.getResponseBody().write(body);
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "No encontrado");
            return;
        }
        String name = file.getFileName().toString();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String type = Map.of("json", "application/json", "html", "text/html", "png", "image/png",
                "apk", "application/vnd.android.package-archive", "m3u8", "application/vnd.apple.mpegurl",
                "ts", "video/mp2t", "mp4", "video/mp4", "mkv", "video/x-matroska").getOrDefault(extension, "application/octet-stream");
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    // ---- address, certificate and identity ----

    /**
     * The address of the first entry in stubs/hosts: every host is expected at that one address.
     */
    private static String address() {
        try {
            return names().get(0);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo leer " + HOSTS, e);
        }
    }

    /**
     * The first entry's address, then every name in stubs/hosts (comments left out).
     */
    private static List<String> names() throws IOException {
        List<String> words = new ArrayList<>();
        for (String line : Files.readAllLines(HOSTS)) {
            String[] entry = line.replaceFirst("#.*", "").trim().split("\\s+");
            if (entry[0].isEmpty()) continue;
            if (words.isEmpty()) words.add(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                if (!words.contains(entry[i])) words.add(entry[i]);
            }
        }
        return words;
    }

    /**
     * The key store at target/stubs-tls.p12, made anew by keytool when it is missing or when its
     * certificate lacks a name that stubs/hosts lists.
     */
    private static SSLContext tls() throws Exception {
        List<String> names = names();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.isRegularFile(KEYSTORE) ? Files.newInputStream(KEYSTORE) : null) {
            store.load(in, PASSWORD.toCharArray());
        }
        if (store.size() == 0 || !certificateNames((X509Certificate) store.getCertificate("stubs")).containsAll(names.subList(1, names.size()))) {
            Files.deleteIfExists(KEYSTORE);
            Files.createDirectories(KEYSTORE.toAbsolutePath().getParent());
            StringBuilder san = new StringBuilder("SAN=ip:" + names.get(0));
            for (String name : names.subList(1, names.size())) san.append(",dns:").append(name);
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Servidor sustituto", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool fallo");
            store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                store.load(in, PASSWORD.toCharArray());
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static List<String> certificateNames(X509Certificate certificate) throws Exception {
        List<String> names = new ArrayList<>();
        Collection<List<?>> entries = certificate == null ? null : certificate.getSubjectAlternativeNames();
        for (List<?> entry : entries == null ? List.<List<?>>of() : entries) names.add(String.valueOf(entry.get(1)));
        return names;
    }

    /**
     * Tells this server apart from one of other code or data: the data folder and a hash of the
     * stand-in's sources (stubs/java/stubserver), however they were compiled.
     */
    private static String tag() {
        try (Stream<Path> sources = Files.list(HOSTS.resolveSibling("java").resolve("stubserver"))) {
            int hash = 0;
            for (Path source : (Iterable<Path>) sources.sorted()::iterator) hash = 31 * hash + Arrays.hashCode(Files.readAllBytes(source));
            return DATA.toAbsolutePath().normalize() + " " + hash;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tag that the server now on port 80 sends, or what else answers there.
     */
    private static String runningTag() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address() + "/").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.getResponseCode();
            String tag = connection.getHeaderField("X-Stubs");
            connection.disconnect();
            return tag == null ? "sin cabecera X-Stubs" : tag;
        } catch (IOException e) {
            return String.valueOf(e);
        }
    }
}

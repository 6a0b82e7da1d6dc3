/*
 * Stand-in for the Caelum API, the app's second content backend (host caelum.example), which can't
 * be had here. Not part of the app. From stubs/data/caelum/ it serves the config that names the
 * endpoints (/api/), the login, and the live and catalog lists, checking the credentials of every
 * request against accounts.json; the JSON keys are those of the app's fields they fill.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CaelumApi implements HttpHandler {
    private final Path dir;

    public CaelumApi(Path dataDir) {
        this.dir = dataDir.resolve("caelum");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StubServer.query(exchange);
        String type = query.getOrDefault("type", "");
        if (path.equals("/api/") || path.equals("/api")) {
            send(exchange, 200, read("config.json"));
            return;
        }
        if (!path.equals("/api/login") && !path.equals("/api/live") && !(path.equals("/api/catalog") && (type.equals("movies") || type.equals("series")))) {
            send(exchange, 404, "{\"ok\":false,\"message\":\"No encontrado\"}");
            return;
        }
        Map<String, Object> account = account(query.get("username"), query.get("password"));
        String refusal = refusal(account);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", refusal == null);
        answer.put("message", refusal == null ? "Conectado" : refusal);
        if (path.equals("/api/login")) {
            // The account's own fields go with a valid password, whether or not it may enter.
            if (account != null) {
                answer.putAll(account);
                answer.remove("password");
            }
            send(exchange, 200, Json.write(answer));
        } else if (refusal != null) {
            send(exchange, 401, Json.write(answer));
        } else {
            send(exchange, 200, read(path.equals("/api/live") ? "live.json" : type + ".json"));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> account(String username, String password) throws IOException {
        for (Object item : (List<Object>) Json.parse(read("accounts.json"))) {
            Map<String, Object> account = (Map<String, Object>) item;
            if (String.valueOf(account.get("username")).equalsIgnoreCase(String.valueOf(username).trim()) && account.get("password").equals(password)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Why the account may not enter (wrong credentials, a status other than Active, a date past),
     * or null when it may.
     */
    private static String refusal(Map<String, Object> account) {
        if (account == null) return "Usuario o contraseña incorrectos.";
        if (!"Active".equals(account.get("status"))) return "Cuenta no activa: " + account.get("status");
        String expiration = String.valueOf(account.get("expiration"));
        if (!expiration.equals("Sin vencimiento") && LocalDate.parse(expiration, DateTimeFormatter.ofPattern("dd/MM/yyyy")).isBefore(LocalDate.now())) {
            return "Cuenta vencida.";
        }
        return null;
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

// Stand-in for the Caelum API, the app's second content backend (host caelum.example). It serves
// the config that names the endpoints, the login and the live and catalog lists from
// stubs/data/caelum/, checking the credentials of every request against accounts.txt.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public final class CaelumApi implements HttpHandler {
    private final Path dir;

    public CaelumApi(Path dataDir) {
        this.dir = dataDir.resolve("caelum");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/") || path.equals("/api")) {
                send(exchange, 200, read("config.json"));
                return;
            }
            String[] account = account(query.get("username"), query.get("password"));
            String refusal = refusal(account);
            String type = query.getOrDefault("type", "");
            if (path.equals("/api/login")) {
                send(exchange, 200, refusal != null
                        ? "{\"ok\":false,\"message\":" + quote(refusal) + "}"
                        : "{\"ok\":true,\"message\":\"Conectado\",\"status\":" + quote(account[2])
                        + ",\"expiration\":" + quote(account[3]) + ",\"trial\":" + quote(account[4])
                        + ",\"activeConnections\":" + quote(account[5]) + ",\"created\":" + quote(account[6])
                        + ",\"maxConnections\":" + quote(account[7]) + "}");
            } else if (!path.equals("/api/live") && !(path.equals("/api/catalog") && (type.equals("movies") || type.equals("series")))) {
                send(exchange, 404, "{\"ok\":false,\"message\":\"No encontrado\"}");
            } else if (refusal != null) {
                send(exchange, 401, "{\"ok\":false,\"message\":" + quote(refusal) + "}");
            } else {
                send(exchange, 200, read(path.equals("/api/live") ? "live.json" : type + ".json"));
            }
        } finally {
            exchange.close();
        }
    }

    /** The accounts.txt line (username|password|status|expiration|trial|active|created|max) of these credentials, or null. */
    private String[] account(String username, String password) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("accounts.txt"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (!line.startsWith("#") && fields.length == 8 && fields[0].equalsIgnoreCase(String.valueOf(username).trim())
                    && fields[1].equals(password)) {
                return fields;
            }
        }
        return null;
    }

    /** Why the account may not enter, or null when it may: wrong credentials, an inactive status, or a date past. */
    private static String refusal(String[] account) {
        if (account == null) {
            return "Usuario o contraseña incorrectos.";
        }
        if (!"Active".equals(account[2])) {
            return "Cuenta no activa: " + account[2];
        }
        if (!"Sin vencimiento".equals(account[3])
                && LocalDate.parse(account[3], DateTimeFormatter.ofPattern("dd/MM/yyyy")).isBefore(LocalDate.now())) {
            return "Cuenta vencida.";
        }
        return null;
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

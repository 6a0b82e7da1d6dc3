/*
 * Stand-in helper, not part of the app: the small JSON reader and writer that the stand-in server
 * (StubServer) uses for its data files, since it runs on the plain JDK. Objects keep their key
 * order; numbers become Long or Double.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text by recursive descent over one string, with a single cursor that value, string
 * and next advance, and writes maps, lists and strings back as JSON. space skips whitespace and
 * returns the cursor, which parse compares with the text's length, so any non-blank text after the
 * value fails. Each failure is an IllegalArgumentException naming the cursor position. write gives
 * any other value its String.valueOf form, so null is written as null.
 */
final class Json {
    private final String s;
    private int i;

    private Json(String text) {
        s = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        if (json.space() < text.length()) throw json.error();
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private Object value() {
        char c = s.charAt(space());
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            if (next('}')) return map;
            do {
                space();
                String key = string();
                if (!next(':')) throw error();
                map.put(key, value());
            } while (next(','));
            if (!next('}')) throw error();
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            i++;
            if (next(']')) return list;
            do {
                list.add(value());
            } while (next(','));
            if (!next(']')) throw error();
            return list;
        }
        if (c == '"') return string();
        for (Object word : new Object[] {true, false, null}) {
            if (s.startsWith(String.valueOf(word), i)) {
                i += String.valueOf(word).length();
                return word;
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String number = s.substring(start, i);
        if (number.isEmpty()) throw error();
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private String string() {
        if (s.charAt(i++) != '"') throw error();
        StringBuilder out = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c == '\\') {
                c = s.charAt(i++);
                int at = "bfnrt".indexOf(c);
                if (at >= 0) {
                    c = "\b\f\n\r\t".charAt(at);
                } else if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private int space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private boolean next(char c) {
        if (space() < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("JSON no valido en la posicion " + i);
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            String comma = "";
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            String comma = "";
            out.append('[');
            for (Object item : (List<?>) value) {
                out.append(comma);
                write(out, item);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }
}

/*
 * Resolves a host name to an IPv4 address by sending a hand-built DNS query over UDP to the two
 * resolver addresses of a chosen provider, bypassing the system resolver. resolveA skips empty
 * hosts, IP literals and providers without custom DNS, checks a process-wide cache, then tries
 * each server in turn through queryA. queryA builds the packet with buildQuery and decodes the
 * reply with parseA and skipName. Successful answers are cached per provider and host for ten
 * minutes, and failures are not cached.
 */
package com.beldetor.iptv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LiveDnsResolver {
    /**
     * Receive timeout per server, so a lookup that fails on both servers can block for about twice
     * this long.
     */
    private static final int DNS_TIMEOUT_MS = 2500;
    private static final long CACHE_MS = 10 * 60 * 1000L;
    private static final int DNS_PORT = 53;
    /**
     * Keyed by "provider|host" and shared by all callers; entries are never removed, only
     * overwritten once stale.
     */
    private static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();

    private LiveDnsResolver() {
    }

    /**
     * Returns "" rather than throwing when custom DNS does not apply, so callers can resolve
     * normally on an empty result. Throws UnknownHostException once every server has failed or
     * given no address.
     */
    static String resolveA(String host, String dnsProvider) throws IOException {
        String cleanHost = normalizeHost(host);
        String provider = LiveDnsPrefs.normalize(dnsProvider);
        if (cleanHost.length() == 0 || !LiveDnsPrefs.usesCustomDns(provider) || isIpLiteral(cleanHost)) {
            return "";
        }
        // The provider is part of the key, so switching provider never reuses an address resolved
        // by another one.
        String cacheKey = provider + "|" + cleanHost;
        CacheEntry cached = CACHE.get(cacheKey);
        long now = System.currentTimeMillis();
        if (cached != null && cached.expiresAtMs > now && cached.ip.length() > 0) {
            return cached.ip;
        }
        IOException lastError = null;
        // An IOException from one server moves on to the next, including UnknownHostException from
        // a reply without an A record.
        for (String server : dnsServers(provider)) {
            try {
                String ip = queryA(cleanHost, server);
                if (ip.length() > 0) {
                    CACHE.put(cacheKey, new CacheEntry(ip, now + CACHE_MS));
                    return ip;
                }
            } catch (IOException ex) {
                lastError = ex;
            }
        }
        UnknownHostException unknown = new UnknownHostException(
                "No se pudo resolver " + cleanHost + " con " + LiveDnsPrefs.label(provider)
        );
        // The last network or parse error is kept as the cause; a provider with no servers gives
        // an exception with no cause.
        if (lastError != null) {
            unknown.initCause(lastError);
        }
        throw unknown;
    }

    private static String[] dnsServers(String provider) {
        String clean = LiveDnsPrefs.normalize(provider);
        if ("cloudflare".equals(clean)) {
            return new String[]{"1.1.1.1", "1.0.0.1"};
        }
        if ("google".equals(clean)) {
            return new String[]{"8.8.8.8", "8.8.4.4"};
        }
        if ("adguard".equals(clean)) {
            return new String[]{"94.140.14.14", "94.140.15.15"};
        }
        if ("quad9".equals(clean)) {
            return new String[]{"9.9.9.9", "149.112.112.112"};
        }
        if ("opendns".equals(clean)) {
            return new String[]{"208.67.222.222", "208.67.220.220"};
        }
        return new String[0];
    }

    private static String queryA(String host, String server) throws IOException {
        // The low 16 bits of the nanosecond clock become the transaction id, which parseA checks
        // against the reply.
        int id = (int) (System.nanoTime() & 0xffff);
        byte[] query = buildQuery(host, id);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(DNS_TIMEOUT_MS);
            InetAddress dnsAddress = InetAddress.getByName(server);
            socket.send(new DatagramPacket(query, query.length, dnsAddress, DNS_PORT));
            byte[] responseBuffer = new byte[512];
            DatagramPacket response = new DatagramPacket(responseBuffer, responseBuffer.length);
            socket.receive(response);
            // Only the received length is parsed, not the whole 512-byte buffer.
            return parseA(responseBuffer, response.getLength(), id);
        } finally {
            socket.close();
        }
    }

    /**
     * Builds a 12-byte header (id, recursion flag, one question, three zero counts), then the name
     * as length-prefixed labels ended by a zero byte, then type and class. For example
     * "tv.example.com" becomes 2 "tv" 7 "example" 3 "com" 0.
     */
    private static byte[] buildQuery(String host, int id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(128);
        writeShort(out, id);
        writeShort(out, 0x0100); // Standard query + recursion desired.
        writeShort(out, 1);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0);
        // Internationalized names are converted to their ASCII form first, because each label is
        // written as ASCII bytes.
        String asciiHost = IDN.toASCII(host);
        String[] labels = asciiHost.split("\\.");
        for (String label : labels) {
            // Empty labels from doubled dots are skipped; writing a zero length byte here would
            // end the name early.
            if (label.length() == 0) {
                continue;
            }
            byte[] raw = label.getBytes("US-ASCII");
            // A label length byte can hold at most 63, so longer labels are rejected before
            // anything is sent.
            if (raw.length > 63) {
                throw new UnknownHostException("Nombre DNS invalido: " + host);
            }
            out.write(raw.length);
            out.write(raw);
        }
        out.write(0);
        writeShort(out, 1); // A record.
        writeShort(out, 1); // Internet.
        return out.toByteArray();
    }

    /**
     * Walks the reply in order: the header, then each question (name plus 4 bytes of type and
     * class), then each answer record. Returns the first class-1, type-1 record with 4 data bytes
     * as dotted text; other records such as aliases are skipped by their data length.
     */
    private static String parseA(byte[] response, int length, int expectedId) throws IOException {
        if (length < 12) {
            throw new IOException("Respuesta DNS incompleta");
        }
        if (readUnsignedShort(response, 0) != expectedId) {
            throw new IOException("Respuesta DNS no coincide");
        }
        int questions = readUnsignedShort(response, 4);
        int answers = readUnsignedShort(response, 6);
        int offset = 12;
        for (int i = 0; i < questions; i++) {
            offset = skipName(response, length, offset);
            offset += 4;
            if (offset > length) {
                throw new IOException("Pregunta DNS invalida");
            }
        }
        for (int i = 0; i < answers; i++) {
            offset = skipName(response, length, offset);
            // After the name, a record has 10 fixed bytes: type (2), class (2), TTL (4) and data
            // length (2), read at offset + 8.
            if (offset + 10 > length) {
                throw new IOException("Respuesta DNS invalida");
            }
            int type = readUnsignedShort(response, offset);
            int klass = readUnsignedShort(response, offset + 2);
            int dataLength = readUnsignedShort(response, offset + 8);
            offset += 10;
            if (offset + dataLength > length) {
                throw new IOException("Registro DNS invalido");
            }
            if (type == 1 && klass == 1 && dataLength == 4) {
                // Masking with 0xff turns signed bytes into 0..255, so bytes 0xC0 0xA8 print as
                // 192.168 rather than as negative numbers.
                return (response[offset] & 0xff)
                        + "." + (response[offset + 1] & 0xff)
                        + "." + (response[offset + 2] & 0xff)
                        + "." + (response[offset + 3] & 0xff);
            }
            offset += dataLength;
        }
        throw new UnknownHostException("Sin registro A");
    }

    /**
     * Returns the offset just past a name. A length byte with both top bits set starts a 2-byte
     * compression pointer, which ends the name without being followed; a zero byte ends an
     * uncompressed name.
     */
    private static int skipName(byte[] response, int length, int offset) throws IOException {
        int cursor = offset;
        while (cursor < length) {
            int len = response[cursor] & 0xff;
            if ((len & 0xc0) == 0xc0) {
                if (cursor + 1 >= length) {
                    throw new IOException("Compresion DNS invalida");
                }
                return cursor + 2;
            }
            // Top bits 01 or 10 do not form a plain label or a pointer, so the name is rejected.
            if ((len & 0xc0) != 0) {
                throw new IOException("Nombre DNS invalido");
            }
            cursor++;
            if (len == 0) {
                return cursor;
            }
            cursor += len;
        }
        throw new IOException("Nombre DNS incompleto");
    }

    /**
     * Writes the low 16 bits in big-endian order; 0x0100 becomes bytes 0x01, 0x00.
     */
    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }

    /**
     * Big-endian unsigned read: bytes 0x01 0x02 give 258. Callers check bounds before calling.
     */
    private static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Trims, lower-cases and strips trailing dots so "Example.COM." and "example.com" share one
     * cache entry; null becomes "".
     */
    private static String normalizeHost(String rawHost) {
        String host = rawHost == null ? "" : rawHost.trim().toLowerCase(Locale.US);
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * Any ':' is taken as IPv6, and four dot-separated digit groups as IPv4; the groups are not
     * range-checked.
     */
    private static boolean isIpLiteral(String host) {
        return host != null
                && host.length() != 0
                && (host.indexOf(':') >= 0
                || host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    private static final class CacheEntry {
        final String ip;
        final long expiresAtMs;

        CacheEntry(String ip, long expiresAtMs) {
            this.ip = ip == null ? "" : ip;
            this.expiresAtMs = expiresAtMs;
        }
    }
}

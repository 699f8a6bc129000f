/*
 * Stand-in for the SDK's API server, for local runs and tests (the real server cannot be had); JDK only.
 * Start: java stubs/api-server/com/dranetec/stub/ApiServer.java <port> <publishable key>...
 * Serves, under baseUrl(): POST authenticate, PATCH device-info/<id>, GET/POST device-settings, POST events,
 * POST custom-events/<id>, GET config/<name>; admin: GET _admin/dump, POST _admin/device-settings/<id>,
 * POST _admin/config/<name>. Prints every request it takes.
 */
package com.dranetec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.zip.GZIPInputStream;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private record Grant(String key, String device, long exp) {}
    private record Reply(int status, Object body) {}

    private final HttpServer server;
    private final Set<String> keys;
    private final Map<String, Grant> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>(), settings = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> events = new LinkedHashMap<>(), customEvents = new LinkedHashMap<>();
    private final Map<String, Object> configs = new LinkedHashMap<>();
    private final List<Map<String, Object>> requests = new ArrayList<>();
    /** Lifetime of the tokens issued from now on (the SDK reads it from the token's "exp" claim). */
    public volatile long tokenTtlSeconds = 3600;

    /** Starts serving on the loopback address; port 0 picks a free port. */
    public ApiServer(int port, String... keys) throws IOException {
        this.keys = new LinkedHashSet<>(Arrays.asList(keys));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] a) throws IOException {
        ApiServer s = new ApiServer(Integer.parseInt(a[0]), Arrays.copyOfRange(a, 1, a.length));
        System.out.println("ApiServer on " + s.baseUrl() + " keys " + s.keys);
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://localhost:" + port() + "/"; }
    public void stop() { server.stop(0); }

    public synchronized void setDeviceSettings(String deviceId, String json) { settings.put(deviceId, obj(parse(json))); }
    /** Serves json at the returned URL, which device settings can name under "config". */
    public synchronized String setConfig(String name, String json) { configs.put(name, parse(json)); return baseUrl() + "config/" + name; }
    /** Drops every issued token, so the next authorised call gets 401. */
    public synchronized void revokeTokens() { tokens.clear(); }
    public synchronized Map<String, Object> device(String id) { Map<String, Object> d = devices.get(id); return d == null ? null : new LinkedHashMap<>(d); }
    public synchronized Map<String, Object> settings(String id) { return new LinkedHashMap<>(settings.getOrDefault(id, Map.of())); }
    public synchronized List<Map<String, Object>> events(String id) { return List.copyOf(events.getOrDefault(id, List.of())); }
    public synchronized List<Map<String, Object>> customEvents(String id) { return List.copyOf(customEvents.getOrDefault(id, List.of())); }
    public synchronized List<Map<String, Object>> requests() { return List.copyOf(requests); }
    public synchronized String dump() {
        return json(map("requests", requests, "devices", devices, "device_settings", settings, "events", events,
                "custom_events", customEvents, "configs", configs));
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), m = x.getRequestMethod(), text = "";
        String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) m = override.toUpperCase(Locale.ROOT);
        Object body = null;
        Reply r;
        try {
            byte[] raw = x.getRequestBody().readAllBytes();
            if (raw.length > 0 && "gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding")))
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            text = new String(raw, UTF_8);
            body = text.isBlank() ? null : parse(text);
            r = route(m, path, x.getRequestHeaders().getFirst("Authorization"), body);
        } catch (Exception e) {
            r = new Reply(400, map("error", String.valueOf(e)));
        }
        byte[] out;
        synchronized (this) {
            if (!path.startsWith("/_admin")) requests.add(map("method", m, "path", path, "status", r.status, "body", body != null ? body : text));
            out = r.status == 204 ? new byte[0] : json(r.body).getBytes(UTF_8);
        }
        System.out.println("ApiServer " + m + " " + path + " -> " + r.status + (text.isBlank() ? "" : " " + text.strip()));
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private synchronized Reply route(String m, String path, String auth, Object body) {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String at = m + " " + p[0] + "/" + (p.length > 1 ? "*" : "") + (p.length > 2 ? "/*" : "");
        switch (at) {
            case "GET _admin/*": if (p[1].equals("dump")) return new Reply(200, parse(dump())); break;
            case "POST _admin/*/*":
                if (p[1].equals("device-settings")) { settings.put(p[2], obj(body)); return new Reply(200, body); }
                if (p[1].equals("config")) { configs.put(p[2], body); return new Reply(200, map("url", baseUrl() + "config/" + p[2])); }
                break;
            case "GET config/*":
                return configs.containsKey(p[1]) ? new Reply(200, configs.get(p[1])) : new Reply(404, map("error", "no such config"));
            case "POST authenticate/": return authenticate(auth, obj(body));
        }
        if (p[0].equals("_admin")) return new Reply(404, map("error", "no endpoint " + at));
        Grant g = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (g == null || g.exp < System.currentTimeMillis() / 1000) return new Reply(401, map("error", "unauthorized"));
        switch (at) {
            case "PATCH device-info/*": {
                Map<String, Object> d = devices.computeIfAbsent(p[1], k -> new LinkedHashMap<>());
                obj(body).forEach((k, v) -> { if (v == null) d.remove(k); else d.put(k, v); });
                return new Reply(204, null);
            }
            case "GET device-settings/": case "POST device-settings/": {
                Map<String, Object> s = settings.computeIfAbsent(g.device, k -> new LinkedHashMap<>());
                if (body != null) s.putAll(obj(body));
                return new Reply(200, s);
            }
            case "POST events/": return new Reply(200, map("accepted", store(events, body, g.device)));
            case "POST custom-events/*": return new Reply(200, map("accepted", store(customEvents, body, p[1])));
        }
        return new Reply(404, map("error", "no endpoint " + at));
    }

    private Reply authenticate(String auth, Map<String, Object> body) {
        String key = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
            key = cred.indexOf(':') < 0 ? cred : cred.substring(0, cred.indexOf(':'));
        }
        if (key == null || !keys.contains(key)) return new Reply(401, map("error", "invalid publishable key"));
        if (!(body.get("device_id") instanceof String device)) return new Reply(400, map("error", "device_id missing"));
        long exp = System.currentTimeMillis() / 1000 + tokenTtlSeconds;
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String token = b.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + b.encodeToString(json(map("sub", device, "exp", exp)).getBytes(UTF_8)) + "."
                + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Grant(key, device, exp));
        return new Reply(200, map("access_token", token));
    }

    /** Stores each object of a batch under its device_id, else under the given device. */
    private static int store(Map<String, List<Map<String, Object>>> to, Object body, String device) {
        if (!(body instanceof List<?> batch)) throw bad("expected a JSON array");
        for (Object e : batch) {
            Map<String, Object> o = obj(e);
            to.computeIfAbsent(o.get("device_id") instanceof String d ? d : device, k -> new ArrayList<>()).add(o);
        }
        return batch.size();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        if (o == null) return new LinkedHashMap<>();
        if (!(o instanceof Map)) throw bad("expected a JSON object");
        return (Map<String, Object>) o;
    }

    private static RuntimeException bad(String why) { return new IllegalArgumentException(why); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // Minimal JSON: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double.
    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder s = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') s.append('\\').append(ch);
            else if (ch < 0x20) s.append(String.format("\\u%04x", (int) ch));
            else s.append(ch);
        }
        return s.append('"').toString();
    }

    static Object parse(String s) {
        int[] i = {0};
        Object v = value(s, i);
        if (skip(s, i) < s.length()) throw bad("trailing JSON at " + i[0]);
        return v;
    }

    private static int skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        return i[0];
    }

    private static Object value(String s, int[] i) {
        char c = s.charAt(skip(s, i));
        if (c == '{' || c == '[') {
            boolean isObj = c == '{';
            char end = isObj ? '}' : ']';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i[0]++;
            if (s.charAt(skip(s, i)) == end) { i[0]++; return isObj ? m : l; }
            while (true) {
                if (isObj) {
                    String k = (String) value(s, i);
                    if (s.charAt(skip(s, i)) != ':') throw bad("expected : at " + i[0]);
                    i[0]++;
                    m.put(k, value(s, i));
                } else l.add(value(s, i));
                char n = s.charAt(skip(s, i));
                i[0]++;
                if (n == end) return isObj ? m : l;
                if (n != ',') throw bad("expected , at " + (i[0] - 1));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (i[0]++; s.charAt(i[0]) != '"'; i[0]++) {
                char ch = s.charAt(i[0]);
                if (ch != '\\') { b.append(ch); continue; }
                ch = s.charAt(++i[0]);
                if (ch == 'u') { b.append((char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16)); i[0] += 4; }
                else b.append("nrtbf".indexOf(ch) < 0 ? ch : "\n\r\t\b\f".charAt("nrtbf".indexOf(ch)));
            }
            i[0]++;
            return b.toString();
        }
        for (String w : new String[]{"true", "false", "null"})
            if (s.startsWith(w, i[0])) { i[0] += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int start = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String n = s.substring(start, i[0]);
        if (n.isEmpty()) throw bad("unexpected '" + c + "' at " + start);
        try { return Long.parseLong(n); } catch (NumberFormatException e) { return Double.parseDouble(n); }
    }
}

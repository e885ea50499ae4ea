/*
 * Sends JSON requests over HTTPS to one fixed origin and keeps that origin's session cookies. The
 * constructor restores unexpired cookies from the vault into an in-memory CookieManager. Each
 * request attaches those cookies and stores any returned cookies back into the manager. It calls
 * persist when SessionHeaders.changesCookies reports a change. The field active holds the
 * connection in progress so cancellation can disconnect it, and a 401 response wipes both the
 * memory store and the vault.
 */
package ai.flux.up;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    final String origin;
    private final Vault vault;
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private volatile HttpsURLConnection active;

    /**
     * Captures the connection that is active when this is called, not when the Runnable runs, so
     * if no request is open yet the returned Runnable does nothing.
     */
    Runnable cancellation() {
        final HttpsURLConnection running = active;
        return () -> {
            if (running != null) running.disconnect();
        };
    }

    Api(Context context, String configuredOrigin) {
        origin = Policy.origin(configuredOrigin);
        vault = new Vault(context);
        try {
            // Any read, parse or missing-key failure leaves the store empty, and cookies saved for
            // a different origin are ignored.
            JSONObject saved = new JSONObject(vault.read());
            if (origin.equals(saved.optString("origin"))) {
                JSONArray list = saved.getJSONArray("cookies");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // A missing until reads as 0, so such entries are dropped along with expired
                    // ones.
                    if (item.optLong("until") < System.currentTimeMillis()) continue;
                    HttpCookie cookie = new HttpCookie(item.getString("name"), item.getString("value"));
                    cookie.setPath("/");
                    cookie.setSecure(true);
                    // This is the remaining lifetime in seconds: an until 90,000 ms in the future
                    // gives a max age of 90.
                    cookie.setMaxAge((item.getLong("until") - System.currentTimeMillis()) / 1000);
                    cookies.getCookieStore().add(URI.create(origin), cookie);
                }
            }
        } catch (Exception ignored) {
        }
    }

    void clear() {
        cookies.getCookieStore().removeAll();
        vault.clear();
    }

    JSONObject request(String path, JSONObject body) throws Exception {
        // Only paths under /api/ are sent, and a path such as /api/../admin is rejected before any
        // connection opens.
        if (!path.startsWith("/api/") || path.contains("..")) throw new IOException("Некорректный маршрут");
        URI uri = URI.create(origin + path);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        active = connection;
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        // Requests without a body get 30 s to read and POSTs get 120 s; the update route below
        // overrides both timeouts to 3 s.
        connection.setReadTimeout(body == null ? 30000 : 120000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", origin);
        if (path.equals("/api/client/update")) {
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
        }
        for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.emptyMap()).entrySet()) {
            connection.setRequestProperty(cookie.getKey(), TextUtils.join("; ", cookie.getValue()));
        }
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            Map<String, List<String>> responseHeaders = connection.getHeaderFields();
            // Cookies are stored before the status is examined, so error responses can still set
            // or replace cookies.
            cookies.put(uri, responseHeaders);
            if (SessionHeaders.changesCookies(responseHeaders)) persist();
            // HttpsURLConnection serves the body of a 4xx or 5xx response through the error
            // stream, which can be null when there is no body.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("Сервер не ответил: " + code);
            JSONObject json;
            try (InputStream input = stream) {
                String text = new String(read(input, 32 * 1024 * 1024), StandardCharsets.UTF_8);
                try {
                    json = new JSONObject(text);
                } catch (JSONException error) {
                    throw new IOException("Сервер вернул не JSON. Проверьте адрес и доступность Flux.");
                }
            }
            // This is checked only after the body parsed as JSON, so a 401 with a non-JSON body
            // reports the not-JSON error and keeps the session.
            if (code == 401) {
                clear();
                throw new IOException("Сессия истекла. Войдите через Telegram заново.");
            }
            // A missing ok counts as success, but a 2xx with "ok": false still fails, using the
            // server's error text when present.
            if (code < 200 || code >= 300 || !json.optBoolean("ok", true)) {
                throw new IOException(json.optString("error", "Ошибка сервера: " + code));
            }
            return json;
        } finally {
            connection.disconnect();
            // Clears active only if no later request has replaced it, so that newer request stays
            // cancellable.
            if (active == connection) active = null;
        }
    }

    private void persist() throws Exception {
        JSONArray array = new JSONArray();
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.hasExpired()) continue;
            // Session cookies are kept for a day; every cookie is capped at 31 days.
            long lifetime = Math.min(cookie.getMaxAge() < 0 ? 86400 : cookie.getMaxAge(), 31 * 86400L);
            array.put(new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue())
                    .put("until", System.currentTimeMillis() + lifetime * 1000));
        }
        // The origin is saved alongside the cookies so the constructor can discard cookies written
        // for another origin.
        vault.save(new JSONObject().put("origin", origin).put("cookies", array).toString());
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int size; (size = input.read(buffer)) != -1; ) {
            // The limit is checked before each write: with a limit of 100,000, 98,304 buffered
            // bytes plus an 8,192-byte chunk gives 106,496 and throws.
            if (output.size() + size > limit) throw new IOException("Файл или ответ слишком большой");
            output.write(buffer, 0, size);
        }
        return output.toByteArray();
    }
}

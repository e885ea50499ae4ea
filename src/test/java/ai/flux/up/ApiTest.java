/*
 * Runs Api against ReleaseServer over HTTPS. It checks how bodies map to POST or GET and how the
 * Origin header is built, and that error bodies become exception messages. It checks that the
 * session cookie outlives Api instances only for its own origin and is dropped after a 401, and
 * that unknown paths and http origins are refused.
 */
package ai.flux.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Api against a server inside the test, at https://releases.example (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String ORIGIN = "https://releases.example";

    @Rule public final ReleaseServer servers = new ReleaseServer();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends a GET through request and returns the thrown message. The AssertionError is thrown
     * outside the try, so a request that succeeds fails the test instead of being caught.
     */
    private static String failure(Api api, String path) {
        try {
            api.request(path, null);
        } catch (Exception error) {
            return error.getMessage();
        }
        throw new AssertionError(path + " did not fail");
    }

    @Test public void requestPostsJsonAndReturnsTheAnswerOrItsError() throws Exception {
        servers.serve("/api/echo", new JSONObject().put("ok", true).put("name", "Flux"));
        // The configured address carries a path and a query, which the Origin check below shows
        // are dropped.
        Api api = new Api(context, ORIGIN + "/app/?x=1");
        assertEquals("Flux", api.request("/api/echo", new JSONObject().put("q", 1)).getString("name"));
        RecordedRequest sent = servers.server.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("{\"q\":1}", sent.getBody().readUtf8());
        assertEquals(ORIGIN, sent.getHeader("Origin"));

        servers.answers.put("/api/fail", new MockResponse().setResponseCode(403).setBody("{\"ok\":false,\"error\":\"Нет доступа\"}"));
        assertEquals("Нет доступа", failure(api, "/api/fail"));
        // The null body that failure passes makes this second request a GET.
        assertEquals("GET", servers.server.takeRequest().getMethod());
    }

    @Test public void sessionIsSavedForItsOriginAndEndsOn401() throws Exception {
        servers.answers.put("/api/login", new MockResponse().setBody("{}")
                .addHeader("Set-Cookie", "sid=abc; Max-Age=3600; Path=/; Secure")
                .addHeader("set-cookie", "short=1; Max-Age=1; Path=/; Secure"));
        servers.serve("/api/me", "{}");
        new Api(context, ORIGIN).request("/api/login", new JSONObject());
        Thread.sleep(1100);
        new Api(context, ORIGIN).request("/api/me", null);
        new Api(context, "https://flux-updates.example").request("/api/me", null);
        // Skips the login request. The next two are the /api/me calls from releases.example and
        // from flux-updates.example, which reach the same server but must not share the cookie.
        servers.server.takeRequest();
        String cookie = servers.server.takeRequest().getHeader("Cookie");
        assertTrue(cookie, cookie.contains("sid=") && cookie.contains("abc") && !cookie.contains("short"));
        assertFalse(String.valueOf(servers.server.takeRequest().getHeader("Cookie")).contains("abc"));

        Api api = new Api(context, ORIGIN);
        servers.answers.put("/api/me", new MockResponse().setResponseCode(401).setBody("{\"ok\":false}"));
        assertEquals("Сессия истекла. Войдите через Telegram заново.", failure(api, "/api/me"));
        servers.serve("/api/me", "{}");
        api.request("/api/me", null);
        new Api(context, ORIGIN).request("/api/me", null);
        // Skips the failed request, which still carried the cookie. The next two come from the
        // same Api after its 401 and from a fresh Api reading the saved session, and neither may
        // send the cookie.
        servers.server.takeRequest();
        assertFalse(String.valueOf(servers.server.takeRequest().getHeader("Cookie")).contains("abc"));
        assertFalse(String.valueOf(servers.server.takeRequest().getHeader("Cookie")).contains("abc"));
    }

    @Test public void refusesOtherPathsAndPlainHttp() throws Exception {
        Api api = new Api(context, ORIGIN);
        assertEquals("Некорректный маршрут", failure(api, "/releases/catalog.json"));
        assertEquals("Некорректный маршрут", failure(api, "/api/../releases/catalog.json"));
        // Both paths are refused before any connection is made.
        assertEquals(0, servers.server.getRequestCount());
        try {
            new Api(context, "http://releases.example");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

package ai.flux.up;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * The release servers inside a test: 127.0.0.1:443, which stubs/hosts names releases.example and
 * flux-updates.example. It serves the stand-in's catalog and APKs, and what a test puts in answers.
 */
final class ReleaseServer extends ExternalResource {
    /**
     * Written by tests and read by the server's dispatcher threads, so it must be concurrent.
     */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    final List<String> paths = new CopyOnWriteArrayList<>();
    final MockWebServer server = new MockWebServer();
    private SSLSocketFactory previous;

    @Override protected void before() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("releases.example")
                .addSubjectAlternativeName("flux-updates.example").build();
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This default is process-wide, so every HttpsURLConnection created during the test trusts
        // only the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // false: no tunnel proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Default answers for the sample files, which a test may replace or remove.
        for (String name : new String[]{"catalog.json", "notes-1.0.0.apk", "notes-1.1.0.apk"}) {
            answers.put("/releases/" + name, file(name));
        }
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                // getPath includes any query string, so only the exact path and query match.
                return answers.getOrDefault(request.getPath(), new MockResponse().setResponseCode(404));
            }
        });
        // Port 443 lets https URLs without a port reach this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override protected void after() {
        // Shutdown errors are ignored so that the socket factory is always restored.
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
    }

    static MockResponse file(String name) throws Exception {
        return new MockResponse().setBody(new Buffer().write(bytes(name)));
    }

    static byte[] bytes(String name) throws Exception {
        // Resolved against the working directory, which must contain stubs/www/releases.
        return Files.readAllBytes(new File("stubs/www/releases", name).toPath());
    }

    /** One of the stand-in's JSON files, for a test to change and serve. */
    static JSONObject json(String name) throws Exception {
        return new JSONObject(new String(bytes(name), "UTF-8"));
    }

    static JSONObject catalog() throws Exception {
        return json("catalog.json");
    }

    void serve(String path, Object body) {
        // Any body is served as its toString text, such as a JSONObject's JSON.
        answers.put(path, new MockResponse().setBody(body.toString()));
    }

    int count(String path) {
        // Counts exact matches, so a path with a query string counts separately.
        return (int) paths.stream().filter(path::equals).count();
    }
}

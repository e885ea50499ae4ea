package ai.flux.up;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.rules.ExternalResource;

/**
 * The release servers inside a test: 127.0.0.1:443, which stubs/hosts names releases.example and
 * flux-updates.example. It serves the stand-in's catalog and APKs, and what a test puts in answers.
 */
final class ReleaseServer extends ExternalResource {
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    final MockWebServer server = new MockWebServer();
    private SSLSocketFactory previous;

    @Override protected void before() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("releases.example")
                .addSubjectAlternativeName("flux-updates.example").build();
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        for (String name : new String[]{"catalog.json", "notes-1.0.0.apk", "notes-1.1.0.apk"}) {
            answers.put("/releases/" + name, file(name));
        }
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return answers.getOrDefault(request.getPath(), new MockResponse().setResponseCode(404));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override protected void after() {
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
    }

    static MockResponse file(String name) throws Exception {
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File("stubs/www/releases", name).toPath())));
    }

    /** Runs the main looper until the condition holds, as the app's workers post their results there. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out");
    }

    /** Every text that a view tree shows, one per line. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}

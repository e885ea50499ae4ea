/*
 * Starts LauncherActivity, whose update check fetches /releases/manifest.json, and checks the
 * dialog it shows. An optional release can be hidden for good. A critical release shows a dialog
 * that cannot be cancelled and comes back even when the manifest later fails. A release with a
 * relative url or a non-boolean critical is ignored.
 */
package ai.flux.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The update check, as the catalog screen that owns it starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final String MANIFEST = "/releases/manifest.json";

    @Rule public final ReleaseServer servers = new ReleaseServer();

    /** Serves the stand-in's manifest with one field of its release changed. */
    private void serve(String key, Object value) throws Exception {
        // Read from disk on every call, so each call changes only the one field it sets.
        JSONObject manifest = ReleaseServer.json("manifest.json");
        manifest.getJSONObject("android").put(key, value);
        servers.serve(MANIFEST, manifest);
    }

    /** Starts the screen and waits until its update check has asked for the manifest and shown its result. */
    private ActivityController<LauncherActivity> start(boolean offered) throws Exception {
        int asked = servers.count(MANIFEST);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Waits for a manifest request newer than the count taken before setup.
        Screen.until(() -> servers.count(MANIFEST) > asked);
        if (offered) Screen.until(() -> Screen.dialog().startsWith("Flux AI · 1.4.0\n"));
        Thread.sleep(300);
        // The pause and this extra looper pass let a result posted after the request run, so a
        // test that expects no dialog is not checked too early.
        Screen.until(() -> true);
        return controller;
    }

    @Test public void optionalUpdateIsOfferedUntilHidden() throws Exception {
        serve("critical", false);
        start(true);
        String shown = Screen.dialog();
        assertTrue(shown, shown.startsWith("Flux AI · 1.4.0\nНовый каталог и быстрые загрузки.\nОбновление можно установить сейчас или позже.\n")
                && shown.contains("Обновить сейчас\n") && shown.contains("Позже\n") && shown.contains("Не показывать\n"));
        Screen.clickInDialog("Не показывать");
        // The next start still asks for the manifest but must show nothing.
        start(false);
        assertEquals("", Screen.dialog());
    }

    @Test public void criticalUpdateBlocksAndStaysOffline() throws Exception {
        serve("critical", true);
        ActivityController<LauncherActivity> controller = start(true);
        String shown = Screen.dialog();
        assertTrue(shown, shown.contains("Обязательное обновление.") && shown.contains("Обновить сейчас\n")
                && shown.contains("Закрыть приложение\n") && !shown.contains("Позже"));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        Screen.clickInDialog("Обновить сейчас");
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        // The APK is opened as the manifest's URL, and the critical dialog stays up afterwards.
        assertEquals("https://flux-updates.example/releases/FluxAI-1.4.0-Native-Universal-preview.apk", opened.getDataString());
        assertTrue(Screen.dialog().contains("Обязательное обновление."));
        controller.pause().stop().destroy();

        // Without an answer the manifest path now gets a 404, yet the critical dialog must still
        // come back.
        servers.answers.remove(MANIFEST);
        controller = start(true);
        assertTrue(Screen.dialog().contains("Обязательное обновление."));
        Screen.clickInDialog("Закрыть приложение");
        assertTrue(controller.get().isFinishing());
    }

    @Test public void aMalformedReleaseIsIgnoredAndVersionsCompareAsNumbers() throws Exception {
        for (String[] wrong : new String[][]{{"url", "/downloads/FluxAI-1.4.0-Native-Universal-preview.apk"}, {"critical", "yes"}}) {
            serve(wrong[0], wrong[1]);
            start(false).pause().stop().destroy();
            assertEquals(wrong[0], "", Screen.dialog());
        }
        // Parts compare as numbers. Compared as text, "1.10.0" would sort before "1.9.5".
        assertTrue(AppUpdates.newer("1.10.0", "1.9.5"));
        assertFalse(AppUpdates.newer("1.9.5", "1.10.0"));
    }
}

/*
 * Drives LauncherActivity against ReleaseServer through Screen. It covers loading and refusing
 * catalogs, ignoring a refresh tap during a load, and hiding test releases with a switch that is
 * remembered. It also covers the detail view across recreation and back presses, and downloads
 * that are checked against the catalog, deleted when wrong or cancelled, and handed to the
 * installer once installs are allowed. Tests read the screen as text lines, tap views by text
 * prefix, and wait on the main looper for what background work posts.
 */
package ai.flux.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.Switch;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final String CATALOG = "/releases/catalog.json";
    /**
     * The status text the screen shows whenever a catalog cannot be loaded or is refused.
     */
    private static final String FAILED = "Не удалось загрузить каталог. Проверьте интернет.";
    /**
     * The expected name of the kept APK under cacheDir/updates, and of the content URI the
     * installer gets.
     */
    private static final String STABLE_SHA = "e700f73927b84b6f629cfecd2f3a43840d5343b0d42509c1ad8608a112082420";

    @Rule public final ReleaseServer servers = new ReleaseServer();

    /** Starts the screen as Android does and waits for the catalog. */
    private static ActivityController<LauncherActivity> start() throws Exception {
        // setup runs create, start and resume, which begins the first catalog load.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    private static void settle(LauncherActivity activity) throws Exception {
        // Done once the loading text is gone, whether the load succeeded or failed. Screen.until
        // gives up after ten seconds.
        Screen.until(() -> !Screen.of(activity).contains("Загружаем каталог…"));
    }

    private static void refresh(LauncherActivity activity) throws Exception {
        Screen.click(activity, "Обновить каталог");
        settle(activity);
    }

    /** Opens the first app's versions and confirms the download of a version. */
    private static void startDownload(LauncherActivity activity, String version) {
        Screen.click(activity, "Открыть приложение · версии");
        Screen.click(activity, "Скачать и установить " + version);
        // The download starts only after this confirmation in the dialog.
        Screen.clickInDialog("Загрузить");
    }

    /** Downloads a version of the first app and waits for the download's end. */
    private static void download(LauncherActivity activity, String version) throws Exception {
        startDownload(activity, version);
        // Waits for either outcome, so the caller decides which one it expected.
        Screen.until(() -> Screen.of(activity).contains("APK проверен") || Screen.of(activity).contains("Загрузка не завершена"));
    }

    /** Marks the sample catalog's first app as installed on the device. */
    private static void installNotes(String versionName) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "ai.flux.notes";
        installed.versionName = versionName;
        // Registers ai.flux.notes with Robolectric's package manager. The preview test passes a
        // null version, and the details test passes 1.0.0, which the screen then marks as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    }

    /** The sample catalog with the first app's stable release changed. */
    private JSONObject stableChanged(String key, Object value) throws Exception {
        JSONObject catalog = ReleaseServer.catalog();
        // Release 1 of app 0 is the one the tests below download as 1.0.0.
        catalog.getJSONArray("apps").getJSONObject(0).getJSONArray("releases").getJSONObject(1).put(key, value);
        return catalog;
    }

    @Test public void startShowsTheCatalogAndRefusesABadOne() throws Exception {
        LauncherActivity activity = start().get();
        String shown = Screen.of(activity);
        // The switch is a TextView, so its label is one of the lines, right after the two
        // headings.
        assertTrue(shown, shown.startsWith("Flux Store\nВаше пространство приложений\nПоказывать тестовые версии\n"
                + "Каталог обновлён. Установка — только с вашим подтверждением.\nОбновить каталог\n"
                + "Flux Notes\nЗаметки и списки дел.\nОткрыть приложение · версии\n"
                + "Flux Chat\nЧат с ассистентом.\nОткрыть приложение · версии\n"));
        JSONArray many = new JSONArray();
        for (int i = 0; i < 51; i++) many.put(new JSONObject().put("id", "app" + i));
        // A 500 reply, an HTML body and a catalog of 51 apps must each end in FAILED after a
        // refresh.
        for (MockResponse bad : new MockResponse[]{new MockResponse().setResponseCode(500),
                new MockResponse().setBody("<html></html>"), new MockResponse().setBody(new JSONObject().put("apps", many).toString())}) {
            servers.answers.put(CATALOG, bad);
            refresh(activity);
            assertTrue(Screen.of(activity).contains(FAILED));
        }
    }

    @Test public void refreshLoadsAgainAndIgnoresATapWhileLoading() throws Exception {
        LauncherActivity activity = start().get();
        JSONObject catalog = ReleaseServer.catalog();
        catalog.getJSONArray("apps").remove(1);
        servers.serve(CATALOG, catalog);
        // Delaying the headers keeps the first tap's load running while refresh taps again.
        servers.answers.get(CATALOG).setHeadersDelay(300, TimeUnit.MILLISECONDS);
        Screen.click(activity, "Обновить каталог");
        refresh(activity);
        assertFalse(Screen.of(activity).contains("Flux Chat"));
        // One request comes from start and one from the first tap. The second tap, made during the
        // load, asked for nothing.
        assertEquals(2, servers.count(CATALOG));
    }

    @Test public void previewSwitchHidesTestReleasesAndIsRestored() throws Exception {
        JSONObject catalog = ReleaseServer.catalog();
        JSONArray apps = catalog.getJSONArray("apps");
        // The second app gets the first app's release 0, the test 1.1.0, as its only release.
        apps.getJSONObject(1).getJSONArray("releases").put(apps.getJSONObject(0).getJSONArray("releases").get(0));
        servers.serve(CATALOG, catalog);
        installNotes(null);
        LauncherActivity activity = start().get();
        Screen.click(activity, "Открыть приложение · версии");
        assertTrue(Screen.of(activity).contains("1.1.0 · тестовая\n"));
        // Turning the switch off hides test releases in the open details at once.
        Screen.click(activity, "Показывать тестовые версии");
        assertFalse(Screen.of(activity).contains("1.1.0 · тестовая"));
        assertTrue(Screen.of(activity).contains("1.0.0 · стабильная"));

        activity = start().get();
        // The new screen reads the switch as off, so the choice was kept.
        assertFalse(((Switch) Screen.find(activity.getWindow().getDecorView(), "Показывать", 0)).isChecked());
        Screen.click(activity, "Открыть приложение · версии", 1);
        // With test releases hidden, the second app's only release is filtered out, which gives
        // this message.
        assertTrue(Screen.of(activity).contains("Стабильных релизов пока нет. Тестовые версии включаются переключателем выше."));
    }

    @Test public void detailsShowOneAppAndBackReturnsToTheList() throws Exception {
        installNotes("1.0.0");
        ActivityController<LauncherActivity> controller = start();
        Screen.click(controller.get(), "Открыть приложение · версии");
        String shown = Screen.of(controller.get());
        assertTrue(shown, shown.contains("← Все приложения\nFlux Notes\n") && shown.contains("1.1.0 · тестовая\n")
                && shown.contains("1.0.0 · стабильная · установлена\n") && !shown.contains("Flux Chat"));

        // recreate rebuilds the activity, and the open details must come back with unchanged text.
        controller.recreate();
        settle(controller.get());
        assertEquals(shown, Screen.of(controller.get()));
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Screen.of(controller.get()).contains("Flux Chat"));

        Screen.click(controller.get(), "Открыть приложение · версии", 1);
        assertTrue(Screen.of(controller.get()).contains("Flux Chat\nЧат с ассистентом.\nВыберите версию\n"));
        assertTrue(Screen.of(controller.get()).contains("Релизы ещё не опубликованы"));
        Screen.click(controller.get(), "← Все приложения");
        assertTrue(Screen.of(controller.get()).contains("Flux Notes"));

        Screen.click(controller.get(), "Открыть приложение · версии", 1);
        // Removing the open app from the catalog makes the refresh fall back to the list.
        JSONObject catalog = ReleaseServer.catalog();
        catalog.getJSONArray("apps").remove(1);
        servers.serve(CATALOG, catalog);
        refresh(controller.get());
        assertTrue(Screen.of(controller.get()).contains("Flux Notes\nЗаметки и списки дел.\nОткрыть приложение · версии\n"));
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // Back on the list has nothing left to close, so it finishes the activity.
        assertTrue(controller.get().isFinishing());
    }

    @Test public void downloadChecksAndKeepsTheApk() throws Exception {
        LauncherActivity activity = start().get();
        download(activity, "1.0.0");
        assertTrue(Screen.dialog(), Screen.dialog().startsWith("Загрузка завершена\nFlux Notes\n"));
        assertTrue(Screen.of(activity).contains("APK проверен. Нажмите «Установить».")
                && Screen.of(activity).contains("Установить скачанный Flux Notes"));
        // The checked APK is kept in the cache under its expected name.
        assertTrue(new File(activity.getCacheDir(), "updates/" + STABLE_SHA + ".apk").isFile());
    }

    @Test public void aWrongApkIsRefusedAndDeleted() throws Exception {
        LauncherActivity activity = start().get();
        // Each entry breaks one thing: a different sha256, a different byte count, a url that gets
        // a 404, or a catalog whose only app claims the package ai.flux.chat.
        JSONObject[] wrong = {
                stableChanged("sha256", "7e367432499be24fa1b996f48daa0ef7c352d2969546a482070a46c962fcc746"),
                stableChanged("bytes", 1276),
                stableChanged("url", "/other/notes-1.0.0.apk"),
                ReleaseServer.catalog().put("apps", new JSONArray().put(ReleaseServer.catalog().getJSONArray("apps")
                        .getJSONObject(0).put("package", "ai.flux.chat")))};
        for (JSONObject catalog : wrong) {
            servers.serve(CATALOG, catalog);
            refresh(activity);
            download(activity, "1.0.0");
            assertTrue(Screen.of(activity), Screen.of(activity).contains("Загрузка не завершена: "));
            // The worker deletes the file just after it posts the message.
            File updates = new File(activity.getCacheDir(), "updates");
            Screen.until(() -> updates.list() == null || updates.list().length == 0);
            // Back to the list so the next pass can open the first app again.
            Screen.click(activity, "← Все приложения");
        }
    }

    @Test public void closingTheScreenStopsADownload() throws Exception {
        ActivityController<LauncherActivity> controller = start();
        // Throttled to 200 bytes every 100 ms, so the download is still running when the screen
        // closes.
        servers.answers.put("/releases/notes-1.0.0.apk", ReleaseServer.file("notes-1.0.0.apk").throttleBody(200, 100, TimeUnit.MILLISECONDS));
        LauncherActivity activity = controller.get();
        startDownload(activity, "1.0.0");
        File updates = new File(activity.getCacheDir(), "updates");
        // One partial file shows that the download has started.
        Screen.until(() -> updates.list() != null && updates.list().length == 1);
        controller.pause().stop().destroy();
        // Destroying the activity must stop the download and remove its file.
        Screen.until(() -> updates.list().length == 0);
    }

    @Test public void installAsksForThePermissionThenOpensTheInstaller() throws Exception {
        LauncherActivity activity = start().get();
        download(activity, "1.0.0");
        // Installs are not yet allowed, so the tap shows the permission dialog instead of the
        // installer.
        Screen.clickInDialog("Установить");
        assertTrue(Screen.dialog().startsWith("Разрешить установку\n"));
        Screen.clickInDialog("Настройки");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings page opens for this app's own package.
        assertEquals("package:ai.flux.store.preview", settings.getDataString());

        // Once installs are allowed, the screen's install button opens the installer directly.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Screen.click(activity, "Установить скачанный Flux Notes");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI with a read grant, not as a file path.
        assertEquals("content://ai.flux.store.preview.files/updates/" + STABLE_SHA + ".apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}

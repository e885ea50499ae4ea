/*
 * Shows an app catalog fetched as JSON over HTTPS, lets the user open one app to list its Android
 * releases, and downloads a chosen APK. Each download is checked for size, SHA-256 and package
 * name before it is handed to the system installer through a FileProvider URI. Network and file
 * work run on one background executor and post results back to the UI thread, which alone changes
 * apps, selectedApp and busy. render() rebuilds the list from apps, selectedApp and preview
 * whenever one of them changes. The busy flag makes load() and download() refuse to start while
 * either is running.
 */
package ai.flux.up;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherActivity extends ComponentActivity {
    private static final String ORIGIN = "https://releases.example";

    /**
     * A single thread runs catalog loads and downloads one after another, off the UI thread.
     * shutdownNow in onDestroy interrupts the running task, and the download loop checks for that
     * interruption.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private TextView status;
    private LinearLayout content;
    /**
     * Set on the UI thread when a load or download starts, and cleared through runOnUiThread when
     * it ends, whether it succeeds or fails.
     */
    private boolean busy = false;
    /**
     * Whether non-stable releases are listed. It is persisted under the "store-ui" preferences and
     * defaults to true.
     */
    private boolean preview = true;
    /**
     * Starts empty, so any render before the first successful load draws nothing.
     */
    private JSONArray apps = new JSONArray();
    /**
     * Null means the list of all apps; otherwise it holds the catalog id whose releases are shown.
     */
    private String selectedApp = null;
    private AppUpdates updates;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences prefs = getSharedPreferences("store-ui", MODE_PRIVATE);
        preview = prefs.getBoolean("preview", true);
        // Restores the open app after recreation. render keeps it only while the current catalog
        // contains that id.
        if (state != null) selectedApp = state.getString("selectedApp");
        // Back first leaves the release view for the list, and only closes the activity from the
        // list.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (selectedApp != null) {
                    selectedApp = null;
                    render();
                } else finish();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(12));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF091121, 0xFF080916, 0xFF170C29}));
        // Replaces the initial padding. Top and bottom become the system bar sizes, and left and
        // right keep 20dp plus the bars. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // API 30 and later use the typed inset query; older versions fall back to the
            // system-window getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(dp(20) + bars.left, bars.top, dp(20) + bars.right, bars.bottom);
            } else {
                v.setPadding(dp(20) + insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        dp(20) + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        TextView title = text("Flux Store", 32);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        root.addView(text("Ваше пространство приложений", 14));
        Switch testing = new Switch(this);
        testing.setText("Показывать тестовые версии");
        testing.setTextColor(0xFFFFFFFF);
        testing.setPadding(dp(12), dp(8), dp(12), dp(8));
        testing.setBackground(surface(0xDD192333, 20));
        testing.setChecked(preview);
        // The toggle is stored right away and triggers a re-render, so test releases appear or
        // disappear without reloading the catalog.
        testing.setOnCheckedChangeListener((b, value) -> {
            preview = value;
            getSharedPreferences("store-ui", MODE_PRIVATE).edit().putBoolean("preview", value).apply();
            render();
        });
        root.addView(testing);
        status = text("Загружаем каталог…", 13);
        status.setTextColor(0xFFB6C9D6);
        // A polite live region lets accessibility services announce each status change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        root.addView(button("Обновить каталог", this::load));
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll view all the vertical space left below the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // AppUpdates receives render as its callback, so it can redraw the list.
        updates = new AppUpdates(this, this::render);
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only at creation.
        updates.check();
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(0xFFF5F7FB);
        view.setTextSize(sp);
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        return view;
    }

    /**
     * Converts dp to pixels by rounding against screen density. For example, at density 2.625,
     * dp(20) is 52.5, which rounds to 53.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{color, 0xFF14202B});
        surface.setCornerRadius(dp(radius));
        surface.setStroke(dp(1), 0x22C9FFF0);
        return surface;
    }

    /**
     * The animator duration scale is 0 when animations are turned off in system settings. It
     * counts as 1.0 when the setting is absent.
     */
    private boolean motion() {
        return Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) > 0.0f;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinHeight(dp(52));
        button.setPadding(dp(14), dp(10), dp(14), dp(10));
        button.setTextColor(0xFFB7FFE3);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x559FFFDC), surface(0xFF21473D, 18), null));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, dp(6), 0, dp(10));
        button.setLayoutParams(layout);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Safe to call from the executor thread, because the text is set on the UI thread and skipped
     * once the activity is destroyed.
     */
    private void message(String value) {
        runOnUiThread(() -> { if (!isDestroyed()) status.setText(value); });
    }

    // Only plain release paths on the origin are accepted, and redirects are not followed.
    private HttpsURLConnection connect(String path) throws Exception {
        // Only a single path segment after /releases/ passes. "/releases/app-1.2.apk" is accepted,
        // while "/releases/a/b.apk" and absolute URLs are rejected. Release urls in the catalog
        // therefore have to be such relative paths.
        if (!path.matches("/releases/[A-Za-z0-9._-]+")) {
            throw new IOException("Неверная ссылка каталога");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request. Any status other than 200, including a 3xx redirect,
        // becomes an IOException.
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("Сервер загрузок недоступен");
        }
        return connection;
    }

    /**
     * Ignored while another load or download is running.
     */
    private void load() {
        if (busy) return;
        busy = true;
        message("Загружаем каталог…");
        io.execute(() -> {
            try {
                HttpsURLConnection connection = connect("/releases/catalog.json");
                try (InputStream stream = connection.getInputStream()) {
                    JSONObject root = new JSONObject(new String(Api.read(stream, 200_000),
                            StandardCharsets.UTF_8));
                    JSONArray loaded = root.getJSONArray("apps");
                    // A catalog with more than 50 entries is rejected as a whole, and the previous
                    // apps stay in place.
                    if (loaded.length() > 50) throw new IOException("Каталог слишком большой");
                    // apps and busy are swapped on the UI thread, so render never reads an array
                    // that is being replaced.
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        apps = loaded;
                        busy = false;
                        status.setText("Каталог обновлён. Установка — только с вашим подтверждением.");
                        render();
                    });
                } finally {
                    connection.disconnect();
                }
            } catch (Exception failure) {
                message("Не удалось загрузить каталог. Проверьте интернет.");
                // busy is cleared even on failure, so the refresh button works again.
                runOnUiThread(() -> busy = false);
            }
        });
    }

    /**
     * Rebuilds every view in content from the current state, which also removes any install button
     * added by download.
     */
    private void render() {
        content.removeAllViews();
        // A selection whose id is no longer in the catalog falls back to the full list.
        if (selectedApp != null) {
            boolean found = false;
            for (int index = 0; index < apps.length(); index++) {
                JSONObject item = apps.optJSONObject(index);
                if (item != null && selectedApp.equals(item.optString("id"))) found = true;
            }
            if (!found) selectedApp = null;
        }
        if (selectedApp != null) {
            content.addView(button("← Все приложения", () -> {
                selectedApp = null;
                render();
            }));
        }
        for (int index = 0; index < apps.length(); index++) {
            JSONObject app = apps.optJSONObject(index);
            if (app == null) continue;
            // In the release view, every card except the selected app's is skipped.
            if (selectedApp != null && !selectedApp.equals(app.optString("id"))) continue;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(16), dp(16), dp(16));
            card.setBackground(surface(0xF0223045, 28));
            card.setElevation(dp(3));
            LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardLayout.setMargins(dp(2), dp(10), dp(2), dp(12));
            content.addView(card, cardLayout);
            if (motion()) {
                card.setAlpha(0.0f);
                card.setTranslationY(dp(18));
                // Cards fade in with a stagger of 45ms per array index, capped at 180ms. Index 0
                // starts at once, index 2 after 90ms, and index 4 and later after 180ms. Null
                // entries still take up an index.
                card.animate().alpha(1.0f).translationY(0.0f).setStartDelay(Math.min(index * 45, 180))
                        .setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
            }
            card.addView(text(app.optString("name"), 22));
            card.addView(text(app.optString("description"), 14));
            // In the list view, each card gets only an open button, and the loop moves on to the
            // next app.
            if (selectedApp == null) {
                card.addView(button("Открыть приложение · версии",
                        () -> { selectedApp = app.optString("id"); render(); }));
                continue;
            }
            card.addView(text("Выберите версию", 20));
            card.addView(text("Новые выпуски расположены сверху. Выберите нужный APK; Android отдельно подтвердит установку.", 14));
            JSONArray releases = app.optJSONArray("releases");
            int visible = 0;
            if (releases != null) {
                // At most the first 100 release entries are examined, in catalog order.
                for (int releaseIndex = 0; releaseIndex < Math.min(100, releases.length()); releaseIndex++) {
                    JSONObject release = releases.optJSONObject(releaseIndex);
                    // Entries that are missing or not for the android platform are skipped and do
                    // not count toward visible.
                    if (release == null || !"android".equals(release.optString("platform"))) continue;
                    boolean stable = "stable".equals(release.optString("channel"));
                    // Any channel other than "stable" is treated as a test release and is shown
                    // only when preview is on.
                    if (!stable && !preview) continue;
                    visible++;
                    String version = release.optString("version");
                    String installed = "";
                    try {
                        // If the package is not installed, the lookup throws and installed stays
                        // "", so no installed mark is shown.
                        installed = getPackageManager().getPackageInfo(app.optString("package"), 0).versionName;
                    } catch (Exception ignored) { }
                    // The installed mark appears when versionName equals the release version, or
                    // that version plus "-preview". For example, release "1.4.0" matches an
                    // installed "1.4.0-preview".
                    card.addView(text(version + (stable ? " · стабильная" : " · тестовая")
                            + (version.equals(installed) || (version + "-preview").equals(installed)
                            ? " · установлена" : ""), 16));
                    // The download starts only after the user confirms this dialog.
                    card.addView(button("Скачать и установить " + version, () ->
                            new AlertDialog.Builder(this)
                                    .setTitle(app.optString("name") + " · " + version)
                                    .setMessage("APK будет загружен с сервера Flux и проверен по SHA-256. "
                                            + "Android запросит подтверждение установки. Более старую версию Android "
                                            + "может не установить поверх новой. Удаление приложения может стереть его данные.")
                                    .setNegativeButton("Отмена", null)
                                    .setPositiveButton("Загрузить", (dialog, selected) -> download(app, release))
                                    .show()));
                }
            }
            // With no releases at all, the first text is shown. If releases exist but none passed
            // the filters, the second text is shown.
            if (visible == 0) card.addView(text(releases == null || releases.length() == 0
                    ? "Релизы ещё не опубликованы" : "Стабильных релизов пока нет. Тестовые версии включаются переключателем выше.", 14));
        }
    }

    private void download(JSONObject app, JSONObject release) {
        // Refuses while a catalog load or another download holds busy.
        if (busy) { message("Дождитесь текущей загрузки"); return; }
        busy = true;
        message("Загрузка APK…");
        io.execute(() -> {
            File target = null;
            boolean verified = false;
            try {
                long expected = release.getLong("bytes");
                String expectedSha = release.getString("sha256");
                String url = release.getString("url");
                // The size must be between 1000 and 300,000,000 bytes, and the hash must be 64
                // lowercase hex characters. The url must end in .apk and still pass connect's path
                // check.
                if (expected < 1000 || expected > 300_000_000L || !expectedSha.matches("[a-f0-9]{64}")
                        || !url.endsWith(".apk")) {
                    throw new IOException("Неверное описание APK");
                }
                File directory = new File(getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Нет места для загрузки");
                }
                // The file is named by the expected hash, so downloading the same release again
                // overwrites the same cache file.
                target = new File(directory, expectedSha + ".apk");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpsURLConnection connection = connect(url);
                long total = 0;
                try (InputStream stream = connection.getInputStream()) {
                    try (OutputStream output = new FileOutputStream(target)) {
                        byte[] buffer = new byte[65536];
                        int current, lastPercent = -1;
                        while ((current = stream.read(buffer)) != -1) {
                            // Stops promptly when shutdownNow interrupts this thread during
                            // onDestroy.
                            if (Thread.currentThread().isInterrupted()) throw new IOException("Остановлено");
                            total += current;
                            // A body longer than announced is aborted as soon as it passes the
                            // expected size.
                            if (total > expected) throw new IOException("Неверный размер APK");
                            digest.update(buffer, 0, current);
                            output.write(buffer, 0, current);
                            // Progress is computed against the announced size. After 65536 of
                            // 2,000,000 bytes it is 3%. A message is posted only when the
                            // percentage changes.
                            int percent = (int) (total * 100 / expected);
                            if (percent != lastPercent) {
                                message("Загрузка APK: " + percent + "%");
                                lastPercent = percent;
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                StringBuilder actualSha = new StringBuilder();
                // Masking with 0xff keeps bytes from sign-extending. For example, byte -1 becomes
                // "ff" rather than a long run of f's.
                for (byte value : digest.digest()) {
                    actualSha.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                // A body that is too short is caught here, since the loop only guards against one
                // that is too long.
                if (total != expected || !expectedSha.contentEquals(actualSha)) {
                    throw new IOException("Контрольная сумма не совпадает");
                }
                // The archive's package name must match the catalog's "package". If that field is
                // missing, getString throws, and the file is deleted like any other failure.
                PackageInfo archive = getPackageManager().getPackageArchiveInfo(target.getPath(), 0);
                if (archive == null || !app.getString("package").equals(archive.packageName)) {
                    throw new IOException("Неверное приложение в APK");
                }
                // Set before leaving the try block, so the finally block keeps the verified file.
                verified = true;
                File finished = target;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    status.setText("APK проверен. Нажмите «Установить».");
                    new AlertDialog.Builder(this)
                            .setTitle("Загрузка завершена")
                            .setMessage(app.optString("name"))
                            .setNegativeButton("Позже", null)
                            .setPositiveButton("Установить", (dialog, selected) -> install(finished))
                            .show();
                    // This extra install button lasts only until the next render clears content.
                    content.addView(button("Установить скачанный " + app.optString("name"), () -> install(finished)));
                });
            } catch (Exception failure) {
                // The exception's own message is appended, so the cause reaches the status line.
                message("Загрузка не завершена: " + failure.getMessage());
                runOnUiThread(() -> busy = false);
            } finally {
                // Any failure after the target was chosen, including a hash or package mismatch,
                // deletes the partial or rejected file.
                if (!verified && target != null) target.delete();
            }
        });
    }

    private void install(File file) {
        try {
            // On API 26 and later, without the unknown-sources permission, the user is sent to
            // this app's settings page. Install then stops and waits for another tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(this)
                        .setTitle("Разрешить установку")
                        .setMessage("Разрешите установку из Flux Store в настройках Android, вернитесь и нажмите «Установить» ещё раз.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Настройки", (dialog, selected) -> startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName()))))
                        .show();
                return;
            }
            // getUriForFile throws if no FileProvider is declared with this authority, or if its
            // paths do not cover the cache updates directory. That failure ends in the catch
            // below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            // The read grant lets the installer open the content URI without access to the app's
            // private files.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                    "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception failure) {
            message("Android не смог открыть установщик. Повторите загрузку.");
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the selection is saved. The catalog is fetched again by load() after recreation.
        state.putString("selectedApp", selectedApp);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Interrupts any running download, which then deletes its unverified file in its finally
        // block.
        io.shutdownNow();
        updates.close();
    }
}

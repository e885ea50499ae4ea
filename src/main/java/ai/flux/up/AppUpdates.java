/*
 * Checks a release manifest on a fixed update origin and offers a newer Android build in a dialog.
 * check fetches and validates the manifest on a single background thread and caches it in the
 * app-updates preferences, falling back to that cache when the fetch fails. Back on the UI thread
 * it recomputes blocked, runs the policy callback and may show the dialog. blocked is true only
 * for a newer release marked critical, and the constructor restores it from the cache before any
 * network check.
 */
package ai.flux.up;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    private static final String ORIGIN = "https://flux-updates.example";
    private final Activity owner;
    private final Runnable notify;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    private boolean checking;
    private boolean blocked;
    private long last;

    AppUpdates(Activity activity, Runnable onPolicyChanged) {
        owner = activity;
        notify = onPolicyChanged;
        try {
            JSONObject saved = valid(new JSONObject(prefs().getString("release", "{}")));
            // With no valid cache the default {} fails validation on the missing version, leaving
            // blocked false.
            blocked = available(saved) && saved.optBoolean("critical");
        } catch (Exception ignored) {
        }
    }

    private SharedPreferences prefs() {
        return owner.getSharedPreferences("app-updates", Activity.MODE_PRIVATE);
    }

    boolean blocked() {
        return blocked;
    }

    private JSONObject valid(JSONObject release) throws Exception {
        // Rejects anything but a digits-only x.y.z version, any url path outside the fixed APK
        // pattern, and notes over 2,000 characters.
        if (!release.getString("version").matches("\\d+\\.\\d+\\.\\d+")
                || !release.getString("url").matches("/releases/FluxAI-[0-9.]+-Native-Universal-preview\\.apk")
                || release.optString("notes").length() > 2000)
            throw new Exception("Invalid release");
        // critical must be a JSON boolean if present, so a string such as "true" rejects the
        // release.
        if (release.has("critical") && !(release.get("critical") instanceof Boolean))
            throw new Exception("Invalid policy");
        return release;
    }

    private boolean available(JSONObject release) {
        // Drops any suffix after a hyphen, so 1.3.0-preview compares as 1.3.0.
        return newer(release.optString("version"), BuildConfig.VERSION_NAME.split("-")[0]);
    }

    static boolean newer(String candidate, String current) {
        String[] next = candidate.split("\\.");
        String[] installed = current.split("\\.");
        for (int i = 0; i < 3; i++) {
            int left = Integer.parseInt(next[i]);
            int right = Integer.parseInt(installed[i]);
            // Parts compare numerically, so 1.10.0 is newer than 1.3.0 because 10 > 3, and
            // identical versions return false.
            if (left != right) return left > right;
        }
        return false;
    }

    void check() {
        // Skips while a check is running or within five minutes of the last start; last is set
        // before fetching, so failed checks count too.
        if (checking || System.currentTimeMillis() - last < 5 * 60_000) return;
        checking = true;
        last = System.currentTimeMillis();
        io.execute(() -> {
            JSONObject release = null;
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + "/releases/manifest.json").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setInstanceFollowRedirects(false);
                try {
                    if (connection.getResponseCode() != 200) throw new Exception();
                    try (InputStream input = connection.getInputStream()) {
                        release = valid(new JSONObject(new String(Api.read(input, 100000), StandardCharsets.UTF_8))
                                .getJSONObject("android"));
                    }
                    prefs().edit().putString("release", release.toString()).apply();
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                // Fall back to the last cached release
                try {
                    release = valid(new JSONObject(prefs().getString("release", "{}")));
                } catch (Exception invalid) {
                }
            }
            JSONObject result = release;
            owner.runOnUiThread(() -> {
                checking = false;
                // checking is reset before this test, so a null result, where both the fetch and
                // the cache were invalid, still lets the next check run.
                if (owner.isDestroyed() || owner.isFinishing() || result == null) return;
                blocked = available(result) && result.optBoolean("critical");
                // The callback runs for every result, even when blocked did not change.
                notify.run();
                // A mandatory update is shown even if its version was hidden with the neutral
                // button.
                if (available(result) && (blocked || !result.optString("version").equals(prefs().getString("hidden", ""))))
                    show(result);
            });
        });
    }

    private void show(JSONObject release) {
        if (dialog != null && dialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                .setTitle("Flux AI · " + release.optString("version"))
                .setMessage(release.optString("notes", "Доступны улучшения и исправления.")
                        + (blocked ? "\nОбязательное обновление. Для продолжения установите новую версию."
                        : "\nОбновление можно установить сейчас или позже.")).setCancelable(!blocked);
        builder.setPositiveButton("Обновить сейчас", null);
        if (blocked)
            builder.setNegativeButton("Закрыть приложение", (ignored, which) -> owner.finishAffinity());
        else {
            builder.setNegativeButton("Позже", (ignored, which) -> {
            });
            // Stores the exact version, so this release stays hidden while any different newer
            // version is still offered.
            builder.setNeutralButton("Не показывать", (ignored, which) ->
                    prefs().edit().putString("hidden", release.optString("version")).apply());
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set after show() so the dialog stays open for a mandatory update
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // The link is ORIGIN followed by the path that valid matched.
                owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + release.optString("url"))));
                // A mandatory dialog stays open after the download starts, so the user cannot
                // return to the app.
                if (!blocked) dialog.dismiss();
            } catch (ActivityNotFoundException missing) {
                Toast.makeText(owner, "Нет приложения для загрузки APK", Toast.LENGTH_LONG).show();
            }
        });
    }

    void close() {
        // Interrupts a fetch in progress and discards any queued check.
        io.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }
}

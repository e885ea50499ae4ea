/*
 * Holds one session string in the private SharedPreferences file api-session, under the key
 * session. read, save and clear touch only that entry.
 */
package ai.flux.up;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps Api's saved session in the app's private storage. xml/data_extraction_rules keeps this
 * file out of backups.
 */
final class Vault {
    private final SharedPreferences prefs;

    Vault(Context context) {
        prefs = context.getSharedPreferences("api-session", Context.MODE_PRIVATE);
    }

    /**
     * An empty string when nothing is saved; Api then starts with an empty jar.
     */
    String read() {
        return prefs.getString("session", "");
    }

    void save(String value) {
        // commit writes before it returns, so a Vault created right afterwards on the same file
        // already reads the new value.
        prefs.edit().putString("session", value).commit();
    }

    void clear() {
        prefs.edit().remove("session").commit();
    }
}

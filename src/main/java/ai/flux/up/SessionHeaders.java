/*
 * Reports whether a response's header map holds a Set-Cookie header, judging by header names only.
 */
package ai.flux.up;

import java.util.List;
import java.util.Map;

final class SessionHeaders {
    private SessionHeaders() {}

    /**
     * Whether a response sets cookies. Header names are matched in any letter case, and the null
     * key that holds the status line is skipped.
     */
    static boolean changesCookies(Map<String, List<String>> headers) {
        for (String name : headers.keySet()) {
            // equalsIgnoreCase returns false for the null status-line key, so that key needs no
            // separate check.
            if ("Set-Cookie".equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}

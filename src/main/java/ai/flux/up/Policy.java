/*
 * Turns a configured server address into a bare https origin, or throws IllegalArgumentException
 * for any other scheme or for a missing host.
 */
package ai.flux.up;

import java.net.URI;

/**
 * The server origin that Api talks to. Api only speaks HTTPS and marks every cookie secure, so
 * anything but an https address is refused.
 */
final class Policy {
    private Policy() {}

    /**
     * Reduces an https address to "https://host[:port]", dropping path, query and fragment.
     */
    static String origin(String configuredOrigin) {
        URI uri = URI.create(configuredOrigin.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("Адрес сервера должен начинаться с https://");
        }
        return "https://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}

/*
 * Builds a profile URL from a login. It returns null when the login is empty, ".", "..", longer
 * than 128 UTF-8 bytes, or contains space, control characters, slashes or broken surrogate pairs.
 * Otherwise it percent-encodes the login as one path segment.
 */
package chat.chipter.android;

import java.nio.charset.StandardCharsets;

final class CanonicalProfileLink {
    private CanonicalProfileLink() {}

    // Percent-encodes everything except RFC 3986 unreserved characters.
    private static String encode(String value) {
        StringBuilder result = new StringBuilder();
        char[] hex = "0123456789ABCDEF".toCharArray();

        for (byte raw : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xff turns the signed byte into 0 to 255 before it is compared and
            // indexed.
            int octet = (int) raw & 0xff;
            if ((octet >= 'A' && octet <= 'Z') || (octet >= 'a' && octet <= 'z') ||
                    (octet >= '0' && octet <= '9') || octet == '-' || octet == '.' ||
                    octet == '_' || octet == '~') {
                result.append((char) octet);
            } else {
                // For example 'é' encodes as bytes C3 A9 and gives "%C3%A9", and a space gives
                // "%20".
                result.append('%').append(hex[octet >>> 4]).append(hex[octet & 15]);
            }
        }

        return result.toString();
    }

    static String fromLogin(String login) {
        if (login == null || login.isEmpty() || login.equals(".") || login.equals("..") ||
                login.getBytes(StandardCharsets.UTF_8).length > 128)
            return null;

        for (int i = 0; i < login.length(); i++) {
            char c = login.charAt(i);
            if (c <= 32 || c == 127 || c == '/' || c == '\\') return null;
            // A high surrogate must be followed by a low one, and both are skipped together. A
            // lone surrogate of either kind is rejected.
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= login.length() || !Character.isLowSurrogate(login.charAt(i + 1))) return null;
                i++;
            } else if (Character.isLowSurrogate(c)) return null;
        }

        return "https://profiles.example/" + encode(login) + "?lang=uk";
    }
}

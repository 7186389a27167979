/*
 * Computes a SHA-256 fingerprint of what the inbox list draws. It covers the account, query and
 * service ids, the groups and hidden flags, the search text and the row count. For each row it
 * adds eight chosen fields and the label that labels gives for the row's lastAt. Equal inputs
 * always give equal keys.
 */
package chat.chipter.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONObject;

/** SHA-256 ключ отрисовки списка чатов или групп. */
final class InboxRenderKey {
    private InboxRenderKey () {}

    static byte[] of (List<JSONObject> rows, boolean groups, boolean hidden, String search,
            long account, long query, long service, java.util.function.LongFunction<String> labels) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A fixed tag is hashed first, so changing the tag changes every key.
            value(digest, "inbox-render-v1");
            value(digest, Long.toString(account));
            value(digest, Long.toString(query));
            value(digest, Long.toString(service));
            value(digest, Boolean.toString(groups));
            value(digest, Boolean.toString(hidden));
            value(digest, search);
            value(digest, Integer.toString(rows.size()));
            for (JSONObject row : rows) {
                for (String key : new String[]{"id", "user", "lastAt", "unread",
                        groups ? "title" : "name", groups ? "avatar" : "photo",
                        groups ? "state" : "text", groups ? "role" : "text"}) {
                    // A missing field hashes as empty text, so an absent value and an empty value
                    // give the same key.
                    value(digest, row.optString(key, ""));
                }
                value(digest, labels.apply(row.optLong("lastAt")));
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void value (MessageDigest digest, String text) {

        // Each value is prefixed with its UTF-8 byte length as 4 big-endian bytes, so field
        // boundaries stay distinct: "ab","c" and "a","bc" hash differently. A null value is hashed
        // as empty.
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        digest.update((byte) (length >>> 24));
        digest.update((byte) (length >>> 16));
        digest.update((byte) (length >>> 8));
        digest.update((byte) length);
        digest.update(bytes);
        // The temporary byte array is zeroed after it is hashed.
        java.util.Arrays.fill(bytes, (byte) 0);
    }
}

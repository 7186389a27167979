/*
 * Keeps message rows in a synchronized map ordered by ascending id, merging server rows into it
 * and handing out new lists of ids or rows. merge() reports whether any stored row actually
 * changed, while newest() and oldest() give the highest and lowest ids.
 */
package chat.chipter.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageTimeline {
    private final TreeMap<Long, JSONObject> messages = new TreeMap<>();

    synchronized boolean contains(long id) { return messages.containsKey(id); }
    synchronized List<Long> ids() { return new ArrayList<>(messages.keySet()); }

    synchronized boolean merge(JSONArray rows) throws Exception {
        boolean changed = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject server = rows.getJSONObject(i);
            long id = server.getLong("id");
            // A bad id throws midway, and rows earlier in the array stay merged.
            if (id <= 0) throw new IllegalArgumentException("Invalid message id");
            JSONObject old = messages.get(id);
            // Versions default to 1. With a stored version of 3, an incoming 2 is skipped and an
            // incoming 3 is still merged.
            if (old != null && server.optInt("version", 1) < old.optInt("version", 1)) continue;
            // The stored row is copied through its text, so server keys overwrite matching keys
            // and other old keys remain, while the stored object is left untouched until the final
            // comparison.
            JSONObject next = old == null ? new JSONObject() : new JSONObject(old.toString());
            for (Iterator<String> keys = server.keys(); keys.hasNext(); ) {
                String key = keys.next();
                next.put(key, server.opt(key));
            }
            // A local deletion stays in place unless the server sends a newer version
            if (old != null && old.optBoolean("deleted") && server.optInt("version", 1) <= old.optInt("version", 1)) {
                next.put("deleted", true).put("body", "").put("file", JSONObject.NULL);
            }
            // Once seen locally, a row keeps seen true whatever the server sends.
            if (old != null && old.optBoolean("seen")) next.put("seen", true);
            // Comparing serialized text means an identical merge neither replaces the row nor sets
            // changed.
            if (old == null || !old.toString().equals(next.toString())) { messages.put(id, next); changed = true; }
        }
        return changed;
    }

    /**
     * 0 stands for empty, since merge() rejects ids of 0 or below.
     */
    synchronized long newest() { return messages.isEmpty() ? 0L : messages.lastKey(); }
    synchronized long oldest() { return messages.isEmpty() ? 0L : messages.firstKey(); }
    synchronized List<JSONObject> rows() { return new ArrayList<>(messages.values()); }
}

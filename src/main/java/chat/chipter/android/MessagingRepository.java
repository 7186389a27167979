/*
 * Turns messaging operations into ApiClient calls, with direct chats and groups sent to different
 * endpoints. Group operations post an "op" field to groupApi, and direct operations use
 * previewApi, directApi or the msg.new form. Outgoing messages are built by pending(), which
 * validates the content and stamps a random nonce and a creation time in seconds. The result is
 * then passed to send(), which checks the nonce again and accepts only a response carrying a
 * positive server id.
 */
package chat.chipter.android;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class MessagingRepository {
    private final ApiClient api;

    MessagingRepository(ApiClient api) { this.api = api; }

    JSONObject inbox(String query, int page) throws Exception {
        return api.get("/account/messengerApi?query=" + ApiClient.encode(query) + "&page=" + page);
    }

    JSONObject groups() throws Exception { return api.get("/account/groupApi?op=list"); }

    JSONObject history(boolean group, long target, long before) throws Exception {
        String path = group
                ? "/account/groupApi?op=history&group=" + target + "&before=" + before
                : "/account/previewApi?op=history&user=" + target + "&before=" + before;
        return api.get(path);
    }

    JSONObject groupAction(String operation, long id, JSONObject arguments) throws Exception {
        // Copying through text leaves the caller's arguments unchanged, and "op" overwrites any op
        // key already in them.
        JSONObject body = new JSONObject(arguments.toString()).put("op", operation);
        // The group id is added only when it is positive.
        if (id > 0) body.put("group", id);
        return api.post("/account/groupApi", body);
    }

    /**
     * An image defaults to the empty string, which means no image.
     */
    static JSONObject pending(boolean group, long target, long chat, String body, long file) throws Exception {
        return pending(group, target, chat, body, file, "");
    }

    static JSONObject pending(boolean group, long target, long chat, String body, long file, String image) throws Exception {
        // The target must be positive and the chat zero or more, and the body may hold at most
        // 4000 characters. A message needs non-blank text, a file or an image, and only group
        // messages may carry a file, so a direct message with file 5 throws. An image must be a
        // /chat_images/ path, with or without the host prefix.
        if (target <= 0 || chat < 0 || body == null || body.length() > 4000
                || (body.trim().isEmpty() && file == 0 && image.isEmpty()) || (!group && file != 0)
                || (!image.isEmpty() && !image.matches("(?:https://app\\.example)?/chat_images/[A-Za-z0-9_.-]+"))) {
            throw new IllegalArgumentException("Invalid message");
        }
        return new JSONObject().put("kind", group ? "group" : "direct")
                .put("target", target).put("chat", chat).put("body", body)
                .put("file", file).put("image", image)
                .put("nonce", UUID.randomUUID().toString().replace("-", ""))
                .put("created", System.currentTimeMillis() / 1000);
    }

    JSONObject send(JSONObject pending) throws Exception {
        String nonce = pending.getString("nonce");
        if (!nonce.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid nonce");
        if (pending.getString("kind").equals("group")) {
            JSONObject response = api.post("/account/groupApi", new JSONObject()
                    .put("op", "send").put("group", pending.getLong("target"))
                    .put("body", pending.getString("body")).put("file", pending.getLong("file"))
                    .put("nonce", nonce));
            // Without a positive message id, a group send is treated as unconfirmed and reported
            // as an ApiException with status 200.
            if (response.optLong("message") <= 0) throw new ApiClient.ApiException(200, "send_unconfirmed");
            return response;
        }
        LinkedHashMap<String, String> form = new LinkedHashMap<>();
        form.put("profileId", Long.toString(pending.getLong("target")));
        form.put("chatId", Long.toString(pending.getLong("chat")));
        form.put("chatFromUserId", "0");
        form.put("chatToUserId", "0");
        form.put("messageText", pending.getString("body"));
        form.put("messageImg", pending.optString("image"));
        form.put("listId", "0");
        form.put("stickerId", "0");
        form.put("stickerImgUrl", "");
        form.put("clientNonce", nonce);
        JSONObject response = api.authenticatedForm("/api/v2/method/msg.new", form);
        // A direct send counts only when both chatId and msgId are positive.
        if (response.optLong("chatId") <= 0 || response.optLong("msgId") <= 0) {
            throw new ApiClient.ApiException(200, "send_unconfirmed");
        }
        return response;
    }

    JSONObject mutate(boolean group, long target, long chat, JSONObject row, String operation, String body) throws Exception {
        // Group mutations are keyed by the group target and direct ones by the chat, and the row
        // must carry an id and an integer version.
        JSONObject form = new JSONObject().put("op", operation).put(group ? "group" : "chat", group ? target : chat)
                .put("message", row.getLong("id")).put("version", row.getInt("version"));
        // The body is sent only when it is non-null.
        if (body != null) form.put("body", body);
        return api.post(group ? "/account/groupApi" : "/account/directApi", form);
    }

    JSONObject read(boolean group, long target, long message) throws Exception {
        JSONObject body = new JSONObject().put(group ? "group" : "chat", target).put("message", message);
        // A direct read carries its op in the query string instead.
        if (group) body.put("op", "read");
        return api.post(group ? "/account/groupApi" : "/account/previewApi?op=read", body);
    }

    JSONObject state(long chat, List<Long> ids) throws Exception {
        StringBuilder csv = new StringBuilder();
        // Ids are joined with commas, so [4, 7, 9] becomes "4,7,9" and an empty list sends an
        // empty ids value.
        for (long id : ids) { if (csv.length() > 0) csv.append(','); csv.append(id); }
        return api.get("/account/directApi?chat=" + chat + "&ids=" + csv);
    }
}

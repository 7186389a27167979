/*
 * Builds a fixed form payload for one direct message with a random client nonce, posts it to
 * msg.new, and accepts the reply only if it carries a positive chatId and msgId.
 */
package chat.chipter.android;

import org.json.JSONObject;

/** Сообщение в личный чат с одноразовым clientNonce. */
final class DirectSender {
    private final java.util.Map<String, String> payload;

    DirectSender (long sender, long recipient, String text) {

        // sender must be positive, but recipient may be 0. Text that is null, blank after trim, or
        // longer than 4000 characters is rejected.
        if (sender <= 0 || recipient < 0 || text == null
                || text.trim().isEmpty() || text.length() > 4000) {
            throw new IllegalArgumentException("Invalid message");
        }
        java.util.LinkedHashMap<String, String> value = new java.util.LinkedHashMap<>();
        value.put("profileId", Long.toString(sender));
        value.put("chatId", Long.toString(recipient));
        value.put("chatFromUserId", "0");
        value.put("chatToUserId", "0");
        value.put("messageText", text);
        value.put("messageImg", "");
        value.put("listId", "0");
        value.put("stickerId", "0");
        value.put("stickerImgUrl", "");
        // The nonce is made once per instance, so sending the same DirectSender again reuses it;
        // each new instance gets a fresh 32-hex-digit value.
        value.put("clientNonce", java.util.UUID.randomUUID().toString().replace("-", ""));
        payload = java.util.Collections.unmodifiableMap(value);
    }

    java.util.Map<String, String> payload () { return payload; }

    JSONObject send (ApiClient client) throws Exception {

        JSONObject response = client.authenticatedForm("/api/v2/method/msg.new", payload);
        // A reply with a missing or non-positive chatId or msgId is raised as ApiException with
        // status 200 and send_unconfirmed.
        if (response.optLong("chatId", 0) <= 0 || response.optLong("msgId", 0) <= 0) {
            throw new ApiClient.ApiException(200, "send_unconfirmed");
        }
        return response;
    }
}

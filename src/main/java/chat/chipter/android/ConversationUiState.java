/*
 * Validates a saved conversation state and returns a new JSONObject with only the six checked
 * fields. It throws IllegalArgumentException at the first rule that fails: the exact key set, the
 * field types, the allowed kind, the size limits, the image path shape, and whether the attachment
 * type fits the conversation kind.
 */
package chat.chipter.android;

import org.json.JSONObject;

final class ConversationUiState {
    private ConversationUiState() {}

    static JSONObject parse(JSONObject source) throws Exception {
        // length() must be exactly 6 and every expected name must be present, so an object with an
        // extra key or a missing key is rejected.
        if (source == null
                || source.length() != 6 || !source.has("kind")
                || !source.has("target") || !source.has("draft")
                || !source.has("file") || !source.has("image")
                || !source.has("name")) {
            throw new IllegalArgumentException("Conversation state fields");
        }
        Object rawKind = source.get("kind");
        Object rawTarget = source.get("target");
        Object rawDraft = source.get("draft");
        Object rawFile = source.get("file");
        Object rawImage = source.get("image");
        Object rawName = source.get("name");
        if (!(rawKind instanceof String) || !(rawDraft instanceof String)
                || !(rawImage instanceof String) || !(rawName instanceof String)) {
            throw new IllegalArgumentException("Conversation state text type");
        }
        // Only Integer or Long count as whole numbers; a Double such as 3.0, or a number given as
        // a string, is rejected.
        if (!(rawTarget instanceof Integer || rawTarget instanceof Long)
                || !(rawFile instanceof Integer || rawFile instanceof Long)) {
            throw new IllegalArgumentException("Conversation state numeric type");
        }
        String kind = (String) rawKind;
        String draft = (String) rawDraft;
        String imagePath = (String) rawImage;
        String name = (String) rawName;
        long target = ((Number) rawTarget).longValue();
        long file = ((Number) rawFile).longValue();
        if (!kind.equals("direct") && !kind.equals("group")) {
            throw new IllegalArgumentException("Conversation state kind");
        }
        // target must be positive, while file may be 0, which the attachment rule treats as no
        // file. For example, target 5, file 0 and a 4000-character draft pass.
        if (target <= 0 || file < 0 || draft.length() > 4000
                || name.length() > 200 || imagePath.length() > 512) {
            throw new IllegalArgumentException("Conversation state limits");
        }
        // An empty path is allowed. Otherwise the path must be /chat_images/ followed by one name
        // made of letters, digits, underscore, dot or hyphen, optionally preceded by the origin in
        // the pattern.
        if (!imagePath.isEmpty() && !imagePath.matches(
                "(?:https://lumo\\.example)?/chat_images/[A-Za-z0-9_.-]+")) {
            throw new IllegalArgumentException("Conversation state image");
        }
        // direct-состояние может нести только картинку, group-состояние — только файл.
        if (kind.equals("direct") && file != 0 || kind.equals("group") && !imagePath.isEmpty()) {
            throw new IllegalArgumentException("Conversation state attachment kind");
        }
        // Numbers are put back as long, so an Integer target comes out stored as a Long.
        return new JSONObject()
                .put("kind", kind).put("target", target).put("draft", draft)
                .put("file", file).put("image", imagePath).put("name", name);
    }
}

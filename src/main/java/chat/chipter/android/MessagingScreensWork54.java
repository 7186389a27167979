/*
 * Work whose run method returns the JSONObject that MessagingScreens.work54 produces from the
 * stored screens object, a string and JSON data, in that order, and lets exceptions propagate.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensWork54 implements MainActivity.Work {
    public final MessagingScreens screens;
    public final String text;
    public final JSONObject data;

    public MessagingScreensWork54(MessagingScreens screens, String text, JSONObject data) {
        this.screens = screens;
        this.text = text;
        this.data = data;
    }

    @Override
    public JSONObject run() throws Exception {
        return MessagingScreens.work54(this.screens, this.text, this.data);
    }
}

/*
 * Work whose run method returns the JSONObject that MessagingScreens.work69 produces from the
 * stored screens object and JSON data; exceptions propagate out of run.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensWork69 implements MainActivity.Work {
    public final MessagingScreens screens;
    public final JSONObject data;

    public MessagingScreensWork69(MessagingScreens screens, JSONObject data) {
        this.screens = screens;
        this.data = data;
    }

    @Override
    public JSONObject run() throws Exception {
        return MessagingScreens.work69(this.screens, this.data);
    }
}

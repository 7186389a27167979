/*
 * Work whose run method returns the JSONObject that MessagingScreens.work57 produces from the
 * stored screens object, JSON data, a long time and a folder string, passed in that order.
 * Exceptions are not caught here.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensWork57 implements MainActivity.Work {
    public final MessagingScreens screens;
    public final JSONObject data;
    public final long time;
    public final String folder;

    public MessagingScreensWork57(MessagingScreens screens, JSONObject data, long time, String folder) {
        this.screens = screens;
        this.data = data;
        this.time = time;
        this.folder = folder;
    }

    @Override
    public JSONObject run() throws Exception {
        return MessagingScreens.work57(this.screens, this.data, this.time, this.folder);
    }
}

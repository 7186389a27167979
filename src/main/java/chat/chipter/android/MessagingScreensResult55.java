/*
 * Success callback that adds a boolean fixed at construction to each call. It forwards screens,
 * that flag and the received JSONObject to MessagingScreens.result55, propagating any exception.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensResult55 implements MainActivity.Result {
    public final MessagingScreens screens;
    public final boolean flag;

    public MessagingScreensResult55(MessagingScreens screens, boolean flag) {
        this.screens = screens;
        this.flag = flag;
    }

    @Override
    public void accept(JSONObject value) throws Exception {
        MessagingScreens.result55(this.screens, this.flag, value);
    }
}

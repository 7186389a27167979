/*
 * Success callback for a JSON result. It passes the stored screens object, boolean and int, then
 * the received JSONObject, to MessagingScreens.result42, letting any exception thrown there
 * propagate to its caller.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensResult42 implements MainActivity.Result {
    public final MessagingScreens screens;
    public final boolean flag;
    public final int count;

    public MessagingScreensResult42(MessagingScreens screens, boolean flag, int count) {
        this.screens = screens;
        this.flag = flag;
        this.count = count;
    }

    @Override
    public void accept(JSONObject value) throws Exception {
        MessagingScreens.result42(this.screens, this.flag, this.count, value);
    }
}

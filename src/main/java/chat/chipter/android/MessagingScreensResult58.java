/*
 * Success callback carrying a long time value and a boolean from construction. It forwards
 * screens, time, flag and the received JSONObject, in that order, to MessagingScreens.result58;
 * exceptions propagate.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensResult58 implements MainActivity.Result {
    public final MessagingScreens screens;
    public final long time;
    public final boolean flag;

    public MessagingScreensResult58(MessagingScreens screens, long time, boolean flag) {
        this.screens = screens;
        this.time = time;
        this.flag = flag;
    }

    @Override
    public void accept(JSONObject value) throws Exception {
        MessagingScreens.result58(this.screens, this.time, this.flag, value);
    }
}

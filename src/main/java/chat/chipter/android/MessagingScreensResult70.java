/*
 * Success callback that forwards the received JSONObject, with the stored screens object, to
 * MessagingScreens.result70; exceptions from that call pass straight through.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensResult70 implements MainActivity.Result {
    public final MessagingScreens screens;

    public MessagingScreensResult70(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void accept(JSONObject value) throws Exception {
        MessagingScreens.result70(this.screens, value);
    }
}

/*
 * Success callback that forwards the received JSONObject, with the stored screens object, to
 * MessagingScreens.result45; exceptions from that call pass straight through.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensResult45 implements MainActivity.Result {
    public final MessagingScreens screens;

    public MessagingScreensResult45(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void accept(JSONObject value) throws Exception {
        MessagingScreens.result45(this.screens, value);
    }
}

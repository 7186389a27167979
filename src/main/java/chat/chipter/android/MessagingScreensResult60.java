/*
 * Success callback that forwards the received JSONObject, with the stored screens object, to
 * MessagingScreens.result60; exceptions from that call pass straight through.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensResult60 implements MainActivity.Result {
    public final MessagingScreens screens;

    public MessagingScreensResult60(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void accept(JSONObject value) throws Exception {
        MessagingScreens.result60(this.screens, value);
    }
}

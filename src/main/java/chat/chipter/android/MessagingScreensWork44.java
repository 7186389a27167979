/*
 * Work whose run method returns the JSONObject that MessagingScreens.work44 produces from the
 * stored screens object and string; exceptions propagate out of run.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensWork44 implements MainActivity.Work {
    public final MessagingScreens screens;
    public final String text;

    public MessagingScreensWork44(MessagingScreens screens, String text) {
        this.screens = screens;
        this.text = text;
    }

    @Override
    public JSONObject run() throws Exception {
        return MessagingScreens.work44(this.screens, this.text);
    }
}

/*
 * Work whose run method returns the JSONObject built by MessagingScreens.work41 from the stored
 * screens object, boolean, string and int. Any exception thrown there leaves run unhandled, for
 * the caller to deal with.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensWork41 implements MainActivity.Work {
    public final MessagingScreens screens;
    public final boolean flag;
    public final String text;
    public final int count;

    public MessagingScreensWork41(MessagingScreens screens, boolean flag, String text, int count) {
        this.screens = screens;
        this.flag = flag;
        this.text = text;
        this.count = count;
    }

    @Override
    public JSONObject run() throws Exception {
        return MessagingScreens.work41(this.screens, this.flag, this.text, this.count);
    }
}

/*
 * Captures a screens object, JSON data and a boolean when built. On each tap it forwards all
 * three, followed by the tapped view, to MessagingScreens.click66 in the same order.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class MessagingScreensClick66 implements View.OnClickListener {
    public final MessagingScreens screens;
    public final JSONObject data;
    public final boolean flag;

    public MessagingScreensClick66(MessagingScreens screens, JSONObject data, boolean flag) {
        this.screens = screens;
        this.data = data;
        this.flag = flag;
    }

    @Override
    public void onClick(View view) {
        MessagingScreens.click66(this.screens, this.data, this.flag, view);
    }
}

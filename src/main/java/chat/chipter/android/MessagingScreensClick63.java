/*
 * On each tap, hands the stored screens object and JSON data, together with the tapped view, to
 * MessagingScreens.click63; both values are final and set once when built.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class MessagingScreensClick63 implements View.OnClickListener {
    public final MessagingScreens screens;
    public final JSONObject data;

    public MessagingScreensClick63(MessagingScreens screens, JSONObject data) {
        this.screens = screens;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        MessagingScreens.click63(this.screens, this.data, view);
    }
}

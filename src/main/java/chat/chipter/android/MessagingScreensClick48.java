/*
 * Holds a screens object, a JSON object and two strings fixed at construction. On each tap of the
 * view it is attached to, it passes all four, plus the tapped view, to MessagingScreens.click48 in
 * that order.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class MessagingScreensClick48 implements View.OnClickListener {
    public final MessagingScreens screens;
    public final JSONObject data;
    public final String text;
    public final String key;

    public MessagingScreensClick48(MessagingScreens screens, JSONObject data, String text, String key) {
        this.screens = screens;
        this.data = data;
        this.text = text;
        this.key = key;
    }

    @Override
    public void onClick(View view) {
        MessagingScreens.click48(this.screens, this.data, this.text, this.key, view);
    }
}

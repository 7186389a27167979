/*
 * On a long press, forwards the stored screens object, JSON data and boolean, plus the view, to
 * MessagingScreens.longClick65. It returns that result unchanged, and Android treats true as the
 * press being consumed.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class MessagingScreensLongClick65 implements View.OnLongClickListener {
    public final MessagingScreens screens;
    public final JSONObject data;
    public final boolean flag;

    public MessagingScreensLongClick65(MessagingScreens screens, JSONObject data, boolean flag) {
        this.screens = screens;
        this.data = data;
        this.flag = flag;
    }

    @Override
    public boolean onLongClick(View view) {
        return MessagingScreens.longClick65(this.screens, this.data, this.flag, view);
    }
}

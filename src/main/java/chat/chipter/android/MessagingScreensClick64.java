/*
 * Stores a screens object and one string when built; each tap of the view forwards both, plus the
 * view itself, to MessagingScreens.click64.
 */
package chat.chipter.android;

import android.view.View;

public final class MessagingScreensClick64 implements View.OnClickListener {
    public final MessagingScreens screens;
    public final String text;

    public MessagingScreensClick64(MessagingScreens screens, String text) {
        this.screens = screens;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        MessagingScreens.click64(this.screens, this.text, view);
    }
}

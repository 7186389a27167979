/*
 * Runnable holding screens, JSON data and a Runnable array. Its run method passes all three to
 * MessagingScreens.run67; the array is held by reference, so later changes to its elements are
 * seen.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensRunnable67 implements Runnable {
    public final MessagingScreens screens;
    public final JSONObject data;
    public final Runnable[] actions;

    public MessagingScreensRunnable67(MessagingScreens screens, JSONObject data, Runnable[] actions) {
        this.screens = screens;
        this.data = data;
        this.actions = actions;
    }

    @Override
    public void run() {
        MessagingScreens.run67(this.screens, this.data, this.actions);
    }
}

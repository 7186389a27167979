/*
 * Defers a static ChannelScreens call. When run, it supplies the screen and the JSON entry
 * captured at construction.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensUpdateViewRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject entry;

    public ChannelScreensUpdateViewRunnable(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        entry = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$KLJpq5P7rL3m7ZnoGj5uyFE5YLU(screens, entry);
    }
}

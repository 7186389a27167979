/*
 * Defers a static ChannelScreens call until run. It hands over the screen and the JSON message
 * object captured when this runnable was built.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensMessageRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject message;

    public ChannelScreensMessageRunnable(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        message = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.m63$r8$lambda$KSNcDEBCLqqeM_he8_cV5TNSjw(screens, message);
    }
}

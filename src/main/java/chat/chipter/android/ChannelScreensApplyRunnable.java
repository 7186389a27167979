/*
 * Defers a call to a static ChannelScreens method until run is invoked, passing along the
 * ChannelScreens instance and JSON object captured at construction.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensApplyRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject info;

    public ChannelScreensApplyRunnable(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        info = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$29Lzn7odS3yOx_4xh0QDTco9jSY(screens, info);
    }
}

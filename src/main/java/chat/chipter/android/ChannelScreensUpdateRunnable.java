/*
 * Holds a screen and a JSON object and, on run, passes both to a static ChannelScreens method
 * without changing them.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensUpdateRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject info;

    public ChannelScreensUpdateRunnable(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        info = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$Iwc2xWcq_PEK3kHIHuW1STHLr7Y(screens, info);
    }
}

/*
 * Keeps a screen and a JSON object and, when run, passes exactly those two values to a static
 * ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensShowRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject info;

    public ChannelScreensShowRunnable(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        info = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$J8uWG0oZQtVuDQBBGvpi9rwWk8Y(screens, info);
    }
}

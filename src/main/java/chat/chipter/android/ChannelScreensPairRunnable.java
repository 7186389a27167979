/*
 * Captures a screen and two JSON objects and, on run, hands them in constructor order to a static
 * ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensPairRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject first;

    public final JSONObject second;

    public ChannelScreensPairRunnable(ChannelScreens channelscreens, JSONObject jsonobject, JSONObject jsonobject1) {
        screens = channelscreens;
        first = jsonobject;
        second = jsonobject1;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$eHlIfJyxwyD6Xfoktl4to2yCt_w(screens, first, second);
    }
}

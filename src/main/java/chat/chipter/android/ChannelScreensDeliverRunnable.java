/*
 * Keeps a ChannelScreens instance and a JSON object, so any code that accepts a Runnable can later
 * start a static ChannelScreens method with them.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensDeliverRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject message;

    public ChannelScreensDeliverRunnable(final ChannelScreens channelscreens, final JSONObject message) {
        screens = channelscreens;
        this.message = message;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$5BMNVqZsqkhEolBoV2_QzmHGmhw(screens, message);
    }
}

/*
 * Defers a static ChannelScreens call. Running this object supplies the screen and JSON object
 * that were given to the constructor.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensRefreshRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject info;

    public ChannelScreensRefreshRunnable(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        info = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$Rt2ETxyGcjbcIcZjxTU_a1Fkgcg(screens, info);
    }
}

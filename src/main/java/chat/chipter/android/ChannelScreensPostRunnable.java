/*
 * Holds a screen and a JSON object until run, then passes both to a static ChannelScreens method,
 * which does the actual work.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensPostRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject info;

    public ChannelScreensPostRunnable(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        info = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.m54$r8$lambda$27srf4WTF6FPwRDOLdPwucKm1M(screens, info);
    }
}

/*
 * Defers a static ChannelScreens call. Running it passes the screen and the JSON object fixed when
 * this runnable was constructed.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensSignalRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject info;

    public ChannelScreensSignalRunnable(final ChannelScreens channelscreens, final JSONObject jsonobject) {
        screens = channelscreens;
        info = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.m81$r8$lambda$uI20mcWJBsy2bDtHntpvmyZAbI(screens, info);
    }
}

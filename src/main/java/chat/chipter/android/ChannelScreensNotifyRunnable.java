/*
 * Packages a screen and one JSON entry, so that running this object invokes a static
 * ChannelScreens method with exactly those two values.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensNotifyRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject entry;

    public ChannelScreensNotifyRunnable(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        entry = jsonobject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$KQmZBJxhQMCh8o4yXBjUqsSaQ0Y(screens, entry);
    }
}

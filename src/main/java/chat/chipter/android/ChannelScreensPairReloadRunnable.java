/*
 * Stores a screen and two JSON objects by reference, then passes them unchanged to a static
 * ChannelScreens method when run is called. Changes made to the objects in between are visible
 * there.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensPairReloadRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject history;

    public final JSONObject older;

    public ChannelScreensPairReloadRunnable(ChannelScreens channelscreens, JSONObject jsonobject, JSONObject jsonobject1) {
        screens = channelscreens;
        history = jsonobject;
        older = jsonobject1;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$JIeBUoiuviaTlJXXyk7USXd8at8(screens, history, older);
    }
}

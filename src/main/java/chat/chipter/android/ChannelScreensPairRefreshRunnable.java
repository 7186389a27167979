/*
 * Same layout as the other two-object runnables, but run targets a different static ChannelScreens
 * method. The constructor's argument order is kept: screen, first object, second object.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensPairRefreshRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject history;

    public final JSONObject older;

    public ChannelScreensPairRefreshRunnable(ChannelScreens channelscreens, JSONObject jsonobject, JSONObject jsonobject1) {
        screens = channelscreens;
        history = jsonobject;
        older = jsonobject1;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$yY4EqpFbMXlkr7XOdlXeKVQbfhc(screens, history, older);
    }
}

/*
 * Holds a screen and two JSON objects, so that run can pass all three to one static ChannelScreens
 * method. The objects are passed in the same order as the constructor's parameters.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensPairMergeRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject history;

    public final JSONObject older;

    public ChannelScreensPairMergeRunnable(ChannelScreens channelscreens, JSONObject jsonobject, JSONObject jsonobject1) {
        screens = channelscreens;
        history = jsonobject;
        older = jsonobject1;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$Ogeo2SEPahLHy1SOlqXGbdn9sU4(screens, history, older);
    }
}

/*
 * Delays a static ChannelScreens call taking a screen and two JSON objects; run passes the values
 * stored at construction in that order.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensPairSyncRunnable implements Runnable {

    public final ChannelScreens screens;

    public final JSONObject first;

    public final JSONObject second;

    public ChannelScreensPairSyncRunnable(ChannelScreens channelscreens, JSONObject jsonobject, JSONObject jsonobject1) {
        screens = channelscreens;
        first = jsonobject;
        second = jsonobject1;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$KR4ijMi3ysATasxCX1ONcIyqxIM(screens, first, second);
    }
}

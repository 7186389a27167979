/*
 * Receives a JSONObject through MainActivity.Result and forwards it, as the last argument, to a
 * static ChannelScreens method. The method also gets the screen, a long, a flag, a LinearLayout
 * and a string captured earlier.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class ChannelScreensLayoutResult implements MainActivity.Result {

    public final ChannelScreens screens;

    public final long id;

    public final boolean invert;

    /**
     * Holding this LinearLayout keeps the view reachable for as long as this result object is
     * reachable.
     */
    public final LinearLayout layout;

    public final String event;

    public ChannelScreensLayoutResult(ChannelScreens channelscreens, long l, boolean flag, LinearLayout linearlayout, String s) {
        screens = channelscreens;
        id = l;
        invert = flag;
        layout = linearlayout;
        event = s;
    }

    @Override
    public final void accept(JSONObject jsonobject) throws Exception{
        ChannelScreens.m53$r8$lambda$ePlzjvKH5sZ6ezuCGg3t2nJYE(screens, id, invert, layout, event, jsonobject);
    }
}

/*
 * Binds a view click to a static ChannelScreens method. It passes the screen, two JSON objects and
 * a string fixed at construction, then the clicked View.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class ChannelScreensItemClick implements View.OnClickListener {

    public final ChannelScreens screens;

    public final JSONObject snap;

    public final JSONObject extra;

    public final String target;

    /**
     * The JSON objects are stored by reference, so later changes to them are seen when the click
     * fires.
     */
    public ChannelScreensItemClick(ChannelScreens channelscreens, JSONObject jsonobject, JSONObject jsonobject1, String s) {
        screens = channelscreens;
        snap = jsonobject;
        extra = jsonobject1;
        target = s;
    }

    @Override
    public final void onClick(View view) {
        ChannelScreens.$r8$lambda$hI4owWtaBd1oxp4RarIIjK7_XM0(screens, snap, extra, target, view);
    }
}

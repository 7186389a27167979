/*
 * Implements MainActivity.Work by calling a static ChannelScreens method with the captured screen
 * and JSON object. It returns the JSONObject that method yields.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensObjectWork implements MainActivity.Work {

    public final ChannelScreens screens;

    public final JSONObject info;

    public ChannelScreensObjectWork(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        info = jsonobject;
    }

    @Override
    public final JSONObject run() throws Exception{
        return ChannelScreens.m76$r8$lambda$eXSmXsk9HXZA6rVqW_b0p3zxs(screens, info);
    }
}

/*
 * Handles a JSONObject result by calling a static ChannelScreens method with three arguments: the
 * captured screen, the JSON object captured at construction, and then the incoming result.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensObjectResult implements MainActivity.Result {

    public final ChannelScreens screens;

    public final JSONObject info;

    public ChannelScreensObjectResult(ChannelScreens channelscreens, JSONObject jsonobject) {
        screens = channelscreens;
        info = jsonobject;
    }

    @Override
    public final void accept(JSONObject jsonobject) throws Exception{
        ChannelScreens.$r8$lambda$F0jTWHqYoxfcmnpFqq28OBYM4cc(screens, info, jsonobject);
    }
}

/*
 * Implements MainActivity.Work: run calls a static ChannelScreens method with the captured screen,
 * string and JSON object, then returns its JSONObject. Exceptions propagate to the caller.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensStringWork implements MainActivity.Work {

    public final ChannelScreens screens;

    public final String name;

    public final JSONObject message;

    public ChannelScreensStringWork(ChannelScreens channelscreens, String s, JSONObject jsonobject) {
        screens = channelscreens;
        name = s;
        message = jsonobject;
    }

    @Override
    public final JSONObject run() throws Exception{
        return ChannelScreens.$r8$lambda$_gsachTnKG30qndOKdEKF47Eyc8(screens, name, message);
    }
}

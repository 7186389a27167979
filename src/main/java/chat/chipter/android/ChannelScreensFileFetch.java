/*
 * Implements MainActivity.FileFetch by delegating to a static ChannelScreens method with the
 * screen and JSON payload captured at construction. It returns the byte array that method
 * produces.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensFileFetch implements MainActivity.FileFetch {

    public final ChannelScreens screens;

    public final JSONObject payload;

    public ChannelScreensFileFetch(final ChannelScreens channelscreens, final JSONObject jsonobject) {
        screens = channelscreens;
        payload = jsonobject;
    }

    @Override
    public final byte[] run() throws Exception{
        return ChannelScreens.$r8$lambda$eSWxI3_a54FdqmRt94giM00s_xc(screens, payload);
    }
}

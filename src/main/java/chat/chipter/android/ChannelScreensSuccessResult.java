/*
 * Passes a received JSONObject, after the captured screen, to a static ChannelScreens method. Any
 * exception that method throws escapes accept.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensSuccessResult implements MainActivity.Result {

    public final ChannelScreens screens;

    public ChannelScreensSuccessResult(final ChannelScreens channelscreens) {
        screens = channelscreens;
    }

    @Override
    public final void accept(final JSONObject status) throws Exception {
        ChannelScreens.$r8$lambda$CkJixRawfcf0OOKqHZe3jO_h88c(screens, status);
    }
}

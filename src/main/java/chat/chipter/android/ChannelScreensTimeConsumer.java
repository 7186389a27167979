/*
 * Acts as a java.util.function.LongConsumer. Each accepted long is forwarded to a static
 * ChannelScreens method, after the captured screen and JSON object.
 */
package chat.chipter.android;

import java.util.function.LongConsumer;

import org.json.JSONObject;

public final class ChannelScreensTimeConsumer implements LongConsumer {

    public final ChannelScreens screens;

    public final JSONObject response;

    public ChannelScreensTimeConsumer(final ChannelScreens channelscreens, final JSONObject response) {
        screens = channelscreens;
        this.response = response;
    }

    @Override
    public final void accept(final long time) {
        ChannelScreens.$r8$lambda$5GOxMaJtD9_ZvyGpTQTKwYDTaEs(screens, response, time);
    }
}

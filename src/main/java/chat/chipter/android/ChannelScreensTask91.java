/*
 * Runnable that applies the captured channel JSON to the captured screens through
 * ChannelScreens.applyChannel, each time run is called.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensTask91 implements Runnable {
        public final ChannelScreens screens;
        public final JSONObject channel;

        public ChannelScreensTask91 (ChannelScreens screens, JSONObject channel) {

            this.screens = screens;
            this.channel = channel;
        }

        @Override
        public void run () {

            ChannelScreens.applyChannel(this.screens, this.channel);
        }
    }

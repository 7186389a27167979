/*
 * Runnable that calls ChannelScreens.applyChannelState with the screens and channel captured at
 * construction whenever it is executed.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensTask92 implements Runnable {
        public final ChannelScreens screens;
        public final JSONObject channel;

        public ChannelScreensTask92 (ChannelScreens screens, JSONObject channel) {

            this.screens = screens;
            this.channel = channel;
        }

        @Override
        public void run () {

            ChannelScreens.applyChannelState(this.screens, this.channel);
        }
    }

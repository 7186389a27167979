/*
 * Work unit whose run returns the JSON from ChannelScreens.submitDialogAction for the confirmed
 * flag and channel fixed at construction.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensWork93 implements MainActivity.Work {
            public final ChannelScreens screens;
            public final boolean confirmed;
            public final JSONObject channel;

            public ChannelScreensWork93 (ChannelScreens screens, boolean confirmed, JSONObject channel) {

                this.screens = screens;
                this.confirmed = confirmed;
                this.channel = channel;
            }

            @Override
            public JSONObject run () throws Exception {

                return ChannelScreens.submitDialogAction(this.screens, this.confirmed, this.channel);
            }
        }

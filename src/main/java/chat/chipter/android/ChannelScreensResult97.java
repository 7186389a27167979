/*
 * Success callback for an upload that passes the caller-supplied LongConsumer and the server's
 * JSON response to ChannelScreens.onUploaded.
 */
package chat.chipter.android;

import java.util.function.LongConsumer;

import org.json.JSONObject;

public final class ChannelScreensResult97 implements MainActivity.Result {
                        public final ChannelScreens screens;
                        /**
                         * Handed on untouched; onUploaded decides what value, if any, the consumer
                         * receives.
                         */
                        public final LongConsumer callback;

                        public ChannelScreensResult97 (ChannelScreens screens, LongConsumer callback) {

                            this.screens = screens;
                            this.callback = callback;
                        }

                        @Override
                        public void accept (JSONObject response) throws Exception {

                            ChannelScreens.onUploaded(this.screens, this.callback, response);
                        }
                    }

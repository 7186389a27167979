/*
 * Work unit that fetches one page of a channel through ChannelScreens.loadChannelPage, using the
 * channel JSON, offset and limit fixed at construction.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensWork99 implements MainActivity.Work {
                        public final ChannelScreens screens;
                        public final JSONObject channel;
                        /**
                         * Offset and limit are forwarded as given; this class applies no range
                         * check of its own.
                         */
                        public final int offset;
                        public final int limit;

                        public ChannelScreensWork99 (ChannelScreens screens, JSONObject channel, int offset,
                                int limit) {

                            this.screens = screens;
                            this.channel = channel;
                            this.offset = offset;
                            this.limit = limit;
                        }

                        @Override
                        public JSONObject run () throws Exception {

                            return ChannelScreens.loadChannelPage(this.screens, this.channel, this.offset,
                                    this.limit);
                        }
                    }

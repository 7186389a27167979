/*
 * Work unit that uploads a picked file. It calls ChannelScreens.uploadPickedFile with the Uri,
 * size, name and picker binding captured at construction, and returns that call's JSON response.
 */
package chat.chipter.android;

import android.net.Uri;

import org.json.JSONObject;

public final class ChannelScreensWork96 implements MainActivity.Work {
                        public final ChannelScreens screens;
                        public final Uri uri;
                        /**
                         * The size is captured before the work runs and forwarded unchanged;
                         * nothing here checks it against the content behind the Uri.
                         */
                        public final long size;
                        public final String name;
                        public final PickerBinding binding;

                        public ChannelScreensWork96 (ChannelScreens screens, Uri uri, long size,
                                String name, PickerBinding binding) {

                            this.screens = screens;
                            this.uri = uri;
                            this.size = size;
                            this.name = name;
                            this.binding = binding;
                        }

                        @Override
                        public JSONObject run () throws Exception {

                            return ChannelScreens.uploadPickedFile(this.screens, this.uri, this.size,
                                    this.name, this.binding);
                        }
                    }

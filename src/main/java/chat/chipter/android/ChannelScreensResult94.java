/*
 * Success callback for a dialog action. It keeps the screens, dialog, confirmed flag and channel
 * from when the request started, then passes them with the server's JSON response to
 * ChannelScreens.onDialogActionDone.
 */
package chat.chipter.android;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class ChannelScreensResult94 implements MainActivity.Result {
                public final ChannelScreens screens;
                public final AlertDialog dialog;
                public final boolean confirmed;
                public final JSONObject channel;

                public ChannelScreensResult94 (ChannelScreens screens, AlertDialog dialog, boolean confirmed,
                        JSONObject channel) {

                    this.screens = screens;
                    this.dialog = dialog;
                    this.confirmed = confirmed;
                    this.channel = channel;
                }

                @Override
                public void accept (JSONObject response) throws Exception {

                    ChannelScreens.onDialogActionDone(this.screens, this.dialog, this.confirmed, this.channel,
                            response);
                }
            }

/*
 * Failure callback for a dialog action. It keeps the screens, dialog, confirmed flag and channel
 * from when the action started, then hands them to ChannelScreens.onDialogActionFailed together
 * with the exception.
 */
package chat.chipter.android;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class ChannelScreensFailure95 implements MainActivity.Failure {
                    public final ChannelScreens screens;
                    public final AlertDialog dialog;
                    /**
                     * Passed through unchanged, so the failure handler sees the same choice the
                     * action was started with.
                     */
                    public final boolean confirmed;
                    public final JSONObject channel;

                    public ChannelScreensFailure95 (ChannelScreens screens, AlertDialog dialog,
                            boolean confirmed, JSONObject channel) {

                        this.screens = screens;
                        this.dialog = dialog;
                        this.confirmed = confirmed;
                        this.channel = channel;
                    }

                    @Override
                    public void accept (Exception error) {

                        ChannelScreens.onDialogActionFailed(this.screens, this.dialog, this.confirmed,
                                this.channel, error);
                    }
                }

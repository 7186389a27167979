/*
 * Failure callback for an upload that keeps only the screens object and passes any exception to
 * ChannelScreens.onUploadFailed.
 */
package chat.chipter.android;

public final class ChannelScreensFailure98 implements MainActivity.Failure {
                            public final ChannelScreens screens;

                            public ChannelScreensFailure98 (ChannelScreens screens) {

                                this.screens = screens;
                            }

                            @Override
                            public void accept (Exception error) {

                                ChannelScreens.onUploadFailed(this.screens, error);
                            }
                        }

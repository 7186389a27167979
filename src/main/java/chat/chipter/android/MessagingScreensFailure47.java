/*
 * Error callback that passes each Exception it receives, along with the stored screens object, to
 * MessagingScreens.failure47.
 */
package chat.chipter.android;

public final class MessagingScreensFailure47 implements MainActivity.Failure {
    public final MessagingScreens screens;

    public MessagingScreensFailure47(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void accept(Exception value) {
        MessagingScreens.failure47(this.screens, value);
    }
}

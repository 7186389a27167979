/*
 * Error callback that passes each Exception it receives, along with the stored screens object, to
 * MessagingScreens.failure43.
 */
package chat.chipter.android;

public final class MessagingScreensFailure43 implements MainActivity.Failure {
    public final MessagingScreens screens;

    public MessagingScreensFailure43(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void accept(Exception value) {
        MessagingScreens.failure43(this.screens, value);
    }
}

/*
 * Error callback that passes each Exception it receives, along with the stored screens object, to
 * MessagingScreens.failure61.
 */
package chat.chipter.android;

public final class MessagingScreensFailure61 implements MainActivity.Failure {
    public final MessagingScreens screens;

    public MessagingScreensFailure61(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void accept(Exception value) {
        MessagingScreens.failure61(this.screens, value);
    }
}

/*
 * Error callback holding a screens object and a Runnable array. Each Exception it gets is
 * forwarded with both to MessagingScreens.failure71; the array is shared by reference, not copied.
 */
package chat.chipter.android;

public final class MessagingScreensFailure71 implements MainActivity.Failure {
    public final MessagingScreens screens;
    public final Runnable[] actions;

    public MessagingScreensFailure71(MessagingScreens screens, Runnable[] actions) {
        this.screens = screens;
        this.actions = actions;
    }

    @Override
    public void accept(Exception value) {
        MessagingScreens.failure71(this.screens, this.actions, value);
    }
}

/*
 * Runnable whose run method calls MessagingScreens.run6 with only the stored screens object.
 */
package chat.chipter.android;

public final class MessagingScreensRunnable6 implements Runnable {
    public final MessagingScreens screens;

    public MessagingScreensRunnable6(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void run() {
        MessagingScreens.run6(this.screens);
    }
}

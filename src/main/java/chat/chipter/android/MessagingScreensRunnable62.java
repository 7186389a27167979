/*
 * Runnable whose run method calls MessagingScreens.run62 with only the stored screens object.
 */
package chat.chipter.android;

public final class MessagingScreensRunnable62 implements Runnable {
    public final MessagingScreens screens;

    public MessagingScreensRunnable62(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void run() {
        MessagingScreens.run62(this.screens);
    }
}

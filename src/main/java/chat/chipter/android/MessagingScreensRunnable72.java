/*
 * Runnable whose run method calls MessagingScreens.run72 with the stored screens object and an int
 * index fixed at construction.
 */
package chat.chipter.android;

public final class MessagingScreensRunnable72 implements Runnable {
    public final MessagingScreens screens;
    public final int index;

    public MessagingScreensRunnable72(MessagingScreens screens, int index) {
        this.screens = screens;
        this.index = index;
    }

    @Override
    public void run() {
        MessagingScreens.run72(this.screens, this.index);
    }
}

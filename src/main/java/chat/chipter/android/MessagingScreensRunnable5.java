/*
 * Runnable whose run method calls MessagingScreens.run5 with the stored screens object and a
 * boolean chosen at construction.
 */
package chat.chipter.android;

public final class MessagingScreensRunnable5 implements Runnable {
    public final MessagingScreens screens;
    public final boolean flag;

    public MessagingScreensRunnable5(MessagingScreens screens, boolean flag) {
        this.screens = screens;
        this.flag = flag;
    }

    @Override
    public void run() {
        MessagingScreens.run5(this.screens, this.flag);
    }
}

/*
 * Runs a static ChannelScreens method with no arguments. Instances hold no state, so any instance
 * behaves the same.
 */
package chat.chipter.android;

public final class ChannelScreensHistoryRunnable implements Runnable {

    @Override
    public final void run() {
        ChannelScreens._lambda$loadHistory$19();
    }
}

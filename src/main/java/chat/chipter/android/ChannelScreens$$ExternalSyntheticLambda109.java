/*
 * Runnable with no captured state; run calls ChannelScreens._lambda$loadHistory$16.
 */
package chat.chipter.android;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda109 implements Runnable {
    @Override
    public final void run() {
        ChannelScreens._lambda$loadHistory$16();
    }
}

/*
 * Runnable bound to one screen; running it invokes a static MessagingScreens method with that
 * screen as the only argument.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda18 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda18(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$BubOQy9BGGa2D7mmREfSBwQgFW0(this.f$0);
    }
}

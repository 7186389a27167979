/*
 * Runnable holding only a screen; run calls a static MessagingScreens method with it, so it can be
 * posted or stored for later.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda32 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda32(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.m193$r8$lambda$lu8XL0gGzuql8IPe7g4vZhhYos(this.f$0);
    }
}

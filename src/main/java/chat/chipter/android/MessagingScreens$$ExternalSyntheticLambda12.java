/*
 * Runnable that, each time it runs, calls one static MessagingScreens method with the screen it
 * captured; it holds no other state.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda12 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda12(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.m184$r8$lambda$RfaC5VUaNg1Mtkn21be7AApGeI(this.f$0);
    }
}

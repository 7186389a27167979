/*
 * Carries one screen reference so a static MessagingScreens method can be invoked later as a
 * Runnable with that screen.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda26 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda26(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$KZ3iPnRCCE3ybhLTpQ7A84XMVL0(this.f$0);
    }
}

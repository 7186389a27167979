package chat.chipter.android;

/**
 * Runnable that calls a static MessagingScreens method with the captured MessagingScreens each
 * time it is run.
 */
public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda93 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda93(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$1tqvFpnDV3ruCZhu1gMcEW6GiHs(this.f$0);
    }
}

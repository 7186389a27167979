/*
 * Lets a call on the captured screen be posted as a Runnable; run forwards only that screen to a
 * static MessagingScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda19 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda19(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$eSCrB5yRiDVDl4_VRC7WMDzUB70(this.f$0);
    }
}

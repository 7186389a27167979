/*
 * Runnable whose sole job is to call a static MessagingScreens method with the screen it stored at
 * construction.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda20 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda20(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$LmDIhxFufy7cMR2jxw0I8O1VEqk(this.f$0);
    }
}

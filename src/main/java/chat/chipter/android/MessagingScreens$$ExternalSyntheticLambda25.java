/*
 * Runnable that calls a static MessagingScreens method with its stored screen whenever it is run,
 * and does nothing more.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda25 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda25(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$xusFgW6DKtUJ_wOw8SUMC_PNG2k(this.f$0);
    }
}

/*
 * Wraps a single screen reference so a no-argument static MessagingScreens call can be scheduled
 * or passed around as a Runnable.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda14 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda14(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$1jLCHfGnMJONFlLxVPf6hnWZVYE(this.f$0);
    }
}

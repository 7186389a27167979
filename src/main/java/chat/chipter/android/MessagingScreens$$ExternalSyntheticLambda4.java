/*
 * Runnable that, when run, calls a static MessagingScreens method passing only the screen stored
 * by its constructor.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda4(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$1OtRUCTMwKkRwkfQUetP4DoxjxI(this.f$0);
    }
}

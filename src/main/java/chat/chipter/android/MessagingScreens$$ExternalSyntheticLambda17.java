/*
 * MainActivity.Failure callback that passes the exception it is given, together with the captured
 * screen, to a static MessagingScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda17 implements MainActivity.Failure {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda17(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception exc) {
        // Nothing is rethrown here, and the accept signature declares no checked exception.
        MessagingScreens.$r8$lambda$SjllMi5r3uKOoMn5yUJNFnSXyxE(this.f$0, exc);
    }
}

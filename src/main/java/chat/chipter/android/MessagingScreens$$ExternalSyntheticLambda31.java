/*
 * MainActivity.Failure callback pairing the exception it receives with the screen and a string
 * fixed at construction, then passing all three to a static MessagingScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda31 implements MainActivity.Failure {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda31(MessagingScreens messagingScreens, String str) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception exc) {
        MessagingScreens.$r8$lambda$Z6rFJiDNQvug0_SABbYkV7OQwuA(this.f$0, this.f$1, exc);
    }
}

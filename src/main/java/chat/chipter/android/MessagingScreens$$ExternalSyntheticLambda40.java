/*
 * MainActivity.Failure callback that forwards the exception it receives, with the screen captured
 * at construction, to a static MessagingScreens method; accept throws no checked exception.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda40 implements MainActivity.Failure {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda40(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception exc) {
        MessagingScreens.m190$r8$lambda$iDSERo38kAq7lv1Jd0WUoPeJT0(this.f$0, exc);
    }
}

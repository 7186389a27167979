/*
 * Implements MainActivity.Failure by forwarding the received Exception, with the captured
 * MessagingScreens, to a static MessagingScreens method; accept declares no checked exceptions.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda88 implements MainActivity.Failure {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda88(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception obj) {
        MessagingScreens.m197$r8$lambda$s_iXKFXrXor5pW4E2CFD5ajC6o(this.f$0, obj);
    }
}

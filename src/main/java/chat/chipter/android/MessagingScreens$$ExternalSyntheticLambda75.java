/*
 * Implements MainActivity.Failure by forwarding the received Exception, with the captured
 * MessagingScreens, to a static MessagingScreens method; accept itself declares no checked
 * exceptions.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda75 implements MainActivity.Failure {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda75(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception obj) {
        MessagingScreens.$r8$lambda$Ms9LQ_gtTEid_eeXviC9ftk7NIA(this.f$0, obj);
    }
}

/*
 * Implements MainActivity.Failure by passing the captured MessagingScreens and string, along with
 * the received Exception, to a static MessagingScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda79 implements MainActivity.Failure {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda79(MessagingScreens messagingScreens, String str) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception obj) {
        // The string is fixed when the callback is built, not when the failure arrives.
        MessagingScreens.m183$r8$lambda$P20wgGRFEs4UHe0ubNhhvdgKb4(this.f$0, this.f$1, obj);
    }
}

/*
 * Holds one screen reference and, on run, passes it to a static MessagingScreens method; repeated
 * runs repeat the call with the same screen.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda2(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$I1z0nDG7ZUiSdhkxcQEHLA8Ohho(this.f$0);
    }
}

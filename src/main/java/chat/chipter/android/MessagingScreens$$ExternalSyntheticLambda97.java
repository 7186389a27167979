package chat.chipter.android;

/**
 * Runnable that calls showGroups() on the captured MessagingScreens, letting that method be passed
 * wherever a Runnable is expected.
 */
public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda97 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda97(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0.showGroups();
    }
}

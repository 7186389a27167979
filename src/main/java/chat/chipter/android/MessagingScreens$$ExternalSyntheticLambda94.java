package chat.chipter.android;

/**
 * Runnable that calls a static MessagingScreens method with the captured MessagingScreens each
 * time it is run.
 */
public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda94 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda94(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.m189$r8$lambda$fyadhyYXiRnR4oDBOKLH7TgIKw(this.f$0);
    }
}

package chat.chipter.android;

/**
 * Runnable that calls a static MessagingScreens method with the captured MessagingScreens each
 * time it is run.
 */
public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda96 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda96(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$FcVjuPY6xG7VAHu2NDc8tEG8Wyg(this.f$0);
    }
}

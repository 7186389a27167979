/*
 * Runnable bound to a screen at construction; each run invokes a static MessagingScreens method
 * with that screen alone.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda3(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$JrwTOClhKTsTg22QG9JadSP4MUk(this.f$0);
    }
}

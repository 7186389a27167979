/*
 * Captures a screen so that a parameterless static MessagingScreens call can be handed to code
 * that expects a Runnable.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda21 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda21(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MessagingScreens.$r8$lambda$aFxZvcKTDLlm0P6fi6UOHoH_Oes(this.f$0);
    }
}

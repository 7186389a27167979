/*
 * Runnable that defers a static MessagingScreens call taking the screen, two booleans, a long and
 * two ints, all fixed at construction.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda35 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda35(MessagingScreens messagingScreens, boolean z, boolean z2, long j, int i, int i2) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
        this.f$2 = z2;
        this.f$3 = j;
        this.f$4 = i;
        this.f$5 = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments keep constructor order; since the two booleans and the two ints share types, a
        // swap at the construction site would still compile but change the call.
        MessagingScreens.$r8$lambda$9LL0QhxIwHzWwIgSc9JhsYpskYo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}

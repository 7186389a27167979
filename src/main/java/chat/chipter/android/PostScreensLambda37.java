/*
 * Runnable storing a PostScreens instance and a long at construction.
 */
package chat.chipter.android;

public final class PostScreensLambda37 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda37(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each time run executes, it hands both to one static PostScreens method.
        PostScreens.$r8$lambda$qoRs22zuo_ui2kwXEbdCPmBrorE(this.f$0, this.f$1);
    }
}

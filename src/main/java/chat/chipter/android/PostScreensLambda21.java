/*
 * Runnable pairing a PostScreens instance with a long.
 */
package chat.chipter.android;

public final class PostScreensLambda21 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda21(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each run calls one static PostScreens method with exactly those two values.
        PostScreens.$r8$lambda$vgkmEG1XQJpSkD9fYucGCCY1a7g(this.f$0, this.f$1);
    }
}

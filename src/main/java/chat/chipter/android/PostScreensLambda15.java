/*
 * Runnable tying a PostScreens instance to a long.
 */
package chat.chipter.android;

public final class PostScreensLambda15 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda15(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Calls a static PostScreens method with both, so the pair can go to any API that accepts
        // a Runnable.
        PostScreens.m247$r8$lambda$jN6dnYAJt_972qG6ByTl431das(this.f$0, this.f$1);
    }
}

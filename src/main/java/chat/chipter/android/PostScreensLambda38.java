/*
 * Runnable that binds a PostScreens instance and a long.
 */
package chat.chipter.android;

public final class PostScreensLambda38 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda38(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Forwards the two stored values to a static PostScreens method on each run.
        PostScreens.$r8$lambda$cs6BJFZtOryEnSZt5Q5XmWJqcfM(this.f$0, this.f$1);
    }
}

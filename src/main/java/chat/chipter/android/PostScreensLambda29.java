/*
 * Runnable that keeps a PostScreens instance and a long.
 */
package chat.chipter.android;

public final class PostScreensLambda29 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda29(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each invocation of run hands both to one static PostScreens method.
        PostScreens.$r8$lambda$Dwgrr62zAsVq6nZDjAUzvfUj0oY(this.f$0, this.f$1);
    }
}

/*
 * Runnable that captures a PostScreens instance together with a long.
 */
package chat.chipter.android;

public final class PostScreensLambda35 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda35(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Calls one static PostScreens method with both values each time it runs.
        PostScreens.$r8$lambda$Jp3GDTTS6ToVhyt0EXElqU7Srz8(this.f$0, this.f$1);
    }
}

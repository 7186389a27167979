/*
 * Runnable holding a PostScreens instance and a long.
 */
package chat.chipter.android;

public final class PostScreensLambda34 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda34(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every run forwards exactly these two values to a single static PostScreens method.
        PostScreens.m254$r8$lambda$xur2RFJOd0TnTzPL_U8vszk7k(this.f$0, this.f$1);
    }
}

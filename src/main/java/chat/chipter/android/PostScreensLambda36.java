/*
 * Runnable pairing a PostScreens instance with a long value.
 */
package chat.chipter.android;

public final class PostScreensLambda36 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda36(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each run passes that pair unchanged to a static PostScreens method.
        PostScreens.$r8$lambda$ZdJGSRQzDP1eBkAVnrb5cTRDAA0(this.f$0, this.f$1);
    }
}

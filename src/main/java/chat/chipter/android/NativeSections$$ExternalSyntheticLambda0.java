/*
 * A Runnable that holds one NativeSections instance and one String, both fixed at construction.
 * Each time it runs, it passes both to a static NativeSections method.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda0 implements Runnable {
    public final NativeSections f$0;
    public final String f$1;

    public NativeSections$$ExternalSyntheticLambda0(NativeSections nativeSections, String text) {
        this.f$0 = nativeSections;
        this.f$1 = text;
    }

    @Override
    public final void run() {
        NativeSections.$r8$lambda$G_1k2YJJrRs5MsG0A8250W8lDGU(this.f$0, this.f$1);
    }
}

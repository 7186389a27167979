/*
 * A Runnable that holds a NativeSections instance, a long and a String set at construction. Each
 * run forwards those three to a static NativeSections method.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda34 implements Runnable {
    public final NativeSections f$0;
    public final long f$1;
    public final String f$2;

    public NativeSections$$ExternalSyntheticLambda34(NativeSections nativeSections, long number, String text) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = text;
    }

    @Override
    public final void run() {
        NativeSections.$r8$lambda$LMcPdCQ5tvGSui47gfKczx_W2KY(this.f$0, this.f$1, this.f$2);
    }
}

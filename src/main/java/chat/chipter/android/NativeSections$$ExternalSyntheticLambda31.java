/*
 * A Runnable that stores a NativeSections instance and a String and passes both to a static
 * NativeSections method each time it runs.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda31 implements Runnable {
    public final NativeSections f$0;
    public final String f$1;

    public NativeSections$$ExternalSyntheticLambda31(NativeSections nativeSections, String text) {
        this.f$0 = nativeSections;
        this.f$1 = text;
    }

    @Override
    public final void run() {
        NativeSections.m211$r8$lambda$24ONDG_t117RoPUZJbbtxSCv_E(this.f$0, this.f$1);
    }
}

/*
 * A Runnable that captures a NativeSections instance and a String and, when run, passes both
 * unchanged to a static NativeSections method.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda19 implements Runnable {
    public final NativeSections f$0;
    public final String f$1;

    public NativeSections$$ExternalSyntheticLambda19(NativeSections nativeSections, String text) {
        this.f$0 = nativeSections;
        this.f$1 = text;
    }

    @Override
    public final void run() {
        NativeSections.m218$r8$lambda$U1v1XoNl6hXr1LF_98P4tftV7g(this.f$0, this.f$1);
    }
}

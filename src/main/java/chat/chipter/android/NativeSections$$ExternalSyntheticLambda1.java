/*
 * A Runnable that captures a NativeSections instance, a long and a String. Each run passes them in
 * that same order to a static NativeSections method, so repeated runs reuse identical values.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda1 implements Runnable {
    public final NativeSections f$0;
    public final long f$1;
    public final String f$2;

    public NativeSections$$ExternalSyntheticLambda1(NativeSections nativeSections, long number, String text) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = text;
    }

    @Override
    public final void run() {
        NativeSections.$r8$lambda$BfkfBP0S5hBxNWSbz_oj_roaxsE(this.f$0, this.f$1, this.f$2);
    }
}

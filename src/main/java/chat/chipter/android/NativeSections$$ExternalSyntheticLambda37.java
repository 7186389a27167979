/*
 * A Runnable that captures a NativeSections instance, a long and a String and forwards all three
 * unchanged to a static NativeSections method when run.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda37 implements Runnable {
    public final NativeSections f$0;
    public final long f$1;
    public final String f$2;

    public NativeSections$$ExternalSyntheticLambda37(NativeSections nativeSections, long number, String text) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = text;
    }

    @Override
    public final void run() {
        NativeSections.$r8$lambda$hS3fv497KF203qnArB2NWLWRvR4(this.f$0, this.f$1, this.f$2);
    }
}

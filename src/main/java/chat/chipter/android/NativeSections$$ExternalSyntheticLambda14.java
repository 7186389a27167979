/*
 * A Runnable that fixes a NativeSections instance, a long and a String at construction and
 * forwards exactly those three values to a static NativeSections method on each run.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda14 implements Runnable {
    public final NativeSections f$0;
    public final long f$1;
    public final String f$2;

    public NativeSections$$ExternalSyntheticLambda14(NativeSections nativeSections, long number, String text) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = text;
    }

    @Override
    public final void run() {
        NativeSections.$r8$lambda$5BcEvaIRueOJooxc4UVGEfqajSQ(this.f$0, this.f$1, this.f$2);
    }
}

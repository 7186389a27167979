/*
 * A Runnable that calls people() on the NativeSections instance it received at construction and
 * keeps no other state.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda11 implements Runnable {
    public final NativeSections f$0;

    public NativeSections$$ExternalSyntheticLambda11(NativeSections nativeSections) {
        this.f$0 = nativeSections;
    }

    @Override
    public final void run() {
        this.f$0.people();
    }
}

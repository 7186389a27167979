/*
 * Holds a NativeSections instance and a long until run is called, then passes both, in that order,
 * to a static NativeSections method.
 */
package chat.chipter.android;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda42 implements Runnable {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ long f$1;

    /**
     * Both values are final, so they are fixed at construction and the same on every run.
     */
    public /* synthetic */ NativeSections$$ExternalSyntheticLambda42(NativeSections nativeSections, long value) {
        this.f$0 = nativeSections;
        this.f$1 = value;
    }

    public final void run() {
        NativeSections.$r8$lambda$nHjYj8f2edt0ctOVaAlzt4HwWwc(this.f$0, this.f$1);
    }
}

/*
 * Captures a NativeSections instance, a long and a string, and on run forwards them in that order
 * to a static NativeSections method.
 */
package chat.chipter.android;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda46 implements Runnable {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda46(NativeSections nativeSections, long value, String text) {
        this.f$0 = nativeSections;
        this.f$1 = value;
        this.f$2 = text;
    }

    /**
     * The values are final fields, so each run sees the ones given at construction.
     */
    public final void run() {
        NativeSections.$r8$lambda$chsAKzy3VWB4CHFcZkG98F7y6z8(this.f$0, this.f$1, this.f$2);
    }
}

/*
 * Holds a NativeSections instance and a string, and on each run passes both unchanged to a static
 * NativeSections method, so the string can travel with queued Runnable work.
 */
package chat.chipter.android;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda44 implements Runnable {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda44(NativeSections nativeSections, String text) {
        this.f$0 = nativeSections;
        this.f$1 = text;
    }

    public final void run() {
        NativeSections.$r8$lambda$DxTJKKUP8CXxKhRO3xuCIOwbzFU(this.f$0, this.f$1);
    }
}

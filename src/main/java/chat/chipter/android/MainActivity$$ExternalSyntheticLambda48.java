/*
 * Runnable holding one MainActivity reference and passing it to a static MainActivity method on
 * each run, so that call can be deferred.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda48 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda48(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$kCim_1bHSvs0FZg5Eeh770G4Mik(this.f$0);
    }
}

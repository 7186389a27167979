/*
 * Runnable that hands a captured activity, int, long, Exception and Failure callback to a static
 * MainActivity method. The call happens on whichever thread or queue executes the Runnable.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda46 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ Exception f$3;
    public final /* synthetic */ MainActivity.Failure f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda46(MainActivity mainActivity, int i, long j, Exception exc, MainActivity.Failure failure) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = exc;
        this.f$4 = failure;
    }

    /**
     * Each run repeats the same call with the same captured values.
     */
    @Override
    public final void run() {
        MainActivity.$r8$lambda$YBR_4Mat5Y2DruCoAkLymVbTea8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}

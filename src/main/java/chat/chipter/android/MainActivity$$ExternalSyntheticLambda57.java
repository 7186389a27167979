/*
 * Runnable capturing eight values: the activity, an int, two longs, a Work task, a Result
 * callback, a Runnable and a String. When run, it hands all of them, in constructor order, to one
 * static MainActivity method.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda57 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ MainActivity.Work f$4;
    public final /* synthetic */ MainActivity.Result f$5;
    public final /* synthetic */ Runnable f$6;
    public final /* synthetic */ String f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda57(MainActivity mainActivity, int i, long j, long j2, MainActivity.Work work, MainActivity.Result result, Runnable runnable, String str) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = j2;
        this.f$4 = work;
        this.f$5 = result;
        this.f$6 = runnable;
        this.f$7 = str;
    }

    /**
     * Nothing is checked here; a null captured value reaches the target method as is.
     */
    @Override
    public final void run() {
        MainActivity.$r8$lambda$E2inca6TdBoHQ8stqoDGfaOS4U0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}

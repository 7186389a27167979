/*
 * Runnable with no logic of its own. When run, it forwards a captured activity, int, long, Result
 * callback, JSONObject and Failure callback, in that order, to a static MainActivity method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda45 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ MainActivity.Result f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ MainActivity.Failure f$5;

    /**
     * The fields are final and set once here, so each run call sees the same captured values.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda45(MainActivity mainActivity, int i, long j, MainActivity.Result result, JSONObject jsonObject, MainActivity.Failure failure) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = result;
        this.f$4 = jsonObject;
        this.f$5 = failure;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$u6KrPFnUHlYVKar4bxMDht2SbhE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}

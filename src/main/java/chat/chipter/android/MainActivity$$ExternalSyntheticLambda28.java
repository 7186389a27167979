/*
 * Work task holding a MainActivity and a DirectSender. Run returns the JSONObject a static
 * MainActivity method builds from the two, and any exception from that method leaves run
 * unchanged.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda28 implements MainActivity.Work {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ DirectSender f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda28(MainActivity mainActivity, DirectSender directSender) {
        this.f$0 = mainActivity;
        this.f$1 = directSender;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        return MainActivity.$r8$lambda$hXHXjtk4QqpX_wlO7SfWt2SH60I(this.f$0, this.f$1);
    }
}

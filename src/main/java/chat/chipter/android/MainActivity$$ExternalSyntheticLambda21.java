/*
 * Work task holding one MainActivity. Run returns the JSONObject produced by a static MainActivity
 * method given that activity, and lets any exception escape to its caller.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda21 implements MainActivity.Work {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda21(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        return MainActivity.$r8$lambda$DDcVVZcIBjwE3AO4hyrTK3fnhbo(this.f$0);
    }
}

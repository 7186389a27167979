package chat.chipter.android;

import org.json.JSONObject;

/**
 * Work that returns the JSON object built by a static MainActivity method for the captured
 * activity. Its exceptions propagate.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda33 implements MainActivity.Work {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda33(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        return MainActivity.$r8$lambda$3PWJeork73tfU8G4YwbRB3PO7ME(this.f$0);
    }
}

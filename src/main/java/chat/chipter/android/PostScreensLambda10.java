/*
 * Packages a PostScreens instance and a Map as MainActivity.Work.
 */
package chat.chipter.android;

import java.util.Map;

import org.json.JSONObject;

public final class PostScreensLambda10 implements MainActivity.Work {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ Map f$1;

    public /* synthetic */ PostScreensLambda10(PostScreens postScreens, Map map) {
        this.f$0 = postScreens;
        this.f$1 = map;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // The Map is forwarded by reference, so changes made to it before run executes are visible
        // here; any exception propagates to the caller.
        return PostScreens.$r8$lambda$vDpxsVr6_6hetAHvaefmzfMDWSk(this.f$0, this.f$1);
    }
}

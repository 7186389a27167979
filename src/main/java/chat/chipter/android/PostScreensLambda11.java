/*
 * MainActivity.Result callback holding only a PostScreens instance.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda11 implements MainActivity.Result {
    public final /* synthetic */ PostScreens f$0;

    public /* synthetic */ PostScreensLambda11(PostScreens postScreens) {
        this.f$0 = postScreens;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        // Passes that instance and the incoming JSONObject to a static PostScreens method, letting
        // any exception escape accept.
        PostScreens.$r8$lambda$hRRwyKlD00Lioj7CDyIPW7h6zrI(this.f$0, jSONObject);
    }
}

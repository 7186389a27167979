/*
 * Click listener holding a PostScreens instance and a JSONObject.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class PostScreensLambda4 implements View.OnClickListener {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    /**
     * The JSONObject is kept by reference, so any changes made to it after construction are seen
     * by later clicks.
     */
    public /* synthetic */ PostScreensLambda4(PostScreens postScreens, JSONObject jSONObject) {
        this.f$0 = postScreens;
        this.f$1 = jSONObject;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each click forwards both values plus the clicked View.
        PostScreens.$r8$lambda$YRVsAVQtFUCkCuO4P2u0dY4BBUk(this.f$0, this.f$1, view);
    }
}

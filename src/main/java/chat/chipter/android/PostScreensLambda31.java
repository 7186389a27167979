/*
 * MainActivity.Result callback holding a PostScreens instance, a PickerBinding, a long and a
 * PostScreens.IdentityHeader.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda31 implements MainActivity.Result {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ PickerBinding f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ PostScreens.IdentityHeader f$3;

    /**
     * All four are fixed at construction, so the callback acts on the binding and header it was
     * created with, even if the screen has moved on by the time a result arrives.
     */
    public /* synthetic */ PostScreensLambda31(PostScreens postScreens, PickerBinding pickerBinding, long j, PostScreens.IdentityHeader identityHeader) {
        this.f$0 = postScreens;
        this.f$1 = pickerBinding;
        this.f$2 = j;
        this.f$3 = identityHeader;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        // The received JSONObject is appended as the final argument after the four stored values.
        PostScreens.m232$r8$lambda$0aWuQpv3613Ym_GJUOgfuBSBcw(this.f$0, this.f$1, this.f$2, this.f$3, jSONObject);
    }
}

/*
 * Dialog click listener that fixes a PostScreens instance, a JSONObject and a long at
 * construction.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class PostScreensLambda14 implements DialogInterface.OnClickListener {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ PostScreensLambda14(PostScreens postScreens, JSONObject jSONObject, long j) {
        this.f$0 = postScreens;
        this.f$1 = jSONObject;
        this.f$2 = j;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Passes the three stored values first, then the DialogInterface and the int that Android
        // supplies to identify the pressed button or item.
        PostScreens.m234$r8$lambda$2kzPBcvyRJy2G_QZIaxm4tMXN8(this.f$0, this.f$1, this.f$2, dialogInterface, i);
    }
}

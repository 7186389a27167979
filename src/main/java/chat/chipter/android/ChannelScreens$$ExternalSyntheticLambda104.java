/*
 * MainActivity.Result callback that binds a ChannelScreens, a boolean, a long, a LinearLayout and
 * a raw Set at construction. accept appends the received JSONObject after the five captured values
 * and forwards them to a static ChannelScreens method. The Set and layout are held by reference,
 * so any changes made to them elsewhere before accept runs are what that method sees.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

import java.util.Set;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda104 implements MainActivity.Result {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ Set f$4;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda104(ChannelScreens channelScreens, boolean z, long j, LinearLayout linearLayout, Set set) {
        this.f$0 = channelScreens;
        this.f$1 = z;
        this.f$2 = j;
        this.f$3 = linearLayout;
        this.f$4 = set;
    }

    @Override
    public final void accept(JSONObject jSONObject) throws Exception {
        ChannelScreens.m82$r8$lambda$udZIvdNEWwIrLV25BSeOKiagXo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, jSONObject);
    }
}

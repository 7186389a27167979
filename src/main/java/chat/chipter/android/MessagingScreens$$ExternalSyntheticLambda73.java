/*
 * Implements MainActivity.Work: run() passes the captured MessagingScreens, boolean, two longs,
 * JSONObject and two strings to a static MessagingScreens method and returns the JSONObject it
 * produces.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda73 implements MainActivity.Work {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda73(MessagingScreens messagingScreens, boolean z, long j, long j2, JSONObject jSONObject, String str, String str2) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
        this.f$2 = j;
        this.f$3 = j2;
        this.f$4 = jSONObject;
        this.f$5 = str;
        this.f$6 = str2;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Arguments go in capture order, f$0 through f$6, so this call and the target's parameter
        // list must change together; any exception from the target leaves run() unchanged.
        return MessagingScreens.$r8$lambda$e96RF8kQZ5z_5Mfsybzyz_QpiQw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}

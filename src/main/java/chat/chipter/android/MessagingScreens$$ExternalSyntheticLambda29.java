/*
 * MainActivity.Work whose run returns the JSONObject produced by a static MessagingScreens method
 * given the screen and a captured string; exceptions from that method pass straight out.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda29 implements MainActivity.Work {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda29(MessagingScreens messagingScreens, String str) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        return MessagingScreens.$r8$lambda$NAKakbvvrXuBYfrf5jIFEBm1MqM(this.f$0, this.f$1);
    }
}

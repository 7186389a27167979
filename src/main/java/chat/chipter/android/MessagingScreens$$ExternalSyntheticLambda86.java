/*
 * MainActivity.Work that passes the captured MessagingScreens and two strings to a static
 * MessagingScreens method and returns the JSONObject it yields.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda86 implements MainActivity.Work {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda86(MessagingScreens messagingScreens, String str, String str2) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
        this.f$2 = str2;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Both strings are fixed at construction, so every run() call sends the same values;
        // exceptions propagate to the caller.
        return MessagingScreens.$r8$lambda$3ypnDi62T2X65HZfShiP9cfYLsk(this.f$0, this.f$1, this.f$2);
    }
}

/*
 * MainActivity.Work whose run() passes the captured MessagingScreens and string to a static
 * MessagingScreens method and returns its JSONObject.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda89 implements MainActivity.Work {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda89(MessagingScreens messagingScreens, String str) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // The string is fixed at construction; exceptions from the target propagate out of run().
        return MessagingScreens.m188$r8$lambda$fp0m8oD3edhfcyOh3Qn9UH2o0s(this.f$0, this.f$1);
    }
}

/*
 * A MainActivity.Work whose run() passes the captured MessagingScreens and EditText to a static
 * MessagingScreens method and returns the JSONObject it produces.
 */
package chat.chipter.android;

import android.widget.EditText;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda81 implements MainActivity.Work {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ EditText f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda81(MessagingScreens messagingScreens, EditText editText) {
        this.f$0 = messagingScreens;
        this.f$1 = editText;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Checked exceptions from the target propagate out of run(), as the Work signature allows.
        return MessagingScreens.$r8$lambda$p0WkUWst9pi1PoWodWfSdatATcA(this.f$0, this.f$1);
    }
}

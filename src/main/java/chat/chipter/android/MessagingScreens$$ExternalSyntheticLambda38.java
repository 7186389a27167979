/*
 * MainActivity.Work that runs a static MessagingScreens method with the screen, a Uri, a boolean
 * and a long captured at construction, and returns the JSONObject it produces.
 */
package chat.chipter.android;

import android.net.Uri;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda38 implements MainActivity.Work {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ Uri f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ long f$3;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda38(MessagingScreens messagingScreens, Uri uri, boolean z, long j) {
        this.f$0 = messagingScreens;
        this.f$1 = uri;
        this.f$2 = z;
        this.f$3 = j;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Exceptions from the target are not caught here and propagate out of run.
        return MessagingScreens.$r8$lambda$EY59XkWR5QkN0IFWzNtb9BURac0(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}

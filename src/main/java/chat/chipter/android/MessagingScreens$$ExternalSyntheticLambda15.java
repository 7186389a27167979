/*
 * Supplies work in the MainActivity.Work shape: run calls a static MessagingScreens method with
 * the screen, a boolean and two longs, and returns its JSONObject.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda15 implements MainActivity.Work {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda15(MessagingScreens messagingScreens, boolean z, long j, long j2) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
        this.f$2 = j;
        this.f$3 = j2;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Any exception from the target is not caught here; it passes out of run, as the throws
        // clause allows.
        return MessagingScreens.m191$r8$lambda$jmBwiSOA8d0UdBD4X27p09OSZA(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}

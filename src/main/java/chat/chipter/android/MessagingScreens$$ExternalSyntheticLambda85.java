/*
 * MainActivity.FileFetch whose run() hands the captured MessagingScreens and two strings to a
 * static MessagingScreens method and returns the resulting byte array.
 */
package chat.chipter.android;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda85 implements MainActivity.FileFetch {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda85(MessagingScreens messagingScreens, String str, String str2) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
        this.f$2 = str2;
    }

    @Override // chat.chipter.android.MainActivity.FileFetch
    public final byte[] run() throws Exception {
        // The strings keep their capture order; any exception from the target propagates from
        // run() unchanged.
        return MessagingScreens.m178$r8$lambda$7S7HZkCi1ELq_jo8aTqOExwxs(this.f$0, this.f$1, this.f$2);
    }
}

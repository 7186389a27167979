/*
 * Runnable that keeps a ChannelScreens and one long value set at construction and, on each run,
 * passes both to a static ChannelScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda105 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda105(ChannelScreens channelScreens, long j) {
        this.f$0 = channelScreens;
        this.f$1 = j;
    }

    @Override
    public final void run() {
        ChannelScreens.m65$r8$lambda$MhdQvebufxBAqCVJ_TGmB6LYBo(this.f$0, this.f$1);
    }
}

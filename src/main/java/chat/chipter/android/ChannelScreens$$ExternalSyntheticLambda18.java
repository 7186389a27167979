/*
 * Runnable that captures a ChannelScreens, a boolean and a String at construction. When run, it
 * hands the three values in that order to a static ChannelScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda18 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ String f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda18(ChannelScreens channelScreens, boolean z, String str) {
        this.f$0 = channelScreens;
        this.f$1 = z;
        this.f$2 = str;
    }

    @Override
    public final void run() {
        ChannelScreens.m62$r8$lambda$HoTVNawAphdoIXzLdmVILZzVlw(this.f$0, this.f$1, this.f$2);
    }
}

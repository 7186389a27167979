/*
 * Runnable that holds just a ChannelScreens. Each run hands that instance to a static
 * ChannelScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda23 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda23(ChannelScreens channelScreens) {
        this.f$0 = channelScreens;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$6TJ0K0Kj5ViV129k0mpsuignMu0(this.f$0);
    }
}

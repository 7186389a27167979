/*
 * Runnable that holds only a ChannelScreens instance. run passes that instance to a static
 * ChannelScreens method and returns nothing.
 */
package chat.chipter.android;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda19 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda19(ChannelScreens channelScreens) {
        this.f$0 = channelScreens;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$u7v2YmFXJwM5jqwYJQPYyepSGgg(this.f$0);
    }
}

/*
 * MainActivity.Failure callback that holds only a ChannelScreens. It passes that instance,
 * together with the Exception given to accept, to a static ChannelScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda13 implements MainActivity.Failure {
    public final /* synthetic */ ChannelScreens f$0;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda13(ChannelScreens channelScreens) {
        this.f$0 = channelScreens;
    }

    @Override
    public final void accept(Exception exc) {
        ChannelScreens.$r8$lambda$j0UniZEWXXRpyq94NnELS_BV_8s(this.f$0, exc);
    }
}

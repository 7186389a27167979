/*
 * Shaped like the other Failure adapter, but passes the reported Exception and the captured screen
 * to a different static ChannelScreens method.
 */
package chat.chipter.android;

public final class ChannelScreensErrorHandler implements MainActivity.Failure {

    public final ChannelScreens screens;

    public ChannelScreensErrorHandler(final ChannelScreens channelscreens) {
        screens = channelscreens;
    }

    @Override
    public final void accept(Exception failure) {
        ChannelScreens.m78$r8$lambda$pE9TJ52Py1rZElCj39kJAopTPM(screens, failure);
    }
}

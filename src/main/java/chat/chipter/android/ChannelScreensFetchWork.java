/*
 * Supplies a MainActivity.Work whose run delegates to a static ChannelScreens method with the
 * captured screen and string, then returns its JSONObject.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensFetchWork implements MainActivity.Work {

    public final ChannelScreens screens;

    public final String notice;

    public ChannelScreensFetchWork(final ChannelScreens channelscreens, final String notice) {
        screens = channelscreens;
        this.notice = notice;
    }

    @Override
    public final JSONObject run() throws Exception {
        // Nothing is caught here, so any exception reaches the caller of run.
        return ChannelScreens.$r8$lambda$vpcQdiF0VCJNKiV2BtNNnmmPO5M(screens, notice);
    }
}

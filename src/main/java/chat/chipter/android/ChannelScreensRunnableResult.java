/*
 * Turns a MainActivity.Result callback into a call of a static ChannelScreens method, passing the
 * stored Runnable and the received JSONObject.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensRunnableResult implements MainActivity.Result {

    public final Runnable and;

    public ChannelScreensRunnableResult(final Runnable runnable) {
        and = runnable;
    }

    @Override
    public final void accept(JSONObject jsonobject) throws Exception{
        ChannelScreens._lambda$mutate$107(and, jsonobject);
    }
}

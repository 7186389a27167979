/*
 * ViewFactory for the presentation that builds each requested view by calling
 * CallActivity.createRemoteView with the captured activity.
 */
package chat.chipter.android;

import android.view.View;

final class RemoteViewFactory
        implements CallPresentation.ViewFactory {
    private final CallActivity activity;

    RemoteViewFactory(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public View create() {
        return CallActivity.createRemoteView(
                activity
        );
    }
}

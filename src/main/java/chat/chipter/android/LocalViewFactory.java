/*
 * ViewFactory for the presentation that builds each requested view by calling
 * CallActivity.createLocalView with the captured activity.
 */
package chat.chipter.android;

import android.view.View;

final class LocalViewFactory
        implements CallPresentation.ViewFactory {
    private final CallActivity activity;

    LocalViewFactory(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public View create() {
        return CallActivity.createLocalView(
                activity
        );
    }
}

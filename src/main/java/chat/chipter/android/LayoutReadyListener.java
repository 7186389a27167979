/*
 * Pre-draw listener whose return value comes from CallActivity.isLayoutReady; in Android's
 * contract, returning false cancels the current draw pass.
 */
package chat.chipter.android;

import android.view.ViewTreeObserver;

final class LayoutReadyListener
        implements ViewTreeObserver.OnPreDrawListener {
    private final CallActivity activity;

    LayoutReadyListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreDraw() {
        return CallActivity.isLayoutReady(
                activity
        );
    }
}

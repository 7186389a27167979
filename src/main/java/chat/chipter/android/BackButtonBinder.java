/*
 * Implements the presentation's BackBinder by passing each button it is asked to bind, with the
 * captured activity, to CallActivity.bindBackButton.
 */
package chat.chipter.android;

import android.widget.Button;

final class BackButtonBinder
        implements CallPresentation.BackBinder {
    private final CallActivity activity;

    BackButtonBinder(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bind(Button button) {
        CallActivity.bindBackButton(
                activity,
                button
        );
    }
}

/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick16 on every click.
 */
package chat.chipter.android;

final class ViewClickListener16
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener16(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick16(activity, view);
    }
}

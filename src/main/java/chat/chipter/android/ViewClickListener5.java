/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick5 on every click.
 */
package chat.chipter.android;

final class ViewClickListener5
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener5(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick5(activity, view);
    }
}

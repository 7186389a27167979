/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick12 on every click.
 */
package chat.chipter.android;

final class ViewClickListener12
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener12(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick12(activity, view);
    }
}

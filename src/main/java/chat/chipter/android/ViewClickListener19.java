/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick19 on every click.
 */
package chat.chipter.android;

final class ViewClickListener19
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener19(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick19(activity, view);
    }
}

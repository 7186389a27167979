/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick15 on every click.
 */
package chat.chipter.android;

final class ViewClickListener15
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener15(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick15(activity, view);
    }
}

/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick18 on every click.
 */
package chat.chipter.android;

final class ViewClickListener18
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener18(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick18(activity, view);
    }
}

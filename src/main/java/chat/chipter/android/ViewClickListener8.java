/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick8 on every click.
 */
package chat.chipter.android;

final class ViewClickListener8
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener8(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick8(activity, view);
    }
}

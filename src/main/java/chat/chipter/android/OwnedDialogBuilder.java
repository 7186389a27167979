/*
 * Builds AlertDialogs in the dark or light dialog theme that register with their MainActivity and
 * drop clicks once their screen is no longer current. The constructor snapshots a PickerBinding
 * and the guest auth and navigation identities; each listener passed to the button and item
 * setters is wrapped so that it runs only while valid() holds.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class OwnedDialogBuilder extends AlertDialog.Builder {
    private final MainActivity host;
    private final boolean guest;
    private final PickerBinding binding;
    private final long guestAuth;
    private final long guestScreen;

    OwnedDialogBuilder(MainActivity host) { this(host, false); }

    OwnedDialogBuilder(MainActivity host, boolean guest) {
        super(host, Ui.dark() ? R.style.ChipterDialogTheme_Dark : R.style.ChipterDialogTheme_Light);
        this.host = host;
        binding = new PickerBinding(host);
        // Guest mode applies only when the builder is created without a session; a guest dialog
        // requested while signed in behaves like a normal one.
        this.guest = guest && !host.api.hasSession();
        guestAuth = host.api.authIdentity();
        guestScreen = host.navigationIdentity();
    }
    /**
     * A click passes when the activity is in the foreground and either the binding is still valid,
     * or this is a guest dialog with no session and unchanged auth and navigation identities.
     * Example: a user who signs in while a guest dialog is open sets hasSession to true, so only
     * the binding path remains.
     */
    private boolean valid() {
        return host.isForeground() && (binding.valid(host)
            || (guest && !host.api.hasSession() && guestAuth == host.api.authIdentity() && guestScreen == host.navigationIdentity()));
    }
    private DialogInterface.OnClickListener guard(DialogInterface.OnClickListener listener) {
        // A null listener is passed through unchanged rather than wrapped.
        if (listener == null) return null;
        return (dialog, which) -> { if (valid()) listener.onClick(dialog, which); };
    }
    @Override public AlertDialog create() {
        // Each dialog made by create is handed to host.trackDialog before it is returned.
        AlertDialog dialog = super.create();
        host.trackDialog(dialog);
        return dialog;
    }
    @Override public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(text, guard(listener));
    }
    @Override public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(text, guard(listener));
    }
    @Override public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNeutralButton(text, guard(listener));
    }
    @Override public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        return super.setItems(items, guard(listener));
    }
    @Override public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checked, DialogInterface.OnClickListener listener) {
        return super.setSingleChoiceItems(items, checked, guard(listener));
    }
    @Override public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) {
        // Same guard as the other setters, applied by hand because the multi-choice callback takes
        // three arguments and guard cannot wrap it.
        if (listener == null) return super.setMultiChoiceItems(items, checked, null);
        return super.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> { if (valid()) listener.onClick(dialog, which, isChecked); });
    }
}

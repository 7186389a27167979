/*
 * Snapshots the account id, auth identity and navigation identity at pick time. valid holds only
 * while a session exists, the account id is positive and all three values still match.
 */
package chat.chipter.android;

final class PickerBinding {
    private final long account;
    private final long auth;
    private final long screen;

    PickerBinding(MainActivity host) {
        account = host.api.accountId();
        auth = host.api.authIdentity();
        screen = host.navigationIdentity();
    }

    boolean valid(MainActivity host) {
        return account > 0 && host.api.hasSession() && account == host.api.accountId()
                && auth == host.api.authIdentity() && screen == host.navigationIdentity();
    }
}

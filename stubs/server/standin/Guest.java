// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// the public pages a guest reads. Their state lives here, in static fields.
package standin;

final class Guest {
    static void register(Router router) {
    }
}

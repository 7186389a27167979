// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// the legacy form methods of /api/v2/method/. Their state lives here, in static fields.
package standin;

final class Methods {
    static void register(Router router) {
    }
}

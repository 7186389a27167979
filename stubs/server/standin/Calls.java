// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// calls, /account/callApi except op=events (Events). Their state lives here, in static fields.
package standin;

final class Calls {
    static void register(Router router) {
    }
}

// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// channels. Their state lives here, in static fields.
package standin;

final class Channels {
    static void register(Router router) {
    }
}

// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// feed, posts and people. Their state lives here, in static fields.
package standin;

final class Social {
    static void register(Router router) {
    }
}

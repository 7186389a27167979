// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// the post studio, video uploads and pulse. Their state lives here, in static fields.
package standin;

final class Studio {
    static void register(Router router) {
    }
}

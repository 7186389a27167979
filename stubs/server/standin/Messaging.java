// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// direct and group chats. Their state lives here, in static fields.
package standin;

final class Messaging {
    static void register(Router router) {
    }
}

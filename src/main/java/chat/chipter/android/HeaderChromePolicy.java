/*
 * Returns false for top-level screens, recognised either by a native: route or by a title and
 * route pair, and true otherwise, meaning a contextual header is needed.
 */
package chat.chipter.android;

/** Решает, нужен ли контекстный заголовок для пары заголовка и маршрута. */
final class HeaderChromePolicy {
    private HeaderChromePolicy () {}

    static boolean contextual (String title, String route, long ownProfile) {

        if (route != null && route.startsWith("native:")) {
            // Removes the 7-character native: prefix, so native:feed:x becomes feed:x.
            String nativeRoute = route.substring(7);
            if (nativeRoute.startsWith("feed:") || nativeRoute.equals("channels")
                    || nativeRoute.equals("groups") || nativeRoute.startsWith("pulse:")
                    || nativeRoute.equals("profile:" + ownProfile)) {
                return false;
            }
        }
        if ("Чати".equals(title) || "Групи".equals(title)) return false;
        // A null route is treated as empty text, so it matches none of the route checks below.
        String current = route == null ? "" : route;
        if ("Канали".equals(title) && current.startsWith("channels:")) return false;
        if ("Стрічка".equals(title)
                && ("feed:discover".equals(current) || "feed:following".equals(current))) {
            return false;
        }
        // The user's own profile tabs count as top-level only when ownProfile is positive; with
        // ownProfile 42, the route profile:42:photos returns false.
        if ("Профіль".equals(title) && ownProfile > 0) {
            String prefix = "profile:" + ownProfile + ":";
            for (String part : new String[]{"posts", "photos", "videos"}) {
                if ((prefix + part).equals(current)) return false;
            }
        }
        return true;
    }
}

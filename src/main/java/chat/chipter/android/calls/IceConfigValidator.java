/*
 * Checks a server's ICE configuration response and turns it into WebRTC IceServer entries.
 * validate first reads the two timestamps through integer and checks freshness and lifetime
 * against the caller's clock. It then walks every server and URL, testing each against URL, HOST
 * and the scheme-specific port and transport rules. Any failed check throws Exception("ice"), so
 * callers get either the full list or nothing.
 */
package chat.chipter.android.calls;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class IceConfigValidator {
    /**
     * Captures the scheme, a lowercase host, a port of one to five digits without a leading zero,
     * and an optional udp or tcp transport; uppercase letters or any other query text fail the
     * match.
     */
    private static final Pattern URL = Pattern.compile("^(turn|turns|stun):([a-z0-9](?:[a-z0-9.-]*[a-z0-9])?):([1-9][0-9]{0,4})(?:\\?transport=(udp|tcp))?$");
    /**
     * Accepts only hosts made of one or more labels of 1 to 63 characters, each starting and
     * ending with a letter or digit, directly before the fixed domain suffix.
     */
    private static final Pattern HOST = Pattern.compile("^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+chipter\\.chat$");

    private IceConfigValidator() {}

    // Reads a whole number that is exactly representable as a JSON (double) value.
    private static long integer(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Number)) throw new Exception("ice");
        Number number = (Number) value;
        double decimal = number.doubleValue();
        long integer = number.longValue();
        // For example, 1.5 gives a longValue of 1, which differs from 1.5 and is rejected, as is
        // any magnitude past 2^53 - 1.
        if (!Double.isFinite(decimal) || decimal != integer || Math.abs(decimal) > 9_007_199_254_740_991d) throw new Exception("ice");
        return integer;
    }

    public static List<PeerConnection.IceServer> validate(JSONObject body, long authenticatedAt, long nowSeconds) throws Exception {
        // For instance, an issuedAt equal to now and an expires of now plus 4000 pass, since both
        // the lifetime and the remaining time are 4000.
        long issuedAt = integer(body, "issuedAt");
        long expires = integer(body, "expires");
        // Issued at most a minute ahead of now, with a lifetime of roughly 65 to 70 minutes.
        if (!body.optBoolean("ok") || authenticatedAt <= 0 || issuedAt > nowSeconds + 60 ||
                expires - issuedAt < 3_900 || expires - issuedAt > 4_200 || expires - nowSeconds < 3_660 ||
                expires - nowSeconds > 4_260) throw new Exception("ice");
        JSONArray servers = body.getJSONArray("iceServers");
        // Between one and four servers are allowed, each with one to eight URLs.
        if (servers.length() < 1 || servers.length() > 4) throw new Exception("ice");
        ArrayList<PeerConnection.IceServer> result = new ArrayList<>();
        for (int serverIndex = 0; serverIndex < servers.length(); serverIndex++) {
            JSONArray urlArray = servers.getJSONObject(serverIndex).getJSONArray("urls");
            if (urlArray.length() < 1 || urlArray.length() > 8) throw new Exception("ice");
            ArrayList<String> urls = new ArrayList<>();
            for (int urlIndex = 0; urlIndex < urlArray.length(); urlIndex++) {
                String raw = urlArray.getString(urlIndex);
                Matcher parsed = URL.matcher(raw);
                if (raw.length() > 255 || !parsed.matches()) throw new Exception("ice");
                String scheme = parsed.group(1), host = parsed.group(2), port = parsed.group(3), transport = parsed.group(4);
                // STUN takes no transport; TURN needs one, on its standard port, and TURNS only over TCP.
                if (host.length() > 253 || host.contains("..") || !HOST.matcher(host).matches() || Integer.parseInt(port) > 65535 ||
                        (scheme.equals("stun") && transport != null) ||
                        (!scheme.equals("stun")
                                && (transport == null || scheme.equals("turn") && !port.equals("3478") || scheme.equals("turns")
                                && (!port.equals("5349") || !"tcp".equals(transport))))) throw new Exception("ice");
                urls.add(raw);
            }
            // Username and credential come from the server entry, empty when absent.
            result.add(PeerConnection.IceServer.builder(urls)
                    .setUsername(servers.getJSONObject(serverIndex).optString("username"))
                    .setPassword(servers.getJSONObject(serverIndex).optString("credential"))
                    .createIceServer());
        }
        // Entries keep the order of iceServers in the body.
        return result;
    }
}

/*
 * Checks the sign-in and sign-up form fields and builds the request parameters. It also picks the
 * endpoint path and checks the account data in the server's reply. Invalid input throws
 * IllegalArgumentException, and for bad form fields the message is shown to the user.
 */
package chat.chipter.android;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthProtocol {
    static Map<String, String> fields(boolean signUp, String name, String username, String email, String password,
                                      String confirm, boolean accepted) {
        // The username is trimmed but the password is not, so spaces in a password are kept.
        String login = username.trim();
        if (login.isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Введи логін і пароль.");
        if (signUp) {
            name = name.trim(); email = email.trim();
            if (name.isEmpty() || name.codePointCount(0, name.length()) > 80 || name.matches("(?s).*[\\x00-\\x1f<>].*"))
                throw new IllegalArgumentException("Ім’я: від 1 до 80 символів, без розмітки.");
            // A letter followed by 4 to 24 letters, digits or underscores gives a total length of
            // 5 to 25.
            if (!login.matches("[A-Za-z][A-Za-z0-9_]{4,24}"))
                throw new IllegalArgumentException("Логін: 5–25 латинських літер, цифр або _, перша — літера.");
            if (email.getBytes(StandardCharsets.UTF_8).length > 64 || !email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
                throw new IllegalArgumentException("Вкажи коректну email-адресу, до 64 байтів.");
            // The length is counted in code points and must be at least 12, while the UTF-8 size
            // is capped at 72 bytes. For example, 12 Cyrillic letters take 24 bytes and pass.
            if (password.codePointCount(0, password.length()) < 12
                    || password.getBytes(StandardCharsets.UTF_8).length > 72 || password.indexOf(0) >= 0)
                throw new IllegalArgumentException("Пароль: від 12 символів, не більше 72 байтів.");
            if (!password.equals(confirm)) throw new IllegalArgumentException("Паролі не збігаються.");
            if (!accepted) throw new IllegalArgumentException("Підтвердь ознайомлення з умовами й політикою конфіденційності.");
        }
        // LinkedHashMap keeps the parameters in the order they are put in, and the sign-up fields
        // come last.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("clientId", "1"); out.put("appType", "2"); out.put("username", login);
        out.put("password", password); out.put("fcm_regId", ""); out.put("lang", "uk");
        if (signUp) { out.put("fullname", name); out.put("email", email); out.put("language", "uk"); }
        return out;
    }

    static String endpoint(boolean signUp) {
        return "/api/v2/method/account." + (signUp ? "signUp" : "signIn");
    }

    /**
     * Needs a positive accountId, a 32-character lowercase hex token, and exactly one account
     * entry whose id matches and whose state is 0.
     */
    static JSONArray account(JSONObject response) throws Exception {
        long userId = response.optLong("accountId", 0);
        String token = response.optString("accessToken", "");
        JSONArray accounts = response.optJSONArray("account");
        if (userId <= 0 || !token.matches("[a-f0-9]{32}") || accounts == null || accounts.length() != 1
                || accounts.getJSONObject(0).optLong("id", 0) != userId || accounts.getJSONObject(0).optInt("state", -1) != 0) {
            throw new IllegalArgumentException("Invalid account session");
        }
        return accounts;
    }
}

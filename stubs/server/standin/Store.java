// Part of the stand-in for the app's server, which can't be had (README, stubs/): the shared
// in-memory state (accounts, API tokens, cookie sessions, e-mail codes). Each area keeps its own
// state in its own file; all of it is read and changed under Router.LOCK.
package standin;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Store {
    static final class Account {
        final long id;
        final long created = now();
        String fullname;
        String username;
        String email;
        String password;
        String photo = "";
        String cover = "";
        String bio = "";
        boolean verified;

        Account(long id) {
            this.id = id;
        }

        /** The profile object that op=profile and lists of people show. */
        Map<String, Object> profile() {
            return Json.obj("id", id, "name", fullname, "login", username, "photo", photo,
                    "cover", cover, "bio", bio);
        }
    }

    /** A cookie session of the HTML sign-in flow; account is 0 until sign-in or sign-up. */
    static final class Session {
        final String id = hex(16);
        final String csrf = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
        long account;
        String token = "";
    }

    /** An e-mail code waiting for its account; times in seconds. */
    static final class Code {
        final String value = String.format("%06d", RANDOM.nextInt(1_000_000));
        final long expires = now() + 1800;
        final long resend = now() + 60;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    static final Map<Long, Account> accounts = new LinkedHashMap<>();
    /** API token (32 lowercase hex) → account id. */
    static final Map<String, Long> tokens = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    /** Account id → its pending e-mail code. */
    static final Map<Long, Code> codes = new HashMap<>();

    /** By login or e-mail, ignoring case; null when none. */
    static Account account(String login) {
        for (Account account : accounts.values()) {
            if (account.username.equalsIgnoreCase(login) || account.email.equalsIgnoreCase(login)) return account;
        }
        return null;
    }

    static Account create(String fullname, String username, String email, String password) {
        Account account = new Account(accounts.size() + 1);
        account.fullname = fullname;
        account.username = username;
        account.email = email;
        account.password = password;
        accounts.put(account.id, account);
        return account;
    }

    static String mint(long account) {
        String token = hex(16);
        tokens.put(token, account);
        return token;
    }

    /** Open event streams of the token then answer expired. */
    static void revoke(String token) {
        synchronized (Router.LOCK) {
            tokens.remove(token);
            Router.LOCK.notifyAll();
        }
    }

    /** Seconds. */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String hex(int length) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes(length)) out.append(String.format("%02x", value));
        return out.toString();
    }

    private static byte[] bytes(int length) {
        byte[] value = new byte[length];
        RANDOM.nextBytes(value);
        return value;
    }
}

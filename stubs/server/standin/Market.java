// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// the market. /account/circleApi (listings and their photos, the invite circle, collectible cases,
// their exchange and the VERBA wallet) and /account/communityApi (polls and the description and
// rules of a group or channel). Their state lives here, in static fields.
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Market {
    private static final int PAGE = 20;
    private static final int PHOTO_LIMIT = 24 << 20;
    /** VERBA the welcome case brings; VERBA is a community currency, never bought for money. */
    private static final long WELCOME_VERBA = 100;
    private static final List<String> KINDS = Arrays.asList("physical", "digital");
    private static final List<String> CONDITIONS = Arrays.asList("new", "used", "na");
    private static final List<String> STATES = Arrays.asList("available", "reserved", "sold", "archived");
    /** What a case may hold. */
    private static final List<Map<String, Object>> POOL = List.of(
            Json.obj("key", "signal", "color", "#14ddb5", "name", "Сигнал", "rarity", "common"),
            Json.obj("key", "spark", "color", "#f5a623", "name", "Іскра", "rarity", "uncommon"),
            Json.obj("key", "vector", "color", "#4a90e2", "name", "Вектор", "rarity", "rare"),
            Json.obj("key", "phantom", "color", "#9b59b6", "name", "Фантом", "rarity", "epic"),
            Json.obj("key", "origin", "color", "#e74c3c", "name", "Origin", "rarity", "legendary"));
    /** Bits of Community.rights. */
    static final int VOTE = 1, CREATE = 2, MANAGE = 4;

    /** A group or channel as communityApi sees it; Messaging puts "group" and Channels "channel" in SCOPES. */
    interface Community {
        /** Its name, null when there is none of that id. */
        String name(long id);

        /** VOTE, CREATE and MANAGE bits of the account there; 0 for an outsider. */
        int rights(long id, long account);

        /** Its pinned texts, as {body}. */
        default List<Object> pins(long id) {
            return new ArrayList<>();
        }
    }

    static final Map<String, Community> SCOPES = new HashMap<>();

    static final class Listing {
        final long id = ++ids;
        final long owner;
        String title, body, city, externalUrl, kind, condition, state = "available";
        long priceMinor;
        int version = 1;
        List<Photo> photos;
        final Set<Long> favourites = new HashSet<>();

        Listing(long owner) {
            this.owner = owner;
        }
    }

    static final class Photo {
        final long id = ++ids;
        final long owner;
        final String mime;
        final byte[] data;

        Photo(long owner, String mime, byte[] data) {
            this.owner = owner;
            this.mime = mime;
            this.data = data;
        }

        Map<String, Object> json() {
            String url = "/account/circleApi?op=photo&id=" + id;
            return Json.obj("id", id, "url", url, "thumb", url);
        }
    }

    /** A collectible case; item is null until it is opened. */
    static final class Case {
        final long id = ++ids;
        long owner;
        Map<String, Object> item;
        Sale sale;

        Case(long owner) {
            this.owner = owner;
        }
    }

    static final class Sale {
        final long id = ++ids;
        final Case asset;
        final long price;

        Sale(Case asset, long price) {
            this.asset = asset;
            this.price = price;
        }
    }

    static final class Circle {
        String code;
        boolean welcomeClaimed, statusShown;
    }

    static final class Poll {
        final long id = ++ids;
        final String scope;
        final long target, author;
        final String question;
        final List<Object> options;
        /** Voter → option index. */
        final Map<Long, Integer> votes = new HashMap<>();
        boolean closed;
        int version = 1;

        Poll(String scope, long target, long author, String question, List<Object> options) {
            this.scope = scope;
            this.target = target;
            this.author = author;
            this.question = question;
            this.options = options;
        }
    }

    static final class Profile {
        String description = "", rules = "";
        int version = 1;
    }

    private static long ids;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Oldest first. */
    private static final List<Listing> listings = new ArrayList<>();
    private static final Map<Long, Photo> photos = new HashMap<>();
    private static final Map<Long, Case> cases = new LinkedHashMap<>();
    private static final Map<Long, Sale> sales = new LinkedHashMap<>();
    private static final Map<Long, Circle> circles = new HashMap<>();
    /** Account → the case shown on its profile. */
    private static final Map<Long, Case> equipped = new HashMap<>();
    private static final Map<Long, Long> balances = new HashMap<>();
    /** Account → its wallet rows, oldest first. */
    private static final Map<Long, List<Object>> history = new HashMap<>();
    private static final Map<Long, Poll> polls = new LinkedHashMap<>();
    /** Group id → its description and rules. */
    private static final Map<Long, Profile> profiles = new HashMap<>();
    /** "op:account:nonce" → the reply the first request got. */
    private static final Map<String, Map<String, Object>> nonces = new HashMap<>();

    static void register(Router router) {
        String api = "/account/circleApi", community = "/account/communityApi";
        router.on(api, "directory", Market::directory);
        router.on(api, "listing", Market::listing);
        router.on(api, "favorite", Market::favourite);
        router.on(api, "state", Market::state);
        router.on(api, "upload", Market::upload);
        router.on(api, "photo", Market::photo);
        router.on(api, "publish", request -> save(request, true));
        router.on(api, "edit", request -> save(request, false));
        router.on(api, "me", Market::me);
        router.on(api, "refresh", Market::refresh);
        router.on(api, "claim", Market::claim);
        router.on(api, "status", Market::status);
        router.on(api, "inventory", Market::inventory);
        router.on(api, "open", Market::open);
        router.on(api, "equip", Market::equip);
        router.on(api, "sellAsset", Market::sell);
        router.on(api, "cancelSale", Market::cancelSale);
        router.on(api, "exchange", Market::exchange);
        router.on(api, "buyAsset", Market::buy);
        router.on(api, "wallet", Market::wallet);
        router.on(community, "info", Market::info);
        router.on(community, "vote", Market::vote);
        router.on(community, "close", Market::close);
        router.on(community, "create", Market::createPoll);
        router.on(community, "profile", Market::profile);
    }

    /** The item the account shows on its profile (A3 collection), null when none. */
    static Map<String, Object> collection(long account) {
        Case shown = equipped.get(account);
        return shown == null ? null : Json.obj("item", shown.item);
    }

    /** A group's description (G19), "" until one is saved. */
    static String description(long group) {
        return profiles.getOrDefault(group, new Profile()).description;
    }

    // ── Listings ────────────────────────────────────────────────────────────────

    /** all: available listings of the kind; favorites: those the caller keeps; mine: the caller's in any state. */
    private static Response directory(Request request) {
        long me = request.account().id;
        String mode = request.param("mode"), query = request.param("query").trim().toLowerCase(Locale.ROOT);
        long before = request.number("before"), next = 0;
        List<Object> rows = new ArrayList<>();
        for (int i = listings.size() - 1; i >= 0; i--) {
            Listing listing = listings.get(i);
            boolean shown = mode.equals("mine") ? listing.owner == me
                    : mode.equals("favorites") ? listing.favourites.contains(me) : listing.state.equals("available");
            if (!shown || !listing.kind.equals(request.param("kind")) || before > 0 && listing.id >= before
                    || !(listing.title + "\n" + listing.body).toLowerCase(Locale.ROOT).contains(query)) continue;
            if (rows.size() == PAGE) {
                next = Json.lng(((Map<?, ?>) rows.get(PAGE - 1)).get("id"));
                break;
            }
            List<Object> shots = new ArrayList<>();
            for (Photo photo : listing.photos) shots.add(photo.json());
            rows.add(Json.obj("id", listing.id, "title", listing.title, "priceMinor", listing.priceMinor, "city", listing.city,
                    "login", Store.accounts.get(listing.owner).username, "photos", shots));
        }
        return Response.json(Json.obj("listings", rows, "next", next));
    }

    private static Response listing(Request request) {
        long me = request.account().id;
        Listing listing = find(request.number("id"));
        List<Object> shots = new ArrayList<>();
        for (Photo photo : listing.photos) shots.add(photo.json());
        return Response.json(Json.obj("listing", Json.obj("id", listing.id, "owner", listing.owner,
                "login", Store.accounts.get(listing.owner).username, "title", listing.title, "body", listing.body,
                "priceMinor", listing.priceMinor, "city", listing.city, "externalUrl", listing.externalUrl,
                "kind", listing.kind, "condition", listing.condition, "photos", shots,
                "favorite", listing.favourites.contains(me), "mine", listing.owner == me,
                "canContact", listing.owner != me && Social.mayMessage(me, listing.owner),
                "version", (long) listing.version, "state", listing.state)));
    }

    private static Response favourite(Request request) {
        long me = request.account().id;
        Listing listing = find(Json.lng(request.json().get("id")));
        if (Boolean.TRUE.equals(request.json().get("enabled"))) listing.favourites.add(me);
        else listing.favourites.remove(me);
        return Response.json(Json.obj("ok", true));
    }

    /** The owner, at the version read. */
    private static Response state(Request request) {
        Map<String, Object> body = request.json();
        Listing listing = own(request.account().id, body);
        String state = Json.str(body.get("state"));
        if (!STATES.contains(state)) throw Response.fail(400, "bad_state");
        listing.state = state;
        listing.version++;
        return Response.json(Json.obj("ok", true));
    }

    /** A JPEG or PNG of up to 24 MiB in part photo, kept for a listing of the same account. */
    private static Response upload(Request request) {
        long me = request.account().id;
        Request.Part part = request.part("photo");
        if (part == null || part.data.length == 0 || part.data.length > PHOTO_LIMIT
                || !Arrays.asList("image/jpeg", "image/png").contains(part.type)) throw Response.fail(400, "bad_photo");
        Photo photo = new Photo(me, part.type, part.data);
        photos.put(photo.id, photo);
        return Response.json(Json.obj("photo", photo.json()));
    }

    private static Response photo(Request request) {
        Photo photo = photos.get(request.number("id"));
        if (photo == null) throw Response.fail(404, "not_found");
        return new Response(200, photo.mime, photo.data);
    }

    /** publish (a nonce already used returns its listing again) or edit (the owner, at the version read). */
    private static Response save(Request request, boolean publish) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        String key = "publish:" + me + ":" + Json.str(body.get("nonce"));
        if (publish && !Json.str(body.get("nonce")).matches("[a-f0-9]{32}")) throw Response.fail(400, "bad_nonce");
        if (publish && nonces.containsKey(key)) return Response.json(nonces.get(key));
        String title = Json.str(body.get("title")).trim(), url = Json.str(body.get("externalUrl")).trim();
        Object price = body.get("priceMinor");
        List<?> ids = body.get("photos") instanceof List ? (List<?>) body.get("photos") : List.of();
        List<Photo> chosen = new ArrayList<>();
        for (Object id : ids) {
            Photo photo = photos.get(Json.lng(id));
            if (photo == null || photo.owner != me) throw Response.fail(400, "bad_photo");
            chosen.add(photo);
        }
        if (title.isEmpty() || !(price instanceof Long) || (Long) price < 0 || chosen.size() > 8
                || !url.isEmpty() && !url.matches("(?i)https?://\\S+") || !KINDS.contains(Json.str(body.get("kind")))
                || !CONDITIONS.contains(Json.str(body.get("condition")))) throw Response.fail(400, "bad_listing");
        Listing listing = publish ? new Listing(me) : own(me, body);
        listing.title = title;
        listing.body = Json.str(body.get("body"));
        listing.priceMinor = (Long) price;
        listing.city = Json.str(body.get("city")).trim();
        listing.externalUrl = url;
        listing.kind = Json.str(body.get("kind"));
        listing.condition = Json.str(body.get("condition"));
        listing.photos = chosen;
        Map<String, Object> reply = Json.obj("listing", Json.obj("id", listing.id));
        if (publish) {
            listings.add(listing);
            nonces.put(key, reply);
        } else {
            listing.version++;
        }
        return Response.json(reply);
    }

    private static Listing find(long id) {
        for (Listing listing : listings) if (listing.id == id) return listing;
        throw Response.fail(404, "not_found");
    }

    /** The body's listing, when the account owns it and the body's version is its current one. */
    private static Listing own(long me, Map<String, Object> body) {
        Listing listing = find(Json.lng(body.get("id")));
        if (listing.owner != me) throw Response.fail(403, "not_owner");
        if (Json.lng(body.get("version")) != listing.version) throw Response.fail(409, "stale");
        return listing;
    }

    // ── Invite circle ───────────────────────────────────────────────────────────

    /** Nobody joins a circle here (no sign-up carries an invite code), so no friend counts yet and no status. */
    private static Response me(Request request) {
        Circle circle = circle(request.account().id);
        return Response.json(Json.obj("status", null, "qualified", 0L, "pending", 0L, "code", circle.code,
                "welcomeClaimed", circle.welcomeClaimed));
    }

    /** Makes the invite code when there is none. */
    private static Response refresh(Request request) {
        Circle circle = circle(request.account().id);
        if (circle.code == null) circle.code = Store.hex(8);
        return Response.json(Json.obj("ok", true));
    }

    /** Once: an unopened case and the starting VERBA. */
    private static Response claim(Request request) {
        long me = request.account().id;
        Circle circle = circle(me);
        if (circle.welcomeClaimed) throw Response.fail(409, "claimed");
        circle.welcomeClaimed = true;
        Case welcome = new Case(me);
        cases.put(welcome.id, welcome);
        pay(me, WELCOME_VERBA);
        return Response.json(Json.obj("case", welcome.id));
    }

    private static Response status(Request request) {
        circle(request.account().id).statusShown = Boolean.TRUE.equals(request.json().get("enabled"));
        return Response.json(Json.obj("ok", true));
    }

    /** Whether the account shows its community level on its profile (op=status). */
    static boolean statusShown(long account) {
        return circle(account).statusShown;
    }

    private static Circle circle(long account) {
        return circles.computeIfAbsent(account, id -> new Circle());
    }

    // ── Collectibles ────────────────────────────────────────────────────────────

    private static Response inventory(Request request) {
        long me = request.account().id;
        List<Object> rows = new ArrayList<>();
        for (Case owned : cases.values()) {
            if (owned.owner != me) continue;
            rows.add(0, Json.obj("id", owned.id, "item", owned.item, "sale", owned.sale == null ? 0L : owned.sale.id,
                    "price", owned.sale == null ? 0L : owned.sale.price));
        }
        return Response.json(Json.obj("cases", rows));
    }

    /** A random item of the pool; the pool comes along for the reveal. */
    private static Response open(Request request) {
        Case owned = mine(request.account().id, request.json().get("case"));
        if (owned.item != null) throw Response.fail(409, "opened");
        owned.item = POOL.get(RANDOM.nextInt(POOL.size()));
        return Response.json(Json.obj("item", owned.item, "policy", Json.obj("items", POOL)));
    }

    private static Response equip(Request request) {
        long me = request.account().id;
        Case owned = mine(me, request.json().get("case"));
        if (owned.item == null || owned.sale != null) throw Response.fail(409, "not_equippable");
        equipped.put(me, owned);
        return Response.json(Json.obj("ok", true));
    }

    /** An opened item off sale, for a whole number of VERBA; a nonce already used returns its sale again. */
    private static Response sell(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        String key = "sell:" + me + ":" + Json.str(body.get("nonce"));
        if (!Json.str(body.get("nonce")).matches("[a-f0-9]{32}")) throw Response.fail(400, "bad_nonce");
        if (nonces.containsKey(key)) return Response.json(nonces.get(key));
        Case owned = mine(me, body.get("asset"));
        if (!(body.get("price") instanceof Long) || (Long) body.get("price") <= 0) throw Response.fail(400, "bad_price");
        if (owned.item == null || owned.sale != null) throw Response.fail(409, "not_for_sale");
        owned.sale = new Sale(owned, (Long) body.get("price"));
        sales.put(owned.sale.id, owned.sale);
        equipped.remove(me, owned);
        Map<String, Object> reply = Json.obj("sale", owned.sale.id);
        nonces.put(key, reply);
        return Response.json(reply);
    }

    private static Response cancelSale(Request request) {
        Sale sale = sales.get(Json.lng(request.json().get("sale")));
        if (sale == null) throw Response.fail(404, "not_found");
        if (sale.asset.owner != request.account().id) throw Response.fail(403, "not_owner");
        sales.remove(sale.id);
        sale.asset.sale = null;
        return Response.json(Json.obj("ok", true));
    }

    /** The caller's balance and every item on sale, newest first. */
    private static Response exchange(Request request) {
        long me = request.account().id;
        List<Object> rows = new ArrayList<>();
        for (Sale sale : sales.values()) {
            rows.add(0, Json.obj("id", sale.id, "item", sale.asset.item, "price", sale.price, "mine", sale.asset.owner == me));
        }
        return Response.json(Json.obj("wallet", Json.obj("balance", balances.getOrDefault(me, 0L)), "sales", rows));
    }

    /** At the price shown, from someone else, with VERBA enough: the item moves and the seller is paid. */
    private static Response buy(Request request) {
        long me = request.account().id;
        Sale sale = sales.get(Json.lng(request.json().get("sale")));
        if (sale == null || Json.lng(request.json().get("price")) != sale.price) throw Response.fail(409, "changed");
        if (sale.asset.owner == me) throw Response.fail(409, "own_sale");
        if (balances.getOrDefault(me, 0L) < sale.price) throw Response.fail(409, "balance");
        long seller = sale.asset.owner;
        sales.remove(sale.id);
        sale.asset.sale = null;
        sale.asset.owner = me;
        pay(me, -sale.price);
        pay(seller, sale.price);
        return Response.json(Json.obj("case", sale.asset.id));
    }

    private static Response wallet(Request request) {
        long me = request.account().id;
        List<Object> rows = new ArrayList<>(history.getOrDefault(me, List.of()));
        Collections.reverse(rows);
        return Response.json(Json.obj("wallet", Json.obj("balance", balances.getOrDefault(me, 0L), "history", rows)));
    }

    /** The account's case named by the value. */
    private static Case mine(long me, Object id) {
        Case owned = cases.get(Json.lng(id));
        if (owned == null || owned.owner != me) throw Response.fail(404, "not_found");
        return owned;
    }

    /** Adds delta to the account's balance, with a wallet row. */
    private static void pay(long account, long delta) {
        balances.merge(account, delta, Long::sum);
        history.computeIfAbsent(account, id -> new ArrayList<>()).add(Json.obj("delta", delta, "created_at", Store.now()));
    }

    // ── Communities ─────────────────────────────────────────────────────────────

    /** A group's or channel's polls, newest first, its pins, and a group's description and rules. */
    private static Response info(Request request) {
        long me = request.account().id, id = request.number("id");
        String scope = request.param("scope");
        int rights = rights(scope, id, me);
        List<Object> rows = new ArrayList<>();
        for (Poll poll : polls.values()) {
            if (!poll.scope.equals(scope) || poll.target != id) continue;
            List<Object> counts = new ArrayList<>();
            for (int i = 0; i < poll.options.size(); i++) {
                int option = i;
                counts.add(poll.votes.values().stream().filter(choice -> choice == option).count());
            }
            rows.add(0, Json.obj("id", poll.id, "question", poll.question, "options", poll.options, "counts", counts,
                    "mine", (long) poll.votes.getOrDefault(me, -1), "canVote", !poll.closed && (rights & VOTE) != 0,
                    "total", (long) poll.votes.size(), "closed", poll.closed,
                    "canClose", !poll.closed && (poll.author == me || (rights & MANAGE) != 0), "version", (long) poll.version));
        }
        Profile profile = profiles.getOrDefault(id, new Profile());
        return Response.json(Json.obj("name", SCOPES.get(scope).name(id),
                "profile", scope.equals("group") ? Json.obj("description", profile.description, "rules", profile.rules,
                        "version", (long) profile.version) : null,
                "canManage", (rights & MANAGE) != 0, "canCreate", (rights & CREATE) != 0,
                "pins", SCOPES.get(scope).pins(id), "polls", rows));
    }

    /** One vote a member; a new vote replaces the old. */
    private static Response vote(Request request) {
        long me = request.account().id;
        Poll poll = poll(request.json().get("poll"));
        long choice = Json.lng(request.json().get("choice"));
        if ((rights(poll.scope, poll.target, me) & VOTE) == 0) throw Response.fail(403, "forbidden");
        if (poll.closed) throw Response.fail(409, "closed");
        if (choice < 0 || choice >= poll.options.size()) throw Response.fail(400, "bad_choice");
        poll.votes.put(me, (int) choice);
        return Response.json(Json.obj("ok", true));
    }

    /** Its author or a manager, at the version read. */
    private static Response close(Request request) {
        long me = request.account().id;
        Poll poll = poll(request.json().get("poll"));
        if (poll.author != me && (rights(poll.scope, poll.target, me) & MANAGE) == 0) throw Response.fail(403, "forbidden");
        if (poll.closed || Json.lng(request.json().get("version")) != poll.version) throw Response.fail(409, "stale");
        poll.closed = true;
        poll.version++;
        return Response.json(Json.obj("ok", true));
    }

    /** A question and two or more options; a nonce already used returns its poll again. */
    private static Response createPoll(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        String scope = Json.str(body.get("scope")), question = Json.str(body.get("question")).trim();
        long id = Json.lng(body.get("id"));
        if ((rights(scope, id, me) & CREATE) == 0) throw Response.fail(403, "forbidden");
        String key = "poll:" + me + ":" + Json.str(body.get("nonce"));
        if (!Json.str(body.get("nonce")).matches("[a-f0-9]{32}")) throw Response.fail(400, "bad_nonce");
        if (nonces.containsKey(key)) return Response.json(nonces.get(key));
        List<Object> options = new ArrayList<>();
        for (Object option : body.get("options") instanceof List ? (List<?>) body.get("options") : List.of()) {
            if (!Json.str(option).trim().isEmpty()) options.add(Json.str(option).trim());
        }
        if (question.isEmpty() || options.size() < 2) throw Response.fail(400, "bad_poll");
        Poll poll = new Poll(scope, id, me, question, options);
        polls.put(poll.id, poll);
        Map<String, Object> reply = Json.obj("poll", Json.obj("id", poll.id));
        nonces.put(key, reply);
        return Response.json(reply);
    }

    /** A group's description and rules, by its managers at the version read. */
    private static Response profile(Request request) {
        Map<String, Object> body = request.json();
        long id = Json.lng(body.get("id"));
        if ((rights("group", id, request.account().id) & MANAGE) == 0) throw Response.fail(403, "forbidden");
        Profile profile = profiles.computeIfAbsent(id, key -> new Profile());
        if (Json.lng(body.get("version")) != profile.version) throw Response.fail(409, "stale");
        profile.description = Json.str(body.get("description"));
        profile.rules = Json.str(body.get("rules"));
        profile.version++;
        return Response.json(Json.obj("ok", true));
    }

    /** The account's rights in the group or channel; 404 when there is none, 403 for an outsider. */
    private static int rights(String scope, long id, long account) {
        Community community = SCOPES.get(scope);
        if (community == null || community.name(id) == null) throw Response.fail(404, "not_found");
        int rights = community.rights(id, account);
        if (rights == 0) throw Response.fail(403, "forbidden");
        return rights;
    }

    private static Poll poll(Object id) {
        Poll poll = polls.get(Json.lng(id));
        if (poll == null) throw Response.fail(404, "not_found");
        return poll;
    }
}

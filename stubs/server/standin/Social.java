// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// feed, posts and people (/account/nativeAppApi, updateApi, previewApi, socialApi), the profile
// photo and cover upload (account.uploadImg) and those images. Their state lives here, in static
// fields, for the other areas too: a post is made with post(author, body, formatting) and shown
// with post.card(viewer); reactions, comments, saves, follows and notices hang off it. A channel
// post (Channels.Post) is a Post too, with its channel's rules, so these endpoints serve it alike.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Social {
    static final int PAGE = 20;
    /** The reactions a post offers, code → symbol. */
    static final Map<String, Object> REACTIONS = Json.obj("heart", "❤", "laugh", "😂", "wow", "😮", "sad", "😢", "fire", "🔥");

    /** A user's post; media, videos50 and attachments hold the card's objects as they are shown. */
    static class Post {
        final long id = next();
        final long author;
        final long created = Store.now();
        String body;
        List<Object> formatting;
        final List<Object> media = new ArrayList<>();
        final List<Object> videos50 = new ArrayList<>();
        final List<Object> attachments = new ArrayList<>();
        String video = "";
        /** 64 lowercase hex, new on every edit. */
        String revision = Store.hex(32);
        /** Account → its reaction code. */
        final Map<Long, String> reactions = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();

        Post(long author) {
            this.author = author;
        }

        /** The POST object of the native screens, as the viewer sees it. */
        Map<String, Object> card(long viewer) {
            Store.Account account = Store.accounts.get(author);
            return Json.obj("source_type", "user_post", "id", id, "author", author, "name", account.fullname,
                    "photo", account.photo, "created", created, "body", body, "formatting", formatting,
                    "media", media, "videos50", videos50, "video", video, "attachments", attachments,
                    "reactionCount", (long) reactions.size(), "myReaction", reactions.get(viewer),
                    "reactionChoices", REACTIONS, "canReact", true, "commentCount", (long) comments.size(),
                    "saved", saved(viewer, id), "canEdit", author == viewer, "url", url());
        }

        /** The link a notice about it opens. */
        String url() {
            return "/" + Store.accounts.get(author).username + "/post/" + id;
        }

        /** Who hears of reactions and comments on it. */
        long owner() {
            return author;
        }

        /** The comments' policy for the viewer: the author may turn comments off for others. */
        Map<String, Object> policy(long viewer) {
            return Json.obj("canComment", author == viewer || Boolean.TRUE.equals(settings(author).get("allowComments")),
                    "canSubscribe", false);
        }

        /** discover: others' posts; following: the followed accounts'; latest: all. */
        boolean inFeed(String mode, long viewer) {
            return mode.equals("discover") ? author != viewer : !mode.equals("following") || following(viewer, author);
        }
    }

    static final class Comment {
        final long id = next();
        final long owner;
        final long created = Store.now();
        String body;

        Comment(long owner, String body) {
            this.owner = owner;
            this.body = body;
        }
    }

    /** A notification: kind comment, reaction, follow or friend, from actor, opening url. */
    static final class Notice {
        final long id = next();
        final long account;
        final long actor;
        final String kind;
        final String url;
        final long created = Store.now();
        boolean read;

        Notice(long account, long actor, String kind, String url) {
            this.account = account;
            this.actor = actor;
            this.kind = kind;
            this.url = url;
        }
    }

    /** from follows to; id orders the lists of people. */
    static final class Follow {
        final long id = next();
        final long from;
        final long to;

        Follow(long from, long to) {
            this.from = from;
            this.to = to;
        }
    }

    private static long ids;
    /** By id, oldest first. */
    static final Map<Long, Post> posts = new LinkedHashMap<>();
    /** Account → (post → save id), in save order. */
    static final Map<Long, Map<Long, Long>> saved = new HashMap<>();
    static final List<Follow> follows = new ArrayList<>();
    static final List<Notice> notices = new ArrayList<>();
    /** Account → its profile and privacy settings beyond Store.Account (see settings()). */
    static final Map<Long, Map<String, Object>> settings = new HashMap<>();
    /** "account:op:nonce" → the first reply, so a retry creates nothing. */
    static final Map<String, Response> once = new HashMap<>();
    /** Uploaded profile images: id → {mime, bytes}. */
    static final Map<Long, Object[]> images = new HashMap<>();

    static void register(Router router) {
        router.on("/account/nativeAppApi", "feed", Social::feed);
        router.on("/account/nativeAppApi", "profile", Social::profile);
        router.on("/account/nativeAppApi", "post", Social::item);
        router.on("/account/updateApi", "react", Social::react);
        router.on("/account/updateApi", "save", Social::save);
        router.on("/account/updateApi", "comments", Social::comments);
        router.on("/account/updateApi", "comment", Social::comment);
        router.on("/account/updateApi", "editComment", Social::editComment);
        router.on("/account/updateApi", "subscribe", Social::subscribe);
        router.on("/account/updateApi", "saved", Social::savedPosts);
        router.on("/account/updateApi", "notifications", Social::notifications);
        router.on("/account/updateApi", "seen", Social::seen);
        router.on("/account/updateApi", "metadata", Social::metadata);
        router.on("/account/previewApi", "postEditor", Social::postEditor);
        router.on("/account/previewApi", "postEdit", Social::postEdit);
        router.on("/account/previewApi", "postDelete", Social::postDelete);
        router.on("/account/previewApi", "profileSettings", Social::profileSettings);
        router.on("/account/previewApi", "privacySettings", Social::privacySettings);
        router.on("/account/socialApi", "follow", Social::follow);
        router.on("/account/socialApi", "people", Social::people);
        router.method("account.uploadImg", Social::uploadImage);
        router.on("/media/profile", Social::image);
    }

    static long next() {
        return ++ids;
    }

    /** A new post of the author's, first in every feed. */
    static Post post(Store.Account author, String body, List<Object> formatting) {
        Post post = new Post(author.id);
        post.body = body;
        post.formatting = formatting;
        posts.put(post.id, post);
        return post;
    }

    /** The post of that source (user_post, channel_post) and id if the viewer may read it, else null. */
    static Post visible(String source, long id, long viewer) {
        return "user_post".equals(source) ? posts.get(id) : "channel_post".equals(source) ? Channels.visible(id, viewer) : null;
    }

    /** visible(source, id, viewer), else 404. */
    static Post find(String source, long id, long viewer) {
        Post post = visible(source, id, viewer);
        if (post == null) throw Response.fail(404, "not_found");
        return post;
    }

    /** User and channel posts, oldest first: their ids come from one counter, next(). */
    static List<Post> timeline() {
        List<Post> all = new ArrayList<>(posts.values());
        for (Channels.Channel channel : Channels.channels.values()) all.addAll(channel.posts);
        all.sort(Comparator.comparingLong(post -> post.id));
        return all;
    }

    static boolean saved(long viewer, long post) {
        Map<Long, Long> mine = saved.get(viewer);
        return mine != null && mine.containsKey(post);
    }

    static boolean following(long from, long to) {
        for (Follow follow : follows) if (follow.from == from && follow.to == to) return true;
        return false;
    }

    /** {id, fullname, login, lowPhotoUrl}. */
    static Map<String, Object> person(Store.Account account) {
        return Json.obj("id", account.id, "fullname", account.fullname, "login", account.username, "lowPhotoUrl", account.photo);
    }

    /** The account's settings, defaults first: gender 0-2, month 0-11, year 0 = no birthday, privacy 0 all / 1 friends. */
    static Map<String, Object> settings(long account) {
        return settings.computeIfAbsent(account, key -> Json.obj("location", "", "facebook_page", "", "instagram_page", "",
                "gender", 0L, "year", 0L, "month", 0L, "day", 0L, "allowComments", true, "allowGalleryComments", true,
                "allowMessages", true, "allowShowMyInfo", 0L, "allowShowMyFriends", 0L, "allowShowMyGallery", 0L,
                "allowShowMyGifts", 0L));
    }

    static void notice(long account, Store.Account actor, String kind, String url) {
        if (account != actor.id) notices.add(new Notice(account, actor.id, kind, url));
    }

    // ── nativeAppApi ──

    /** The posts of the mode (Post.inFeed), user and channel posts newest first, the cursor a post id. */
    private static Response feed(Request request) {
        long viewer = request.account().id;
        String mode = request.param("mode");
        long cursor = request.number("cursor");
        List<Object> items = new ArrayList<>();
        long last = 0;
        List<Post> all = timeline();
        for (int i = all.size() - 1; i >= 0; i--) {
            Post post = all.get(i);
            if (cursor > 0 && post.id >= cursor || !post.inFeed(mode, viewer)) continue;
            if (items.size() == PAGE) return Response.json(Json.obj("items", items, "cursor", String.valueOf(last)));
            items.add(post.card(viewer));
            last = post.id;
        }
        return Response.json(Json.obj("items", items, "cursor", null));
    }

    /** The community levels, lowest first: the name and its needs in days since sign-up, followers, friends and active days. */
    private static final List<Object> LEVELS = Json.list(
            Json.obj("uk", "Новачок", "need", Json.list(0L, 0L, 0L, 0L)),
            Json.obj("uk", "Учасник", "need", Json.list(7L, 5L, 2L, 3L)),
            Json.obj("uk", "Активіст", "need", Json.list(30L, 25L, 10L, 15L)),
            Json.obj("uk", "Амбасадор", "need", Json.list(180L, 100L, 30L, 60L)));

    /** The user's "about me" (bio) only for those allowShowMyInfo lets see it; rank while the user shows it (Market.statusShown). */
    private static Response profile(Request request) {
        long viewer = request.account().id;
        Store.Account user = Store.accounts.get(request.number("user"));
        if (user == null) throw Response.fail(404, "not_found");
        long before = request.number("before");
        List<Object> items = new ArrayList<>();
        long last = 0, next = 0;
        List<Post> all = new ArrayList<>(posts.values());
        for (int i = all.size() - 1; i >= 0 && next == 0; i--) {
            Post post = all.get(i);
            if (post.author != user.id || before > 0 && post.id >= before) continue;
            if (items.size() == PAGE) {
                next = last;
            } else {
                items.add(post.card(viewer));
                last = post.id;
            }
        }
        Map<String, Object> shown = user.profile();
        if (!shown(user.id, "allowShowMyInfo", viewer)) shown.put("bio", "");
        return Response.json(Json.obj("profile", shown, "rank", Market.statusShown(user.id) ? rank(user) : null,
                "relation", Json.obj("following", following(viewer, user.id),
                "counts", Json.obj("followers", (long) relations(user.id, "followers").size(), "following",
                        (long) relations(user.id, "following").size(), "friends", (long) relations(user.id, "friends").size())),
                "posts", items, "next", next, "collection", Market.collection(user.id)));
    }

    /** The highest level whose needs the user meets (null when none) and the table; active days: days with a post or comment of theirs. */
    private static Map<String, Object> rank(Store.Account user) {
        List<Long> days = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.author == user.id) days.add(post.created / 86400);
            for (Comment comment : post.comments) if (comment.owner == user.id) days.add(comment.created / 86400);
        }
        long[] has = {(Store.now() - user.created) / 86400, relations(user.id, "followers").size(),
                relations(user.id, "friends").size(), days.stream().distinct().count()};
        Object level = null;
        for (Object candidate : LEVELS) {
            List<?> need = (List<?>) ((Map<?, ?>) candidate).get("need");
            boolean met = true;
            for (int i = 0; i < has.length; i++) met &= has[i] >= Json.lng(need.get(i));
            if (met) level = candidate;
        }
        return Json.obj("level", level, "levels", LEVELS);
    }

    /** 404 once deleted. */
    private static Response item(Request request) {
        long viewer = request.account().id;
        return Response.json(Json.obj("item", find(request.param("source"), request.number("post"), viewer).card(viewer)));
    }

    // ── updateApi ──

    /** Within the card's canReact (else 403) and reactionChoices (else 400). */
    private static Response react(Request request) {
        Store.Account viewer = request.account();
        Map<String, Object> body = request.json();
        Post post = find(Json.str(body.get("source")), Json.lng(body.get("post")), viewer.id);
        Map<String, Object> card = post.card(viewer.id);
        Object code = body.get("reaction");
        if (!Boolean.TRUE.equals(card.get("canReact"))) {
            throw Response.fail(403, "reactions_off");
        } else if (code == null) {
            post.reactions.remove(viewer.id);
        } else if (!((Map<?, ?>) card.get("reactionChoices")).containsKey(code)) {
            throw Response.fail(400, "bad_reaction");
        } else if (!code.equals(post.reactions.put(viewer.id, (String) code))) {
            notice(post.owner(), viewer, "reaction", post.url());
        }
        return Response.json(Json.obj("item", Json.obj("myReaction", post.reactions.get(viewer.id),
                "reactionChoices", card.get("reactionChoices"), "reactionCount", (long) post.reactions.size())));
    }

    private static Response save(Request request) {
        long viewer = request.account().id;
        Map<String, Object> body = request.json();
        Post post = find(Json.str(body.get("source")), Json.lng(body.get("post")), viewer);
        Map<Long, Long> mine = saved.computeIfAbsent(viewer, key -> new LinkedHashMap<>());
        if (!Boolean.TRUE.equals(body.get("active"))) mine.remove(post.id);
        else if (!mine.containsKey(post.id)) mine.put(post.id, next());
        return Response.json(Json.obj("ok", true, "saved", mine.containsKey(post.id)));
    }

    /** The newest page before the cursor (a comment id), oldest first; before > 0 names the older page. */
    private static Response comments(Request request) {
        long viewer = request.account().id;
        Post post = find(request.param("source"), request.number("post"), viewer);
        long before = request.number("before");
        List<Comment> page = new ArrayList<>();
        for (Comment comment : post.comments) if (before <= 0 || comment.id < before) page.add(comment);
        long older = page.size() > PAGE ? page.get(page.size() - PAGE).id : 0;
        List<Object> items = new ArrayList<>();
        for (Comment comment : page.subList(Math.max(0, page.size() - PAGE), page.size())) {
            Store.Account owner = Store.accounts.get(comment.owner);
            items.add(Json.obj("id", comment.id, "owner", comment.owner, "name", owner.fullname, "photo", owner.photo,
                    "created", comment.created, "body", comment.body));
        }
        return Response.json(Json.obj("comments", items, "before", older,
                "policy", post.policy(viewer)));
    }

    private static Response comment(Request request) {
        Store.Account viewer = request.account();
        Map<String, Object> body = request.json();
        String key = once(viewer, "comment", body);
        if (once.containsKey(key)) return once.get(key);
        Post post = find(Json.str(body.get("source")), Json.lng(body.get("post")), viewer.id);
        String text = commentBody(body);
        if (!Boolean.TRUE.equals(post.policy(viewer.id).get("canComment"))) throw Response.fail(403, "comments_off");
        Comment comment = new Comment(viewer.id, text);
        post.comments.add(comment);
        notice(post.owner(), viewer, "comment", post.url());
        Response reply = Response.json(Json.obj("ok", true, "comment", comment.id));
        once.put(key, reply);
        return reply;
    }

    /** The key of once for the body's nonce, 32 hex (else 400). */
    static String once(Store.Account account, String op, Map<String, Object> body) {
        String nonce = Json.str(body.get("nonce"));
        if (!nonce.matches("[a-f0-9]{32}")) throw Response.fail(400, "bad_nonce");
        return account.id + ":" + op + ":" + nonce;
    }

    /** Not blank, 800 characters at most, else 400. */
    private static String commentBody(Map<String, Object> body) {
        String text = Json.str(body.get("body"));
        if (text.trim().isEmpty() || text.length() > 800) throw Response.fail(400, "bad_body");
        return text;
    }

    /** Only over the text the editor loaded: expected is its sha256 hex, else 409. */
    private static Response editComment(Request request) {
        long viewer = request.account().id;
        Map<String, Object> body = request.json();
        Post post = find(Json.str(body.get("source")), Json.lng(body.get("post")), viewer);
        for (Comment comment : post.comments) {
            if (comment.id != Json.lng(body.get("comment"))) continue;
            if (comment.owner != viewer) throw Response.fail(403, "forbidden");
            if (!sha256(comment.body).equals(body.get("expected"))) throw Response.fail(409, "changed");
            comment.body = commentBody(body);
            return Response.json(Json.obj("ok", true));
        }
        throw Response.fail(404, "not_found");
    }

    /** The reader of a channel post subscribes to its channel (which it may read, so public or its own already). */
    private static Response subscribe(Request request) {
        long viewer = request.account().id;
        Channels.Post post = (Channels.Post) find("channel_post", Json.lng(request.json().get("post")), viewer);
        Channels.channels.get(post.channel).members.add(viewer);
        return Response.json(Json.obj("ok", true, "subscribed", true));
    }

    /** Last saved first, leaving out posts gone or out of sight; next is the save id to page before. */
    private static Response savedPosts(Request request) {
        long viewer = request.account().id;
        long before = request.number("before");
        List<Map.Entry<Long, Long>> all = new ArrayList<>(saved.getOrDefault(viewer, new LinkedHashMap<>()).entrySet());
        List<Object> items = new ArrayList<>();
        long next = 0;
        for (int i = all.size() - 1; i >= 0 && next == 0; i--) {
            if (before > 0 && all.get(i).getValue() >= before) continue;
            long id = all.get(i).getKey();
            Post post = posts.containsKey(id) ? posts.get(id) : Channels.visible(id, viewer);
            if (items.size() == PAGE) next = all.get(i + 1).getValue();
            else if (post != null) items.add(post.card(viewer));
        }
        return Response.json(Json.obj("items", items, "next", next));
    }

    /** The account's notices, newest first; the cursor and keys are notice ids. */
    private static Response notifications(Request request) {
        long viewer = request.account().id;
        long cursor = request.number("cursor");
        List<Object> events = new ArrayList<>();
        String next = null;
        for (int i = notices.size() - 1; i >= 0 && next == null; i--) {
            Notice notice = notices.get(i);
            if (notice.account != viewer || cursor > 0 && notice.id >= cursor) continue;
            if (events.size() == PAGE) {
                next = (String) ((Map<?, ?>) events.get(PAGE - 1)).get("key");
                break;
            }
            Store.Account actor = Store.accounts.get(notice.actor);
            events.add(Json.obj("key", String.valueOf(notice.id), "kind", notice.kind,
                    "actor", Json.obj("name", actor.fullname, "photo", actor.photo), "created", notice.created,
                    "url", notice.url, "read", notice.read));
        }
        return Response.json(Json.obj("events", events, "next", next));
    }

    private static Response seen(Request request) {
        long viewer = request.account().id;
        Object keys = request.json().get("keys");
        if (!(keys instanceof List)) throw Response.fail(400, "bad_keys");
        for (Notice notice : notices) if (notice.account == viewer && ((List<?>) keys).contains(String.valueOf(notice.id))) notice.read = true;
        return Response.json(Json.obj("ok", true));
    }

    /** Cards for the posts (user and channel posts) asked for that the caller may read; others are left out. */
    private static Response metadata(Request request) {
        long viewer = request.account().id;
        Object asked = request.json().get("items");
        List<Object> items = new ArrayList<>();
        if (asked instanceof List) for (Object item : (List<?>) asked) {
            if (!(item instanceof Map)) continue;
            Post post = visible(Json.str(((Map<?, ?>) item).get("source")), Json.lng(((Map<?, ?>) item).get("id")), viewer);
            if (post != null) items.add(post.card(viewer));
        }
        return Response.json(Json.obj("items", items));
    }

    // ── previewApi ──

    /** The caller's own post, else 403. */
    private static Post own(Request request, long id) {
        Post post = find("user_post", id, request.account().id);
        if (post.author != request.account().id) throw Response.fail(403, "forbidden");
        return post;
    }

    private static Response postEditor(Request request) {
        Post post = own(request, request.number("post"));
        return Response.json(Json.obj("post", post.id, "body", post.body, "formatting", post.formatting,
                "revision", post.revision, "formatRevision", post.revision, "limits", Json.obj("maxInputCharacters", 20000L)));
    }

    /** Saves over the current revision only (else 409) and issues a new one. */
    private static Response postEdit(Request request) {
        Map<String, Object> body = request.json();
        Post post = own(request, Json.lng(body.get("post")));
        String text = Json.str(body.get("body"));
        if (!post.revision.equals(body.get("revision"))) throw Response.fail(409, "stale_revision");
        if (text.trim().isEmpty() && post.media.isEmpty() && post.videos50.isEmpty() && post.attachments.isEmpty()
                || text.codePointCount(0, text.length()) > 20000) throw Response.fail(400, "bad_body");
        post.body = text;
        if (body.get("formatting") instanceof List) post.formatting = Json.list(((List<?>) body.get("formatting")).toArray());
        post.revision = Store.hex(32);
        return Response.json(Json.obj("ok", true, "revision", post.revision));
    }

    private static Response postDelete(Request request) {
        Post post = own(request, Json.lng(request.json().get("post")));
        posts.remove(post.id);
        for (Map<Long, Long> mine : saved.values()) mine.remove(post.id);
        return Response.json(Json.obj("ok", true));
    }

    /** The keys of settings() that profileSettings shows: three texts, gender, the birthday, three switches. */
    private static final List<String> PROFILE = List.of("location", "facebook_page", "instagram_page", "gender", "year",
            "month", "day", "allowComments", "allowGalleryComments", "allowMessages");

    /** GET the form's values; POST the changed ones (year, month and day together), all checked before any is kept. */
    private static Response profileSettings(Request request) {
        Store.Account account = request.account();
        Map<String, Object> mine = settings(account.id);
        if (request.method.equals("GET")) {
            Map<String, Object> values = Json.obj("fullname", account.fullname, "status", account.bio);
            for (String key : PROFILE) values.put(key, mine.get(key));
            values.put("photoUrl", account.photo);
            values.put("coverUrl", account.cover);
            return Response.json(Json.obj("profileSettings", values));
        }
        Map<String, Object> body = request.json();
        Map<String, Object> changed = new HashMap<>();
        for (String key : PROFILE.subList(0, 3)) if (body.containsKey(key)) changed.put(key, text(body.get(key), key.equals("location") ? 100 : 255, !key.equals("location")));
        for (String key : PROFILE.subList(7, 10)) {
            if (!body.containsKey(key)) continue;
            if (!(body.get(key) instanceof Boolean)) throw Response.fail(400, "bad_" + key);
            changed.put(key, body.get(key));
        }
        if (body.containsKey("gender")) {
            long gender = Json.lng(body.get("gender"));
            if (gender < 0 || gender > 2) throw Response.fail(400, "bad_gender");
            changed.put("gender", gender);
        }
        if (body.containsKey("year") || body.containsKey("month") || body.containsKey("day")) {
            long year = Json.lng(body.get("year")), month = Json.lng(body.get("month")), day = Json.lng(body.get("day"));
            try {
                LocalDate date = LocalDate.of((int) year, (int) month + 1, (int) day);
                if (year < 1915 || date.isAfter(LocalDate.now())) throw new IllegalArgumentException();
            } catch (RuntimeException bad) {
                throw Response.fail(400, "bad_date");
            }
            changed.put("year", year);
            changed.put("month", month);
            changed.put("day", day);
        }
        String fullname = body.containsKey("fullname") ? text(body.get("fullname"), 64, false).trim() : account.fullname;
        if (fullname.isEmpty()) throw Response.fail(400, "bad_fullname");
        String status = body.containsKey("status") ? text(body.get("status"), 400, false) : account.bio;
        account.fullname = fullname;
        account.bio = status;
        mine.putAll(changed);
        return Response.json(Json.obj("saved", true));
    }

    /** A string of at most max characters; a link is empty or https. */
    private static String text(Object value, int max, boolean link) {
        String text = Json.str(value);
        if (!(value instanceof String) || text.codePointCount(0, text.length()) > max
                || link && !text.isEmpty() && !text.startsWith("https://")) throw Response.fail(400, "bad_text");
        return text;
    }

    private static final List<String> PRIVACY = List.of("allowShowMyInfo", "allowShowMyFriends", "allowShowMyGallery", "allowShowMyGifts");

    /** Each value 0 (all) or 1 (mutual friends only). */
    private static Response privacySettings(Request request) {
        Map<String, Object> mine = settings(request.account().id);
        if (request.method.equals("GET")) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : PRIVACY) values.put(key, mine.get(key));
            return Response.json(Json.obj("privacySettings", values));
        }
        Map<String, Object> body = request.json();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            if (!PRIVACY.contains(entry.getKey()) || !(entry.getValue() instanceof Long) || Json.lng(entry.getValue()) > 1
                    || Json.lng(entry.getValue()) < 0) throw Response.fail(400, "bad_" + entry.getKey());
        }
        mine.putAll(body);
        return Response.json(Json.obj("saved", true));
    }

    // ── socialApi ──

    /** Follows or unfollows; the followed account hears of it, as a friend when it follows back. */
    private static Response follow(Request request) {
        Store.Account viewer = request.account();
        Map<String, Object> body = request.json();
        Store.Account user = Store.accounts.get(Json.lng(body.get("user")));
        if (user == null) throw Response.fail(404, "not_found");
        if (user.id == viewer.id) throw Response.fail(400, "self");
        boolean active = Boolean.TRUE.equals(body.get("active"));
        if (!active) {
            follows.removeIf(follow -> follow.from == viewer.id && follow.to == user.id);
        } else if (!following(viewer.id, user.id)) {
            follows.add(new Follow(viewer.id, user.id));
            notice(user.id, viewer, following(user.id, viewer.id) ? "friend" : "follow", "/?user=" + viewer.id);
        }
        return Response.json(Json.obj("ok", true, "following", active));
    }

    static boolean friends(long one, long other) {
        return following(one, other) && following(other, one);
    }

    /** Whether the user's privacy key (0 all, 1 mutual friends) lets the viewer see that part. */
    private static boolean shown(long user, String key, long viewer) {
        return viewer == user || Json.lng(settings(user).get(key)) == 0 || friends(viewer, user);
    }

    /** With allowMessages off, only the user's friends may message them. */
    static boolean mayMessage(long from, long to) {
        return Boolean.TRUE.equals(settings(to).get("allowMessages")) || friends(from, to);
    }

    /** The user's followers, followed accounts or friends (both ways), each with the id of the follow that orders it, newest first. */
    static List<long[]> relations(long user, String kind) {
        List<long[]> found = new ArrayList<>();
        for (Follow follow : follows) {
            if (kind.equals("followers") ? follow.to == user
                    : follow.from == user && (kind.equals("following") || following(follow.to, user))) {
                found.add(0, new long[]{kind.equals("followers") ? follow.from : follow.to, follow.id});
            }
        }
        return found;
    }

    /** A friends list kept to mutual friends is 403 for others. */
    private static Response people(Request request) {
        long viewer = request.account().id;
        long user = request.number("user");
        String kind = request.param("kind");
        if (Store.accounts.get(user) == null) throw Response.fail(404, "not_found");
        if (kind.equals("friends") && !shown(user, "allowShowMyFriends", viewer)) throw Response.fail(403, "private");
        long before = request.number("before");
        List<Object> page = new ArrayList<>();
        long next = 0;
        List<long[]> all = relations(user, kind);
        for (int i = 0; i < all.size() && next == 0; i++) {
            if (before > 0 && all.get(i)[1] >= before) continue;
            if (page.size() == PAGE) next = all.get(i - 1)[1];
            else page.add(person(Store.accounts.get(all.get(i)[0])));
        }
        return Response.json(Json.obj("people", page, "next", next));
    }

    // ── profile images ──

    /** imgType 0 photo, 1 cover; a JPEG, PNG or WebP of 5 MiB at most, else error_code 400. */
    private static Response uploadImage(Request request) {
        Store.Account account = request.formAccount();
        Request.Part file = request.part("file");
        String mime = file == null ? null : mime(file.data);
        if (mime == null || file.data.length > 5 << 20) return Response.methodError(400);
        long id = next();
        images.put(id, new Object[]{mime, file.data});
        String url = "/media/profile?id=" + id;
        boolean cover = "1".equals(request.form().get("imgType"));
        if (cover) account.cover = url;
        else account.photo = url;
        return Response.json(cover ? Json.obj("error", false, "normalCoverUrl", url, "originCoverUrl", url)
                : Json.obj("error", false, "normalPhotoUrl", url, "originPhotoUrl", url));
    }

    /** The type the bytes begin with, null when none of the three. */
    static String mime(byte[] data) {
        String head = new String(data, 0, Math.min(12, data.length), StandardCharsets.ISO_8859_1);
        return head.startsWith("\u0089PNG") ? "image/png" : head.startsWith("\u00ff\u00d8\u00ff") ? "image/jpeg"
                : head.startsWith("RIFF") && head.startsWith("WEBP", 8) ? "image/webp" : null;
    }

    private static Response image(Request request) {
        Object[] image = images.get(request.number("id"));
        if (image == null) throw Response.fail(404, "not_found");
        return new Response(200, (String) image[0], (byte[]) image[1]);
    }

    static String sha256(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", value & 255));
            }
            return out.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

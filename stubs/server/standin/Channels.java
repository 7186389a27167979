// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// channels. /channelApi (directory, history, posts, members, invites, uploads and their files),
// /account/channelPlusApi (the signed-in directory, favourites, reports),
// /account/channelStudioApi (rules and search in a channel). Their state lives here, in static fields.
// A channel post is a Social.Post with its channel's rules (card, policy, feeds), so Social's
// nativeAppApi and updateApi endpoints serve it as they serve a user's post.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

final class Channels {
    /** Bits of a member's permissions; the owner holds them all. */
    static final int PUBLISH = 1, EDIT = 2, DELETE = 4, SETTINGS = 8, MEMBERS = 16, PIN = 32, INVITES = 64, ALL = 127;
    private static final int PAGE = 20;
    private static final List<String> TYPES = Arrays.asList("image/jpeg", "image/png", "image/webp", "image/gif",
            "application/pdf", "text/plain");
    private static final List<String> MODES = Arrays.asList("public", "subscribers", "off");
    private static final List<String> REACTIONS = Arrays.asList("like", "heart", "fire");

    static final class Channel {
        final long id = ++ids;
        final long owner;
        String name, slug, description, visibility, state = "active", photo = "";
        int version = 1;
        long pinned;
        /** Members in the order they joined, the owner first. */
        final Set<Long> members = new LinkedHashSet<>();
        /** Admin → permission bits. */
        final Map<Long, Integer> admins = new HashMap<>();
        final Set<Long> muted = new HashSet<>();
        /** Member → newest post id read. */
        final Map<Long, Long> read = new HashMap<>();
        final Set<Long> favourites = new HashSet<>();
        /** Oldest first. */
        final List<Post> posts = new ArrayList<>();
        final List<Invite> invites = new ArrayList<>();
        String rules = "", reactionMode = "public", commentMode = "public", category = "general";
        int policyVersion = 1;

        Channel(long owner) {
            this.owner = owner;
            members.add(owner);
        }
    }

    /** Its reactions are like, heart or fire; its owner is the channel's. */
    static final class Post extends Social.Post {
        final long channel;
        File file;
        boolean edited;
        int version = 1;
        final Set<Long> viewers = new HashSet<>();

        Post(long channel, long author) {
            super(author);
            this.channel = channel;
        }

        /** The feed's post form: reactions as the channel's reactionMode allows. */
        @Override Map<String, Object> card(long viewer) {
            Channel channel = channels.get(this.channel);
            boolean image = file != null && file.mime.startsWith("image/");
            return Json.obj("source_type", "channel_post", "id", id, "channel", channel.id, "name", channel.name,
                    "photo", channel.photo, "verified", false, "created", created, "body", body, "formatting", formatting,
                    "media", image ? Json.list(Json.obj("url", file.url(), "thumb", file.url())) : Json.list(),
                    "attachments", file != null && !image ? Json.list(Json.obj("kind", "file", "name", file.name,
                            "mime", file.mime, "url", file.url())) : Json.list(),
                    "reactionCount", (long) reactions.size(), "myReaction", reactions.get(viewer),
                    "reactionChoices", Json.obj("like", "♡", "heart", "♥", "fire", "🔥"),
                    "canReact", allows(channel.reactionMode, channel, viewer), "commentCount", (long) comments.size(),
                    "saved", Social.saved(viewer, id), "url", url());
        }

        @Override String url() {
            return "/?channel_post=" + id;
        }

        @Override long owner() {
            return channels.get(channel).owner;
        }

        /** By the channel's commentMode; who is not subscribed where subscribers comment may subscribe. */
        @Override Map<String, Object> policy(long viewer) {
            Channel channel = channels.get(this.channel);
            return Json.obj("canComment", allows(channel.commentMode, channel, viewer),
                    "canSubscribe", channel.commentMode.equals("subscribers") && !channel.members.contains(viewer));
        }

        /** following: the subscribed channels'; discover: public channels', not the viewer's own; latest: all it may read. */
        @Override boolean inFeed(String mode, long viewer) {
            Channel channel = channels.get(this.channel);
            return mode.equals("following") ? channel.members.contains(viewer) : mode.equals("latest")
                    ? readable(channel, Store.accounts.get(viewer)) : channel.visibility.equals("public") && author != viewer;
        }
    }

    static final class File {
        final long id = ++ids;
        long channel;
        String name, mime, purpose;
        byte[] data;
        boolean attached;

        String url() {
            return "/channelApi?op=file&file=" + id;
        }
    }

    static final class Invite {
        final long id = ++ids;
        final String token = Store.hex(32);
        long expires;
        int uses, max;
        boolean revoked;
    }

    private static long ids;
    static final Map<Long, Channel> channels = new LinkedHashMap<>();
    private static final Map<Long, Post> posts = new HashMap<>();
    private static final Map<Long, File> files = new HashMap<>();
    /** "account:nonce" → the post that publish made with it. */
    private static final Map<String, Post> nonces = new HashMap<>();

    static void register(Router router) {
        String api = "/channelApi", plus = "/account/channelPlusApi", studio = "/account/channelStudioApi";
        router.on(api, "list", Channels::list);
        router.on(api, "history", Channels::history);
        router.on(api, "file", Channels::file);
        router.on(api, "create", Channels::create);
        router.on(api, "settings", Channels::settings);
        router.on(api, "upload", Channels::upload);
        router.on(api, "publish", Channels::publish);
        router.on(api, "edit", Channels::edit);
        router.on(api, "delete", Channels::delete);
        router.on(api, "pin", Channels::pin);
        router.on(api, "react", Channels::react);
        router.on(api, "subscribe", request -> subscribe(request, true));
        router.on(api, "unsubscribe", request -> subscribe(request, false));
        router.on(api, "notify", Channels::notify);
        router.on(api, "members", Channels::members);
        router.on(api, "role", Channels::role);
        router.on(api, "removeMember", Channels::removeMember);
        router.on(api, "invite", Channels::invite);
        router.on(api, "revokeInvite", Channels::revokeInvite);
        router.on(api, "join", Channels::join);
        router.on(api, "archive", request -> state(request, "archive"));
        router.on(api, "restore", request -> state(request, "restore"));
        router.on(api, "deleteChannel", request -> state(request, "deleteChannel"));
        router.on(api, "view", Channels::view);
        router.on(api, "read", Channels::read);
        router.on(plus, "directory", Channels::directory);
        router.on(plus, "info", Channels::info);
        router.on(plus, "favorite", Channels::favorite);
        router.on(plus, "reports", Channels::reports);
        router.on(plus, "resolveReport", Channels::resolveReport);
        router.on(studio, "info", Channels::policyInfo);
        router.on(studio, "policy", Channels::policy);
        router.on(studio, "search", Channels::search);
        Market.SCOPES.put("channel", new Market.Community() {
            public String name(long id) {
                return channels.containsKey(id) ? channels.get(id).name : null;
            }

            /** Subscribers vote, publishers start polls, moderators (permission 4) close any. */
            public int rights(long id, long account) {
                Channel channel = channels.get(id);
                int permissions = permissions(channel, account);
                return !channel.members.contains(account) ? 0 : Market.VOTE | ((permissions & PUBLISH) != 0 ? Market.CREATE : 0)
                        | ((permissions & DELETE) != 0 ? Market.MANAGE : 0);
            }

            public List<Object> pins(long id) {
                Post pinned = posts.get(channels.get(id).pinned);
                return pinned == null ? Json.list() : Json.list(Json.obj("body", pinned.body));
            }
        });
    }

    // ── Reading ─────────────────────────────────────────────────────────────────

    /** discover=1: public active channels (also without a session); 0: the caller's. */
    private static Response list(Request request) {
        Store.Account viewer = viewer(request);
        boolean discover = request.param("discover").equals("1");
        if (!discover && viewer == null) throw Response.fail(401, "unauthorized");
        List<Channel> found = new ArrayList<>();
        for (Channel channel : channels.values()) {
            if ((discover ? listed(channel) : viewer != null && channel.members.contains(viewer.id))
                    && matches(request.param("query"), channel.name, channel.slug, channel.description)) found.add(channel);
        }
        long[] next = {0};
        List<Object> rows = new ArrayList<>();
        for (Channel channel : page(found, c -> c.id, request.number("before"), next)) rows.add(row(channel, viewer));
        return Response.json(Json.obj("channels", rows, "next", next[0]));
    }

    /** mine=0: public active channels; 1: the caller's, or with filter pinned the favourites, unread those with news. */
    private static Response directory(Request request) {
        Store.Account viewer = request.account();
        String filter = request.param("filter");
        List<Channel> found = new ArrayList<>();
        for (Channel channel : channels.values()) {
            boolean member = channel.members.contains(viewer.id);
            boolean shown = filter.equals("pinned") ? channel.favourites.contains(viewer.id) && readable(channel, viewer)
                    : filter.equals("unread") ? unread(channel, viewer) > 0
                    : request.param("mine").equals("1") ? member : listed(channel);
            if (shown && matches(request.param("query"), channel.name, channel.slug, channel.description)) found.add(channel);
        }
        long[] next = {0};
        List<Object> rows = new ArrayList<>();
        for (Channel channel : page(found, c -> c.id, request.number("before"), next)) rows.add(row(channel, viewer));
        return Response.json(Json.obj("channels", rows, "next", next[0] == 0 ? null : Long.toString(next[0])));
    }

    /** A channel by id or slug with a page of its posts, newest first, before an exclusive post id. */
    private static Response history(Request request) {
        Store.Account viewer = viewer(request);
        Channel channel = null;
        if (!request.param("slug").isEmpty()) {
            for (Channel candidate : channels.values()) if (candidate.slug.equalsIgnoreCase(request.param("slug"))) channel = candidate;
            if (channel == null) throw Response.fail(404, "not_found");
        } else {
            channel = channel(request.number("channel"));
        }
        if (!readable(channel, viewer)) throw Response.fail(403, "private");
        long[] next = {0};
        List<Object> page = new ArrayList<>();
        for (Post post : page(channel.posts, p -> p.id, request.number("before"), next)) page.add(post(post, viewer));
        Map<String, Object> reply = Json.obj("channel", channel(channel, viewer), "posts", page, "next", next[0]);
        Post pinned = posts.get(channel.pinned);
        if (pinned != null) reply.put("pinned", Json.obj("id", pinned.id, "body", pinned.body));
        return Response.json(reply);
    }

    /** An uploaded file, to whoever may read its channel. */
    private static Response file(Request request) {
        File file = files.get(request.number("file"));
        Channel channel = file == null ? null : channels.get(file.channel);
        if (channel == null) throw Response.fail(404, "not_found");
        if (!readable(channel, viewer(request))) throw Response.fail(403, "private");
        return new Response(200, file.mime, file.data);
    }

    /** The channel post, or null when there is none or the viewer may not read its channel. */
    static Post visible(long id, long viewer) {
        Post post = posts.get(id);
        return post != null && readable(channels.get(post.channel), Store.accounts.get(viewer)) ? post : null;
    }

    /** A page of the posts of a channel whose text holds the query, newest first, before an exclusive post id. */
    private static Response search(Request request) {
        Store.Account viewer = request.account();
        Channel channel = channel(request.number("channel"));
        if (!readable(channel, viewer)) throw Response.fail(403, "private");
        List<Post> matching = new ArrayList<>();
        for (Post post : channel.posts) if (matches(request.param("query"), post.body)) matching.add(post);
        long[] next = {0};
        List<Object> found = new ArrayList<>();
        for (Post post : page(matching, p -> p.id, request.number("before"), next)) found.add(post(post, viewer));
        return Response.json(Json.obj("posts", found, "next", next[0]));
    }

    // ── Channels ────────────────────────────────────────────────────────────────

    private static Response create(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = new Channel(account.id);
        describe(channel, body, true);
        channels.put(channel.id, channel);
        return Response.json(Json.obj("channel", channel.id));
    }

    /** Title and description with permission 8; slug and visibility by the owner only; or the photo. */
    private static Response settings(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, SETTINGS);
        current(channel.version, body);
        if (body.containsKey("avatar")) {
            File file = files.get(Json.lng(body.get("avatar")));
            if (file == null || file.channel != channel.id || !file.purpose.equals("avatar")) throw Response.fail(400, "bad_file");
            channel.photo = file.url();
        } else {
            if ((body.containsKey("slug") || body.containsKey("visibility")) && channel.owner != account.id) {
                throw Response.fail(403, "owner_only");
            }
            describe(channel, body, false);
        }
        channel.version++;
        announce(channel, "channel.changed", 0);
        return Response.json(Json.obj("ok", true, "version", channel.version));
    }

    /** Checks and sets the title, description and, when sent, the slug and visibility. */
    private static void describe(Channel channel, Map<String, Object> body, boolean create) {
        String title = Json.str(body.get("title")).trim();
        String description = Json.str(body.get("description"));
        String slug = create || body.containsKey("slug") ? Json.str(body.get("slug")) : channel.slug;
        String visibility = create || body.containsKey("visibility") ? Json.str(body.get("visibility")) : channel.visibility;
        if (title.isEmpty() || title.length() > 100 || description.length() > 1000 || !slug.matches("[a-zA-Z][a-zA-Z0-9_]{3,39}")
                || !visibility.equals("public") && !visibility.equals("private")) throw Response.fail(400, "bad_channel");
        for (Channel other : channels.values()) {
            if (other != channel && other.slug.equalsIgnoreCase(slug)) throw Response.fail(409, "slug_taken");
        }
        channel.name = title;
        channel.description = description;
        channel.slug = slug;
        channel.visibility = visibility;
    }

    /** archive and deleteChannel need the slug typed as confirm; all three the current version. */
    private static Response state(Request request, String operation) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        if (channel.owner != account.id) throw Response.fail(403, "owner_only");
        current(channel.version, body);
        if (!operation.equals("restore") && !channel.slug.equals(body.get("confirm"))) throw Response.fail(400, "confirm");
        if (operation.equals("deleteChannel")) {
            announce(channel, "channel.deleted", 0);
            channels.remove(channel.id);
            for (Post post : channel.posts) posts.remove(post.id);
            files.values().removeIf(file -> file.channel == channel.id);
            return Response.json(Json.obj("ok", true));
        }
        channel.state = operation.equals("archive") ? "archived" : "active";
        channel.version++;
        announce(channel, "channel.changed", 0);
        return Response.json(Json.obj("ok", true, "version", channel.version));
    }

    private static Response subscribe(Request request, boolean join) {
        Store.Account account = request.account();
        Channel channel = channel(Json.lng(request.json().get("channel")));
        if (join) {
            if (!channel.visibility.equals("public")) throw Response.fail(403, "invite_only");
            channel.members.add(account.id);
        } else {
            if (channel.owner == account.id) throw Response.fail(403, "owner");
            leave(channel, account.id);
        }
        return Response.json(Json.obj("subscribed", join, "subscribers", channel.members.size()));
    }

    private static Response notify(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        if (!channel.members.contains(account.id)) throw Response.fail(403, "not_subscribed");
        if (Boolean.TRUE.equals(body.get("enabled"))) channel.muted.remove(account.id);
        else channel.muted.add(account.id);
        return Response.json(Json.obj("notify", !channel.muted.contains(account.id)));
    }

    private static Response info(Request request) {
        Store.Account account = request.account();
        Channel channel = channel(request.number("channel"));
        if (!readable(channel, account)) throw Response.fail(403, "private");
        return Response.json(Json.obj("favorite", channel.favourites.contains(account.id)));
    }

    private static Response favorite(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        if (!readable(channel, account)) throw Response.fail(403, "private");
        if (Boolean.TRUE.equals(body.get("active"))) channel.favourites.add(account.id);
        else channel.favourites.remove(account.id);
        return Response.json(Json.obj("favorite", channel.favourites.contains(account.id)));
    }

    // ── Posts ───────────────────────────────────────────────────────────────────

    /** multipart: channel, purpose post (permission 1) or avatar (8, an image), file; up to 5 MiB. */
    private static Response upload(Request request) {
        Store.Account account = request.account();
        Channel channel = channel(Json.lng(request.form().get("channel")));
        String purpose = request.form().getOrDefault("purpose", "");
        Request.Part part = request.part("file");
        if (!purpose.equals("post") && !purpose.equals("avatar")) throw Response.fail(400, "bad_purpose");
        require(channel, account, purpose.equals("post") ? PUBLISH : SETTINGS);
        if (part == null || part.filename == null || part.data.length == 0 || part.data.length > 5 * 1024 * 1024
                || !TYPES.contains(part.type) || purpose.equals("avatar") && !part.type.startsWith("image/")) {
            throw Response.fail(400, "bad_file");
        }
        File file = new File();
        file.channel = channel.id;
        file.name = part.filename;
        file.mime = part.type;
        file.purpose = purpose;
        file.data = part.data;
        files.put(file.id, file);
        return Response.json(Json.obj("file", file.id));
    }

    /** Permission 1; text or an uploaded file; a nonce already used returns its post again. */
    private static Response publish(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, PUBLISH);
        String nonce = Json.str(body.get("nonce"));
        if (!nonce.matches("[a-f0-9]{32}")) throw Response.fail(400, "bad_nonce");
        Post done = nonces.get(account.id + ":" + nonce);
        if (done != null) return Response.json(Json.obj("post", done.id));
        if (!channel.state.equals("active")) throw Response.fail(403, "archived");
        File file = null;
        if (Json.lng(body.get("file")) != 0) {
            file = files.get(Json.lng(body.get("file")));
            if (file == null || file.channel != channel.id || !file.purpose.equals("post") || file.attached) {
                throw Response.fail(400, "bad_file");
            }
        }
        Post post = new Post(channel.id, account.id);
        write(post, body, file);
        if (file != null) file.attached = true;
        post.file = file;
        channel.posts.add(post);
        posts.put(post.id, post);
        nonces.put(account.id + ":" + nonce, post);
        channel.read.put(account.id, post.id);
        announce(channel, "channel.post", post.id);
        return Response.json(Json.obj("post", post.id));
    }

    /** Permission 2 and the post's current version. */
    private static Response edit(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, EDIT);
        Post post = post(channel, body);
        current(post.version, body);
        write(post, body, post.file);
        post.edited = true;
        post.version++;
        announce(channel, "channel.post", post.id);
        return Response.json(Json.obj("post", post.id, "version", post.version));
    }

    /** Checks and sets the body (up to 20000 code points) and its bold and italic ranges. */
    private static void write(Post post, Map<String, Object> body, File file) {
        String text = Json.str(body.get("body"));
        int length = text.codePointCount(0, text.length());
        if (length > 20000) throw Response.fail(400, "too_long");
        if (text.isEmpty() && file == null) throw Response.fail(400, "empty");
        List<Object> formatting = new ArrayList<>();
        Object given = body.get("formatting");
        for (Object entry : given instanceof List ? (List<?>) given : List.of()) {
            Map<?, ?> range = entry instanceof Map ? (Map<?, ?>) entry : Map.of();
            long start = Json.lng(range.get("start")), size = Json.lng(range.get("length"));
            if (!"bold".equals(range.get("type")) && !"italic".equals(range.get("type")) || start < 0 || size < 1
                    || start + size > length) throw Response.fail(400, "bad_formatting");
            formatting.add(Json.obj("type", range.get("type"), "start", start, "length", size));
        }
        post.body = text;
        post.formatting = formatting;
    }

    /** Permission 4 and the post's current version. */
    private static Response delete(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, DELETE);
        Post post = post(channel, body);
        current(post.version, body);
        channel.posts.remove(post);
        posts.remove(post.id);
        if (post.file != null) files.remove(post.file.id);
        if (channel.pinned == post.id) channel.pinned = 0;
        announce(channel, "channel.post", post.id);
        return Response.json(Json.obj("ok", true));
    }

    /** Permission 32; post 0 unpins. */
    private static Response pin(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, PIN);
        channel.pinned = Json.lng(body.get("post")) == 0 ? 0 : post(channel, body).id;
        announce(channel, "channel.changed", channel.pinned);
        return Response.json(Json.obj("pinned", channel.pinned));
    }

    /** Subscribers only: one reaction each, null takes it back. */
    private static Response react(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        if (!channel.members.contains(account.id) || channel.reactionMode.equals("off")) throw Response.fail(403, "not_subscribed");
        Post post = post(channel, body);
        Object reaction = body.get("reaction");
        if (reaction == null) post.reactions.remove(account.id);
        else if (REACTIONS.contains(reaction)) post.reactions.put(account.id, (String) reaction);
        else throw Response.fail(400, "bad_reaction");
        return Response.json(post(post, account));
    }

    /** A post seen on screen; each account counts once. */
    private static Response view(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        if (!readable(channel, account)) throw Response.fail(403, "private");
        Post post = post(channel, body);
        post.viewers.add(account.id);
        return Response.json(Json.obj("views", post.viewers.size()));
    }

    /** A subscriber's read mark only moves forward. */
    private static Response read(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        if (!channel.members.contains(account.id)) throw Response.fail(403, "not_subscribed");
        Post post = post(channel, body);
        channel.read.merge(account.id, post.id, Math::max);
        return Response.json(Json.obj("read", channel.read.get(account.id)));
    }

    // ── Members and invites ─────────────────────────────────────────────────────

    /** Permission 16; the invites with permission 64. */
    private static Response members(Request request) {
        Store.Account account = request.account();
        Channel channel = channel(request.number("channel"));
        require(channel, account, MEMBERS);
        List<Object> members = new ArrayList<>();
        for (long member : channel.members) {
            Store.Account user = Store.accounts.get(member);
            members.add(Json.obj("user_id", member, "login", user.username,
                    "role", member == channel.owner ? "owner" : channel.admins.containsKey(member) ? "admin" : "subscriber",
                    "permissions", (long) permissions(channel, member)));
        }
        List<Object> invites = new ArrayList<>();
        if ((permissions(channel, account.id) & INVITES) != 0) {
            for (Invite invite : channel.invites) {
                invites.add(Json.obj("id", invite.id, "uses", (long) invite.uses, "max_uses", (long) invite.max,
                        "expires_at", invite.expires, "revoked", invite.revoked ? 1L : 0L));
            }
        }
        return Response.json(Json.obj("members", members, "invites", invites));
    }

    /** The owner makes a member an admin with these permissions, or a subscriber again. */
    private static Response role(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        if (channel.owner != account.id) throw Response.fail(403, "owner_only");
        long user = member(channel, body);
        long mask = Json.lng(body.get("permissions"));
        if (mask < 0 || mask > ALL) throw Response.fail(400, "bad_permissions");
        if ("admin".equals(body.get("role"))) channel.admins.put(user, (int) mask);
        else if ("subscriber".equals(body.get("role"))) channel.admins.remove(user);
        else throw Response.fail(400, "bad_role");
        announce(channel, "channel.changed", 0);
        return Response.json(Json.obj("ok", true));
    }

    /** The owner removes anyone else; a holder of permission 16 removes subscribers. */
    private static Response removeMember(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, MEMBERS);
        long user = member(channel, body);
        if (channel.owner != account.id && channel.admins.containsKey(user)) throw Response.fail(403, "admin");
        leave(channel, user);
        return Response.json(Json.obj("ok", true));
    }

    /** Permission 64: a token of 64 lowercase hex for 1–168 hours and 1–20 uses. */
    private static Response invite(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, INVITES);
        long hours = Json.lng(body.get("hours")), uses = Json.lng(body.get("uses"));
        if (hours < 1 || hours > 168 || uses < 1 || uses > 20) throw Response.fail(400, "bad_invite");
        Invite invite = new Invite();
        invite.expires = Store.now() + hours * 3600;
        invite.max = (int) uses;
        channel.invites.add(invite);
        return Response.json(Json.obj("token", invite.token, "invite", invite.id, "expires_at", invite.expires));
    }

    private static Response revokeInvite(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, INVITES);
        for (Invite invite : channel.invites) {
            if (invite.id == Json.lng(body.get("invite"))) {
                invite.revoked = true;
                return Response.json(Json.obj("ok", true));
            }
        }
        throw Response.fail(404, "not_found");
    }

    /** A live token with uses left makes the caller a subscriber; a member joins again for free. */
    private static Response join(Request request) {
        Store.Account account = request.account();
        String token = Json.str(request.json().get("token"));
        for (Channel channel : channels.values()) {
            for (Invite invite : channel.invites) {
                if (!invite.token.equals(token)) continue;
                if (channel.members.contains(account.id)) return Response.json(Json.obj("channel", channel.id));
                if (invite.revoked || invite.expires <= Store.now() || invite.uses >= invite.max) break;
                invite.uses++;
                channel.members.add(account.id);
                return Response.json(Json.obj("channel", channel.id));
            }
        }
        throw Response.fail(404, "invite_unavailable");
    }

    // ── Moderation ──────────────────────────────────────────────────────────────

    /**
     * Reports, to holders of permission 4. The app files none; they come from other clients, so
     * here the list is always empty and none can be dismissed.
     */
    private static Response reports(Request request) {
        require(channel(request.number("channel")), request.account(), DELETE);
        return Response.json(Json.obj("reports", Json.list()));
    }

    private static Response resolveReport(Request request) {
        require(channel(Json.lng(request.json().get("channel"))), request.account(), DELETE);
        throw Response.fail(404, "not_found");
    }

    private static Response policyInfo(Request request) {
        Store.Account account = request.account();
        Channel channel = channel(request.number("channel"));
        if (!readable(channel, account)) throw Response.fail(403, "private");
        return Response.json(Json.obj("policy", Json.obj("rules", channel.rules, "reactionMode", channel.reactionMode,
                "commentMode", channel.commentMode, "version", (long) channel.policyVersion, "category", channel.category)));
    }

    /** Rules, reaction and comment modes by a holder of permission 4, at the current policy version. */
    private static Response policy(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Channel channel = channel(Json.lng(body.get("channel")));
        require(channel, account, DELETE);
        current(channel.policyVersion, body);
        String rules = Json.str(body.get("rules")), category = Json.str(body.get("category"));
        if (!MODES.contains(body.get("reactionMode")) || !MODES.contains(body.get("commentMode")) || rules.length() > 5000
                || category.isEmpty()) throw Response.fail(400, "bad_policy");
        channel.rules = rules;
        channel.reactionMode = (String) body.get("reactionMode");
        channel.commentMode = (String) body.get("commentMode");
        channel.category = category;
        channel.policyVersion++;
        announce(channel, "channel.changed", 0);
        return Response.json(Json.obj("ok", true, "version", (long) channel.policyVersion));
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    /** The Bearer account, or null for a request without a session. */
    private static Store.Account viewer(Request request) {
        return request.token().isEmpty() ? null : request.account();
    }

    private static Channel channel(long id) {
        Channel channel = channels.get(id);
        if (channel == null) throw Response.fail(404, "not_found");
        return channel;
    }

    private static Post post(Channel channel, Map<String, Object> body) {
        Post post = posts.get(Json.lng(body.get("post")));
        if (post == null || post.channel != channel.id) throw Response.fail(404, "not_found");
        return post;
    }

    /** A member other than the owner, named by the body's user. */
    private static long member(Channel channel, Map<String, Object> body) {
        long user = Json.lng(body.get("user"));
        if (!channel.members.contains(user) || user == channel.owner) throw Response.fail(404, "not_member");
        return user;
    }

    private static void leave(Channel channel, long user) {
        channel.members.remove(user);
        channel.admins.remove(user);
        channel.muted.remove(user);
        channel.read.remove(user);
    }

    /** A reaction or comment mode: public allows all, subscribers the members, off none. */
    private static boolean allows(String mode, Channel channel, long viewer) {
        return mode.equals("public") || mode.equals("subscribers") && channel.members.contains(viewer);
    }

    static boolean readable(Channel channel, Store.Account viewer) {
        return channel.visibility.equals("public") || viewer != null && channel.members.contains(viewer.id);
    }

    private static boolean listed(Channel channel) {
        return channel.visibility.equals("public") && channel.state.equals("active");
    }

    static int permissions(Channel channel, long account) {
        return account == channel.owner ? ALL : channel.admins.getOrDefault(account, 0);
    }

    private static void require(Channel channel, Store.Account account, int bit) {
        if ((permissions(channel, account.id) & bit) == 0) throw Response.fail(403, "forbidden");
    }

    /** The body's version must be the stored one. */
    private static void current(int version, Map<String, Object> body) {
        if (Json.lng(body.get("version")) != version) throw Response.fail(409, "stale_version");
    }

    /** A member's posts after their read mark, their own aside. */
    private static long unread(Channel channel, Store.Account viewer) {
        if (viewer == null || !channel.members.contains(viewer.id)) return 0;
        long mark = channel.read.getOrDefault(viewer.id, 0L);
        return channel.posts.stream().filter(post -> post.id > mark && post.author != viewer.id).count();
    }

    private static boolean matches(String query, String... texts) {
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        for (String text : texts) if (text.toLowerCase(Locale.ROOT).contains(wanted)) return true;
        return false;
    }

    /** Up to PAGE items, newest first, below the cursor (an exclusive id; 0 = from the top); next is 0 at the end. */
    private static <T> List<T> page(List<T> oldest, ToLongFunction<T> id, long before, long[] next) {
        List<T> page = new ArrayList<>();
        for (int i = oldest.size() - 1; i >= 0; i--) {
            T item = oldest.get(i);
            if (before > 0 && id.applyAsLong(item) >= before) continue;
            if (page.size() == PAGE) {
                next[0] = id.applyAsLong(page.get(PAGE - 1));
                break;
            }
            page.add(item);
        }
        return page;
    }

    /** A channel in a list, with its newest post. */
    private static Map<String, Object> row(Channel channel, Store.Account viewer) {
        Post last = channel.posts.isEmpty() ? null : channel.posts.get(channel.posts.size() - 1);
        return Json.obj("id", channel.id, "name", channel.name, "slug", channel.slug, "photo", channel.photo,
                "description", channel.description, "subscribers", (long) channel.members.size(),
                "text", last == null ? "" : last.body, "lastAt", last == null ? 0L : last.created, "unread", unread(channel, viewer));
    }

    /** The channel as history shows it to this viewer. */
    private static Map<String, Object> channel(Channel channel, Store.Account viewer) {
        long id = viewer == null ? 0 : viewer.id;
        return Json.obj("id", channel.id, "name", channel.name, "slug", channel.slug, "description", channel.description,
                "photo", channel.photo, "subscribers", (long) channel.members.size(),
                "subscribed", channel.members.contains(id), "notify", channel.members.contains(id) && !channel.muted.contains(id),
                "owner", channel.owner, "visibility", channel.visibility, "state", channel.state,
                "version", (long) channel.version, "pinned", channel.pinned, "permissions", (long) permissions(channel, id));
    }

    /** A post as history shows it to this viewer. */
    private static Map<String, Object> post(Post post, Store.Account viewer) {
        Map<String, Object> counts = Json.obj("like", 0L, "heart", 0L, "fire", 0L);
        for (String reaction : post.reactions.values()) counts.merge(reaction, 1L, (a, b) -> (Long) a + (Long) b);
        String mine = viewer == null ? null : post.reactions.get(viewer.id);
        Map<String, Object> result = Json.obj("id", post.id, "created", post.created, "edited", post.edited,
                "body", post.body, "formatting", post.formatting, "reactions", counts, "myReaction", mine == null ? "" : mine,
                "views", (long) post.viewers.size(), "version", (long) post.version);
        if (post.file != null) {
            result.put("file", Json.obj("name", post.file.name, "mime", post.file.mime, "url", post.file.url(),
                    "size", (long) post.file.data.length));
            if (post.file.mime.startsWith("image/")) result.put("image", post.file.url());
        }
        return result;
    }

    /** Tells every member's event stream that the channel changed. */
    private static void announce(Channel channel, String type, long post) {
        for (long member : channel.members) Events.publish(member, type, Json.obj("channel", channel.id, "post", post));
    }
}

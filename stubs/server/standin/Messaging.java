// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// direct and group chats. Their state lives here, in static fields.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class Messaging {
    private static final int MAX_FILE = 5 * 1024 * 1024;
    private static final int PAGE = 50;

    /** A direct or group message; a deleted one keeps its id and loses its content. */
    static final class Message {
        final long id = ++ids;
        final long sender;
        final long created = Store.now();
        int version = 1;
        String body;
        String image = "";
        Upload file;
        boolean edited;
        boolean deleted;

        Message(long sender, String body) {
            this.sender = sender;
            this.body = body;
        }
    }

    /** A direct image (owner, group 0) or a group file, served back at its path. */
    static final class Upload {
        final long id = ++ids;
        final long owner;
        final long group;
        final String name;
        final String mime;
        final byte[] data;

        Upload(long owner, long group, String name, String mime, byte[] data) {
            this.owner = owner;
            this.group = group;
            this.name = name;
            this.mime = mime;
            this.data = data;
        }
    }

    /** One chat per pair of accounts; read holds each side's read mark. */
    static final class Chat {
        final long id = ++ids;
        final long first;
        final long second;
        final List<Message> messages = new ArrayList<>();
        final Map<Long, Long> read = new HashMap<>();

        Chat(long first, long second) {
            this.first = first;
            this.second = second;
        }

        long peer(long account) {
            return account == first ? second : first;
        }
    }

    static final class Member {
        String role;
        /** The newest message id when the member joined; since_join hides those up to it. */
        final long joined;
        long read;

        Member(String role, long joined) {
            this.role = role;
            this.joined = joined;
        }
    }

    static final class Group {
        final long id = ++ids;
        final long created = Store.now();
        String title;
        String state = "active";
        String history = "full";
        String invite = "admins";
        int version = 1;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();

        long newest() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).id;
        }

        List<Message> visible(Member member) {
            List<Message> shown = new ArrayList<>();
            for (Message message : messages) {
                if (history.equals("full") || message.id > member.joined) shown.add(message);
            }
            return shown;
        }
    }

    private static long ids;
    private static final Map<String, Chat> chats = new LinkedHashMap<>();
    private static final Map<Long, Group> groups = new LinkedHashMap<>();
    /** Image name (under /chat_images/) → the upload. */
    private static final Map<String, Upload> images = new HashMap<>();
    private static final Map<Long, Upload> files = new HashMap<>();
    /** "account:nonce" → the reply the first request got. */
    private static final Map<String, Map<String, Object>> nonces = new HashMap<>();

    static void register(Router router) {
        router.on("/account/messengerApi", Messaging::inbox);
        router.on("/account/previewApi", "history", Messaging::history);
        router.on("/account/previewApi", "read", Messaging::read);
        router.on("/account/previewApi", "people", Messaging::people);
        router.on("/account/directApi", Messaging::direct);
        router.method("msg.new", Messaging::send);
        router.method("msg.uploadImg", Messaging::uploadImage);
        router.method("msg.mediaAccess", Messaging::mediaAccess);
        router.on("/chat_images/", Messaging::image);
        router.on("/group_files/", Messaging::file);
        router.on("/account/groupApi", "list", Messaging::groups);
        router.on("/account/groupApi", "history", Messaging::groupHistory);
        router.on("/account/groupApi", "send", Messaging::groupSend);
        router.on("/account/groupApi", "read", Messaging::groupRead);
        router.on("/account/groupApi", "upload", Messaging::groupUpload);
        router.on("/account/groupApi", "edit", Messaging::groupChange);
        router.on("/account/groupApi", "delete", Messaging::groupChange);
        router.on("/account/groupApi", "create", Messaging::groupCreate);
        router.on("/account/groupApi", "lookup", Messaging::lookup);
        router.on("/account/groupApi", "settings", Messaging::settings);
        for (String op : new String[]{"add", "remove", "role", "transfer", "state", "leave"}) {
            router.on("/account/groupApi", op, Messaging::groupAction);
        }
        Market.SCOPES.put("group", new Market.Community() {
            public String name(long id) {
                return groups.containsKey(id) ? groups.get(id).title : null;
            }

            /** Members vote and start polls; the owner and admins also manage the description and rules. */
            public int rights(long id, long account) {
                Member member = groups.get(id).members.get(account);
                return member == null ? 0 : member.role.equals("member") ? Market.VOTE | Market.CREATE
                        : Market.VOTE | Market.CREATE | Market.MANAGE;
            }
        });
    }

    /** The caller's direct chats, newest first, whose peer's name or login holds the query; 20 a page. */
    private static Response inbox(Request request) {
        long me = request.account().id;
        String query = request.param("query").trim().toLowerCase();
        List<Chat> found = new ArrayList<>();
        for (Chat chat : chats.values()) {
            if (chat.first != me && chat.second != me) continue;
            Store.Account peer = Store.accounts.get(chat.peer(me));
            if (peer.fullname.toLowerCase().contains(query) || peer.username.toLowerCase().contains(query)) found.add(chat);
        }
        found.sort((a, b) -> Long.compare(last(b).id, last(a).id));
        int from = (int) Math.max(0, request.number("page") - 1) * 20;
        List<Object> rows = new ArrayList<>();
        for (Chat chat : found.subList(Math.min(from, found.size()), Math.min(from + 20, found.size()))) {
            Store.Account peer = Store.accounts.get(chat.peer(me));
            Message last = last(chat);
            long unread = chat.messages.stream()
                    .filter(m -> m.sender != me && !m.deleted && m.id > chat.read.getOrDefault(me, 0L)).count();
            rows.add(Json.obj("id", chat.id, "user", peer.id, "name", peer.fullname, "photo", peer.photo,
                    "text", last.body, "lastAt", last.created, "unread", unread));
        }
        return Response.json(Json.obj("ok", true, "chats", rows, "more", from + 20 < found.size()));
    }

    /** The direct history with a person: the newest 50 before `before`, ascending, and the older cursor. */
    private static Response history(Request request) {
        long me = request.account().id;
        Store.Account peer = Store.accounts.get(request.number("user"));
        if (peer == null) throw Response.fail(404, "not_found");
        Chat chat = chats.get(pair(me, peer.id));
        Map<String, Object> reply = page(chat == null ? List.of() : chat.messages, request.number("before"),
                message -> directRow(chat, message));
        reply.put("chat", chat == null ? 0 : chat.id);
        reply.put("name", peer.fullname);
        reply.put("photo", peer.photo);
        return Response.json(reply);
    }

    /** Raises the caller's read mark; the peer's messages up to it show as seen. */
    private static Response read(Request request) {
        long me = request.account().id;
        Chat chat = chat(me, Json.lng(request.json().get("chat")));
        chat.read.merge(me, Math.min(last(chat).id, Json.lng(request.json().get("message"))), Math::max);
        notify(chat, "message.read");
        return Response.json(Json.obj("ok", true));
    }

    /** People by name or login, newest accounts first, 20 a page; next is the cursor of the next page. */
    private static Response people(Request request) {
        long me = request.account().id;
        String query = request.param("query").trim().toLowerCase();
        long before = request.number("before");
        List<Object> results = new ArrayList<>();
        long next = 0, shown = 0;
        List<Store.Account> accounts = new ArrayList<>(Store.accounts.values());
        for (int i = accounts.size() - 1; i >= 0; i--) {
            Store.Account account = accounts.get(i);
            if (account.id == me || before > 0 && account.id >= before || !account.fullname.toLowerCase().contains(query)
                    && !account.username.toLowerCase().contains(query)) continue;
            if (results.size() == 20) {
                next = shown;
                break;
            }
            results.add(Json.obj("id", account.id, "fullname", account.fullname, "login", account.username,
                    "lowPhotoUrl", account.photo));
            shown = account.id;
        }
        return Response.json(Json.obj("ok", true, "results", results, "next", next));
    }

    /** GET: the current state of held ids; POST: edit or delete an own message at its version. */
    private static Response direct(Request request) {
        long me = request.account().id;
        if (request.method.equals("GET")) {
            Chat chat = chat(me, request.number("chat"));
            List<Object> rows = new ArrayList<>();
            String[] wanted = request.param("ids").split(",");
            if (wanted.length > 100) throw Response.fail(400, "too_many_ids");
            for (String id : wanted) {
                for (Message message : chat.messages) if (message.id == Json.lng(id)) rows.add(directRow(chat, message));
            }
            return Response.json(Json.obj("ok", true, "messages", rows));
        }
        Map<String, Object> body = request.json();
        Chat chat = chat(me, Json.lng(body.get("chat")));
        Message message = null;
        for (Message held : chat.messages) if (held.id == Json.lng(body.get("message"))) message = held;
        if (message == null) throw Response.fail(404, "not_found");
        if (message.sender != me) throw Response.fail(403, "forbidden");
        change(message, request.op(), body);
        notify(chat, "message.changed");
        return Response.json(Json.obj("ok", true, "message", directRow(chat, message)));
    }

    /** Edits or deletes a message at the version the editor read. */
    private static void change(Message message, String op, Map<String, Object> body) {
        if (message.deleted || message.version != Json.lng(body.get("version"))) throw Response.fail(409, "stale");
        if (op.equals("edit")) {
            String text = Json.str(body.get("body")).trim();
            if (text.isEmpty() || text.length() > 4000) throw Response.fail(400, "bad_body");
            message.body = text;
            message.edited = true;
        } else if (op.equals("delete")) {
            message.deleted = true;
            message.body = "";
            message.image = "";
        } else {
            throw Response.fail(400, "bad_op");
        }
        message.version++;
    }

    /** msg.new: a direct message to profileId; the chat is made on the first; a repeated clientNonce gets the first reply. */
    private static Response send(Request request) {
        long me = request.formAccount().id;
        Map<String, String> form = request.form();
        String nonce = form.getOrDefault("clientNonce", "");
        if (!nonce.matches("[a-f0-9]{32}")) return Response.methodError(400);
        Map<String, Object> earlier = nonces.get(me + ":" + nonce);
        if (earlier != null) return Response.json(earlier);
        Store.Account peer = Store.accounts.get(Json.lng(form.get("profileId")));
        if (peer == null || peer.id == me) return Response.methodError(404);
        if (!Social.mayMessage(me, peer.id)) return Response.methodError(403);
        String text = form.getOrDefault("messageText", "").trim();
        String image = form.getOrDefault("messageImg", "");
        Upload upload = images.get(image.replaceFirst("^/chat_images/", ""));
        if (!image.isEmpty() && (upload == null || upload.owner != me)) return Response.methodError(403);
        if (text.length() > 4000 || text.isEmpty() && image.isEmpty()) return Response.methodError(400);
        Chat chat = chats.get(pair(me, peer.id));
        long asked = Json.lng(form.get("chatId"));
        if (asked != 0 && (chat == null || chat.id != asked)) return Response.methodError(404);
        if (chat == null) {
            chat = new Chat(me, peer.id);
            chats.put(pair(me, peer.id), chat);
        }
        Message message = new Message(me, text);
        message.image = image;
        chat.messages.add(message);
        chat.read.merge(me, message.id, Math::max);
        Map<String, Object> reply = Json.obj("error", false, "chatId", chat.id, "msgId", message.id);
        nonces.put(me + ":" + nonce, reply);
        notify(chat, "message.new");
        return Response.json(reply);
    }

    /** msg.uploadImg: a JPEG or PNG of 1 B to 5 MiB in part `file`, kept under /chat_images/. */
    private static Response uploadImage(Request request) {
        long me = request.formAccount().id;
        Request.Part part = request.part("file");
        if (part == null || !kind(part.data).equals(part.type) || !part.type.matches("image/(jpeg|png)")
                || part.data.length > MAX_FILE) return Response.methodError(400);
        String name = Store.hex(12) + (part.type.equals("image/png") ? ".png" : ".jpg");
        images.put(name, new Upload(me, 0, name, part.type, part.data));
        return Response.json(Json.obj("error", false, "imgUrl", "/chat_images/" + name));
    }

    /** msg.mediaAccess: the fetchable path of a direct image the caller may see. */
    private static Response mediaAccess(Request request) {
        long me = request.formAccount().id;
        String name = request.form().getOrDefault("imgUrl", "").replaceFirst("^(https://app\\.example)?/chat_images/", "");
        if (!mayView(me, name)) return Response.methodError(404);
        return Response.json(Json.obj("error", false, "imgUrl", "/chat_images/" + name));
    }

    private static Response image(Request request) {
        long me = request.account().id;
        String name = request.path.substring("/chat_images/".length());
        if (!mayView(me, name)) throw Response.fail(404, "not_found");
        Upload upload = images.get(name);
        return new Response(200, upload.mime, upload.data).header("Cache-Control", "private, no-store");
    }

    /** Its uploader, or a side of a chat where a message carries it. */
    private static boolean mayView(long me, String name) {
        Upload upload = images.get(name);
        if (upload == null) return false;
        if (upload.owner == me) return true;
        for (Chat chat : chats.values()) {
            if (chat.first != me && chat.second != me) continue;
            for (Message message : chat.messages) if (message.image.equals("/chat_images/" + name)) return true;
        }
        return false;
    }

    private static Response file(Request request) {
        long me = request.account().id;
        Upload upload = files.get(Json.lng(request.path.substring("/group_files/".length())));
        if (upload == null || !groups.get(upload.group).members.containsKey(me)) throw Response.fail(404, "not_found");
        return new Response(200, upload.mime, upload.data).header("Cache-Control", "private, max-age=3600");
    }

    private static Response groups(Request request) {
        long me = request.account().id;
        List<Object> rows = new ArrayList<>();
        for (Group group : groups.values()) {
            Member member = group.members.get(me);
            if (member == null) continue;
            List<Message> shown = group.visible(member);
            long unread = shown.stream().filter(m -> m.sender != me && !m.deleted && m.id > member.read).count();
            rows.add(Json.obj("id", group.id, "title", group.title, "avatar", "",
                    "lastAt", shown.isEmpty() ? group.created : shown.get(shown.size() - 1).created, "unread", unread,
                    "state", group.state, "role", member.role, "description", Market.description(group.id)));
        }
        return Response.json(Json.obj("ok", true, "groups", rows));
    }

    private static Response groupHistory(Request request) {
        long me = request.account().id;
        Group group = group(me, request.number("group"));
        Member member = group.members.get(me);
        Map<String, Object> reply = page(group.visible(member), request.number("before"), Messaging::groupRow);
        reply.put("group", Json.obj("id", group.id, "title", group.title, "avatar", "", "role", member.role,
                "state", group.state, "version", group.version, "history_policy", group.history,
                "invite_policy", group.invite));
        List<Object> members = new ArrayList<>();
        for (Map.Entry<Long, Member> entry : group.members.entrySet()) {
            members.add(Json.obj("user_id", entry.getKey(), "login", Store.accounts.get(entry.getKey()).username,
                    "role", entry.getValue().role));
        }
        reply.put("members", members);
        return Response.json(reply);
    }

    /** A member's message to an active group, with an optional file of its own upload; the nonce dedupes. */
    private static Response groupSend(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        String nonce = Json.str(body.get("nonce"));
        if (!nonce.matches("[a-f0-9]{32}")) throw Response.fail(400, "bad_nonce");
        Map<String, Object> earlier = nonces.get(me + ":" + nonce);
        if (earlier != null) return Response.json(earlier);
        Group group = group(me, Json.lng(body.get("group")));
        if (!group.state.equals("active")) throw Response.fail(403, "archived");
        String text = Json.str(body.get("body")).trim();
        Upload file = files.get(Json.lng(body.get("file")));
        if (Json.lng(body.get("file")) != 0 && (file == null || file.owner != me || file.group != group.id)) {
            throw Response.fail(404, "file_not_found");
        }
        if (text.length() > 4000 || text.isEmpty() && file == null) throw Response.fail(400, "bad_body");
        Message message = new Message(me, text);
        message.file = file;
        group.messages.add(message);
        group.members.get(me).read = message.id;
        Map<String, Object> reply = Json.obj("ok", true, "message", message.id);
        nonces.put(me + ":" + nonce, reply);
        notify(group, "group.message");
        return Response.json(reply);
    }

    private static Response groupRead(Request request) {
        long me = request.account().id;
        Group group = group(me, Json.lng(request.json().get("group")));
        group.members.get(me).read = Math.max(group.members.get(me).read,
                Math.min(group.newest(), Json.lng(request.json().get("message"))));
        Events.publish(me, "group.read", Json.obj("group", group.id));
        return Response.json(Json.obj("ok", true));
    }

    /** A member's file for an active group: JPEG, PNG, WebP, PDF or UTF-8 text, 1 B to 5 MiB. */
    private static Response groupUpload(Request request) {
        long me = request.account().id;
        Group group = group(me, Json.lng(request.form().get("group")));
        if (!group.state.equals("active")) throw Response.fail(403, "archived");
        Request.Part part = request.part("file");
        if (part == null || part.data.length == 0 || part.data.length > MAX_FILE || !kind(part.data).equals(part.type)) {
            throw Response.fail(400, "bad_file");
        }
        String name = part.filename == null || part.filename.isBlank() ? "file" : part.filename;
        Upload upload = new Upload(me, group.id, name.substring(0, Math.min(200, name.length())), part.type, part.data);
        files.put(upload.id, upload);
        return Response.json(Json.obj("ok", true, "file", upload.id));
    }

    /** The author edits an own message of an active group; the author, the owner or an admin deletes one. */
    private static Response groupChange(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        Group group = group(me, Json.lng(body.get("group")));
        if (!group.state.equals("active")) throw Response.fail(403, "archived");
        Message message = null;
        for (Message held : group.visible(group.members.get(me))) if (held.id == Json.lng(body.get("message"))) message = held;
        if (message == null) throw Response.fail(404, "not_found");
        if (message.sender != me && (request.op().equals("edit") || group.members.get(me).role.equals("member"))) {
            throw Response.fail(403, "forbidden");
        }
        change(message, request.op(), body);
        notify(group, "group.message");
        return Response.json(Json.obj("ok", true, "messages", List.of(groupRow(message))));
    }

    /** A new active group owned by the caller; a repeated nonce gets the first group. */
    private static Response groupCreate(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        String nonce = Json.str(body.get("nonce"));
        if (!nonce.matches("[a-f0-9]{32}")) throw Response.fail(400, "bad_nonce");
        Map<String, Object> earlier = nonces.get(me + ":" + nonce);
        if (earlier != null) return Response.json(earlier);
        Group group = new Group();
        group.title = title(body.get("title"));
        group.members.put(me, new Member("owner", 0));
        groups.put(group.id, group);
        Map<String, Object> reply = Json.obj("ok", true, "id", group.id);
        nonces.put(me + ":" + nonce, reply);
        notify(group, "group.changed");
        return Response.json(reply);
    }

    /** An account by its exact login. */
    private static Response lookup(Request request) {
        request.account();
        for (Store.Account account : Store.accounts.values()) {
            if (account.username.equalsIgnoreCase(request.param("name").trim())) {
                return Response.json(Json.obj("ok", true, "id", account.id, "login", account.username));
            }
        }
        throw Response.fail(404, "not_found");
    }

    /** Title by managers, the policies by the owner, at the version the editor read. */
    private static Response settings(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        Group group = group(me, Json.lng(body.get("group")));
        String role = group.members.get(me).role;
        if (role.equals("member")) throw Response.fail(403, "forbidden");
        if (Json.lng(body.get("version")) != group.version) throw Response.fail(409, "stale");
        String history = Json.str(body.get("history_policy")), invite = Json.str(body.get("invite_policy"));
        if (!history.matches("full|since_join") || !invite.matches("members|admins")) throw Response.fail(400, "bad_policy");
        if (!role.equals("owner") && (!history.equals(group.history) || !invite.equals(group.invite))) {
            throw Response.fail(403, "owner_only");
        }
        group.title = title(body.get("title"));
        group.history = history;
        group.invite = invite;
        group.version++;
        notify(group, "group.changed");
        return Response.json(Json.obj("ok", true, "version", group.version));
    }

    /** add, remove, role, transfer, state and leave, each with its own permission. */
    private static Response groupAction(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        Group group = group(me, Json.lng(body.get("group")));
        String op = request.op(), role = group.members.get(me).role;
        boolean owner = role.equals("owner");
        long user = Json.lng(body.get("user"));
        Member target = group.members.get(user);
        if (!group.state.equals("active") && !op.matches("state|leave")) throw Response.fail(403, "archived");
        List<Long> before = new ArrayList<>(group.members.keySet());
        switch (op) {
            case "add":
                if (Store.accounts.get(user) == null) throw Response.fail(404, "not_found");
                if (role.equals("member") && !group.invite.equals("members")) throw Response.fail(403, "forbidden");
                group.members.putIfAbsent(user, new Member("member", group.newest()));
                break;
            case "remove":
                if (target == null) throw Response.fail(404, "not_found");
                if (user == me || target.role.equals("owner") || !owner && !(role.equals("admin") && target.role.equals("member"))) {
                    throw Response.fail(403, "forbidden");
                }
                group.members.remove(user);
                break;
            case "role":
                String next = Json.str(body.get("role"));
                if (!next.matches("admin|member")) throw Response.fail(400, "bad_role");
                if (!owner || target == null || user == me) throw Response.fail(403, "forbidden");
                target.role = next;
                break;
            case "transfer":
                if (!owner || target == null || user == me) throw Response.fail(403, "forbidden");
                target.role = "owner";
                group.members.get(me).role = "admin";
                break;
            case "state":
                String state = Json.str(body.get("state"));
                if (!state.matches("active|archived")) throw Response.fail(400, "bad_state");
                if (!owner) throw Response.fail(403, "forbidden");
                group.state = state;
                break;
            default:
                if (owner) throw Response.fail(403, "owner_cannot_leave");
                group.members.remove(me);
        }
        for (long member : before) if (!group.members.containsKey(member)) Events.publish(member, "group.changed", Json.obj("group", group.id));
        notify(group, "group.changed");
        return Response.json(Json.obj("ok", true));
    }

    /** The newest 50 messages with id < before (any when before is 0), ascending; older is the page's first id while more are left. */
    private static Map<String, Object> page(List<Message> messages, long before, Function<Message, Object> row) {
        List<Message> eligible = new ArrayList<>();
        for (Message message : messages) if (before <= 0 || message.id < before) eligible.add(message);
        int from = Math.max(0, eligible.size() - PAGE);
        List<Object> rows = new ArrayList<>();
        for (Message message : eligible.subList(from, eligible.size())) rows.add(row.apply(message));
        return Json.obj("ok", true, "messages", rows, "older", from > 0 ? eligible.get(from).id : 0L);
    }

    private static Map<String, Object> directRow(Chat chat, Message message) {
        return Json.obj("id", message.id, "version", message.version, "sender", message.sender,
                "created", message.created, "body", message.body, "edited", message.edited,
                "deleted", message.deleted, "seen", chat.read.getOrDefault(chat.peer(message.sender), 0L) >= message.id,
                "imgUrl", message.image);
    }

    private static Object groupRow(Message message) {
        Upload file = message.deleted ? null : message.file;
        return Json.obj("id", message.id, "version", message.version, "sender", message.sender,
                "created", message.created, "body", message.body, "edited", message.edited,
                "deleted", message.deleted, "seen", false, "imgUrl", "",
                "file", file == null ? null : Json.obj("name", file.name, "mime", file.mime,
                        "url", "/group_files/" + file.id, "size", (long) file.data.length),
                "login", Store.accounts.get(message.sender).username);
    }

    /** A chat's newest message; every chat has one, since the first message makes it. */
    private static Message last(Chat chat) {
        return chat.messages.get(chat.messages.size() - 1);
    }

    /** The chat of that id with the caller as one side. */
    private static Chat chat(long me, long id) {
        for (Chat chat : chats.values()) {
            if (chat.id != id) continue;
            if (chat.first != me && chat.second != me) throw Response.fail(403, "forbidden");
            return chat;
        }
        throw Response.fail(404, "not_found");
    }

    /** The group of that id with the caller as a member. */
    private static Group group(long me, long id) {
        Group group = groups.get(id);
        if (group == null) throw Response.fail(404, "not_found");
        if (!group.members.containsKey(me)) throw Response.fail(403, "forbidden");
        return group;
    }

    private static String title(Object value) {
        String title = Json.str(value).trim();
        if (title.isEmpty() || title.codePointCount(0, title.length()) > 100) throw Response.fail(400, "bad_title");
        return title;
    }

    private static String pair(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    /** The type the bytes are: image/png, image/jpeg, image/webp, application/pdf, text/plain (UTF-8, no NUL), else "". */
    private static String kind(byte[] data) {
        String image = Social.mime(data);
        if (image != null) return image;
        if (new String(data, 0, Math.min(5, data.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) return "application/pdf";
        for (byte value : data) if (value == 0) return "";
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            return "text/plain";
        } catch (CharacterCodingException binary) {
            return "";
        }
    }

    private static void notify(Chat chat, String type) {
        Events.publish(chat.first, type, Json.obj("chat", chat.id));
        Events.publish(chat.second, type, Json.obj("chat", chat.id));
    }

    private static void notify(Group group, String type) {
        for (long member : group.members.keySet()) Events.publish(member, type, Json.obj("group", group.id));
    }
}

// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// the post studio, video uploads and pulse. Their state lives here, in static fields. Uploads are
// kept as sent and served back at their urls (with byte ranges, which a video player asks for);
// publishing puts them on a Social post, and a post's videos make up the Pulse library.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Studio {
    /** A photo, audio, file or finished video, its uploader's until a post takes it. */
    static final class Upload {
        final long id = Social.next();
        final long owner;
        final String kind;
        final String name;
        final String mime;
        final byte[] data;
        /** The post that holds it, null until published. */
        Social.Post post;
        /** A video's format, short or long, and its object in the post's videos50. */
        String format = "short";
        Map<String, Object> entry;

        Upload(long owner, String kind, String name, String mime, byte[] data) {
            this.owner = owner;
            this.kind = kind;
            this.name = name;
            this.mime = mime;
            this.data = data;
        }

        String url() {
            return "/media/files/" + id;
        }
    }

    /** A video upload of one nonce: the size announced at begin and the bytes received in order. */
    static final class Transfer {
        final String name;
        final long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        Upload file;

        Transfer(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    static final Map<Long, Upload> uploads = new LinkedHashMap<>();
    /** "account:video:nonce" → its upload. */
    static final Map<String, Transfer> transfers = new HashMap<>();

    static void register(Router router) {
        router.on("/account/postApi45", "upload", Studio::upload);
        router.on("/account/postApi45", "publish", Studio::publish);
        router.on("/account/videoUploadApi", "begin", Studio::begin);
        router.on("/account/videoUploadApi", Studio::chunk);
        router.on("/account/videoUploadApi", "finish", Studio::finish);
        router.on("/account/videoApi", "library", request -> library(request, request.account().id));
        router.on("/account/videoApi", "watch", request -> watch(request, request.account().id));
        router.on("/account/videoApi", "format", Studio::format);
        router.on("/pulsePublicApi", "library", request -> library(request, 0));
        router.on("/pulsePublicApi", "watch", request -> watch(request, 0));
        router.on("/media/files/", Studio::file);
    }

    private static Map<String, Object> json(Upload file) {
        return Json.obj("id", file.id, "name", file.name, "kind", file.kind, "mime", file.mime, "url", file.url());
    }

    // ── postApi45 ──

    /** kind photo (an image, 24 MiB at most), audio or file (8 MiB at most); else 400. */
    private static Response upload(Request request) {
        Store.Account owner = request.account();
        String kind = request.form().getOrDefault("kind", "");
        Request.Part part = request.part("file");
        if (part == null || part.filename == null || part.data.length == 0 || !List.of("photo", "audio", "file").contains(kind)
                || part.data.length > (kind.equals("photo") ? 24 << 20 : 8 << 20)) throw Response.fail(400, "bad_file");
        String mime = !kind.equals("photo") ? (part.type == null ? "application/octet-stream" : part.type)
                : new String(part.data, 0, Math.min(6, part.data.length), StandardCharsets.ISO_8859_1).matches("GIF8[79]a") ? "image/gif" : Social.mime(part.data);
        if (mime == null) throw Response.fail(400, "not_an_image");
        Upload file = new Upload(owner.id, kind, part.filename, mime, part.data);
        uploads.put(file.id, file);
        return Response.json(Json.obj("ok", true, "file", json(file)));
    }

    /**
     * A post of the text and up to 4 of the caller's unpublished uploads: photos in media, videos in
     * videos50 (and so in Pulse), the rest in attachments. The nonce makes a retry create nothing.
     */
    private static Response publish(Request request) {
        Store.Account author = request.account();
        Map<String, Object> body = request.json();
        String key = Social.once(author, "publish", body);
        if (Social.once.containsKey(key)) return Social.once.get(key);
        String text = Json.str(body.get("body"));
        List<Upload> files = new ArrayList<>();
        if (body.get("files") instanceof List) for (Object id : (List<?>) body.get("files")) {
            Upload file = uploads.get(Json.lng(id));
            if (file == null || file.owner != author.id || file.post != null || files.contains(file)) throw Response.fail(400, "bad_file");
            files.add(file);
        }
        if (text.trim().isEmpty() && files.isEmpty() || files.size() > 4
                || text.codePointCount(0, text.length()) > 20000) throw Response.fail(400, "bad_post");
        Object formatting = body.get("formatting");
        Social.Post post = Social.post(author, text, formatting instanceof List ? Json.list(((List<?>) formatting).toArray()) : Json.list());
        for (Upload file : files) {
            file.post = post;
            if (file.kind.equals("photo")) {
                post.media.add(Json.obj("url", file.url(), "thumb", file.url()));
            } else if (file.kind.equals("video")) {
                post.videos50.add(file.entry = Json.obj("id", file.id, "format", file.format, "poster", ""));
                if (post.video.isEmpty()) post.video = file.url();
            } else {
                post.attachments.add(Json.obj("kind", file.kind, "name", file.name, "mime", file.mime, "url", file.url()));
            }
        }
        Response reply = Response.json(Json.obj("ok", true, "post", Json.obj("id", post.id, "url", post.url())));
        Social.once.put(key, reply);
        return reply;
    }

    // ── videoUploadApi ──

    /** Starts or resumes the upload of the nonce: 16 B to 64 MiB; answers the bytes held, or the finished file. */
    private static Response begin(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        long size = Json.lng(body.get("bytes"));
        if (size < 16 || size > 64 << 20) throw Response.fail(400, "bad_size");
        Transfer transfer = transfers.computeIfAbsent(Social.once(account, "video", body), key -> new Transfer(Json.str(body.get("name")), size));
        if (transfer.size != size) throw Response.fail(409, "size_changed");
        return Response.json(transfer.file != null ? Json.obj("ok", true, "file", json(transfer.file))
                : Json.obj("ok", true, "received", (long) transfer.data.size()));
    }

    /** A chunk of 512 KiB at most, appended only at offset == received (else 409); answers the new count. */
    private static Response chunk(Request request) {
        Store.Account account = request.account();
        Transfer transfer = transfers.get(Social.once(account, "video", new HashMap<>(request.form())));
        Request.Part part = request.part("file");
        if (transfer == null) throw Response.fail(404, "not_found");
        if (transfer.file != null || Json.lng(request.form().get("offset")) != transfer.data.size()) throw Response.fail(409, "bad_offset");
        if (part == null || part.data.length == 0 || part.data.length > 512 << 10
                || transfer.data.size() + part.data.length > transfer.size) throw Response.fail(400, "bad_chunk");
        transfer.data.write(part.data, 0, part.data.length);
        return Response.json(Json.obj("ok", true, "received", (long) transfer.data.size()));
    }

    /** Once every byte is in (else 409), the video becomes an upload in the format short or long. */
    private static Response finish(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Transfer transfer = transfers.get(Social.once(account, "video", body));
        String format = Json.str(body.get("format"));
        if (transfer == null) throw Response.fail(404, "not_found");
        if (!format.equals("short") && !format.equals("long")) throw Response.fail(400, "bad_format");
        if (transfer.file == null) {
            if (transfer.data.size() != transfer.size) throw Response.fail(409, "incomplete");
            transfer.file = new Upload(account.id, "video", transfer.name,
                    transfer.name.toLowerCase(Locale.ROOT).endsWith(".webm") ? "video/webm" : "video/mp4", transfer.data.toByteArray());
            transfer.file.format = format;
            uploads.put(transfer.file.id, transfer.file);
        }
        return Response.json(Json.obj("ok", true, "file", json(transfer.file)));
    }

    // ── videoApi and pulsePublicApi ──

    /** A published video whose post is still there. */
    private static boolean listed(Upload file) {
        return file != null && file.kind.equals("video") && file.post != null && Social.posts.containsKey(file.post.id);
    }

    /** The library, newest first: format all, short or long; provider external has none (all are native); the query in the text or the author's name. */
    private static List<Upload> videos(String format, String provider, String query) {
        List<Upload> found = new ArrayList<>();
        String part = query.toLowerCase(Locale.ROOT);
        for (Upload file : uploads.values()) {
            if (!listed(file) || provider.equals("external") || !format.equals("all") && !format.equals(file.format)) continue;
            if (file.post.body.toLowerCase(Locale.ROOT).contains(part)
                    || Store.accounts.get(file.owner).fullname.toLowerCase(Locale.ROOT).contains(part)) found.add(0, file);
        }
        return found;
    }

    private static Map<String, Object> item(Upload video, long viewer) {
        Store.Account owner = Store.accounts.get(video.owner);
        return Json.obj("id", video.id, "format", video.format, "provider", "native", "url", video.url(), "poster", "",
                "name", owner.fullname, "photo", owner.photo, "body", video.post.body, "source", "user_post",
                "post", video.post.id, "owner", video.owner, "canChoose", video.owner == viewer);
    }

    /** Adds the videos below the cursor (a video id, 0 = the newest) up to a page; returns the next cursor, 0 at the end. */
    private static long page(List<Upload> videos, long before, List<Object> items, long viewer) {
        long last = 0;
        for (Upload video : videos) {
            if (before > 0 && video.id >= before) continue;
            if (items.size() == Social.PAGE) return last;
            items.add(item(video, viewer));
            last = video.id;
        }
        return 0;
    }

    private static Response library(Request request, long viewer) {
        List<Object> items = new ArrayList<>();
        long next = page(videos(request.param("format"), request.param("provider"), request.param("query")), request.number("before"), items, viewer);
        return Response.json(Json.obj("items", items, "next", next));
    }

    /** The selected video first, then the others of its format; with before, the next page of the format. */
    private static Response watch(Request request, long viewer) {
        long before = request.number("before");
        String format = request.param("format");
        Upload selected = before > 0 ? null : uploads.get(request.number("selected"));
        List<Object> items = new ArrayList<>();
        if (before <= 0) {
            if (!listed(selected)) throw Response.fail(404, "not_found");
            format = selected.format;
            items.add(item(selected, viewer));
        }
        List<Upload> videos = videos(format, request.param("provider"), "");
        videos.remove(selected);
        long next = page(videos, before, items, viewer);
        return Response.json(Json.obj("items", items, "next", next, "format", format, "provider", "native"));
    }

    /** The owner moves a video between short and long. */
    private static Response format(Request request) {
        Store.Account account = request.account();
        Map<String, Object> body = request.json();
        Upload video = uploads.get(Json.lng(body.get("id")));
        String format = Json.str(body.get("format"));
        if (!listed(video)) throw Response.fail(404, "not_found");
        if (video.owner != account.id) throw Response.fail(403, "forbidden");
        if (!format.equals("short") && !format.equals("long")) throw Response.fail(400, "bad_format");
        video.format = format;
        video.entry.put("format", format);
        return Response.json(Json.obj("ok", true, "format", format));
    }

    // ── the files ──

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** An upload's bytes; "Range: bytes=a-b", "a-" or "-n" gives 206 with that part, or 416 outside the file. */
    private static Response file(Request request) {
        Upload file = uploads.get(Json.lng(request.path.substring(request.path.lastIndexOf('/') + 1)));
        if (file == null) throw Response.fail(404, "not_found");
        long length = file.data.length;
        Matcher range = RANGE.matcher(request.header("Range"));
        if (!range.matches()) return new Response(200, file.mime, file.data).header("Accept-Ranges", "bytes");
        long start = range.group(1).isEmpty() ? Math.max(0, length - Long.parseLong(range.group(2))) : Long.parseLong(range.group(1));
        long end = range.group(1).isEmpty() || range.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(range.group(2)));
        if (start > end) return new Response(416, null, new byte[0]).header("Content-Range", "bytes */" + length);
        return new Response(206, file.mime, Arrays.copyOfRange(file.data, (int) start, (int) end + 1))
                .header("Accept-Ranges", "bytes").header("Content-Range", "bytes " + start + "-" + end + "/" + length);
    }
}

// Part of the stand-in for the app's server, which can't be had (README, stubs/): the legacy form
// methods of /api/v2/method/ that the reachable screens call (the post composer and the gallery),
// over Social's posts. A gallery item is one image of an account's post; its comments are its own. The rest of their state lives here, in static fields.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class Methods {
    /** A gallery item: one entry of a post's media ({url, thumb}). */
    static final class Photo {
        final long id = Social.next();
        final Social.Post post;
        final Map<?, ?> media;
        final List<Social.Comment> comments = new ArrayList<>();

        Photo(Social.Post post, Map<?, ?> media) {
            this.post = post;
            this.media = media;
        }
    }

    /** Media entry of a post → its gallery item. */
    private static final Map<Object, Photo> byMedia = new IdentityHashMap<>();
    /** Comment → the account it answers. */
    private static final Map<Long, Long> replies = new HashMap<>();
    /** Image url → the account that uploaded it with items.uploadImg. */
    private static final Map<String, Long> uploads = new HashMap<>();

    static void register(Router router) {
        router.method("comments.new", Methods::comment);
        router.method("items.new", Methods::newItem);
        router.method("items.uploadImg", Methods::upload);
        router.method("gallery.info", Methods::galleryItem);
        router.method("gallery.get", Methods::gallery);
        router.on("/media/item", Social::image);
    }

    private static long number(Request request, String field) {
        return Json.lng(request.form().get(field));
    }

    /** The images of the posts that still exist, newest first; each gets its gallery item, in the order the posts came. */
    private static List<Photo> photos() {
        for (Social.Post post : Social.posts.values()) {
            for (Object media : post.media) if (!byMedia.containsKey(media)) byMedia.put(media, new Photo(post, (Map<?, ?>) media));
        }
        List<Photo> all = new ArrayList<>();
        for (Photo photo : byMedia.values()) if (Social.posts.get(photo.post.id) == photo.post) all.add(photo);
        all.sort((a, b) -> Long.compare(b.id, a.id));
        return all;
    }

    private static Photo photo(long id) {
        for (Photo photo : photos()) if (photo.id == id) return photo;
        return null;
    }

    private static String url(Photo photo) {
        return Json.str(photo.media.get("url"));
    }

    /** The owner may keep the gallery to mutual friends (allowShowMyGallery 1). */
    private static boolean canSee(long viewer, long user) {
        return viewer == user || Json.lng(Social.settings(user).get("allowShowMyGallery")) == 0
                || Social.following(viewer, user) && Social.following(user, viewer);
    }

    private static Map<String, Object> owner(Store.Account account) {
        return Json.obj("fullname", account.fullname, "username", account.username, "lowPhotoUrl", account.photo);
    }

    /** "щойно", then minutes, hours or days ago. */
    private static String ago(long created) {
        long seconds = Store.now() - created;
        return seconds < 60 ? "щойно" : seconds < 3600 ? seconds / 60 + " хв тому"
                : seconds < 86400 ? seconds / 3600 + " год тому" : seconds / 86400 + " дн тому";
    }

    /** {comments: the latest 70, oldest first}. */
    private static Map<String, Object> commentList(List<Social.Comment> all) {
        List<Object> items = new ArrayList<>();
        for (Social.Comment comment : all.subList(Math.max(0, all.size() - 70), all.size())) {
            Store.Account writer = Store.accounts.get(comment.owner);
            Store.Account to = Store.accounts.get(replies.getOrDefault(comment.id, 0L));
            items.add(Json.obj("id", comment.id, "fromUserId", comment.owner, "owner", owner(writer), "comment", comment.body,
                    "timeAgo", ago(comment.created), "replyToUserId", to == null ? 0L : to.id,
                    "replyToFullname", to == null ? "" : to.fullname, "replyToUserUsername", to == null ? "" : to.username));
        }
        return Json.obj("comments", items);
    }

    /** A comment on a gallery item (itemType 4); not blank, 800 characters at most. */
    private static Response comment(Request request) {
        Store.Account viewer = request.formAccount();
        String text = request.form().getOrDefault("commentText", "");
        if (text.trim().isEmpty() || text.length() > 800) return Response.methodError(400);
        Social.Comment comment = new Social.Comment(viewer.id, text);
        long item = number(request, "itemId");
        Photo photo = number(request, "itemType") == 4 ? photo(item) : null;
        if (photo == null) return Response.methodError(404);
        if (photo.post.author != viewer.id && !Boolean.TRUE.equals(Social.settings(photo.post.author).get("allowGalleryComments"))) {
            return Response.methodError(403);
        }
        photo.comments.add(comment);
        long to = number(request, "replyToUserId");
        if (Store.accounts.containsKey(to)) replies.put(comment.id, to);
        return Response.json(Json.obj("error", false, "commentId", comment.id));
    }

    /** A Social post: text, an image the author uploaded, or a repost of a post that exists (then the text may be empty). */
    private static Response newItem(Request request) {
        Store.Account author = request.formAccount();
        String text = request.form().getOrDefault("postText", "").trim();
        String image = request.form().getOrDefault("postImg", "");
        long repost = number(request, "rePostId"), mode = number(request, "postMode");
        if (text.isEmpty() && image.isEmpty() && repost <= 0 || repost > 0 && !Social.posts.containsKey(repost)
                || !image.isEmpty() && !Long.valueOf(author.id).equals(uploads.get(image)) || mode < 0 || mode > 1
                || text.codePointCount(0, text.length()) > 20000) return Response.methodError(400);
        Social.Post post = Social.post(author, text, Json.list());
        if (!image.isEmpty()) post.media.add(Json.obj("url", image, "thumb", image));
        return Response.json(Json.obj("error", false, "postId", post.id));
    }

    /** purpose "post-image"; a JPEG, PNG or WebP of 5 MiB at most, kept with Social's images. */
    private static Response upload(Request request) {
        Store.Account account = request.formAccount();
        Request.Part file = request.part("file");
        String mime = file == null ? null : Social.mime(file.data);
        if (mime == null || file.data.length > 5 << 20 || !"post-image".equals(request.form().get("purpose"))) {
            return Response.methodError(400);
        }
        long id = Social.next();
        Social.images.put(id, new Object[]{mime, file.data});
        String url = "/media/item?id=" + id;
        uploads.put(url, account.id);
        return Response.json(Json.obj("error", false, "imgUrl", url));
    }

    // ── gallery ──

    private static Map<String, Object> galleryCard(Photo photo) {
        String thumb = photo.media.get("thumb") instanceof String ? (String) photo.media.get("thumb") : url(photo);
        return Json.obj("id", photo.id, "fromUserId", photo.post.author, "createAt", photo.post.created, "comment", photo.post.body,
                "videoUrl", "", "previewImgUrl", thumb, "previewVideoImgUrl", "", "imgUrl", url(photo), "originImgUrl", url(photo));
    }

    /** The profile's items below the cursor (0 = newest), 20 a page; itemId is the last one, else the cursor. */
    private static Response gallery(Request request) {
        long viewer = request.formAccount().id;
        long user = number(request, "profileId"), cursor = number(request, "itemId");
        if (!Store.accounts.containsKey(user)) return Response.methodError(404);
        if (!canSee(viewer, user)) return Response.methodError(403);
        List<Object> items = new ArrayList<>();
        long last = cursor;
        for (Photo photo : photos()) {
            if (photo.post.author != user || cursor > 0 && photo.id >= cursor) continue;
            if (items.size() == Social.PAGE) break;
            items.add(galleryCard(photo));
            last = photo.id;
        }
        return Response.json(Json.obj("error", false, "items", items, "itemId", last));
    }

    private static Response galleryItem(Request request) {
        long viewer = request.formAccount().id;
        Photo photo = photo(number(request, "itemId"));
        if (photo == null) return Response.methodError(404);
        if (!canSee(viewer, photo.post.author)) return Response.methodError(403);
        Map<String, Object> item = galleryCard(photo);
        item.put("likesCount", (long) photo.post.reactions.size());
        item.put("commentsCount", (long) photo.comments.size());
        return Response.json(Json.obj("error", false, "items", Json.list(item), "comments", commentList(photo.comments)));
    }
}

// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// the public pages a guest reads. The public feed shows Social's posts: a post has no audience of
// its own (the privacy settings cover the profile's info, friends, gallery and gifts), so every
// user post is public, and so are the posts of public channels. Their state lives in Social and Channels.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Guest {
    static void register(Router router) {
        router.on("/previewPublic", "feed", Guest::feed);
    }

    /** Public posts without a session (discover's for no account), newest first, Social.PAGE a page; the cursor is the last post's id, null at the end. */
    private static Response feed(Request request) {
        long cursor = request.number("cursor");
        List<Object> items = new ArrayList<>();
        List<Social.Post> all = Social.timeline();
        for (int i = all.size() - 1; i >= 0; i--) {
            Social.Post post = all.get(i);
            if (cursor > 0 && post.id >= cursor || !post.inFeed("discover", 0)) continue;
            if (items.size() == Social.PAGE) return Response.json(Json.obj("items", items, "cursor", String.valueOf(all.get(i + 1).id)));
            items.add(item(post));
        }
        return Response.json(Json.obj("items", items, "cursor", null));
    }

    /** A post as the guest feed shows it, from its card: the first photo as its image, the first attachment as its file. */
    private static Map<String, Object> item(Social.Post post) {
        Map<String, Object> card = post.card(0);
        List<?> media = (List<?>) card.get("media"), attachments = (List<?>) card.get("attachments");
        Map<String, Object> item = Json.obj("source_type", card.get("source_type"), "id", post.id, "name", card.get("name"),
                "photo", card.get("photo"), "created", post.created, "body", post.body, "video", Json.str(card.get("video")),
                "image", media.isEmpty() ? "" : ((Map<?, ?>) media.get(0)).get("url"));
        if (card.containsKey("channel")) item.put("channel", card.get("channel"));
        if (!attachments.isEmpty()) item.put("file", attachments.get(0));
        return item;
    }
}

/*
 * Builds the native screens for groups, the channel directory, a single channel with its posts,
 * search within a channel, community polls and profiles, and channel moderation (policy and
 * reports). Each screen starts with screens.begin, which takes a key, a title and a callback that
 * rebuilds the screen. It then fetches JSON with screens.read and fills activity.content, or a
 * list inside it, from that response. Writes go through screens.mutate, which takes the tapped
 * button. Most of them finish by reopening the screen, so the view is rebuilt from fresh server
 * data and not patched in place. The directory's tab, search text and "mine" flag live in fields,
 * so they survive each rebuild of that screen.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

// Native community, channels and group extras.
final class NativeChannelExtras {
  private final MainActivity activity;
  private final NativeAppScreens screens;
  /**
   * Directory tab value. The "mine" tab is never sent as a filter: it is sent as "all" together
   * with the mine flag.
   */
  private String filter = "all";
  /**
   * Last submitted directory search. directory() writes it back into the search box on every
   * rebuild.
   */
  private String query = "";
  /**
   * True for every tab except "all", so "pinned" and "unread" also ask for the user's own
   * channels.
   */
  private boolean mine;

  /**
   * The activity comes from screens.h, so both objects draw into the same content view.
   */
  NativeChannelExtras(NativeAppScreens screens) { this.screens = screens; this.activity = screens.h; }

  void groups() {
    screens.begin("groups", "Групи", this::groups);
    screens.button(activity.content, "＋ Створити групу", true, () -> activity.messaging.createNativeGroup());
    // The list column is added before the read starts, so the create button stays above the
    // results that arrive later.
    LinearLayout list = Ui.column(activity); activity.content.addView(list, Ui.match());
    screens.read("/account/groupApi?op=list", response -> {
      // The response callback always fills an empty list.
      list.removeAllViews(); JSONArray groups = NativeAppScreens.array(response, "groups");
      for (int i = 0; i < groups.length(); i++) {
        JSONObject g = groups.getJSONObject(i);
        LinearLayout card = screens.card(list);
        // The title falls back to "name" when "title" is absent. Tapping the author row and the
        // first button both open the group chat by id.
        screens.author(card, g.optString("title", g.optString("name")), g.optString("avatar"), false,
          g.optString("description"), () -> activity.messaging.showNativeGroup(g.optLong("id")));
        screens.button(card, "Відкрити чат групи", true, () -> activity.messaging.showNativeGroup(g.optLong("id")));
        // Opens the polls and rules screen with the "group" scope.
        screens.button(card, "Опитування й правила", false, () -> community("group", g.optLong("id")));
      }
      if (groups.length() == 0) list.addView(screens.text("Створіть групу для друзів або приєднайтесь за запрошенням.", 15, Ui.MUTED));
    });
  }

  void directory() {
    // Each tab tap and each search press updates the fields and calls directory() again, which
    // rebuilds the whole screen.
    screens.begin("channels", "Канали", this::directory);
    LinearLayout row = Ui.row(activity); activity.content.addView(row, Ui.match());
    String[] values = {"all", "mine", "pinned", "unread"}; String[] labels = {"Цікаве", "Мої", "Обране", "Нові"};
    // The value is copied into a local so that each listener captures its own tab. For example,
    // tapping "pinned" sets filter to "pinned" and mine to true.
    for (int i = 0; i < values.length; i++) { String value = values[i]; Button tab = Ui.chip(activity, labels[i], value.equals(filter)); row.addView(tab, new LinearLayout.LayoutParams(0, -2, 1)); tab.setOnClickListener(v -> { filter = value; mine = !value.equals("all"); directory(); }); }
    // The query field changes only when the button is pressed, not while the user types.
    EditText search = screens.input(activity.content, "Знайти канал", false); search.setText(query); screens.button(activity.content, "Знайти", false, () -> { query = search.getText().toString(); directory(); });
    screens.button(activity.content, "＋ Створити канал", true, () -> activity.channelScreens.createNative());
    // The first page is requested with an empty cursor.
    LinearLayout list = Ui.column(activity); activity.content.addView(list, Ui.match()); channelPage(list, "");
  }

  /**
   * Each page is appended to list as its own column, so earlier pages stay visible when more are
   * loaded.
   */
  private void channelPage(LinearLayout list, String before) {
    LinearLayout page = Ui.column(activity); list.addView(page, Ui.match());
    // For the "mine" tab the request becomes mine=1&filter=all. For "unread" it is
    // mine=1&filter=unread, and for "all" it is mine=0&filter=all. The query and the cursor are
    // encoded with q.
    screens.read("/account/channelPlusApi?op=directory&mine=" + (mine ? "1" : "0") + "&filter=" + (filter.equals("mine") ? "all" : filter) + "&query=" + NativeAppScreens.q(query) + "&before=" + NativeAppScreens.q(before), response -> {
      page.removeAllViews(); JSONArray channels = NativeAppScreens.array(response, "channels");
      // The subtitle reads "@slug · N subscribers". The latest post text is shown only when it is
      // non-empty. The button label includes the unread count when that count is above zero.
      for (int i = 0; i < channels.length(); i++) { JSONObject c = channels.getJSONObject(i); LinearLayout card = screens.card(page); screens.author(card, c.optString("name"), c.optString("photo"), false, "@" + c.optString("slug") + " · " + c.optLong("subscribers") + " підписників", () -> open(c.optLong("id"))); card.addView(screens.text(c.optString("description"), 14, Ui.MUTED)); String latest = c.optString("text"); if (!latest.isEmpty()) card.addView(screens.text(latest, 14, Ui.TEXT)); screens.button(card, c.optLong("unread") > 0 ? "Читати · " + c.optLong("unread") + " нових" : "Відкрити канал", true, () -> open(c.optLong("id"))); }
      // The empty message appears only on the first page. An empty later page adds nothing.
      if (channels.length() == 0 && before.isEmpty()) page.addView(screens.text("Каналів за цим запитом поки немає.", 15, Ui.MUTED));
      // The button starts with a no-op action, and the real listener is set afterwards because it
      // has to refer to the button. That listener removes the button and appends the next page
      // using the "next" cursor string.
      if (!response.isNull("next")) { Button more = screens.button(page, "Показати ще", false, () -> {}); more.setOnClickListener(v -> { page.removeView(more); channelPage(list, response.optString("next")); }); }
    });
  }

  /**
   * Looks up the channel by slug through the history endpoint, then opens it by numeric id.
   * Opening it issues a second history request.
   */
  void resolve(String slug) { screens.begin("channel-resolve", "Канал", () -> resolve(slug)); screens.read("/channelApi?op=history&slug=" + NativeAppScreens.q(slug), history -> open(history.getJSONObject("channel").getLong("id"))); }

  void open(long id) {
    screens.begin("channel:" + id, "Канал", () -> open(id));
    screens.read("/channelApi?op=history&channel=" + id, response -> {
      // Content is cleared inside the callback, so the previous screen stays on display until the
      // response arrives.
      activity.content.removeAllViews(); JSONObject c = response.getJSONObject("channel"); activity.channelScreens.watchNative(c);
      LinearLayout header = screens.card(activity.content); JSONObject presentation = c.optJSONObject("presentation");
      // The cover is shown only when a presentation object exists and its cover is non-empty. It
      // is 150dp tall and center-cropped.
      if (presentation != null && !presentation.optString("cover").isEmpty()) { ImageView cover = new ImageView(activity); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); header.addView(cover, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 150))); activity.loadImage(presentation.optString("cover"), cover); }
      screens.author(header, c.optString("name"), c.optString("photo"), false, "@" + c.optString("slug"), null);
      header.addView(screens.text(c.optString("description"), 15, Ui.TEXT));
      header.addView(screens.text(c.optLong("subscribers") + " підписників", 13, Ui.MUTED));
      Button subscribeButton = screens.button(header, c.optBoolean("subscribed") ? "Ви підписані" : "Підписатися", true, () -> {});
      // The operation is chosen from the subscribed flag in this response. Afterwards open(id)
      // reloads everything, so the label follows the server's state.
      subscribeButton.setOnClickListener(v -> screens.mutate("/channelApi?op=" + (c.optBoolean("subscribed") ? "unsubscribe" : "subscribe"), NativeAppScreens.j("channel", id), subscribeButton, ignored -> open(id)));
      // The notification toggle appears only for subscribers. It sends the opposite of the current
      // notify value.
      if (c.optBoolean("subscribed")) { Button notify = screens.button(header, c.optBoolean("notify") ? "♫ Сповіщення ввімкнено" : "♫ Сповіщення вимкнено", false, () -> {}); notify.setOnClickListener(v -> screens.mutate("/channelApi?op=notify", NativeAppScreens.j("channel", id, "enabled", !c.optBoolean("notify")), notify, ignored -> open(id))); }
      screens.button(header, "Поділитися каналом", false, () -> screens.share("https://messenger.example/?channel=" + NativeAppScreens.q(c.optString("slug"))));
      screens.button(header, "Опитування та інформація", false, () -> community("channel", id));
      screens.button(header, "Додаткові дії", false, () -> activity.channelScreens.nativeMenu(c));
      // The permissions value is a bit mask. Bit 4 adds the policy and reports buttons, and bit 1
      // adds the new-post button. For example, 5 shows both sets and 4 shows only moderation.
      int permissions = c.optInt("permissions");
      if ((permissions & 4) != 0) { screens.button(header, "Правила й доступ", false, () -> policy(c)); screens.button(header, "Скарги", false, () -> reports(id)); }
      if ((permissions & 1) != 0) screens.button(header, "＋ Новий допис", true, () -> activity.channelScreens.composeNative(id));
      Button favorite = screens.button(header, "☆ Обраний канал", false, () -> {});
      // The favorite button shows a placeholder label until this second read completes. It then
      // gets its real label and a toggle that sends the inverted favorite flag.
      screens.read("/account/channelPlusApi?op=info&channel=" + id, info -> { favorite.setText(info.optBoolean("favorite") ? "★ В обраному" : "☆ Додати в обране"); favorite.setOnClickListener(v -> screens.mutate("/account/channelPlusApi?op=favorite", NativeAppScreens.j("channel", id, "active", !info.optBoolean("favorite")), favorite, ignored -> open(id))); });
      // The search reads the box's text at the moment the button is pressed.
      EditText channelSearch = screens.input(activity.content, "Знайти допис у каналі", false); screens.button(activity.content, "Пошук у каналі", false, () -> search(id, channelSearch.getText().toString()));
      renderPosts(response);
    });
  }

  /**
   * Turns a history or search response into post cards. It asks updateApi for metadata on each
   * post id, then merges each post's body and formatting back in by id. The same method renders
   * later pages too, each appended as a new list below the earlier ones.
   */
  private void renderPosts(JSONObject response) throws Exception {
    JSONArray posts = NativeAppScreens.array(response, "posts"); JSONArray items = new JSONArray();
    for (int i = 0; i < posts.length(); i++) items.put(NativeAppScreens.j("source", "channel_post", "id", posts.getJSONObject(i).getLong("id")));
    LinearLayout list = Ui.column(activity); activity.content.addView(list, Ui.match());
    // With no posts it shows a message and returns, so no metadata request is made and no
    // older-posts button appears.
    if (items.length() == 0) { list.addView(screens.text("Публікацій поки немає.", 15, Ui.MUTED)); return; }
    activity.runRequest(() -> activity.api.post("/account/updateApi", NativeAppScreens.j("op", "metadata", "items", items)), metadata -> {
      // Cards follow the order of the metadata items, not the order of the posts array.
      for (int i = 0; i < NativeAppScreens.array(metadata, "items").length(); i++) {
        JSONObject item = NativeAppScreens.array(metadata, "items").getJSONObject(i);
        JSONObject raw = null;
        // Linear scan over posts. If ids repeat, the last match wins.
        for (int j = 0; j < posts.length(); j++) if (posts.optJSONObject(j).optLong("id") == item.optLong("id")) raw = posts.optJSONObject(j);
        if (raw != null) { item.put("body", raw.optString("body")); item.put("formatting", NativeAppScreens.array(raw, "formatting")); }
        // Passes the last child of list to visibleNative, taken to be the card postCard just
        // added.
        screens.postCard(list, item, true); activity.channelScreens.visibleNative(list.getChildAt(list.getChildCount() - 1), item.optLong("id"));
        // The action menu is offered only when the item matched a raw post and the response
        // carries a channel. The copy is final so the lambda can capture it.
        if (raw != null && response.optJSONObject("channel") != null) { final JSONObject copy = raw; screens.button(list, "⋯ Дії з дописом", false, () -> activity.channelScreens.nativePostMenu(response.optJSONObject("channel"), copy)); }
      }
    }, error -> screens.error(error, () -> {}));
    // A positive "next" means there are older posts. If the response came from a search (it has
    // searchQuery), the next page is a search page with "&before=N". Otherwise it is a history
    // page with before=N.
    if (response.optLong("next") > 0) screens.button(list, "Попередні дописи", false, () -> { if (response.has("searchQuery")) searchPage(response.optJSONObject("channel").optLong("id"), response.optString("searchQuery"), "&before=" + response.optLong("next")); else screens.read("/channelApi?op=history&channel=" + response.optJSONObject("channel").optLong("id") + "&before=" + response.optLong("next"), this::renderPosts); });
  }

  private void search(long channel, String query) {
    screens.begin("channel-search:" + channel, "Пошук у каналі", () -> search(channel, query));
    // Starts with an empty suffix, so no cursor is sent.
    searchPage(channel, query, "");
  }

  /**
   * Here "before" is a ready-made query suffix, either empty or "&before=N", unlike the bare
   * cursor value in channelPage. The response gets a channel object holding only the id, plus the
   * searchQuery, so that renderPosts can page through results and build post menus.
   */
  private void searchPage(long channel, String query, String before) {
    screens.read("/account/channelStudioApi?op=search&channel=" + channel + "&query=" + NativeAppScreens.q(query) + before, response -> { response.put("channel", NativeAppScreens.j("id", channel)); response.put("searchQuery", query); renderPosts(response); });
  }

  /**
   * Callers in this class pass the scope "group" or "channel".
   */
  void community(String scope, long id) {
    screens.begin("community:" + scope + ":" + id, "Спільнота", () -> community(scope, id));
    screens.read("/account/communityApi?op=info&scope=" + scope + "&id=" + id, response -> {
      // The heading falls back to a default label when "name" is absent.
      activity.content.removeAllViews(); activity.setPageHeading(response.optString("name", "Спільнота"), "");
      JSONObject profile = response.optJSONObject("profile");
      // The profile card appears only when a profile object exists. The edit button appears only
      // when canManage is true.
      if (profile != null) { LinearLayout info = screens.card(activity.content); info.addView(screens.text(profile.optString("description"), 16, Ui.TEXT)); info.addView(screens.text(profile.optString("rules"), 14, Ui.MUTED)); if (response.optBoolean("canManage")) screens.button(info, "Редагувати опис і правила", false, () -> groupProfile(id, profile)); }
      JSONArray pins = NativeAppScreens.array(response, "pins"); if (pins.length() > 0) { LinearLayout card = screens.card(activity.content); card.addView(Ui.title(activity, "Закріплені повідомлення", 17)); for (int i = 0; i < pins.length(); i++) card.addView(screens.text(pins.getJSONObject(i).optString("body"), 14, Ui.TEXT)); }
      if (response.optBoolean("canCreate")) screens.button(activity.content, "＋ Створити опитування", true, () -> createPoll(scope, id));
      JSONArray polls = NativeAppScreens.array(response, "polls");
      for (int i = 0; i < polls.length(); i++) {
        JSONObject poll = polls.getJSONObject(i); LinearLayout card = screens.card(activity.content); card.addView(Ui.title(activity, poll.optString("question"), 18));
        JSONArray options = NativeAppScreens.array(poll, "options"); JSONArray counts = NativeAppScreens.array(poll, "counts");
        // The check mark goes on the option whose index equals "mine". The default of -1 matches
        // no index, so no option is marked. For example, mine=1 marks the second option. Each
        // count comes from the same index in counts, or 0 when missing. Options can be tapped only
        // when canVote is true.
        for (int j = 0; j < options.length(); j++) { Button option = screens.button(card, (poll.optInt("mine", -1) == j ? "✓ " : "") + options.optString(j) + " · " + counts.optInt(j), false, () -> {}); option.setEnabled(poll.optBoolean("canVote")); final int choice = j; option.setOnClickListener(v -> screens.mutate("/account/communityApi?op=vote", NativeAppScreens.j("poll", poll.optLong("id"), "choice", choice), option, ignored -> community(scope, id))); }
        card.addView(screens.text(poll.optLong("total") + " голосів" + (poll.optBoolean("closed") ? " · Завершено" : ""), 12, Ui.MUTED));
        // Closing is offered only when canClose is true and the poll is still open. The poll's
        // version is sent with the request.
        if (poll.optBoolean("canClose") && !poll.optBoolean("closed")) { Button close = screens.button(card, "Завершити опитування", false, () -> {}); close.setOnClickListener(v -> screens.mutate("/account/communityApi?op=close", NativeAppScreens.j("poll", poll.optLong("id"), "version", poll.optInt("version")), close, ignored -> community(scope, id))); }
      }
      if (polls.length() == 0) activity.content.addView(screens.text("Опитувань поки немає.", 14, Ui.MUTED));
    });
  }

  /**
   * The positive button's listener is replaced in onShow, so a tap does not dismiss the dialog. It
   * closes only on success, then the community screen reloads.
   */
  private void createPoll(String scope, long id) {
    LinearLayout form = Ui.column(activity); Ui.pad(form, 16); EditText question = screens.input(form, "Питання", false); EditText options = screens.input(form, "Варіанти — кожен з нового рядка", true);
    // The nonce is created once per dialog, so repeated taps on Create send the same nonce.
    AlertDialog dialog = activity.dialog().setTitle("Нове опитування").setView(form).setNegativeButton("Скасувати", null).setPositiveButton("Створити", null).create(); String nonce = NativeAppScreens.nonce();
    // Options are split on newlines, trimmed and stripped of blanks. For example, "A\n\n B "
    // becomes ["A","B"].
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { JSONArray values = new JSONArray(); for (String value : options.getText().toString().split("\n")) if (!value.trim().isEmpty()) values.put(value.trim()); screens.mutate("/account/communityApi?op=create", NativeAppScreens.j("scope", scope, "id", id, "question", question.getText().toString(), "options", values, "nonce", nonce), dialog.getButton(AlertDialog.BUTTON_POSITIVE), ok -> { dialog.dismiss(); community(scope, id); }); }));
    dialog.show();
  }

  /**
   * Same dialog pattern as createPoll. It sends the profile's version and, on success, reopens the
   * community with the "group" scope.
   */
  private void groupProfile(long id, JSONObject profile) {
    LinearLayout form = Ui.column(activity); Ui.pad(form, 16); EditText description = screens.input(form, "Опис групи", true); EditText rules = screens.input(form, "Правила", true); description.setText(profile.optString("description")); rules.setText(profile.optString("rules"));
    AlertDialog dialog = activity.dialog().setTitle("Інформація групи").setView(form).setNegativeButton("Скасувати", null).setPositiveButton("Зберегти", null).create(); dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> screens.mutate("/account/communityApi?op=profile", NativeAppScreens.j("id", id, "description", description.getText().toString(), "rules", rules.getText().toString(), "version", profile.optInt("version")), dialog.getButton(AlertDialog.BUTTON_POSITIVE), ok -> { dialog.dismiss(); community("group", id); }))); dialog.show();
  }

  /**
   * Modes map to spinner positions: "off" to 2, "subscribers" to 1, anything else to 0. On save
   * the position maps back through public, subscribers, off, so an unrecognised mode is saved as
   * "public". The category passes through unchanged, defaulting to "general", along with the
   * policy version. After saving, the channel reopens.
   */
  private void policy(JSONObject channel) { long id = channel.optLong("id"); screens.begin("channel-policy:" + id, "Правила й доступ", () -> policy(channel)); screens.read("/account/channelStudioApi?op=info&channel=" + id, response -> { JSONObject p = response.getJSONObject("policy"); LinearLayout form = screens.card(activity.content); EditText rules = screens.input(form, "Правила каналу", true); rules.setText(p.optString("rules")); Spinner reactions = spinner(form, "Реакції", new String[]{"Усі", "Підписники", "Вимкнені"}); Spinner comments = spinner(form, "Коментарі", new String[]{"Усі", "Підписники", "Вимкнені"}); reactions.setSelection(p.optString("reactionMode").equals("off") ? 2 : p.optString("reactionMode").equals("subscribers") ? 1 : 0); comments.setSelection(p.optString("commentMode").equals("off") ? 2 : p.optString("commentMode").equals("subscribers") ? 1 : 0); Button save = screens.button(form, "Зберегти", true, () -> {}); save.setOnClickListener(v -> screens.mutate("/account/channelStudioApi?op=policy", NativeAppScreens.j("channel", id, "version", p.optInt("version"), "reactionMode", new String[]{"public","subscribers","off"}[reactions.getSelectedItemPosition()], "commentMode", new String[]{"public","subscribers","off"}[comments.getSelectedItemPosition()], "category", p.optString("category", "general"), "rules", rules.getText().toString()), save, ignored -> open(id))); }); }
  /**
   * Adds a muted label above a dropdown spinner filled with the given values, and returns the
   * spinner so the caller can set and read its selection.
   */
  private Spinner spinner(LinearLayout parent, String label, String[] values) { parent.addView(screens.text(label, 14, Ui.MUTED)); Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, values)); parent.addView(spinner, Ui.match()); return spinner; }
  /**
   * Each report can only be dismissed. The request carries the report's version and its hash as
   * "expected", and the list reloads afterwards.
   */
  private void reports(long channel) { screens.begin("channel-reports:" + channel, "Скарги", () -> reports(channel)); screens.read("/account/channelPlusApi?op=reports&channel=" + channel, response -> { activity.content.removeAllViews(); JSONArray reports = NativeAppScreens.array(response, "reports"); for (int i = 0; i < reports.length(); i++) { JSONObject report = reports.getJSONObject(i); LinearLayout card = screens.card(activity.content); card.addView(screens.text(report.optString("reason"), 17, Ui.TEXT)); card.addView(screens.text(report.optString("body"), 14, Ui.MUTED)); Button resolve = screens.button(card, "Відхилити скаргу", false, () -> {}); resolve.setOnClickListener(v -> screens.mutate("/account/channelPlusApi?op=resolveReport", NativeAppScreens.j("channel", channel, "report", report.optLong("id"), "version", report.optInt("version"), "action", "dismiss", "expected", report.optString("hash")), resolve, ignored -> reports(channel))); } if (reports.length() == 0) activity.content.addView(screens.text("Відкритих скарг немає.", 15, Ui.MUTED)); }); }
}

/*
 * Shows a dialog emoji picker that inserts the tapped emoji into a given EditText at its
 * selection. show loads a JSON asset once into the static data cache, then builds a search box, a
 * category chip bar, a skin-tone row and a scrolling grid. All of these call one render runnable,
 * which rebuilds the grid from the current query, category, tone and column count. The chosen tone
 * and the recent list live in the "emoji" shared preferences: render reads them on every pass, and
 * the tone buttons and tile clicks write them.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEmoji {
  /**
   * Must run on the UI thread, since it reads the asset and creates views and the dialog directly.
   */
  static void show(final MainActivity activity, final EditText field) {
    try {
      // The asset is parsed only while data is null, so later calls reuse the cache; any read or
      // parse failure returns before any view or dialog is built.
      if (data == null) try (InputStream in = activity.getAssets().open("emoji-data.json")) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
    } catch (Exception e) { return; }
    final LinearLayout root = Ui.column(activity); Ui.pad(root, 12);
    final EditText search = Ui.input(activity, "Знайти емодзі"); search.setContentDescription("Знайти емодзі"); root.addView(search, Ui.match());
    final HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false);
    final LinearLayout bar = Ui.row(activity); scroll.addView(bar); root.addView(scroll, Ui.match());
    LinearLayout toneRow = Ui.row(activity); root.addView(toneRow, Ui.match());
    // One-element arrays let the lambdas below change this shared state, which plain captured
    // locals cannot do.
    final int[] tone = {activity.getSharedPreferences("emoji", Context.MODE_PRIVATE).getInt("tone", 0)};
    final int[] columns = {6}; final String[] toneSamples = {"✋", "✋🏻", "✋🏼", "✋🏽", "✋🏾", "✋🏿"};
    final String[] category = {"recent"}; final GridLayout grid = new GridLayout(activity); grid.setColumnCount(columns[0]);
    ScrollView gridScroll = new ScrollView(activity); gridScroll.setFillViewport(false); gridScroll.addView(grid);
    // Grid height is screen height minus 300dp, clamped to 88dp–280dp; with 1000px screen height
    // at density 2 that gives 1000−600=400px, within 176–560px, so 400px.
    int gridHeight = Math.max(Ui.dp(activity, 88), Math.min(Ui.dp(activity, 280), activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 300)));
    root.addView(gridScroll, new LinearLayout.LayoutParams(-1, gridHeight));
    // Held in an array so listeners, and the layout listener created before it is used, can call
    // render by reference.
    final Runnable[] render = {null};
    render[0] = () -> { for (int i = 0; i < bar.getChildCount(); i++) bar.getChildAt(i).setSelected(category[0].equals(bar.getChildAt(i).getTag()));
      for (int i=0;i<toneRow.getChildCount();i++) toneRow.getChildAt(i).setBackground(Ui.shape(activity, i==tone[0]?Ui.SOFT:Ui.CARD, 10));
      grid.removeAllViews(); String query = search.getText().toString().toLowerCase(Locale.ROOT).trim(); JSONArray all = data.optJSONArray("items");
      String recent = activity.getSharedPreferences("emoji", Context.MODE_PRIVATE).getString("recent", ""); java.util.ArrayList<JSONObject> items = new java.util.ArrayList<>();
      for (int i = 0; i < all.length(); i++) { JSONObject item = all.optJSONObject(i);
        String haystack = (item.optString("uk") + " " + item.optString("en") + " " + item.optString("keywords") + item.optString("emoji")).toLowerCase(Locale.ROOT);
        // A non-empty query searches every item and ignores the category; in "recent", an item
        // matches when its emoji is a substring of the stored list.
        if (!query.isEmpty() ? haystack.contains(query) : category[0].equals("recent") ? recent.contains(item.optString("emoji")) : item.optString("category").equals(category[0])) items.add(item); }
      // With no recents yet, "recent" shows the first 35 items instead of the empty message.
      if (items.isEmpty() && category[0].equals("recent") && query.isEmpty()) for (int i = 0; i < Math.min(35, all.length()); i++) items.add(all.optJSONObject(i));
      if (items.isEmpty()) { grid.addView(Ui.text(activity, "Нічого не знайдено", 14, Ui.MUTED)); return; }
      // At most 180 tiles are built per render.
      for (int i = 0; i < Math.min(items.size(), 180); i++) { JSONObject item = items.get(i); JSONArray tones = item.optJSONArray("tones");
        // Tone 1–5 picks tones[0]–tones[4]; items without that entry, or tone 0, keep the base
        // emoji.
        final String emoji = tone[0] > 0 && tones != null ? tones.optString(tone[0]-1, item.optString("emoji")) : item.optString("emoji");
        // Width 0 with column weight 1 spreads the tiles evenly across the row.
        TextView tile = Ui.text(activity, emoji, 25, Ui.TEXT); tile.setGravity(Gravity.CENTER); tile.setContentDescription(item.optString("uk")); tile.setFocusable(true); GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i/columns[0]), GridLayout.spec(i%columns[0],1f)); params.width=0; params.height=Ui.dp(activity,46); grid.addView(tile,params);
        // A selection of −1 is clamped so the emoji lands at position 0. The recent list stores
        // base emoji joined by "|", newest first, with one copy each and at most 35 entries. It
        // does not re-render, so the recent view updates on the next render.
        tile.setOnClickListener(v -> { int start=Math.max(0,Math.min(field.getSelectionStart(),field.getSelectionEnd())), end=Math.max(start,Math.max(field.getSelectionStart(),field.getSelectionEnd())); field.getText().replace(start,end,emoji); SharedPreferences preferences=activity.getSharedPreferences("emoji",Context.MODE_PRIVATE); ArrayList<String> recents=new ArrayList<>(Arrays.asList(preferences.getString("recent","").split("[|]"))); recents.remove(""); recents.remove(item.optString("emoji")); recents.add(0,item.optString("emoji")); while(recents.size()>35) recents.remove(recents.size()-1); preferences.edit().putString("recent", String.join("|", recents)).apply(); }); }};
    // Columns are width / 44dp, clamped to 3–10; a 600px-wide grid at density 2 gives 600/88 = 6.
    // Only an actual change rebuilds the grid.
    gridScroll.addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)-> { int count=Math.max(3,Math.min(10,(right-left)/Ui.dp(activity,44))); if(count!=columns[0]){columns[0]=count;grid.removeAllViews();grid.setColumnCount(count);render[0].run();}});
    // The recent chip's tag matches the category value that render checks when marking the
    // selected chip.
    JSONArray categories = data.optJSONArray("categories"); Button recentChip=Ui.chip(activity,"Нещодавні",true); recentChip.setTag("recent");
    bar.addView(recentChip); recentChip.setOnClickListener(v->{category[0]="recent";render[0].run();});
    for (int i = 0; i < categories.length(); i++) { JSONObject item=categories.optJSONObject(i); Button chip=Ui.chip(activity,item.optString("uk"),false); chip.setTag(item.optString("id")); bar.addView(chip); chip.setOnClickListener(v -> { category[0]=item.optString("id"); render[0].run(); }); }
    // Button 0 is the default tone; 1–5 match the tone index used by render.
    for(int i=0;i<6;i++){TextView toneButton=Ui.text(activity,toneSamples[i],22,Ui.TEXT);toneButton.setGravity(Gravity.CENTER);toneButton.setContentDescription(i==0?"Стандартний відтінок":"Відтінок шкіри "+i);toneButton.setFocusable(true);toneRow.addView(toneButton,new LinearLayout.LayoutParams(0,Ui.dp(activity,46),1));int toneIndex=i;toneButton.setOnClickListener(v->{tone[0]=toneIndex;activity.getSharedPreferences("emoji",Context.MODE_PRIVATE).edit().putInt("tone",toneIndex).apply();render[0].run();});}
    // Each text change re-runs render, so filtering is live.
    search.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence text,int start,int count,int after){} public void onTextChanged(CharSequence text,int start,int before,int count){render[0].run();} public void afterTextChanged(android.text.Editable text){}});
    // ADJUST_RESIZE makes the keyboard shrink the dialog rather than cover the grid.
    ScrollView dialogInsets=new ScrollView(activity);dialogInsets.addView(root);AlertDialog dialog=activity.dialog().setTitle("Емодзі").setView(dialogInsets).setPositiveButton("Готово",null).create(); dialog.show(); dialog.getWindow().setLayout(Math.min(Ui.dp(activity,520),activity.getResources().getDisplayMetrics().widthPixels-Ui.dp(activity,24)),-2); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); render[0].run(); }

  /**
   * Shared across all show calls; stays null until the first successful load.
   */
  static JSONObject data;
}

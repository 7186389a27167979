package chat.chipter.android;

import android.app.AlertDialog;
import android.content.SharedPreferences;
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
  static void show(final MainActivity a, final EditText t) {
    try {
      // The parsed data is cached for the whole process. If reading or parsing fails, no dialog is
      // shown and data stays null, so the next call tries again.
      if (data == null) try (InputStream in = a.getAssets().open("emoji-data.json")) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
    } catch (Exception e) { return; }
    final LinearLayout root = Ui.column(a); Ui.pad(root, 12);
    final EditText q = Ui.input(a, "Знайти емодзі"); q.setContentDescription("Знайти емодзі"); root.addView(q, Ui.match());
    final HorizontalScrollView scroll = new HorizontalScrollView(a); scroll.setHorizontalScrollBarEnabled(false);
    final LinearLayout bar = Ui.row(a); scroll.addView(bar); root.addView(scroll, Ui.match());
    LinearLayout toneRow = Ui.row(a); root.addView(toneRow, Ui.match());
    final int[] tone = {a.getSharedPreferences("emoji", 0).getInt("tone", 0)};
    final int[] cols = {6}; final String[] mods = {"✋", "✋🏻", "✋🏼", "✋🏽", "✋🏾", "✋🏿"};
    final String[] cat = {"recent"}; final GridLayout grid = new GridLayout(a); grid.setColumnCount(cols[0]);
    ScrollView sv = new ScrollView(a); sv.setFillViewport(false); sv.addView(grid);
    // Grid height is the screen height minus 300dp, clamped to 88..280dp.
    int h = Math.max(Ui.dp(a, 88), Math.min(Ui.dp(a, 280), a.getResources().getDisplayMetrics().heightPixels - Ui.dp(a, 300)));
    root.addView(sv, new LinearLayout.LayoutParams(-1, h));
    final Runnable[] render = {null};
    render[0] = () -> { for (int i = 0; i < bar.getChildCount(); i++) bar.getChildAt(i).setSelected(cat[0].equals(bar.getChildAt(i).getTag()));
      for (int i=0;i<toneRow.getChildCount();i++) toneRow.getChildAt(i).setBackground(Ui.shape(a, i==tone[0]?Ui.SOFT:Ui.CARD, 10));
      grid.removeAllViews(); String s = q.getText().toString().toLowerCase(Locale.ROOT).trim(); JSONArray arr = data.optJSONArray("items");
      String rec = a.getSharedPreferences("emoji", 0).getString("recent", ""); java.util.ArrayList<JSONObject> items = new java.util.ArrayList<>();
      for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i);
        String hay = (o.optString("uk") + " " + o.optString("en") + " " + o.optString("keywords") + o.optString("emoji")).toLowerCase(Locale.ROOT);
        // A query searches every item. Without one, "recent" matches by substring of the stored
        // list, and results keep data order, not recency.
        if (!s.isEmpty() ? hay.contains(s) : cat[0].equals("recent") ? rec.contains(o.optString("emoji")) : o.optString("category").equals(cat[0])) items.add(o); }
      // With no recents yet, the first 35 items are shown instead.
      if (items.isEmpty() && cat[0].equals("recent") && s.isEmpty()) for (int i = 0; i < Math.min(35, arr.length()); i++) items.add(arr.optJSONObject(i));
      if (items.isEmpty()) { grid.addView(Ui.text(a, "Нічого не знайдено", 14, Ui.MUTED)); return; }
      for (int i = 0; i < Math.min(items.size(), 180); i++) { JSONObject o = items.get(i); JSONArray mc = o.optJSONArray("tones");
        // Tone 0 is the base emoji. Tone n uses tones[n-1], falling back to the base when that
        // entry is absent.
        final String em = tone[0] > 0 && mc != null ? mc.optString(tone[0]-1, o.optString("emoji")) : o.optString("emoji");
        // Zero width with weight 1 splits the row equally among the columns.
        TextView tile = Ui.text(a, em, 25, Ui.TEXT); tile.setGravity(17); tile.setContentDescription(o.optString("uk")); tile.setFocusable(true); GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(i/cols[0]), GridLayout.spec(i%cols[0],1f)); p.width=0; p.height=Ui.dp(a,46); grid.addView(tile,p);
        // Typing replaces the current selection, and a missing selection (-1) is clamped to the
        // start. Recents always store the base emoji, never the toned one: most recent first, no
        // duplicates, at most 35, joined with "|".
        tile.setOnClickListener(v -> { int st=Math.max(0,Math.min(t.getSelectionStart(),t.getSelectionEnd())), en=Math.max(st,Math.max(t.getSelectionStart(),t.getSelectionEnd())); t.getText().replace(st,en,em); SharedPreferences spv=a.getSharedPreferences("emoji",0); ArrayList<String> rv=new ArrayList<>(Arrays.asList(spv.getString("recent","").split("[|]"))); rv.remove(""); rv.remove(o.optString("emoji")); rv.add(0,o.optString("emoji")); while(rv.size()>35) rv.remove(rv.size()-1); spv.edit().putString("recent", String.join("|", rv)).apply(); }); }};
    final Runnable[] layout=render;
    // Columns are the width divided by 44dp, clamped to 3..10; for example, 300dp gives 6. It
    // re-renders only when the count changes, since rendering inside a layout pass would otherwise
    // repeat on every layout.
    sv.addOnLayoutChangeListener((v,l,tp,r,b,a1,a2,a3,a4)-> { int c=Math.max(3,Math.min(10,(r-l)/Ui.dp(a,44))); if(c!=cols[0]){cols[0]=c;grid.removeAllViews();grid.setColumnCount(c);layout[0].run();}});
    JSONArray cats = data.optJSONArray("categories"); Button recent=Ui.chip(a,"Нещодавні",true); recent.setTag("recent");
    bar.addView(recent); recent.setOnClickListener(v->{cat[0]="recent";render[0].run();});
    for (int i = 0; i < cats.length(); i++) { JSONObject o=cats.optJSONObject(i); Button b=Ui.chip(a,o.optString("uk"),false); b.setTag(o.optString("id")); bar.addView(b); b.setOnClickListener(v -> { cat[0]=o.optString("id"); render[0].run(); }); }
    for(int i=0;i<6;i++){TextView tb=Ui.text(a,mods[i],22,Ui.TEXT);tb.setGravity(17);tb.setContentDescription(i==0?"Стандартний відтінок":"Відтінок шкіри "+i);tb.setFocusable(true);toneRow.addView(tb,new LinearLayout.LayoutParams(0,Ui.dp(a,46),1));int ti=i;tb.setOnClickListener(v->{tone[0]=ti;a.getSharedPreferences("emoji",0).edit().putInt("tone",ti).apply();render[0].run();});}
    q.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence c,int s,int n,int a2){} public void onTextChanged(CharSequence c,int s,int b,int n){render[0].run();} public void afterTextChanged(android.text.Editable e){}});
    // Mode 16 is ADJUST_RESIZE, so the keyboard shrinks the dialog rather than covering the grid.
    ScrollView dialogInsets=new ScrollView(a);dialogInsets.addView(root);AlertDialog dlg=a.dialog().setTitle("Емодзі").setView(dialogInsets).setPositiveButton("Готово",null).create(); dlg.show(); dlg.getWindow().setLayout(Math.min(Ui.dp(a,520),a.getResources().getDisplayMetrics().widthPixels-Ui.dp(a,24)),-2); dlg.getWindow().setSoftInputMode(16); render[0].run(); }

  static JSONObject data;
}

/*
 * Builds the native marketplace, invitation circle, collectible and coin-balance screens, each
 * drawn into the activity's content area. Every screen method first registers itself with begin so
 * it can be redrawn. It then reads JSON from a circle API operation and rebuilds its views in the
 * callback. Actions go through mutate and usually reload a screen on success. The listing form
 * keeps its views, attached photos and a snapshot of the account and navigation identity in
 * fields, so compose must run before onResult and upload use them, and photo uploads run one at a
 * time, each success chaining into the next index.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves all these screens, so directory filters and form state live in its fields
 * and survive redraws.
 */
final class NativeMarketScreens {
    /**
     * Request code passed to startActivityForResult for the photo picker; onResult returns false
     * for any other code so other handlers can take it.
     */
    private static final int PICK = 9052;
    private final MainActivity activity;
    private final NativeAppScreens appScreens;
    /**
     * Directory filters kept across redraws: tapping a tab or chip, or pressing search, sets one
     * of them and calls directory again, which reads them back to highlight choices and build the
     * request.
     */
    private String kind = "physical"; private String mode = "all"; private String query = "";
    /**
     * Photos attached to the open form, held as the JSON objects the server returned; uploading
     * blocks a new picker launch while an upload chain runs.
     */
    private JSONArray photos = new JSONArray(); private boolean uploading;
    /**
     * Form views are reassigned by each compose call; upload and renderPhotos use them, so they
     * always refer to the most recent form.
     */
    private EditText title,body,price,city,url; private Spinner condition,category; private Button save; private LinearLayout previews;
    private JSONObject original;
    /**
     * Snapshots taken in compose; onResult drops picker results when the account or navigation
     * identity differs from these.
     */
    private int formPage; private long formNavigation; private long formOwner;
    NativeMarketScreens(NativeAppScreens owner) { appScreens=owner; activity=owner.h; }
    /**
     * Every request goes to one endpoint with the operation in the op parameter, e.g.
     * api("wallet") gives /account/circleApi?op=wallet, and callers append further parameters with
     * &.
     */
    private String api(String operation){return "/account/circleApi?op="+operation;}
    /**
     * Rebuilds the whole screen on every filter change rather than updating views, so each tab and
     * chip handler only sets a field and calls directory again. The search text is copied into
     * query only when the search button is pressed, not while typing. The listing area starts with
     * cursor 0.
     */
    void directory(){appScreens.begin("market","Магазин",this::directory);LinearLayout tabs=Ui.row(activity);activity.content.addView(tabs,Ui.match());for(String key:new String[]{"physical","digital"}){Button b=Ui.chip(activity,key.equals("physical")?"Речі":"Цифрове",kind.equals(key));tabs.addView(b,new LinearLayout.LayoutParams(0,-2,1));b.setOnClickListener(v->{kind=key;directory();});}LinearLayout chips=Ui.row(activity);activity.content.addView(chips,Ui.match());String[] modes=new String[]{"all","favorites","mine"};String[] labels=new String[]{"Усі","Обране","Мої"};for(int i=0;i<3;++i){String m=modes[i];Button b=Ui.chip(activity,labels[i],mode.equals(m));chips.addView(b,new LinearLayout.LayoutParams(0,-2,1));b.setOnClickListener(v->{mode=m;directory();});}EditText search=appScreens.input(activity.content,"Що шукаєте?",false);search.setText(query);appScreens.button(activity.content,"Знайти",false,()->{query=search.getText().toString();directory();});appScreens.button(activity.content,"＋ Додати оголошення",true,()->compose(null));LinearLayout list=Ui.column(activity);activity.content.addView(list,Ui.match());directoryPage(list,0);}
    /**
     * Each page gets its own container, added before the read returns and cleared in the callback,
     * so later pages stack below earlier ones. A cursor of 0 means the first page and is the only
     * case that shows the empty message. When the reply has a positive next, the more button
     * removes itself and loads that cursor into the same list.
     */
    private void directoryPage(LinearLayout list,long cursor){LinearLayout items=Ui.column(activity);list.addView(items,Ui.match());appScreens.read(api("directory")+"&kind="+kind+"&mode="+mode+"&query="+NativeAppScreens.q(query)+"&before="+cursor,o->{items.removeAllViews();JSONArray listings=NativeAppScreens.array(o,"listings");if(listings.length()==0&&cursor==0)items.addView(appScreens.text("Оголошень поки немає. Ваше може бути першим.",15,Ui.MUTED));for(int i=0;i<listings.length();++i){JSONObject item=listings.getJSONObject(i);LinearLayout card=appScreens.card(items);JSONArray p=NativeAppScreens.array(item,"photos");if(p.length()>0)appScreens.media.carousel(card,p);card.addView(Ui.title(activity,money(item.optLong("priceMinor"))+" грн",22));card.addView(Ui.title(activity,item.optString("title"),17));card.addView(appScreens.text(item.optString("city")+" · @"+item.optString("login"),12,Ui.MUTED));appScreens.button(card,"Переглянути",true,()->listing(item.optLong("id")));}if(o.optLong("next")>0){Button more=appScreens.button(items,"Ще оголошення",false,()->{});more.setOnClickListener(v->{items.removeView(more);directoryPage(list,o.optLong("next"));});}});}
    /**
     * Turns minor units into a two-decimal amount grouped with the Ukrainian locale's separators;
     * 123456 becomes the value 1234.56.
     */
    private static String money(long minor){return String.format(new Locale("uk"),"%,.2f",minor/100.0);}
    /**
     * The favourite button sends the negation of the loaded flag and reloads, so its label follows
     * the server after each toggle. The seller address opens only for an http or https scheme, and
     * parse errors are swallowed. Owners get edit and status actions, the status change sending
     * the loaded version; others get messaging only when canContact is set, otherwise a notice.
     */
    void listing(long id){appScreens.begin("listing:"+id,"Оголошення",()->listing(id));appScreens.read(api("listing")+"&id="+id,o->{activity.content.removeAllViews();JSONObject l=o.getJSONObject("listing");LinearLayout card=appScreens.card(activity.content);JSONArray p=NativeAppScreens.array(l,"photos");if(p.length()>0)appScreens.media.carousel(card,p);card.addView(Ui.title(activity,l.optString("title"),23));card.addView(appScreens.text(money(l.optLong("priceMinor"))+" грн",22,Ui.MINT));card.addView(appScreens.text(l.optString("body"),16,Ui.TEXT));card.addView(appScreens.text(l.optString("city")+" · @"+l.optString("login"),13,Ui.MUTED));appScreens.button(card,"Поділитися оголошенням",false,()->appScreens.share("https://courier.example/marketListing?id="+id));Button fav=appScreens.button(card,l.optBoolean("favorite")?"♥ В обраному":"♡ Додати в обране",false,()->{});fav.setOnClickListener(v->appScreens.mutate(api("favorite"),NativeAppScreens.j("id",id,"enabled",!l.optBoolean("favorite")),fav,r->listing(id)));if(!l.optString("externalUrl").isEmpty())appScreens.button(card,"Сайт продавця ↗",false,()->{try{Uri u=Uri.parse(l.optString("externalUrl"));if("https".equals(u.getScheme())||"http".equals(u.getScheme()))activity.startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){}});if(l.optBoolean("mine")){appScreens.button(card,"Редагувати",true,()->compose(l));String[] s=new String[]{"available","reserved","sold","archived"};String[] names=new String[]{"У продажу","Зарезервовано","Продано","Архів"};appScreens.button(card,"Статус оголошення",false,()->activity.dialog().setTitle("Змінити статус").setItems(names,(dlg,i)->appScreens.mutate(api("state"),NativeAppScreens.j("id",id,"version",l.optInt("version"),"state",s[i]),fav,r->listing(id))).show());}else if(l.optBoolean("canContact"))appScreens.button(card,"Написати продавцю",true,()->activity.messaging.showDirect(l.optLong("owner")));else card.addView(appScreens.text("Продавець обмежив особисті повідомлення.",14,Ui.MUTED));});}
    /**
     * Adds a muted caption above a spinner over the given labels; callers map the selected
     * position back to a code by index.
     */
    private Spinner select(LinearLayout parent,String title,String[] values){parent.addView(appScreens.text(title,13,Ui.MUTED));Spinner s=new Spinner(activity);s.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,values));parent.addView(s,Ui.match());return s;}
    /**
     * Prefills from the given listing when editing, or picks the category from the current
     * directory kind for a new one. Price accepts a comma decimal: "12,5" becomes 12.5, moved two
     * places to 1250 minor units; "12.345" gives 1234.5, so longValueExact throws, as empty text
     * does, and the toast appears. publishKey is made once per form, so repeated Publish taps send
     * the same nonce. After saving, the id comes from the reply's listing, else its id, else the
     * edited listing's id.
     */
    void compose(JSONObject listing){original=listing;photos=listing==null?new JSONArray():NativeAppScreens.array(listing,"photos");formOwner=activity.api.accountId();appScreens.begin("market-compose","Ваше оголошення",()->compose(listing));activity.setSecondaryChrome();formPage=activity.currentGeneration();formNavigation=activity.navigationIdentity();LinearLayout card=appScreens.card(activity.content);title=appScreens.input(card,"Назва",false);body=appScreens.input(card,"Опис",true);price=appScreens.input(card,"Ціна, грн",false);price.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);city=appScreens.input(card,"Місто",false);url=appScreens.input(card,"Посилання на сайт продавця — необов’язково",false);category=select(card,"Що продаєте?",new String[]{"Реальні речі","Цифровий товар"});condition=select(card,"Стан",new String[]{"Новий","Вживаний","Не застосовується"});category.setSelection((listing==null?kind:listing.optString("kind")).equals("digital")?1:0);if(listing!=null){title.setText(listing.optString("title"));body.setText(listing.optString("body"));price.setText(String.format(java.util.Locale.US,"%.2f",listing.optLong("priceMinor")/100.0));city.setText(listing.optString("city"));url.setText(listing.optString("externalUrl"));condition.setSelection(listing.optString("condition").equals("used")?1:listing.optString("condition").equals("na")?2:0);}previews=Ui.column(activity);card.addView(previews,Ui.match());appScreens.button(card,"＋ Додати фото",false,()->{if(uploading)return;Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true).putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp","image/gif"});activity.startActivityForResult(pick,PICK);});String publishKey=NativeAppScreens.nonce();save=appScreens.button(card,listing==null?"Опублікувати":"Зберегти",true,()->{try{long minor=new BigDecimal(price.getText().toString().replace(',','.')).movePointRight(2).longValueExact();JSONArray ids=new JSONArray();for(int i=0;i<photos.length();++i)ids.put(photos.optJSONObject(i).optLong("id"));JSONObject d=NativeAppScreens.j("title",title.getText().toString(),"body",body.getText().toString(),"priceMinor",minor,"city",city.getText().toString(),"externalUrl",url.getText().toString(),"condition",new String[]{"new","used","na"}[condition.getSelectedItemPosition()],"kind",category.getSelectedItemPosition()==0?"physical":"digital","photos",ids);if(listing==null){d.put("intent","sell");d.put("nonce",publishKey);}else{d.put("id",listing.optLong("id"));d.put("version",listing.optInt("version"));}appScreens.mutate(api(listing==null?"publish":"edit"),d,save,r->listing(r.optJSONObject("listing")!=null?r.getJSONObject("listing").getLong("id"):r.optLong("id",listing==null?0:listing.optLong("id"))));}catch(Exception bad){appScreens.toast("Перевірте ціну та дані оголошення.");}});renderPhotos();}
    /**
     * Returns true for every picker result, including dropped ones, so it is not handled twice.
     * Several picks arrive as ClipData, a single one through getData. The total with photos
     * already attached is capped at 8: with 6 attached, picking 3 is refused outright rather than
     * trimmed.
     */
    boolean onResult(int requestCode,int result,Intent data){if(requestCode!=PICK)return false;if(result==android.app.Activity.RESULT_OK&&data!=null&&activity.api.accountId()==formOwner&&activity.navigationIdentity()==formNavigation){ArrayList<Uri> uris=new ArrayList<>();if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();++i)uris.add(data.getClipData().getItemAt(i).getUri());else if(data.getData()!=null)uris.add(data.getData());if(photos.length()+uris.size()>8){appScreens.toast("Оберіть до 8 фото для оголошення.");return true;}upload(uris,0);}return true;}
    /**
     * Uploads one URI per call and recurses with index+1 on success, so files go up in order and
     * Save stays disabled until the index passes the end. The stream is read in 8 KB chunks and
     * aborted with an IOException once the running total would pass the byte cap. Raw and prepared
     * buffers are zero-filled after use. The file name follows the prepared MIME type: png,
     * otherwise jpg. On failure Save is re-enabled and retry resumes at the same index, keeping
     * photos already added.
     */
    private void upload(List<Uri> uris,int index){if(index>=uris.size()){uploading=false;save.setEnabled(true);return;}uploading=true;save.setEnabled(false);activity.runRequest(()->{Uri uri=uris.get(index);String mime=activity.getContentResolver().getType(uri);byte[] bytes;try(InputStream in=activity.getContentResolver().openInputStream(uri);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] chunk=new byte[8192];int n;while((n=in.read(chunk))!=-1){if(out.size()+n>25165824)throw new IOException("Photo too large");out.write(chunk,0,n);}bytes=out.toByteArray();}MediaPreparation.Photo prepared=MediaPreparation.photo(bytes,mime);Arrays.fill(bytes,(byte)0);try{return activity.api.uploadField(api("upload"),new LinkedHashMap<>(),prepared.mime.equals("image/png")?"photo.png":"photo.jpg",prepared.mime,prepared.data,"photo");}finally{Arrays.fill(prepared.data,(byte)0);}},r->{photos.put(r.getJSONObject("photo"));renderPhotos();upload(uris,index+1);},e->{uploading=false;save.setEnabled(true);appScreens.error(e,()->upload(uris,index));});}
    /**
     * Returns early when no form has been built. Each remove button captures its position at
     * render time, and removal redraws everything so positions stay aligned with the array.
     */
    private void renderPhotos(){if(previews==null)return;previews.removeAllViews();for(int i=0;i<photos.length();++i){JSONObject p=photos.optJSONObject(i);ImageView image=new ImageView(activity);image.setScaleType(ImageView.ScaleType.FIT_CENTER);previews.addView(image,new LinearLayout.LayoutParams(-1,Ui.dp(activity,160)));activity.loadImage(p.optString("url"),image);int index=i;appScreens.button(previews,"Прибрати фото "+(i+1),false,()->{photos.remove(index);renderPhotos();});}}
    /**
     * A code that is empty or the literal text null counts as missing, and the screen offers to
     * create one instead of the share, copy and QR actions. Create and refresh both call the
     * refresh operation and redraw. The welcome claim shows only while welcomeClaimed is false and
     * leads to the inventory. The profile-status dialog hands mutate a button that is never added
     * to a layout.
     */
    void circle(){appScreens.begin("circle","Моє коло",this::circle);appScreens.read(api("me"),state->{activity.content.removeAllViews();LinearLayout card=appScreens.card(activity.content);JSONObject status=state.optJSONObject("status");card.addView(Ui.title(activity,status==null?"Ваше коло":status.optString("uk"),25));card.addView(appScreens.text("Запрошено друзів: "+state.optLong("qualified")+" · Очікують: "+state.optLong("pending"),15,Ui.MUTED));String code=state.optString("code");if(!code.isEmpty()&&!code.equals("null")){String link="https://courier.example/?circle="+code;appScreens.button(card,"Запросити друзів",true,()->appScreens.share(link));appScreens.button(card,"Скопіювати запрошення",false,()->{((ClipboardManager)activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Courier",link));appScreens.toast("Посилання скопійовано");});appScreens.button(card,"QR-код запрошення",false,()->showQr(link));}else{Button create=appScreens.button(card,"Створити запрошення",true,()->{});create.setOnClickListener(v->appScreens.mutate(api("refresh"),new JSONObject(),create,r->circle()));}card.addView(appScreens.text("Запрошений друг підтверджує пошту, користується мережею щонайменше у два різні дні, і через 72 години ви отримуєте нагороду.",14,Ui.MUTED));Button refresh=appScreens.button(card,"Оновити нагороди",false,()->{});refresh.setOnClickListener(v->appScreens.mutate(api("refresh"),new JSONObject(),refresh,r->circle()));if(!state.optBoolean("welcomeClaimed")){Button claim=appScreens.button(card,"Отримати вітальний кейс",true,()->{});claim.setOnClickListener(v->appScreens.mutate(api("claim"),new JSONObject(),claim,r->inventory()));}appScreens.button(card,"Відкрити колекцію",false,this::inventory);appScreens.button(card,"Рівень у профілі",false,()->{Button b=Ui.button(activity,"Зберегти",true);activity.dialog().setTitle("Показувати статус кола у профілі?").setNegativeButton("Приховати",(d,i)->appScreens.mutate(api("status"),NativeAppScreens.j("enabled",false),b,r->circle())).setPositiveButton("Показувати",(d,i)->appScreens.mutate(api("status"),NativeAppScreens.j("enabled",true),b,r->circle())).show();});});}
    /**
     * A row without an item is an unopened case and only gets an open action, whose reply goes to
     * reveal. For opened items a sale of 0 or less means unlisted, giving equip and sell actions;
     * otherwise the price and a cancel action show. The exchange button is added after all rows,
     * also when the list is empty.
     */
    void inventory(){appScreens.begin("inventory","Колекція",this::inventory);appScreens.read(api("inventory"),o->{activity.content.removeAllViews();JSONArray rows=NativeAppScreens.array(o,"cases");if(rows.length()==0){activity.content.addView(appScreens.text("Тут з’являться ваші колекційні предмети.",16,Ui.MUTED));appScreens.button(activity.content,"Моє коло",true,this::circle);}for(int i=0;i<rows.length();++i){JSONObject row=rows.getJSONObject(i);LinearLayout card=appScreens.card(activity.content);JSONObject item=row.optJSONObject("item");if(item==null){card.addView(Ui.title(activity,"✦ Кейс Origin",23));Button open=appScreens.button(card,"Відкрити кейс",true,()->{});open.setOnClickListener(v->appScreens.mutate(api("open"),NativeAppScreens.j("case",row.optLong("id")),open,r->reveal(r)));continue;}art(card,item);card.addView(appScreens.text("№ "+row.optLong("id"),12,Ui.MUTED));if(row.optLong("sale")<=0){Button equip=appScreens.button(card,"Додати до профілю",true,()->{});equip.setOnClickListener(v->appScreens.mutate(api("equip"),NativeAppScreens.j("case",row.optLong("id")),equip,r->appScreens.toast("Предмет додано до профілю")));appScreens.button(card,"Продати за VERBA",false,()->sell(row));}else{card.addView(appScreens.text("У продажу · "+row.optLong("price")+" VERBA",15,Ui.MINT));Button cancel=appScreens.button(card,"Зняти з продажу",false,()->{});cancel.setOnClickListener(v->appScreens.mutate(api("cancelSale"),NativeAppScreens.j("sale",row.optLong("sale")),cancel,r->inventory()));}}appScreens.button(activity.content,"Ринок колекцій",false,this::exchange);});}
    /**
     * Unknown rarity codes are shown unchanged.
     */
    private String rarity(String value){switch(value){case"legendary":return"Легендарний";case"common":return"Звичайний";case"uncommon":return"Незвичайний";case"epic":return"Епічний";case"rare":return"Рідкісний";default:return value;}}
    /**
     * Falls back to the mint colour when the item's colour string cannot be parsed; the colour
     * tints only the rarity line.
     */
    private void art(LinearLayout parent,JSONObject item){int color=Ui.MINT;try{color=Color.parseColor(item.optString("color","#14ddb5"));}catch(Exception ignored){} parent.addView(new CollectibleArt(activity,item),new LinearLayout.LayoutParams(-1,Ui.dp(activity,240)));parent.addView(Ui.title(activity,item.optString("name"),23));parent.addView(appScreens.text(rarity(item.optString("rarity")),13,color));}
    /**
     * Builds a belt of 26 tiles where tile 22 always holds the won item and the rest cycle through
     * the policy items; Math.max keeps the modulo valid when there are none, and null tiles show a
     * diamond. The scroll target puts tile 22's left edge at 22×135 dp, subtracts half the
     * scroller width and adds 67 dp, about half a tile, to centre it. The positive listener is
     * replaced on show so pressing it reveals without closing. The reveal also runs by itself
     * after 1800 ms if the dialog is still open, then rebinds the button to close and open the
     * collection.
     */
    private void reveal(JSONObject result){JSONObject item=result.optJSONObject("item");if(item==null)return;LinearLayout root=Ui.column(activity);Ui.pad(root,20);HorizontalScrollView scroller=new HorizontalScrollView(activity);scroller.setHorizontalScrollBarEnabled(false);LinearLayout belt=Ui.row(activity);scroller.addView(belt);root.addView(scroller,new LinearLayout.LayoutParams(-1,Ui.dp(activity,150)));JSONArray policyItems=NativeAppScreens.array(result.optJSONObject("policy")==null?new JSONObject():result.optJSONObject("policy"),"items");for(int i=0;i<26;++i){JSONObject shown=i==22?item:policyItems.optJSONObject(i%Math.max(1,policyItems.length()));TextView tile=appScreens.text(shown==null?"◇":shown.optString("name"),16,Ui.TEXT);tile.setGravity(android.view.Gravity.CENTER);tile.setBackground(Ui.surface(activity,14));belt.addView(tile,new LinearLayout.LayoutParams(Ui.dp(activity,135),Ui.dp(activity,130)));}TextView label=appScreens.text("Відкриваємо…",22,Ui.TEXT);root.addView(label,Ui.match());AlertDialog dialog=activity.dialog().setTitle("Ваш кейс Origin").setView(root).setPositiveButton("Показати предмет",null).create();Runnable reveal=()->{label.setText(item.optString("name")+" · "+rarity(item.optString("rarity")));dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("До колекції");dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{dialog.dismiss();inventory();});};dialog.setOnShowListener(d->{scroller.postDelayed(()->{if(!dialog.isShowing())return;scroller.smoothScrollTo(Ui.dp(activity,22*135)-scroller.getWidth()/2+Ui.dp(activity,67),0);},150);scroller.postDelayed(()->{if(dialog.isShowing())reveal.run();},1800);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->reveal.run());});dialog.show();}
    /**
     * The positive button is rebound on show so bad input keeps the dialog open: parseLong rejects
     * empty or non-integer text and the field shows an error. The nonce is fixed per dialog, so
     * retries from the same dialog repeat it.
     */
    private void sell(JSONObject row){LinearLayout root=Ui.column(activity);Ui.pad(root,20);EditText amount=appScreens.input(root,"Ціна у VERBA",false);amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);AlertDialog dialog=activity.dialog().setTitle("Продати предмет").setView(root).setNegativeButton("Скасувати",null).setPositiveButton("Виставити",null).create();String nonce=NativeAppScreens.nonce();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{long price=Long.parseLong(amount.getText().toString());appScreens.mutate(api("sellAsset"),NativeAppScreens.j("asset",row.optLong("id"),"price",price,"nonce",nonce),dialog.getButton(AlertDialog.BUTTON_POSITIVE),r->{dialog.dismiss();inventory();});}catch(Exception ignored){amount.setError("Введіть ціле число");}}));dialog.show();}
    /**
     * A missing wallet shows a balance of 0. Own sales keep a disabled button. Buying asks for
     * confirmation, sends the displayed price with the sale id, and opens the inventory on
     * success.
     */
    void exchange(){appScreens.begin("exchange","Ринок колекцій",this::exchange);appScreens.read(api("exchange"),o->{activity.content.removeAllViews();JSONObject wallet=o.optJSONObject("wallet");activity.content.addView(appScreens.text("Баланс: "+(wallet==null?0:wallet.optLong("balance"))+" VERBA",18,Ui.MINT));JSONArray sales=NativeAppScreens.array(o,"sales");for(int i=0;i<sales.length();++i){JSONObject sale=sales.getJSONObject(i);LinearLayout card=appScreens.card(activity.content);JSONObject item=sale.optJSONObject("item");if(item!=null)art(card,item);card.addView(appScreens.text(sale.optLong("price")+" VERBA",20,Ui.TEXT));Button buy=appScreens.button(card,sale.optBoolean("mine")?"Мій предмет":"Придбати",true,()->{});buy.setEnabled(!sale.optBoolean("mine"));buy.setOnClickListener(v->activity.dialog().setTitle("Придбати за "+sale.optLong("price")+" VERBA?").setNegativeButton("Скасувати",null).setPositiveButton("Придбати",(d,w)->appScreens.mutate(api("buyAsset"),NativeAppScreens.j("sale",sale.optLong("id"),"price",sale.optLong("price")),buy,r->inventory())).show());}if(sales.length()==0)activity.content.addView(appScreens.text("Поки немає предметів у продажу.",15,Ui.MUTED));});}
    /**
     * Positive deltas get a plus sign, while negatives already carry their minus, so 5 shows as +5
     * and -3 as -3.
     */
    void wallet(){appScreens.begin("wallet","Баланс VERBA",this::wallet);appScreens.read(api("wallet"),o->{activity.content.removeAllViews();JSONObject wallet=o.getJSONObject("wallet");LinearLayout card=appScreens.card(activity.content);card.addView(Ui.title(activity,wallet.optLong("balance")+" VERBA",30));card.addView(appScreens.text("Монети спільноти для колекційних предметів. Купівля за гроші та виведення недоступні.",14,Ui.MUTED));JSONArray history=NativeAppScreens.array(wallet,"history");for(int i=0;i<history.length();++i){JSONObject item=history.getJSONObject(i);card.addView(appScreens.text((item.optLong("delta")>0?"+":"")+item.optLong("delta")+" · "+NativeAppScreens.date(item.optLong("created_at")),15,Ui.TEXT));}});}
    /**
     * Encodes a 700 by 700 matrix with a 4-module margin and copies it pixel by pixel, row-major
     * at y*700+x, into an opaque black-and-white bitmap. Any encoding or bitmap failure falls back
     * to sharing the same text.
     */
    private void showQr(String value){try{BitMatrix bits=new QRCodeWriter().encode(value,BarcodeFormat.QR_CODE,700,700,Collections.singletonMap(EncodeHintType.MARGIN,4));Bitmap bitmap=Bitmap.createBitmap(700,700,Bitmap.Config.ARGB_8888);int[] pixels=new int[700*700];for(int y=0;y<700;++y)for(int x=0;x<700;++x)pixels[y*700+x]=bits.get(x,y)?0xff000000:0xffffffff;bitmap.setPixels(pixels,0,700,0,0,700,700);ImageView image=new ImageView(activity);image.setImageBitmap(bitmap);image.setAdjustViewBounds(true);activity.dialog().setTitle("Запросіть друзів").setView(image).setPositiveButton("Готово",null).show();}catch(Exception ignored){appScreens.share(value);}}
}

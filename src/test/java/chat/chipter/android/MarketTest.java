/*
 * Drives the app's shop, invite circle, collection, collection market and wallet screens under
 * Robolectric, with native graphics so bitmaps can be drawn and read back. Each test makes fresh
 * accounts and seeds data straight through the API as another user where needed, such as listings,
 * cases and sales. It then signs in, launches MainActivity and walks the drawer by visible labels.
 * Checks are made on screen texts, toasts, the clipboard, started intents and API reads. Titles
 * and prices carry System.nanoTime() values, so searches and labels match only what the current
 * test made on the shared server.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The market, the invite circle, the collection, its exchange and the wallet, from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketTest {
    /**
     * Runs once, before the first test of the class, and so ahead of every account, sign-in and
     * API call the tests make.
     */
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void theMarketFiltersSearchesAndKeepsFavourites() throws Exception {
        JSONObject seller = account("Продавець Ринку");
        // Both titles get this tag, so the later search returns only these two listings and none
        // left by other tests.
        String tag = "m" + System.nanoTime();
        // Prices go in minor units: 150000 is 1500,00, and 9900 shows as the "99,00 грн" the test
        // later waits for.
        as(seller).post("/account/circleApi?op=publish", listing("Велосипед " + tag, "physical", 150000));
        as(seller).post("/account/circleApi?op=publish", listing("Книга " + tag, "digital", 9900));
        signIn(account("Покупець Ринку"));
        launch();
        click("Меню");
        click("Магазин");
        type("Що шукаєте?", tag);
        click("Знайти");
        waitText("Велосипед " + tag);
        // Both titles match the tag, yet the digital listing stays hidden until the digital filter
        // is chosen.
        assertNull(find("Книга " + tag));
        click("Цифрове");
        waitText("99,00 грн");
        assertNull(find("Велосипед " + tag));
        click("Переглянути");
        // The button's label turning into "♥ В обраному" is the sign that the favourite was
        // stored.
        click("♡ Додати в обране");
        waitText("♥ В обраному");
        click("Меню");
        click("Магазин");
        // The favourites tab must list the book, proving the favourite outlives leaving and
        // reopening the shop.
        click("Обране");
        waitText("Книга " + tag);
        click("Переглянути");
        click("Написати продавцю");
        waitText("Особиста розмова");
    }

    @Test public void aSellerWithMessagesOffIsNotOfferedToBeWritten() throws Exception {
        JSONObject seller = account("Продавець Без Листів");
        String tag = "c" + System.nanoTime();
        as(seller).post("/account/circleApi?op=publish", listing("Годинник " + tag, "physical", 50000));
        signIn(seller);
        launch();
        click("Меню");
        click("Налаштування");
        click("Редагувати профіль");
        // Toggling this option and saving is what the buyer later sees as the seller's restriction
        // notice with no write button.
        click("Повідомлення від усіх");
        click("Зберегти зміни");
        waitFor("the saved profile", () -> "Профіль збережено.".equals(toast()));
        // A second sign-in within the same test replaces the seller's session, so the app is
        // launched again as the buyer.
        signIn(account("Покупець Без Зв’язку"));
        launch();
        click("Меню");
        click("Магазин");
        type("Що шукаєте?", tag);
        click("Знайти");
        click("Переглянути");
        waitText("Продавець обмежив особисті повідомлення.");
        assertNull(find("Написати продавцю"));
    }

    @Test public void aListingIsPublishedWithPhotosEditedAndMarkedSold() throws Exception {
        signIn(account("Оля Продавчиня"));
        MainActivity activity = launch().get();
        String tag = "l" + System.nanoTime();
        click("Меню");
        click("Магазин");
        click("＋ Додати оголошення");
        type("Назва", "Лампа " + tag);
        type("Опис", "Настільна, тепле світло");
        // The comma decimal "250,5" is accepted and later shown with two decimals as "250,50 грн".
        type("Ціна, грн", "250,5");
        type("Місто", "Львів");
        click("＋ Додати фото");
        // pick only answers a picker request already started, so it must follow the add-photo
        // click.
        pick(activity, 1);
        View remove = waitText("Прибрати фото 1");
        // The preview is the first child of the row holding the remove button; its drawable
        // appears once the picked photo has been read.
        ImageView preview = (ImageView) ((LinearLayout) remove.getParent()).getChildAt(0);
        waitFor("the uploaded photo", () -> preview.getDrawable() != null);
        click("Опублікувати");
        waitText("250,50 грн");
        waitFor("the listing's photo", () -> ((ImageView) described("Фото допису")).getDrawable() != null);
        click("Редагувати");
        type("Назва", "Лампа латунна " + tag);
        click("＋ Додати фото");
        pick(activity, 1);
        waitText("Прибрати фото 2");
        // With two photos attached, removing the first renumbers the one left, so "Прибрати фото
        // 2" no longer exists.
        click("Прибрати фото 1");
        assertNull(find("Прибрати фото 2"));
        click("Зберегти");
        waitText("Лампа латунна " + tag);
        click("Статус оголошення");
        // A sold listing drops out of the public search by its tag but still shows under the
        // seller's own tab.
        clickItem("Продано");
        click("Меню");
        click("Магазин");
        type("Що шукаєте?", tag);
        click("Знайти");
        waitText("Оголошень поки немає. Ваше може бути першим.");
        click("Мої");
        waitText("Лампа латунна " + tag);
    }

    @Test public void aBadPriceOrTooManyPhotosAreRefused() throws Exception {
        signIn(account("Помилка Ціни"));
        MainActivity activity = launch().get();
        click("Меню");
        click("Магазин");
        click("＋ Додати оголошення");
        type("Назва", "Крісло");
        // "12.345" is refused at publish time, and only the toast tells the user why.
        type("Ціна, грн", "12.345");
        click("Опублікувати");
        waitFor("the price toast", () -> toast().equals("Перевірте ціну та дані оголошення."));
        click("＋ Додати фото");
        // Nine picked photos exceed the limit of eight, so the whole pick is refused and no photo
        // row appears.
        pick(activity, 9);
        waitFor("the photo limit toast", () -> toast().equals("Оберіть до 8 фото для оголошення."));
        assertNull(find("Прибрати фото 1"));
    }

    @Test public void theInviteCircleSharesCopiesAndDrawsTheLink() throws Exception {
        signIn(account("Коло Друзів"));
        MainActivity activity = launch().get();
        click("Меню");
        click("Моє коло");
        click("Створити запрошення");
        click("Запросити друзів");
        // The share button starts a chooser, and the actual share intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link must end in a circle parameter of exactly sixteen lowercase hex digits.
        assertTrue(link, link.matches("https://courier\\.example/\\?circle=[0-9a-f]{16}"));
        click("Скопіювати запрошення");
        assertEquals("Посилання скопійовано", toast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click("QR-код запрошення");
        waitText("Запросіть друзів");
        ImageView code = null;
        // The newest window is the last root; the last shown ImageView in it is taken as the QR
        // code.
        for (View view : all(roots().get(roots().size() - 1))) if (view instanceof ImageView && view.isShown()) code = (ImageView) view;
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Decoding the drawn bitmap with ZXing proves the code holds exactly the shared link; the
        // pixels are read row by row with the bitmap width as stride.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
    }

    @Test public void theWelcomeCaseOpensGoesOnTheProfileAndIsSoldAndWithdrawn() throws Exception {
        signIn(account("Колекціонер"));
        launch();
        click("Меню");
        click("Моє коло");
        click("Отримати вітальний кейс");
        waitText("✦ Кейс Origin");
        click("Відкрити кейс");
        waitText("Ваш кейс Origin");
        click("Показати предмет");
        click("До колекції");
        click("Додати до профілю");
        waitFor("the profile toast", () -> toast().equals("Предмет додано до профілю"));
        click("Меню");
        click("Мій профіль");
        waitContains("Колекція · ");
        click("Меню");
        click("Колекція");
        click("Продати за VERBA");
        type("Ціна у VERBA", "2.5");
        click("Виставити");
        // A fractional price is refused with a field error and nothing is listed.
        assertEquals("Введіть ціле число", String.valueOf(field("Ціна у VERBA").getError()));
        type("Ціна у VERBA", "30");
        click("Виставити");
        // A whole price lists the item, and withdrawing it brings the sell button back with no
        // sale label left.
        waitText("У продажу · 30 VERBA");
        click("Зняти з продажу");
        waitText("Продати за VERBA");
        assertNull(find("У продажу · 30 VERBA"));
    }

    @Test public void anItemIsBoughtOnlyWithBalanceEnough() throws Exception {
        JSONObject seller = account("Продавець Предмета");
        ApiClient sellerApi = as(seller);
        // The claimed case id is opened and then sold as the asset, so it is also the "№" label
        // the buyer sees after buying.
        long asset = sellerApi.post("/account/circleApi?op=claim", new JSONObject()).getLong("case");
        sellerApi.post("/account/circleApi?op=open", new JSONObject().put("case", asset));
        // With a non-negative nanoTime, tooDear falls in 1000..9999, above the buyer's 100
        // balance, and price falls in 41..90, within it.
        long tooDear = 1000 + System.nanoTime() % 9000, price = 41 + System.nanoTime() % 50;
        long sale = sell(sellerApi, asset, tooDear);
        JSONObject buyer = account("Покупець Предмета");
        as(buyer).post("/account/circleApi?op=claim", new JSONObject());
        signIn(buyer);
        launch();
        click("Меню");
        click("Ринок колекцій");
        waitText("Баланс: 100 VERBA");
        // clickNear presses the buy button next to this price label, and the second click confirms
        // in the dialog.
        clickNear(tooDear + " VERBA", "Придбати");
        click("Придбати");
        waitFor("the refusal", () -> toast().equals("Дані змінилися. Оновіть і спробуйте ще раз."));
        // The dear sale is cancelled before relisting the same asset at the affordable price.
        sellerApi.post("/account/circleApi?op=cancelSale", new JSONObject().put("sale", sale));
        sell(sellerApi, asset, price);
        click("Меню");
        click("Ринок колекцій");
        clickNear(price + " VERBA", "Придбати");
        click("Придбати");
        waitText("№ " + asset);
        // The seller's own claim gave 100, so after the sale the balance is 100 plus the price,
        // e.g. 100 + 57 = 157.
        assertEquals(100 + price, sellerApi.get("/account/circleApi?op=wallet").getJSONObject("wallet").getLong("balance"));
    }

    @Test public void theWalletShowsTheBalanceAndItsHistory() throws Exception {
        JSONObject account = account("Гаманець");
        as(account).post("/account/circleApi?op=claim", new JSONObject());
        signIn(account);
        launch();
        click("Меню");
        click("Баланс VERBA");
        waitText("100 VERBA");
        // The claim appears in the wallet history as a "+100 · " row.
        waitContains("+100 · ");
    }

    /**
     * Builds a publish request with fixed fields; priceMinor is in minor units, and each request
     * gets a fresh nonce.
     */
    private static JSONObject listing(String title, String kind, long priceMinor) throws Exception {
        return new JSONObject().put("title", title).put("body", "").put("priceMinor", priceMinor).put("city", "Київ")
                .put("externalUrl", "").put("condition", "used").put("kind", kind).put("photos", new JSONArray())
                .put("intent", "sell").put("nonce", NativeAppScreens.nonce());
    }

    /**
     * Lists the asset at a price with a fresh nonce and returns the new sale id, which is needed
     * to cancel it.
     */
    private static long sell(ApiClient seller, long asset, long price) throws Exception {
        return seller.post("/account/circleApi?op=sellAsset", new JSONObject().put("asset", asset).put("price", price)
                .put("nonce", NativeAppScreens.nonce())).getLong("sale");
    }

    /** Answers the photo picker with count content Uris, each serving a small PNG made here. */
    private static void pick(MainActivity activity, int count) {
        // Takes the pending startActivityForResult, which must be the document picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // A 48x32 opaque solid-colour bitmap is encoded once as PNG and served for every picked
        // Uri.
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(210, 120, 40));
        bitmap.setHasAlpha(false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ClipData picked = null;
        for (int i = 0; i < count; i++) {
            // nanoTime keeps each Uri distinct, so no registered stream replaces another.
            Uri uri = Uri.parse("content://photos.test/" + System.nanoTime());
            // Each Uri gets its own stream over the bytes, since a stream can be read only once.
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            // The first Uri creates the ClipData and the rest are added to it; with a count of
            // zero the result carries no clip data.
            if (picked == null) picked = ClipData.newRawUri("", uri);
            else picked.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivers the answer as RESULT_OK to the request, then settle lets the app handle it
        // before the test goes on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }
}

/*
 * A custom View paints a square collectible card on an 800 by 800 virtual canvas that is scaled to
 * fit the view and centred in it. The constructor reads the item's key and colour once and builds
 * an accessibility description from its name and rarity. onDraw draws in layers: a dark rounded
 * base, a glow tinted with the item colour, an outline and two rings, a shield outline, one of
 * five icons chosen by key, and two fixed text labels.
 */
package chat.chipter.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONObject;

/** Рисует карточку коллекционного предмета по его ключу и цвету. */
final class CollectibleArt extends View {
    /**
     * Any key other than signal, spark, vector or phantom draws the fallback icon.
     */
    private final String key;
    private final int color;
    private final android.graphics.Paint paint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);

    CollectibleArt (Context context, JSONObject item) {

        super(context);
        key = item.optString("key");
        int parsed;
        // Colour text that cannot be parsed falls back to Ui.MINT, so construction does not fail
        // on bad input.
        try {
            parsed = android.graphics.Color.parseColor(item.optString("color"));
        } catch (Exception ignored) {
            parsed = Ui.MINT;
        }
        color = parsed;
        setContentDescription(item.optString("name") + " · " + item.optString("rarity"));
    }

    @Override
    protected void onDraw (Canvas canvas) {

        super.onDraw(canvas);
        canvas.save();
        // Scaling by the smaller side keeps the card square. For a 400 by 600 view the scale is
        // 0.5, the card is 400 by 400, and the translate moves it by (0, 100) to centre it
        // vertically.
        float scale = Math.min(getWidth() / 800f, getHeight() / 800f);
        canvas.translate((getWidth() - 800f * scale) / 2f, (getHeight() - 800f * scale) / 2f);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(android.graphics.Color.rgb(16, 29, 40));
        canvas.drawRoundRect(0, 0, 800, 800, 50, 50, paint);
        android.graphics.RadialGradient glow = new android.graphics.RadialGradient(400, 330, 430,
                new int[]{color & 0x00ffffff | 0x66000000, android.graphics.Color.rgb(16, 29, 40)},
                null, android.graphics.Shader.TileMode.CLAMP);
        paint.setShader(glow);
        canvas.drawRoundRect(18, 18, 782, 782, 40, 40, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(color);
        // Alpha is set after setColor because setColor replaces the alpha with the colour's own;
        // the frame uses 100 and the rings use 35.
        paint.setAlpha(100);
        canvas.drawRoundRect(18, 18, 782, 782, 40, 40, paint);
        paint.setAlpha(35);
        canvas.drawCircle(400, 330, 245, paint);
        canvas.drawCircle(400, 330, 205, paint);
        // Full opacity is restored here, and the shield, the icon and the text all use it.
        paint.setAlpha(255);
        Path mark = new Path();
        mark.moveTo(244, 178); mark.quadTo(400, 130, 556, 178); mark.lineTo(574, 395);
        mark.quadTo(558, 480, 400, 530); mark.quadTo(242, 480, 226, 395); mark.close();
        canvas.drawPath(mark, paint);
        paint.setStrokeWidth(13);
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        Path icon = new Path();
        if (key.equals("signal")) {
            canvas.drawLine(330, 405, 330, 350, paint);
            canvas.drawLine(400, 405, 400, 300, paint);
            canvas.drawLine(470, 405, 470, 245, paint);
        } else if (key.equals("spark")) {
            icon.moveTo(420, 235); icon.lineTo(330, 350); icon.lineTo(395, 350);
            icon.lineTo(370, 445); icon.lineTo(475, 320); icon.lineTo(410, 320); icon.close();
            canvas.drawPath(icon, paint);
        } else if (key.equals("vector")) {
            icon.moveTo(310, 400); icon.lineTo(480, 245); icon.lineTo(450, 430);
            icon.lineTo(397, 365); icon.close(); canvas.drawPath(icon, paint);
            canvas.drawLine(397, 365, 480, 245, paint);
        } else if (key.equals("phantom")) {
            canvas.drawRoundRect(315, 255, 485, 425, 85, 85, paint);
            // The phantom's eyes are filled, then the style returns to STROKE so the mouth is
            // drawn as a line.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(370, 335, 13, paint); canvas.drawCircle(430, 335, 13, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(370, 380, 430, 380, paint);
        } else {
            icon.moveTo(300, 300); icon.lineTo(400, 385); icon.lineTo(500, 300);
            icon.lineTo(440, 425); icon.lineTo(400, 455); icon.lineTo(360, 425);
            icon.close(); canvas.drawPath(icon, paint);
            canvas.drawCircle(400, 255, 24, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setTextSize(25); canvas.drawText("LUMO · ORIGIN / 01", 400, 88, paint);
        paint.setTextSize(22); canvas.drawText("КОЛЕКЦІЯ СПІЛЬНОТИ", 400, 650, paint);
        paint.setAlpha(255);
        // Restoring undoes the translate and scale, so drawing after this method is not affected.
        canvas.restore();
    }
}

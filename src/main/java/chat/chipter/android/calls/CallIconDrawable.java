/*
 * Draws simple stroked line icons on a 24-by-24 design grid that is scaled to the drawable's
 * bounds, with the kind string picking the shape and any unrecognised kind drawing a default
 * outline. The constructor configures one shared Paint, and both draw and the line helper stroke
 * with it, so setAlpha and setColorFilter affect every shape. When off is set, a diagonal slash is
 * stroked over the chosen shape.
 */
package chat.chipter.android.calls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class CallIconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final String kind;
    private final boolean off;

    public CallIconDrawable(String kind, int color, boolean off) {
        this.kind = kind;
        this.off = off;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units and scales with the canvas, so 48-pixel bounds give a 3.6-pixel
        // stroke.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Treats the arguments as x,y pairs, moving to the first pair and joining the rest with
     * straight segments, so it needs an even count of at least two.
     */
    private void line(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps grid coordinates onto the bounds: for 48-by-48 bounds both factors are 2, and
        // non-square bounds stretch the icon.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // kind must be non-null, since equals is called on it.
        if (kind.equals("mic")) {
            canvas.drawRoundRect(9f, 3f, 15f, 14f, 3f, 3f, paint);
            canvas.drawArc(6f, 6f, 18f, 18f, 0f, 180f, false, paint);
            line(canvas, 12f, 18f, 12f, 22f);
            line(canvas, 8f, 22f, 16f, 22f);
        } else if (kind.equals("camera")) {
            canvas.drawRoundRect(3f, 6f, 16f, 18f, 2f, 2f, paint);
            line(canvas, 16f, 10f, 22f, 7f, 22f, 17f, 16f, 14f);
        } else if (kind.equals("flip")) {
            canvas.drawArc(4f, 4f, 20f, 20f, 215f, 140f, false, paint);
            canvas.drawArc(4f, 4f, 20f, 20f, 35f, 140f, false, paint);
            line(canvas, 20f, 5f, 20f, 10f, 15f, 10f);
            line(canvas, 4f, 19f, 4f, 14f, 9f, 14f);
        } else if (kind.equals("speaker")) {
            line(canvas, 3f, 9f, 7f, 9f, 12f, 5f, 12f, 19f, 7f, 15f, 3f, 15f, 3f, 9f);
            canvas.drawArc(11f, 7f, 19f, 17f, -60f, 120f, false, paint);
            canvas.drawArc(10f, 3f, 24f, 21f, -55f, 110f, false, paint);
        } else if (kind.equals("end")) {
            line(canvas, 3f, 15f, 3f, 12f, 6f, 9f, 12f, 8f, 18f, 9f, 21f, 12f, 21f, 15f, 17f, 15f, 16f, 12f, 8f, 12f, 7f, 15f, 3f, 15f);
        } else if (kind.equals("back")) {
            line(canvas, 15f, 5f, 8f, 12f, 15f, 19f);
        } else {
            line(canvas, 6f, 4f, 3f, 6f, 4f, 11f, 8f, 17f, 14f, 21f, 19f, 21f, 21f, 18f, 17f, 14f, 14f, 16f, 8f, 10f, 10f, 7f, 6f, 4f);
        }
        if (off) line(canvas, 3f, 3f, 21f, 21f);
        // Restoring undoes the translate and scale so later drawing on the same canvas is
        // unaffected.
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

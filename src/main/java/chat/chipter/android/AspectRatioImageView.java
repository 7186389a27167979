/*
 * Sizes an image view so its height follows the drawable's aspect ratio between a minimum and a
 * maximum, and draws a caption bar over the bottom when the shown image is cut off. onMeasure
 * takes the width from the spec, gets a clamped height and a scale type from Measurement.forWidth,
 * resolves that height against the parent, then rechecks cropping at the final height. A change in
 * the cropped flag updates the content description and requests a redraw, in which onDraw paints
 * the bar. Measurement is a static calculation that needs no view.
 */
package chat.chipter.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Image view that sizes itself from the drawable's aspect ratio within bounds and
 * marks a cropped preview with a badge.
 */
final class AspectRatioImageView extends ImageView {
    private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String description;
    private final float density;
    private final float textSize;
    /**
     * 560dp converted to pixels and rounded, never below 1.
     */
    private final int heightLimit;
    private final int minimumTargetHeight;
    /**
     * Written only by onMeasure and read by onDraw; starts false, so no bar is drawn before the
     * first measure.
     */
    private boolean cropped;

    AspectRatioImageView(Context context, String description) {
        super(context);
        this.description = description;
        this.density = getResources().getDisplayMetrics().density;
        this.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 11f, getResources().getDisplayMetrics());
        heightLimit = Math.max(1, Math.round(560f * density));
        minimumTargetHeight = Measurement.minimumTargetHeight(density);
        setContentDescription(description);
        // Only the starting scale type; onMeasure switches to FIT_CENTER when the image is too
        // short for the minimum height.
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cropped) return;
        badge.setTextSize(textSize);
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The bar is 28dp tall, or the text's line height plus 12dp when that is larger.
        float barHeight = Math.max(28f * density,
                badge.descent() - badge.ascent() + 12f * density);
        // Clamping to the top padding keeps the bar inside the content area when the view is
        // shorter than the bar.
        float top = Math.max(getPaddingTop(), bottom - barHeight);
        badge.setColor(0xDD0B1117);
        canvas.drawRect(left, top, right, bottom, badge);
        badge.setColor(0xFFFFFFFF);
        // The baseline y centers the text in the bar: the midpoint of top and bottom, shifted by
        // half of ascent plus descent, where ascent is negative.
        canvas.drawText("Обрізаний перегляд", left + 12f * density,
                (top + bottom - badge.ascent() - badge.descent()) / 2f, badge);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int intrinsicWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        int width;
        // Under UNSPECIFIED the width comes from the drawable plus padding; under EXACTLY or
        // AT_MOST the full offered size is taken.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Math.max(
                    getSuggestedMinimumWidth(),
                    Math.max(0, intrinsicWidth) + horizontalPadding);
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        Measurement measurement = Measurement.forWidth(
                Math.max(0, width - horizontalPadding),
                intrinsicWidth,
                intrinsicHeight,
                heightLimit,
                minimumTargetHeight);
        // resolveSize can shrink the height under AT_MOST or replace it under EXACTLY, which is
        // why cropping is checked again at the resolved height.
        int height = resolveSize(measurement.height + verticalPadding, heightMeasureSpec);
        setMeasuredDimension(width, height);
        ScaleType wantedScale = measurement.fitCenter
                ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP;
        if (getScaleType() != wantedScale) setScaleType(wantedScale);

        boolean nextCrop = measurement.croppedAtHeight(Math.max(0, height - verticalPadding));
        // The description and redraw are touched only when the flag flips, not on every measure
        // pass.
        if (cropped != nextCrop) {
            cropped = nextCrop;
            setContentDescription(description + (cropped
                    ? ". Обрізаний перегляд. Торкнись, щоб відкрити фото повністю." : ""));
            invalidate();
        }
    }

    static final class Measurement {
        final int height;
        final boolean fitCenter;
        final boolean cropped;
        private final double naturalHeight;
        private final boolean knownAspect;

        private Measurement(int height, double naturalHeight, boolean knownAspect,
                boolean fitCenter) {
            this.height = height;
            this.naturalHeight = naturalHeight;
            this.knownAspect = knownAspect;
            this.fitCenter = fitCenter;
            // Must run last, since croppedAtHeight reads naturalHeight, knownAspect and fitCenter.
            this.cropped = croppedAtHeight(height);
        }

        static Measurement forWidth(int availableWidth, int intrinsicWidth,
                int intrinsicHeight, int maximumHeight, int minimumHeight) {
            // A width of zero or less gives height 0 with an unknown aspect, so the result is
            // never cropped.
            if (availableWidth <= 0) return new Measurement(0, 0d, false, false);
            // Height stays between the minimum and the smaller of 3:2 of the width and the limit.
            int safeMinimum = Math.max(1, minimumHeight);
            // The long multiplication keeps a very large width from overflowing int.
            int ratioHeight = (int) Math.min(
                    Integer.MAX_VALUE, (long) availableWidth * 3L / 2L);
            // If the limit is below the minimum, the minimum wins.
            int safeMaximum = Math.max(safeMinimum, maximumHeight > 0
                    ? Math.min(ratioHeight, maximumHeight) : ratioHeight);
            boolean knownAspect = intrinsicWidth > 0 && intrinsicHeight > 0;
            // Without a known aspect ratio the height falls back to 16:9.
            double naturalHeight = knownAspect
                    ? (double) availableWidth * intrinsicHeight / intrinsicWidth
                    : availableWidth * 9d / 16d;
            // Example: width 300, image 1000x2000, limit above 450; the maximum is 450 and the
            // natural height 600, so height is 450 and the preview counts as cropped.
            int height = (int) Math.min(safeMaximum,
                    Math.max(safeMinimum, Math.round(naturalHeight)));
            // Example: width 1000, image 2000x40, natural height 20; with a 48px minimum the view
            // is 48px tall and the whole image is fitted rather than cropped.
            boolean fitCenter = knownAspect && naturalHeight < safeMinimum;
            return new Measurement(height, naturalHeight, knownAspect, fitCenter);
        }

        static int minimumTargetHeight(float density) {
            // 48dp minimum height.
            return Math.max(1, (int) Math.ceil(48d * density));
        }

        boolean croppedAtHeight(int viewportHeight) {
            // An unknown aspect or fitted image never counts as cropped; the 0.5px tolerance
            // absorbs rounding of the natural height.
            return knownAspect && !fitCenter
                    && Math.abs(naturalHeight - Math.max(0, viewportHeight)) > 0.5d;
        }
    }
}

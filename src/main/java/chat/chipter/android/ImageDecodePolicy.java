/*
 * Finds the smallest power-of-two sample factor at which the rounded-up dimensions fit both
 * maxSide and maxPixels.
 */
package chat.chipter.android;

/** Подбирает коэффициент уменьшения (степень двойки) в пределах заданных границ. */
final class ImageDecodePolicy {
    private ImageDecodePolicy () {}

    static int sample (int width, int height, int maxSide, long maxPixels) {

        if (width <= 0 || height <= 0 || width > 20000 || height > 20000
                || (long) width * (long) height > 16_000_000L
                || maxSide <= 0 || maxPixels <= 0) {
            throw new IllegalArgumentException("Image bounds");
        }
        int sample = 1;
        while (true) {
            // For example, 4000 by 3000 with maxSide 1024 tries 1 and 2, then returns 4 (1000 by
            // 750) if maxPixels allows. The input bounds make the loop end, because by sample
            // 32768 both sides are 1.
            long sampledWidth = (width + sample - 1L) / sample;
            long sampledHeight = (height + sample - 1L) / sample;
            if (Math.max(sampledWidth, sampledHeight) <= maxSide
                    && sampledWidth * sampledHeight <= maxPixels) break;
            sample *= 2;
        }
        return sample;
    }
}

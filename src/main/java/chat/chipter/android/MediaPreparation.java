/*
 * Turns raw image bytes into an upload-ready photo. It rejects oversized or unreadable input,
 * decodes at reduced resolution, applies the EXIF orientation and caps the longest side at 2048
 * pixels. It then re-encodes as JPEG or PNG, shrinking the image until the bytes fit the upload
 * limit. All the work happens in the static method photo, which returns a Photo with the encoded
 * bytes and their MIME type, or throws IOException.
 */
package chat.chipter.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class MediaPreparation {
    /**
     * Input cap of 24 MiB (24 × 1024 × 1024), checked before any decoding.
     */
    private static final int MAX_INPUT_BYTES = 25165824;
    /**
     * Output cap of 4 MiB (4 × 1024 × 1024) for the encoded result.
     */
    private static final int MAX_UPLOAD_BYTES = 4194304;

    /**
     * Result of photo: the encoded bytes and the MIME type they were encoded as, either image/png
     * or image/jpeg.
     */
    static final class Photo {
        final byte[] data;
        final String mime;

        Photo(byte[] data, String mime) {
            this.data = data;
            this.mime = mime;
        }
    }

    static Photo photo(byte[] source, String requestedMime) throws Exception {
        if (source.length > MAX_INPUT_BYTES) {
            throw new IOException("Photo source too large");
        }
        // The first pass reads only the dimensions into bounds and allocates no pixels, so the
        // size checks run before a full decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        // A zero or negative size means the bytes are not a readable image, and more than
        // 100,000,000 pixels is rejected. The long cast keeps the product from overflowing int;
        // for example, 50000 × 50000 is 2.5 billion.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 100000000) {
            throw new IOException("Invalid photo");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Doubles the sample size until the longest side divided by it is at most 2560. For 6000
        // px: 6000/1 is 6000, 6000/2 is 3000, 6000/4 is 1500, so inSampleSize ends at 4. Integer
        // division is used, so 5120 stops at 2 because 5120/2 is exactly 2560.
        decode.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 2560) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, decode);
        // decodeByteArray returns null, rather than throwing, when it cannot decode the data.
        if (bitmap == null) {
            throw new IOException("Photo decode failed");
        }
        // The finally block recycles whichever bitmap is current when the method returns or
        // throws.
        try {
            int orientation;
            // If reading EXIF fails, orientation falls back to normal, so the photo is kept
            // unrotated rather than rejected.
            try {
                ExifInterface exif = new ExifInterface(new ByteArrayInputStream(source));
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
            Matrix matrix = new Matrix();
            // Maps each EXIF orientation to a matrix. The transpose and transverse cases combine a
            // rotation with a horizontal mirror applied after it.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    break;
            }
            // An identity matrix means no transform, so no copy is made. createBitmap may return
            // the same object, which must not be recycled.
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
            // Downscales so the longest side becomes 2048. For example, 2560 × 1920 gives a scale
            // of 0.8 and a result of 2048 × 1536; neither side drops below 1.
            if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 2048) {
                float scale = 2048f / Math.max(bitmap.getWidth(), bitmap.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)),
                        true
                );
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
            // PNG is used only when the bitmap has alpha and the caller did not ask for JPEG.
            // Otherwise the output is JPEG, which carries no transparency.
            boolean transparent = bitmap.hasAlpha() && !requestedMime.equals("image/jpeg");
            String outputMime = transparent ? "image/png" : "image/jpeg";
            Bitmap.CompressFormat format = transparent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            // Makes up to five encodes at quality 85. After each result over 4 MiB, both sides
            // shrink to three quarters, e.g. 2048, 1536, 1152, 864, then 648 on the fifth try.
            for (int attempt = 0; attempt < 5; ++attempt) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!bitmap.compress(format, 85, output)) {
                    throw new IOException("Photo encode failed");
                }
                byte[] result = output.toByteArray();
                if (result.length <= MAX_UPLOAD_BYTES) {
                    return new Photo(result, outputMime);
                }
                // Each side is cut to three quarters with integer arithmetic and never goes below
                // 1.
                Bitmap smaller = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.max(1, bitmap.getWidth() * 3 / 4),
                        Math.max(1, bitmap.getHeight() * 3 / 4),
                        true
                );
                bitmap.recycle();
                bitmap = smaller;
            }
            // Reached only when all five encodes exceed the upload limit.
            throw new IOException("Photo cannot fit upload limit");
        } finally {
            bitmap.recycle();
        }
    }
}

/*
 * Decodes each image twice: a bounds-only pass reads its size, sampleSize picks a power-of-two
 * divisor for the requested size, and the second pass decodes at that sample. loadRotatedBitmap
 * then turns the result by the file's EXIF orientation when that is 90, 180 or 270 degrees.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Decodes bitmaps no larger than needed, and picture files upright (by their EXIF orientation).
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** A drawable resource decoded at about reqWidth x reqHeight (a power-of-two downscale). */
    public static Bitmap decodeSampledResource(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are filled in here; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * The picture file decoded upright; reqWidth and reqHeight of 0 keep its full size. Null when
     * the file cannot be decoded.
     */
    public static Bitmap loadRotatedBitmap(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        // For 90 or 270 degrees the result swaps width and height.
        int degrees = orientationDegrees(file);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Doubles the divisor while the halved size still covers both requested sides. For a 4000 x
     * 3000 picture with 1000 x 750 requested, 2 and 4 pass, but 8 would give 500 wide, so 4 is
     * chosen and the bitmap is 1000 x 750.
     */
    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        // A size of 0 or less on either side skips the downscale.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static int orientationDegrees(File file) {
        try {
            int orientation = new ExifInterface(file.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored and undefined orientations are left unrotated.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}

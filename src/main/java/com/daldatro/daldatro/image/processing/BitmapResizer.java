package com.daldatro.daldatro.image.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image at a reduced size, so that a camera photo fits its view without filling the
 * memory.
 */
public class BitmapResizer {

    /**
     * Decodes the image at uri, sampled down by the largest power of two that keeps it at least
     * width x height. A size of 0 decodes it whole. Returns null when it cannot be read.
     */
    public static Bitmap shrinkBitmap(Context context, Uri uri, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (decode(context, uri, options) == null && options.outWidth <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (width > 0 && height > 0
                && options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}

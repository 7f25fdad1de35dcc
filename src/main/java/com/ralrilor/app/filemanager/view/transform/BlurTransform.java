/*
 * A Glide BitmapTransformation. transform shrinks the source, runs blur() along rows and then
 * columns twice over a pixel array, and scales the result to outWidth by outHeight. Working at a
 * quarter of the size makes the blur cheaper, and dividing the radius by four as well keeps its
 * reach about the same relative to the picture. The cache key, equals and hashCode depend only on
 * the class and the radius, so Glide treats two instances with the same radius as the same
 * transformation.
 */
package com.ralrilor.app.filemanager.view.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide transformation that blurs the picture: it is scaled down to a quarter, box-blurred twice
 * with the given radius in each direction, and drawn back up at the requested size.
 */
public class BlurTransform extends BitmapTransformation {
    private static final byte[] ID = "com.ralrilor.app.filemanager.view.transform.BlurTransform".getBytes();
    private final int radius;

    public BlurTransform(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Example: 1000x600 becomes 250x150; the max keeps a side under 4 px from becoming 0.
        int width = Math.max(1, toTransform.getWidth() / 4);
        int height = Math.max(1, toTransform.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // A radius of 20 becomes 5 at the small size, and anything under 8 becomes 1.
        int r = Math.max(1, radius / 4);
        for (int pass = 0; pass < 2; pass++) {
            pixels = blur(pixels, width, height, r, true);
            pixels = blur(pixels, width, height, r, false);
        }
        // setPixels needs a mutable bitmap, hence the ARGB_8888 copy before the blurred pixels are
        // written back.
        small = small.copy(Bitmap.Config.ARGB_8888, true);
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return Bitmap.createScaledBitmap(small, outWidth, outHeight, true);
    }

    /**
     * One box blur along rows (horizontal) or columns: every pixel becomes the mean of its
     * neighbours up to r away, clamped at the edges.
     */
    private static int[] blur(int[] in, int width, int height, int r, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0, n = 0;
                // The window stops at the line ends, so n counts only real pixels: with r 5 the
                // first pixel averages 6 values and a middle one 11.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = in[horizontal ? line * width + k : k * width + line];
                    // Unsigned shift, so an alpha of 255 is not read as a negative number.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    green += (c >> 8) & 0xff;
                    blue += c & 0xff;
                    n++;
                }
                out[horizontal ? line * width + i : i * width + line] =
                        (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | blue / n;
            }
        }
        return out;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID);
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransform && ((BlurTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return BlurTransform.class.getName().hashCode() + radius;
    }
}

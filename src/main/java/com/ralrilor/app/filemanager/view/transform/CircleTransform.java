/*
 * Crops each bitmap Glide passes in to a centred circle of the requested output size, using
 * Glide's TransformationUtils.circleCrop. All instances act alike, so equality is by type alone
 * and the hash is the class name's hash. The disk cache key gets a fixed byte string, so Glide's
 * memory and disk caches treat every instance as the same transformation.
 */
package com.ralrilor.app.filemanager.view.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Glide transformation that cuts the picture to a centred circle.
 */
public class CircleTransform extends BitmapTransformation {
    private static final byte[] ID = "com.ralrilor.app.filemanager.view.transform.CircleTransform".getBytes();

    public CircleTransform(Context context) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CircleTransform;
    }

    @Override
    public int hashCode() {
        return CircleTransform.class.getName().hashCode();
    }
}

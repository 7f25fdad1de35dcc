/*
 * Glide module that sets the image cache and bitmap pool sizes and the default decode format, and
 * registers a loader that turns ApkFileModel into a Drawable.
 */
package com.ralrilor.app.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // 30 * 1024 * 1024 = 31457280 bytes of decoded images kept in memory; the bitmap pool gets
        // 41943040 bytes.
        builder.setMemoryCache(new LruResourceCache(30 * 1024 * 1024));
        builder.setBitmapPool(new LruBitmapPool(40 * 1024 * 1024));
        // RGB_565 takes 2 bytes per pixel instead of 4, so a 100x100 image needs 20000 bytes
        // rather than 40000, at the cost of alpha. Hardware bitmaps are turned off.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig());
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        glide.getRegistry().append(ApkFileLoader.ApkFileModel.class, Drawable.class, new ApkFileLoader.ApkDrawableFactory());
    }
}

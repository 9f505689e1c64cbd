/*
 * A Glide transformation that rounds an image's corners by a fixed radius. transform makes the new
 * bitmap, and the disk cache key, equals and hashCode tell apart results made with different
 * radii.
 */
package com.ixvenor.wzb.tools;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Rounds an image's corners by radius pixels.
 */
public class GlideCornerTransform extends BitmapTransformation {
    private static final String ID = "com.ixvenor.wzb.tools.GlideCornerTransform";
    private final float radius;

    public GlideCornerTransform(Context context, float radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The radius is cut to whole pixels here, so 2.7 rounds the corners as 2; outWidth and
        // outHeight play no part.
        return TransformationUtils.roundedCorners(pool, toTransform, (int) radius);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        // Four bytes of the float radius follow the class ID, so radii of 2.5 and 3.0 give
        // different disk cache keys.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(radius).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideCornerTransform && ((GlideCornerTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + Float.floatToIntBits(radius);
    }
}

package com.ixvenor.wzb.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves what a view shows into the gallery.
 */
public class SavePhoto {
    private final Activity activity;

    public SavePhoto(Activity activity) {
        this.activity = activity;
    }

    /** Draws the view into a bitmap and inserts it into MediaStore; returns the new image's Uri text. */
    public String SaveBitmapFromView(View view) throws ParseException {
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String title = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, title);
    }
}

/*
 * Keeps one profile photo as a JPEG in the app's private files directory, with a flag in a private
 * SharedPreferences file recording that a photo was saved. saveBitmap and clearPhoto keep the file
 * and the flag in step, and hasPhoto and loadBitmap require both to be present. decodeUri,
 * scaleCenterCrop and mapViewRectToBitmap hold no state: they decode a picked image at reduced
 * size, crop it to a centered square, or convert a rectangle selected on screen into bitmap
 * coordinates.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ذخیره / بارگذاری عکس پروفایل و کمک‌های مربوط به مقیاس و برش.
 */
public final class ProfilePhotoHelper {

    public static final String PHOTO_FILENAME = "profile_photo.jpg";
    private static final String PREFS = "profile_photo_prefs";
    private static final String KEY_HAS = "has_photo";
    /** سایز خروجی عکس پروفایل (پیکسل) */
    public static final int OUTPUT_SIZE_PX = 512;

    private ProfilePhotoHelper() {
    }

    /**
     * The path is fixed, so each save overwrites the previous photo.
     */
    public static File getPhotoFile(Context context) {
        return new File(context.getFilesDir(), PHOTO_FILENAME);
    }

    public static boolean hasPhoto(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A file without the flag, or a flag whose file is gone, both count as no photo.
        return p.getBoolean(KEY_HAS, false) && getPhotoFile(context).exists();
    }

    public static void saveBitmap(Context context, Bitmap bitmap) throws IOException {
        File f = getPhotoFile(context);
        // The file is written before the flag is set, so if compressing or writing throws, the
        // flag stays unchanged and a new photo is not reported.
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HAS, true)
                .apply();
    }

    public static void clearPhoto(Context context) {
        File f = getPhotoFile(context);
        if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
        // The flag is cleared even if the delete fails, so hasPhoto reports false from then on.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HAS, false)
                .apply();
    }

    public static Bitmap loadBitmap(Context context) {
        if (!hasPhoto(context)) {
            return null;
        }
        // May still return null if the stored file cannot be decoded.
        return BitmapFactory.decodeFile(getPhotoFile(context).getAbsolutePath());
    }

    /**
     * از URI گالری بیت‌مپ با decode محدود شده بارگذاری می‌کند تا OOM نخورد.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int maxDim) throws IOException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd == null) {
            throw new IOException("Cannot open image");
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The first pass reads only the image dimensions, so the sample size can be chosen before
        // any pixels are allocated.
        BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
        int w = opts.outWidth;
        int h = opts.outHeight;
        int sample = 1;
        int side = Math.max(w, h);
        // The sample doubles until the longer side fits within twice maxDim. For example,
        // 4000x3000 with maxDim 512 gives a limit of 1024: 4000 needs sample 2, 2000 needs sample
        // 4, and 1000 fits, so the result is about 1000x750.
        while (side / sample > maxDim * 2) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
        pfd.close();
        return bmp;
    }

    /**
     * مقیاس و کراپ مربعی مرکزی بیت‌مپ به سایز خروجی.
     */
    public static Bitmap scaleCenterCrop(Bitmap src, int targetSize) {
        if (src == null) {
            return null;
        }
        int sw = src.getWidth();
        int sh = src.getHeight();
        // The larger factor makes the shorter side reach targetSize. For example, 1000x750 with a
        // target of 512 scales by 0.683 to about 683x512, then x = 85 and y = 0 crop a centered
        // 512x512 square.
        float scale = Math.max((float) targetSize / sw, (float) targetSize / sh);
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, sw, sh, m, true);
        int x = Math.max(0, (scaled.getWidth() - targetSize) / 2);
        int y = Math.max(0, (scaled.getHeight() - targetSize) / 2);
        // These minimums keep the crop inside the scaled bitmap if rounding leaves it a pixel
        // short of targetSize.
        int w = Math.min(targetSize, scaled.getWidth() - x);
        int hgt = Math.min(targetSize, scaled.getHeight() - y);
        return Bitmap.createBitmap(scaled, x, y, w, hgt);
    }

    /**
     * نگاشت مستطیل (در مختصات view) به مختصات بیت‌مپ اصلی.
     */
    public static RectF mapViewRectToBitmap(
            RectF viewRect,
            Matrix imageMatrix,
            int bitmapWidth,
            int bitmapHeight) {
        Matrix inv = new Matrix();
        // A matrix that cannot be inverted, such as one with zero scale, falls back to the whole
        // bitmap.
        if (!imageMatrix.invert(inv)) {
            return new RectF(0, 0, bitmapWidth, bitmapHeight);
        }
        float[] pts = {
                viewRect.left, viewRect.top,
                viewRect.right, viewRect.bottom
        };
        // Only the top-left and bottom-right corners are mapped, which gives the right rectangle
        // when the matrix only scales and translates.
        inv.mapPoints(pts);
        RectF mapped = new RectF(pts[0], pts[1], pts[2], pts[3]);
        // محدود کردن مستطیل به ابعاد بیت‌مپ
        float l = clamp(mapped.left, 0, bitmapWidth);
        float t = clamp(mapped.top, 0, bitmapHeight);
        float r = clamp(mapped.right, 0, bitmapWidth);
        float b = clamp(mapped.bottom, 0, bitmapHeight);
        mapped.left = l;
        mapped.top = t;
        mapped.right = r;
        mapped.bottom = b;
        return mapped;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}

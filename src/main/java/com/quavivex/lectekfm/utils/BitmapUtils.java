/*
 * Static helpers that turn a picture Uri into a file path, decode an image file scaled down by a
 * power-of-two sample size, rotate a bitmap, and write a bitmap out as JPEG at quality 90.
 * decodeBitmap first reads only the bounds, then reads the EXIF angle through readExifDegree, then
 * decodes, and passes any non-zero angle to rotateBitmap, which recycles the intermediate bitmap.
 * A caller that passes a true recycle flag gives up the bitmap it passed in. No state is shared
 * between calls.
 */
package com.quavivex.lectekfm.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片读取、保存与旋转
 */
public class BitmapUtils {

    /**
     * 由 Uri 得到图片文件路径：file:// 直接取路径，content:// 查询 MediaStore 的 DATA 列
     */
    public static String getBitmapPathByUri(Context context, Uri uri) {
        // A file Uri already carries the path, so no ContentResolver query is made for it.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is asked for, and the first row's value is the path; a null cursor
        // or an empty result leaves path null, so callers must handle null.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * 把图片以 JPEG 写入文件；recycle 为 true 时写完回收图片
     */
    public static boolean saveBitmapFile(Bitmap bitmap, File file, boolean recycle) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress writes JPEG at quality 90 and its return value is the result; returning
            // inside try still runs the finally block, so the stream is closed and the bitmap is
            // recycled after the write.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Recycling happens on success and on failure alike, so after a call with recycle true
            // the caller must not use the bitmap again.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    /**
     * 按目标宽高采样解码图片（解码结果不小于目标尺寸）；exifRotate 为 true 时按 EXIF 方向摆正。
     * 文件无法解码时返回 null
     */
    public static Bitmap decodeBitmap(String path, int width, int height, boolean exifRotate) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the header into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or unreadable file leaves the bounds at zero or below, which is how
        // undecodable input is caught before the full decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int degree = exifRotate ? readExifDegree(path) : 0;
        // 旋转 90/270 度时原图的宽高对调后再与目标比较
        int srcWidth = degree % 180 == 0 ? options.outWidth : options.outHeight;
        int srcHeight = degree % 180 == 0 ? options.outHeight : options.outWidth;
        // Doubles the sample size while one more halving still leaves both sides at least the
        // target. Example: a 4000x3000 source with target 1000x700 gives 2000x1500, which passes,
        // so 2; then 1000x750 passes, so 4; then 500 fails, so the decode uses 4 and yields about
        // 1000x750. A zero or negative target keeps the size at 1, which means full size.
        int sampleSize = 1;
        while (width > 0 && height > 0
                && srcWidth / (sampleSize * 2) >= width && srcHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A failed decode returns null, and an image that needs no turn is returned as decoded.
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        // The decoded bitmap is only an intermediate here, so it is recycled once the rotated copy
        // exists.
        return rotateBitmap(bitmap, degree, true);
    }

    /**
     * Maps the EXIF orientation tag to the angle rotateBitmap turns by; mirrored orientations, a
     * missing tag and read errors all give 0, which leaves the image as decoded.
     */
    private static int readExifDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * 旋转图片；recycleSource 为 true 时回收原图
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees, boolean recycleSource) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 the result has width and height swapped; filter true smooths the
        // resampling.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap can return the source object itself when the transform changes nothing, and
        // the identity check keeps that bitmap from being recycled while it is being returned.
        if (recycleSource && rotated != source) {
            source.recycle();
        }
        return rotated;
    }
}

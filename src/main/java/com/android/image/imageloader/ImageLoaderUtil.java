/*
 * Eagerly created singleton facade. Every call forwards unchanged to one shared
 * GlideImageLoaderProvider, which keeps no state of its own, so one instance serves all callers.
 * Only the URL, resource and circle variants are exposed here; sized and File loads need the
 * provider itself.
 */
package com.android.image.imageloader;

import android.content.Context;
import android.widget.ImageView;

/****************************************************************************
 * Description:图片加载工具（单例），交给 Glide 实现
 ****************************************************************************/
public class ImageLoaderUtil {

    private static final ImageLoaderUtil sInstance = new ImageLoaderUtil();

    private final GlideImageLoaderProvider mProvider = new GlideImageLoaderProvider();

    private ImageLoaderUtil() {
    }

    public static ImageLoaderUtil getInstance() {
        return sInstance;
    }

    public void displayImage(Context context, String url, ImageView imageView) {
        mProvider.displayImage(context, url, imageView);
    }

    public void displayImage(Context context, int resId, ImageView imageView) {
        mProvider.displayImage(context, resId, imageView);
    }

    /** 圆形显示（如头像） */
    public void displayCircleImage(Context context, String url, ImageView imageView) {
        mProvider.displayCircleImage(context, url, imageView);
    }
}

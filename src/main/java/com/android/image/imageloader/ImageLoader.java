/*
 * Immutable carrier for one load. GlideImageLoaderProvider.loadImage reads its three fields
 * directly and passes placeholder to Glide as a resource id.
 */
package com.android.image.imageloader;

import android.widget.ImageView;

/****************************************************************************
 * Description:一次图片加载的参数：地址、目标控件和占位图（0 表示不设占位图）
 ****************************************************************************/
public class ImageLoader {

    public final String url;
    public final ImageView imageView;
    public final int placeholder;

    public ImageLoader(String url, ImageView imageView, int placeholder) {
        this.url = url;
        this.imageView = imageView;
        this.placeholder = placeholder;
    }
}

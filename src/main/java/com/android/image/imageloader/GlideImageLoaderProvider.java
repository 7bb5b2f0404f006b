/*
 * Implements the image-loading operations with Glide. Each method starts a load bound to the given
 * context, optionally resized, and puts the result into the ImageView. The circle variant first
 * decodes to a Bitmap and wraps it in a circular drawable before setting it on the view.
 */
package com.android.image.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;

/****************************************************************************
 * Description:基于 Glide 的图片加载实现
 ****************************************************************************/
public class GlideImageLoaderProvider extends BaseImageLoaderProvider {

    @Override
    public void displayImage(Context context, String url, ImageView imageView) {
        // This is the only overload built on ImageLoader; the others call Glide directly. A change
        // to loadImage therefore affects just this one.
        loadImage(context, new ImageLoader(url, imageView, 0));
    }

    @Override
    public void displayImage(Context context, File file, ImageView imageView) {
        Glide.with(context).load(file).into(imageView);
    }

    @Override
    public void displayImage(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    @Override
    public void displayImage(Context context, String url, ImageView imageView, int width, int height) {
        // override fixes the pixel size Glide decodes to, instead of using the ImageView's
        // measured size.
        Glide.with(context).load(url).override(width, height).into(imageView);
    }

    @Override
    public void displayImage(Context context, File file, ImageView imageView, int width, int height) {
        Glide.with(context).load(file).override(width, height).into(imageView);
    }

    @Override
    public void displayImage(Context context, int resId, ImageView imageView, int width, int height) {
        Glide.with(context).load(resId).override(width, height).into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageLoader imageloader) {
        // 占位图为 0 时 Glide 不显示占位图
        Glide.with(context).load(imageloader.url).placeholder(imageloader.placeholder).into(imageloader.imageView);
    }

    /** 居中裁剪后以圆形显示 */
    public void displayCircleImage(final Context context, String url, ImageView imageView) {
        // asBitmap yields a Bitmap so it can be wrapped in a RoundedBitmapDrawable. centerCrop
        // runs first, trimming the image to fill the target.
        Glide.with(context).load(url).asBitmap().centerCrop().into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                // The captured context supplies the Resources that the drawable uses for display
                // density.
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                // setCircular uses half the shorter side as the corner radius, so a 200x120 bitmap
                // shows as a circle 120 across.
                drawable.setCircular(true);
                // view is the ImageView held by the target. Glide calls setResource once the
                // bitmap is ready.
                view.setImageDrawable(drawable);
            }
        });
    }
}

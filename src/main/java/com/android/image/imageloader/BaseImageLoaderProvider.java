/*
 * Abstract base for image-loading back ends. Each subclass puts an image from a URL string, a File
 * or a resource id into an ImageView, optionally at a given width and height, and can run a load
 * described by an ImageLoader object.
 */
package com.android.image.imageloader;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

/****************************************************************************
 * Description:图片加载框架基类
 ****************************************************************************/
public abstract class BaseImageLoaderProvider {

	public abstract void displayImage(Context context, String url, ImageView imageView);

	public abstract void displayImage(Context context, File file, ImageView imageView);

	public abstract void displayImage(Context context, int resId, ImageView imageView);

	public abstract void displayImage(Context context, String url, ImageView imageView, int width, int height);

	public abstract void displayImage(Context context, File file, ImageView imageView, int width, int height);

	public abstract void displayImage(Context context, int resId, ImageView imageView, int width, int height);

	/**
	 * Takes its source and target from the ImageLoader argument instead of from separate
	 * parameters.
	 */
	public abstract void loadImage(Context context, ImageLoader imageloader);

}

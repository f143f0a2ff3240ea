package com.prirero.android.utils.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import timber.log.Timber;

/**
 * Loads images by URL (event node, local database attachments) with Glide and tells a listener
 * when a load ends; a failed load hands it null.
 */
public class ImageLoader {

    public interface ImageLoadingListener {
        void onLoadingComplete(@Nullable Drawable drawable);

        /** By default a failure is reported as a load without a drawable. */
        default void onLoadingFailed(@Nullable Exception e) {
            onLoadingComplete(null);
        }
    }

    /**
     * Loads the image off the view system and hands the drawable to the listener on the main
     * thread.
     */
    public static void loadImageAsync(String url, Context context, @NonNull ImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            listener.onLoadingFailed(null);
            return;
        }
        Glide.with(context.getApplicationContext()).load(url).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                listener.onLoadingComplete(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                listener.onLoadingFailed(null);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Loads the image on the calling thread, which must not be the main one; null when it fails.
     */
    @Nullable
    public static Drawable loadImageSync(String url, Context context) {
        if (TextUtils.isEmpty(url)) return null;
        try {
            return Glide.with(context.getApplicationContext()).load(url).submit().get();
        } catch (Exception e) {
            Timber.w(e, "Unable to load image %s", url);
            return null;
        }
    }

    public static void displayImage(String url, ImageView imageView) {
        displayImage(url, imageView, null);
    }

    public static void displayImage(String url, ImageView imageView, @Nullable ImageLoadingListener listener) {
        Glide.with(imageView).load(url).listener(notifying(listener)).into(imageView);
    }

    public static void displayCircledImage(@Nullable String url, ImageView imageView) {
        Glide.with(imageView).load(url).circleCrop().into(imageView);
    }

    public static void displayImageWithPlaceHolder(String url, ImageView imageView, @DrawableRes int placeholder) {
        Glide.with(imageView).load(url).placeholder(placeholder).error(placeholder).into(imageView);
    }

    private static RequestListener<Drawable> notifying(@Nullable ImageLoadingListener listener) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (listener != null) listener.onLoadingFailed(e);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) listener.onLoadingComplete(resource);
                return false;
            }
        };
    }
}

/*
 * Suppresses layout passes triggered while a new image is being assigned. Each image setter raises
 * a flag around the inherited call, and requestLayout drops requests while that flag is set. On
 * detach, images and backgrounds are cleared before the view leaves its window.
 */
package com.welsanor.messaging.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Alternative to ImageView that skips layout requests while the image is being set.
 */
public class OptimizedImageView extends ImageView {
    /**
     * True only for the duration of an inherited image setter, and read by requestLayout.
     */
    private boolean updatingImage;

    public OptimizedImageView(Context context) {
        super(context);
    }

    public OptimizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptimizedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestLayout() {
        // Requests made during an image swap are dropped, not deferred, so the view keeps its
        // current measured size even if the new image differs in size.
        if (updatingImage == false) {
            super.requestLayout();
        }
    }

    @Override
    public void setImageResource(int resId) {
        updatingImage = true;
        super.setImageResource(resId);
        updatingImage = false;
    }


    @Override
    public void setImageURI(Uri uri) {
        updatingImage = true;
        super.setImageURI(uri);
        updatingImage = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        updatingImage = true;
        super.setImageDrawable(drawable);
        updatingImage = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        this.setImageResource(0);
        this.setImageDrawable(null);
        this.setBackgroundDrawable(null);
        this.setBackgroundResource(0);
        super.onDetachedFromWindow();
    }
}

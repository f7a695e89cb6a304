/*
 * TextView whose three constructors each call loadTypeface, which sets a regular Arial font read
 * from the app's assets.
 */
package com.welsanor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom TextView class for Arial Normal
 */
public class ArialNormalTextView extends TextView {

    public ArialNormalTextView(Context context) {
        super(context);
        loadTypeface(context);
    }

    public ArialNormalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface(context);
    }

    public ArialNormalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTypeface(context);
    }

    private void loadTypeface(Context c) {
        // Each new view reads the asset file again, so no Typeface is shared between instances.
        Typeface boldFont = Typeface.createFromAsset(c.getAssets(), "Arial_Normal.ttf");
        setTypeface(boldFont);
    }
}

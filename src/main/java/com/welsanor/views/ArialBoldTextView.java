/*
 * TextView that replaces its typeface with a bold Arial font loaded from the app's assets whenever
 * any of its three constructors runs.
 */
package com.welsanor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ArialBoldTextView extends TextView {

    public ArialBoldTextView(Context context) {
        super(context);
        loadTypeface(context);
    }

    public ArialBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface(context);
    }

    public ArialBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTypeface(context);
    }

    private void loadTypeface(Context c) {
        // Each view reads the font file again rather than sharing one Typeface.
        Typeface boldFont = Typeface.createFromAsset(c.getAssets(), "arialbd.ttf");
        setTypeface(boldFont);
    }

}

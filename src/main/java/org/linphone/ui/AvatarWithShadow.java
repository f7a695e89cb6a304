package org.linphone.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A contact picture framed by a soft round shadow, as on the incoming call screen. getView() gives
 * the inner ImageView, which callers fill with the contact's photo.
 */
public class AvatarWithShadow extends FrameLayout {

    private final ImageView imageView;

    public AvatarWithShadow(Context context) {
        this(context, null);
    }

    public AvatarWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable shadow = new GradientDrawable();
        shadow.setShape(GradientDrawable.OVAL);
        shadow.setColor(Color.argb(0x40, 0, 0, 0));
        setBackground(shadow);

        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getView() {
        return imageView;
    }
}

/*
 * A one-line gray header row for a list, with 13 sp text, 25 dp of left padding, none on the right
 * and 10 dp above and below; the companion holds nothing and exists only as its static instance.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.widget.AbsListView;

import unnamed.AppUtils;
import unnamed.ViewUtils;

public final class ServerHeaderView extends AppCompatTextView {
    public static final ServerHeaderViewCompanion companion = new ServerHeaderViewCompanion();
    private final int verticalPadding;
    private final int horizontalPadding;

    public ServerHeaderView(@NonNull final Context context) {
        super(context);
        verticalPadding = AppUtils.dpToPx(context, 10);
        horizontalPadding = AppUtils.dpToPx(context, 25);
        setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        ViewUtils.setBackgroundColor(this, Color.parseColor("#e0e0e0"));
        // Right padding is zero, so only the left side of the text is inset.
        setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
        setMaxLines(1);
        setTextSize(13f);
    }

    public static final class ServerHeaderViewCompanion {
        private ServerHeaderViewCompanion() {}
    }
}

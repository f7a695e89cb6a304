// Stand-in for the emojicon library's EmojiconTextView (com.rockerhieu.emojicon, not served): a
// TextView that shows emoji as text; after setEmojiconSize(px) each emoji is drawn at that size.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    private int emojiconSize;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The emoji size in pixels, for the text set from now on; 0 keeps the text size. */
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (emojiconSize > 0 && text != null && text.length() > 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            for (int i = 0; i < builder.length(); ) {
                int codePoint = Character.codePointAt(builder, i);
                int next = i + Character.charCount(codePoint);
                if (isEmoji(codePoint)) {
                    builder.setSpan(new AbsoluteSizeSpan(emojiconSize), i, next,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = next;
            }
            text = builder;
        }
        super.setText(text, type);
    }

    private static boolean isEmoji(int codePoint) {
        return codePoint >= 0x1F000 && codePoint <= 0x1FAFF
                || codePoint >= 0x2600 && codePoint <= 0x27BF;
    }
}

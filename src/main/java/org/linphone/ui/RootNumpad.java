package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import unnamed.DialerKeypad;

/**
 * The dialer's keypad: four rows of keys 1-9, *, 0 and #, each typing its character into the
 * address field it is attached to (DialerFragment calls setAddressWidget). A subclass may give an
 * image for each key, in that order; with fewer images the keys show their characters.
 */
public abstract class RootNumpad extends LinearLayout implements DialerKeypad {

    private static final String KEYS = "123456789*0#";

    private AddressText addressWidget;
    private final boolean longPressZeroForPlus;

    public RootNumpad(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    /**
     * @param longPressZeroForPlus whether a long press on 0 types "+"
     */
    protected RootNumpad(Context context, boolean longPressZeroForPlus) {
        this(context, null, longPressZeroForPlus);
    }

    private RootNumpad(Context context, AttributeSet attrs, boolean longPressZeroForPlus) {
        super(context, attrs);
        this.longPressZeroForPlus = longPressZeroForPlus;
        if (context != null) {
            buildKeys(context);
        }
    }

    /** Drawable ids for the keys 1-9, *, 0, #; an empty array leaves text keys. */
    protected abstract int[] getDigitImages();

    @Override
    public void setAddressWidget(AddressText edit) {
        addressWidget = edit;
    }

    private void buildKeys(Context context) {
        setOrientation(VERTICAL);
        int[] images = getDigitImages();
        for (int row = 0; row < 4; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                int index = row * 3 + column;
                final char key = KEYS.charAt(index);
                View keyView;
                if (images != null && index < images.length && images[index] != 0) {
                    ImageButton button = new ImageButton(context);
                    button.setImageResource(images[index]);
                    keyView = button;
                } else {
                    Button button = new Button(context);
                    button.setText(String.valueOf(key));
                    button.setGravity(Gravity.CENTER);
                    keyView = button;
                }
                keyView.setContentDescription(String.valueOf(key));
                keyView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        type(String.valueOf(key));
                    }
                });
                if (key == '0' && longPressZeroForPlus) {
                    keyView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            type("+");
                            return true;
                        }
                    });
                }
                rowLayout.addView(keyView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Types the characters at the cursor of the address field, replacing a selection. */
    private void type(String characters) {
        if (addressWidget == null) {
            return;
        }
        int start = Math.max(0, Math.min(addressWidget.getSelectionStart(), addressWidget.getSelectionEnd()));
        int end = Math.max(0, Math.max(addressWidget.getSelectionStart(), addressWidget.getSelectionEnd()));
        addressWidget.getText().replace(start, end, characters);
    }
}

/*
 * Ties the erase key to one AddressText: setAddressWidget moves the button's TextWatcher from the
 * old field to the new one, and onTextChanged then keeps the enabled state in step with every
 * edit, including the edits the key itself makes.
 */
package org.linphone.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The dialer's erase key: a tap deletes the character before the cursor of its address widget
 * (the last one when the widget has no cursor), a long press clears it. It is enabled only while
 * the widget holds text.
 */
public class EraseButton extends ImageView implements View.OnClickListener, View.OnLongClickListener, TextWatcher {
    private AddressText addressWidget;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText addressWidget) {
        // Unregistering from the previous field first stops that field's edits from toggling this
        // button; passing null detaches the button and leaves its enabled state as it was.
        if (this.addressWidget != null) {
            this.addressWidget.removeTextChangedListener(this);
        }
        this.addressWidget = addressWidget;
        if (addressWidget != null) {
            addressWidget.addTextChangedListener(this);
            setEnabled(addressWidget.getText() != null && addressWidget.getText().length() > 0);
        }
    }

    @Override
    public void onClick(View view) {
        if (addressWidget == null) {
            return;
        }
        Editable text = addressWidget.getText();
        if (text == null || text.length() == 0) {
            return;
        }
        // Example with "1234": a cursor at 2 (start = end = 2) deletes "2", a selection from 3
        // back to 1 deletes "23", and a cursor at 0 deletes nothing.
        int end = addressWidget.getSelectionEnd();
        int start = addressWidget.getSelectionStart();
        // A negative selection index means the field has no cursor, so the last character is
        // removed.
        if (end < 0 || start < 0) {
            text.delete(text.length() - 1, text.length());
        } else if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
        } else if (end > 0) {
            text.delete(end - 1, end);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (addressWidget != null) {
            addressWidget.getEditableText().clear();
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A long-press clear also passes through here with an empty text, which disables the key.
        setEnabled(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

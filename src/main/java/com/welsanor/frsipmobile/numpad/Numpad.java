package com.welsanor.frsipmobile.numpad;

import android.content.Context;
import android.util.AttributeSet;

import org.linphone.ui.RootNumpad;

/**
* An onscreen numpad that supplies no digit images of its own.
*/
public final class Numpad extends RootNumpad {
    @Override
    protected int[] getDigitImages() {
        // An empty array rather than null, so callers get zero digit images.
        return new int[]{};
    }

    protected Numpad() {
        super(null, false);
    }

    /** Inflated from the dialer layout (@id/Dialer). */
    public Numpad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

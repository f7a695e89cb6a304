package org.linphone.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import unnamed.LinphoneManager;
import unnamed.R;

/**
 * The dialer's call button: calls the address typed in its address widget, or asks for a number
 * when the widget is empty.
 */
public class CallButton extends ImageView implements View.OnClickListener {
    private AddressText addressWidget;
    private Activity activity;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setAddressWidget(AddressText addressWidget) {
        this.addressWidget = addressWidget;
    }

    /** The screen the button is on, for its messages. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (addressWidget == null) {
            return;
        }
        CharSequence address = addressWidget.getText();
        if (address == null || address.toString().trim().isEmpty()) {
            Context context = activity != null ? activity : getContext();
            Toast.makeText(context, R.string.please_input_number, Toast.LENGTH_SHORT).show();
            return;
        }
        LinphoneManager.getInstance().newOutgoingCall(addressWidget);
    }
}

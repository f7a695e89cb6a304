/*
 * Adapter over a contacts-provider Cursor. Each bind loads the contact at that position through
 * ApiCompat and writes its display name, a comma-separated line of its numbers with known labels,
 * and a photo or the placeholder. The adapter only reads the cursor and uses its count as the item
 * count; CursorContactPresenter closes and replaces the cursor along with the adapter.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Chronometer;

import java.util.List;

/**
 * Binds contact details to a view
 */
public class CursorContactAdapter extends BaseContactAdapter {
    private Cursor cursor;

    public CursorContactAdapter(Context context, Cursor cursor, ContactPickerFragment.ContactClickListener listener) {
        super(context, listener);
        this.cursor = cursor;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder viewHolder, int index) {
        // The contact, and its details below, are loaded again on every bind.
        Contact contact = ApiCompat.loadContact(context, context.getContentResolver(), cursor, index);
        viewHolder.titleText.setText(contact.getDisplayName());
        bindContactDetails(viewHolder.subtitleChronometer, contact);

        // The photo is chosen in order: the loaded bitmap, then the URI, then the shared
        // placeholder. The placeholder branch also resets a recycled row that showed another
        // contact's photo.
        if (contact.getPhotoBitmap() != null) {
            viewHolder.iconView.setImageBitmap(contact.getPhotoBitmap());
        } else if (contact.getPhotoUri() != null) {
            viewHolder.iconView.setImageURI(contact.getPhotoUri());
        } else  {
            viewHolder.iconView.setImageBitmap(placeholderBitmap);
        }

        //hide other details
        viewHolder.statusText.setVisibility(View.GONE);
        viewHolder.subtitleText.setVisibility(View.GONE);
    }

    /**
     * This method sets the contact numbers to the subtitle view.
     */
    private void bindContactDetails(Chronometer subtitleChronometer, Contact contact) {
        // Each entry is a number and a label joined by " <-> ". An entry without that separator
        // gets an empty label and is skipped by the filter below.
        contact.loadDetails(context.getContentResolver(), context);
        List<String> numbers = contact.getNumbers();
        String details = "";
        for (String pair : numbers) {
            String[] parts = pair.split(" <-> ");
            String number = parts[0];
            String label = "";
            if (parts.length > 1) {
                label = parts[1];
            }
            // Labels are compared with the app's five number-type string resources; a label that
            // equals none of them is left out.
            if (!label.equals(context.getString(AppResources3.StringRes.contact_view_phone_number)) && !label.equals(context.getString(AppResources3.StringRes.contact_view_work_number))
                    && !label.equals(context.getString(AppResources3.StringRes.contact_view_mobile_number)) && !label.equals(context.getString(AppResources3.StringRes.contact_view_other_number))
                    && !label.equals(context.getString(AppResources3.StringRes.contact_view_sms_number)) ) {
                continue; // skip numbers whose label is not one of the known number types
            }

            // A sip: prefix is removed before formatting; for example, "sip:1001" becomes "1001".
            if (number.startsWith("sip:")) {
                number = number.substring("sip:".length());
            }
            number = AppUtils.formatPhoneNumber(number);

            if (!details.isEmpty()) details += ", ";
            details += number;
        }
        // The view is hidden when no number passes and shown again otherwise, because rows are
        // recycled.
        if (details.isEmpty()) {
            subtitleChronometer.setVisibility(View.GONE);
            subtitleChronometer.setText("");
        } else {
            subtitleChronometer.setVisibility(View.VISIBLE);
            subtitleChronometer.setText(details);
        }
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }
}

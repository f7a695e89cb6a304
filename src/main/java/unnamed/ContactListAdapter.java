/*
 * Shows contacts from a list of ContactDatabase rows. Each bind writes the name into the title,
 * ordered by the saved sort preference, and joins the contact's numbers into one comma-separated
 * line in the chronometer view, which here serves as the subtitle. The status and plain subtitle
 * views are hidden on every bind. The list is held by reference, and getItemCount reads its
 * current size.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.util.List;

/**
 * Defines the contact view for contacts in the contact list
 */
public class ContactListAdapter extends BaseContactAdapter {
    private List<ContactDatabase> items;

    public ContactListAdapter(Context context, List<ContactDatabase> items, ContactPickerFragment.ContactClickListener listener) {
        super(context, listener);
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder viewHolder, int index) {
        ContactDatabase contact = items.get(index);
        bindContactName(viewHolder.titleText, contact);
        bindContactDetails(viewHolder.subtitleChronometer, contact);

        //hide other details
        viewHolder.statusText.setVisibility(View.GONE);
        viewHolder.subtitleText.setVisibility(View.GONE);
    }

    /**
     * Set the name to the title text depending on the sort order.
     */
    private void bindContactName(TextView titleText, ContactDatabase contact) {
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();

        // Read on every bind, so a changed preference shows once rows are rebound. 0 means first
        // name first; any other value means last name first.
        int sortOrder = ContactSortOptionsFragment.loadSortOrder(context);

        if (sortOrder == 0) {
            // trim drops the joining space when one part is empty; for example, first "Ann" and
            // last "" give "Ann".
            titleText.setText(((firstName.length() > 0 ? firstName : "") + " " + (lastName.length() > 0 ? lastName : "")).trim());
        } else {
            titleText.setText(((lastName.length() > 0 ? lastName : "") + " " + (firstName.length() > 0 ? firstName : "")).trim());
        }
    }

    /**
     * Binds available phone numbers to the subtitle view
     *
     * @param subtitleChronometer subtitle view
     * @param contact actual contact details
     */
    private void bindContactDetails(Chronometer subtitleChronometer, ContactDatabase contact) {
        String details = "";
        // Numbers are appended in a fixed order: phone, mobile, other, SMS. A separator is added
        // only after an earlier number, so phone "" and mobile "555" give "555" with no leading
        // comma. Each field must be non-null, since isEmpty is called on it directly.
        if (!contact.phoneNumber.isEmpty()) {
            details += contact.phoneNumber;
        }

        if (!contact.mobileNumber.isEmpty()) {
            if (!details.isEmpty()) details += ", ";
            details += contact.mobileNumber;
        }

        if (!contact.otherNumber.isEmpty()) {
            if (!details.isEmpty()) details += ", ";
            details += contact.otherNumber;
        }

        if (!contact.smsNumber.isEmpty()) {
            if (!details.isEmpty()) details += ", ";
            details += contact.smsNumber;
        }
        // When every number is empty the text is set to "", but the view is not hidden here.
        subtitleChronometer.setText(details);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

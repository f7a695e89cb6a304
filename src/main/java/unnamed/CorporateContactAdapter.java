/*
 * Adapter for contacts returned by the corporate directory search. Each row shows only the name in
 * the title, ordered by the saved sort preference, and hides the chronometer, subtitle and status
 * views. Item count and positions come from the list given to the constructor.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.welsanor.contacts.picker.corporate.CorporateContact;

import java.util.List;

public final class CorporateContactAdapter extends BaseContactAdapter {
  private final List<CorporateContact> contacts;

  @Override
  public int getItemCount() {
    return this.contacts.size();
  }

  @Override
  public void onBindViewHolder(BaseContactAdapter.ContactViewHolder holder, int position) {
    TextView titleText = holder.titleText;
    this.bindContactName(titleText, this.contacts.get(position));
    Chronometer subtitleChronometer = holder.subtitleChronometer;
    subtitleChronometer.setVisibility(View.GONE);
    TextView subtitleText = holder.subtitleText;
    subtitleText.setVisibility(View.GONE);
    TextView statusText = holder.statusText;
    statusText.setVisibility(View.GONE);
  }

  private final void bindContactName(TextView view, CorporateContact contact) {
    String firstName = contact.getFirstName();
    // Null names become empty strings so the joined name never contains the text "null".
    if (firstName == null) {
      firstName = "";
    }

    String lastName = contact.getLastName();
    if (lastName == null) {
      lastName = "";
    }

    String displayName;
    // 0 puts the first name first; any other value puts the last name first.
    if (ContactSortOptionsFragment.loadSortOrder(this.context) == 0) {
      // Unlike ContactListAdapter, no trim is applied to the joined name.
      displayName = (new StringBuilder()).append(firstName).append(" ").append(lastName).toString();
    } else {
      displayName = (new StringBuilder()).append(lastName).append(" ").append(firstName).toString();
    }

    // Names are parsed as HTML, so entities such as &amp; show as characters and tags are dropped.
    view.setText(Html.fromHtml(displayName).toString());
  }

  public CorporateContactAdapter(Context context, List<CorporateContact> contacts, ContactPickerFragment.ContactClickListener listener) {
    super(context, listener);
    this.contacts = contacts;
  }
}

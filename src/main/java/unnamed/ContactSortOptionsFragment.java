/*
 * Builds a settings screen where the user picks whether contacts are ordered first name first (0)
 * or last name first (1), offered both as a spinner and as two toggle-style text buttons.
 * onCreateView reads the stored order through loadSortOrder, selects the matching spinner row and
 * highlights the matching button. Both controls write back through saveSortOrder into the default
 * shared preferences and set CallState.refreshNeeded. A button click also reloads the contacts
 * registry at once. Subclasses supply only the menu bar's color resource through
 * getHighlightColor.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.linphone.RootMainActivity;

public abstract class ContactSortOptionsFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner orderBySpinner;
    /**
     * Set before the spinner gets its listener and initial selection, so the first onItemSelected,
     * which reports that programmatic selection, is dropped rather than saved as a user choice.
     */
    boolean ignoreNextSelection;
    View rootView;

    private Typeface arialTypeface, arialNarrowTypeface;
    TextView firstNameExample, lastNameExample;
    TextView firstNameFirstButton, lastNameFirstButton;
    private RelativeLayout menuLayout;

    @Override
    public void onResume() {
        // The cast after this call assumes the host is a RootMainActivity; any other host throws
        // ClassCastException.
        super.onResume();
        ((RootMainActivity) getActivity()).selectSettingsTab();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ignoreNextSelection = true;
        rootView = inflater.inflate(AppResources3.LayoutRes.activity_fr_sipcontact_options, container, false);
        orderBySpinner = (Spinner) rootView.findViewById(AppResources3.IdRes.orderByOptions);

        // Row positions equal the stored order values, with 0 for first name first and 1 for last
        // name first, so onItemSelected can save pos directly.
        String[] orderNames = new String[]{
                getString(AppResources3.StringRes.contact_view_settings_first_name_first),
                getString(AppResources3.StringRes.contact_view_settings_last_name_first)
        };

        arialTypeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf"); // Из Assets
        arialNarrowTypeface = Typeface.createFromAsset(getResources().getAssets(), "arial_narrow.ttf"); // Из Assets
        firstNameFirstButton = (TextView) rootView.findViewById(AppResources3.IdRes.firstNameFirstButton);
        lastNameFirstButton = (TextView) rootView.findViewById(AppResources3.IdRes.lastNameFirstButton);
        firstNameExample = (TextView) rootView.findViewById(AppResources3.IdRes.firstNameExample);
        lastNameExample = (TextView) rootView.findViewById(AppResources3.IdRes.lastNameExample);
        firstNameFirstButton.setTypeface(arialTypeface);
        lastNameFirstButton.setTypeface(arialTypeface);
        firstNameFirstButton.setOnClickListener(this);
        lastNameFirstButton.setOnClickListener(this);
        firstNameExample.setTypeface(arialTypeface);
        lastNameExample.setTypeface(arialTypeface);
        ((TextView) rootView.findViewById(AppResources3.IdRes.contactActionHint)).setTypeface(arialNarrowTypeface);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, android.R.id.text1, orderNames) {
            // Only the closed spinner's row is built here, from a custom layout with the Arial
            // face and dark grey text; a recycled convertView is refilled rather than inflated
            // again. Dropdown rows keep the stock layout set below.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)
                            getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(AppResources3.LayoutRes.simple_spinner_item2, null);
                }
                TextView textView = (TextView) convertView.findViewById(AppResources3.IdRes.text12);
                textView.setText(getItem(position));
                textView.setTypeface(arialTypeface);
                textView.setTextColor(Color.rgb(65,65,65));


                return convertView;
            }
        };


        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderBySpinner.setAdapter(adapter);
        orderBySpinner.setOnItemSelectedListener(this);


        // Falls back to getContext when no activity is attached; loadSortOrder returns 0 if both
        // are null.
        int order = loadSortOrder(getActivity() == null ? getContext() : getActivity());

        orderBySpinner.setSelection(order);

        // A value other than 0 or 1 matches neither branch and leaves both buttons as the layout
        // inflated them.
        if (order == 0) {
            firstNameFirstButton.setSelected(true);
            firstNameFirstButton.setTextColor(Color.rgb(31, 180, 222));
            lastNameFirstButton.setSelected(false);
            lastNameFirstButton.setTextColor(rootView.getResources()
                    .getColorStateList(AppResources3.DrawableRes.text_button));
        } else if (order == 1) {
            lastNameFirstButton.setSelected(true);
            lastNameFirstButton.setTextColor(Color.rgb(31, 180, 222));
            firstNameFirstButton.setSelected(false);
            firstNameFirstButton.setTextColor(rootView.getResources()
                    .getColorStateList(AppResources3.DrawableRes.text_button));
        }


        menuLayout = (RelativeLayout) rootView.findViewById(AppResources3.IdRes.rlMenu);
        // getHighlightColor returns a color resource id, not a color value. 0 falls back to the
        // platform black resource, which ContextCompat then resolves to an int.
        int menuColor = getHighlightColor() == 0 ? android.R.color.black : getHighlightColor();
        menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity() == null ? getContext() : getActivity(), menuColor));


        return rootView;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    @Override
    public void onItemSelected(AdapterView<?> arg, View arg1, int pos, long arg3) {
        // Consumes the one-shot flag from onCreateView, so every later selection is saved, even
        // one that repeats the stored value.
        if (ignoreNextSelection) {
            ignoreNextSelection = false;
            return;
        }

        // Unlike onClick, this path only flags a refresh and does not reload the registry right
        // away.
        saveSortOrder(getActivity(), pos);

        CallState.refreshNeeded = true;

    }


    protected abstract int getHighlightColor();

    @Override
    public void onClick(View v) {
        int sortOrder = 0;
        // Only the two name-order buttons register this listener. The clicked one gets the
        // highlight blue, and the other goes back to the text_button color state list.
        if (v.getId() == AppResources3.IdRes.firstNameFirstButton) {
            firstNameFirstButton.setSelected(true);
            firstNameFirstButton.setTextColor(Color.rgb(31, 180, 222));
            lastNameFirstButton.setSelected(false);
            lastNameFirstButton.setTextColor(rootView.getResources()
                    .getColorStateList(AppResources3.DrawableRes.text_button));
            sortOrder = 0;
        } else if (v.getId() == AppResources3.IdRes.lastNameFirstButton) {
            lastNameFirstButton.setSelected(true);
            lastNameFirstButton.setTextColor(Color.rgb(31, 180, 222));
            firstNameFirstButton.setSelected(false);
            firstNameFirstButton.setTextColor(rootView.getResources()
                    .getColorStateList(AppResources3.DrawableRes.text_button));
            sortOrder = 1;
        }
        saveSortOrder(getActivity(), sortOrder);
        CallState.refreshNeeded = true;


        // saveSortOrder's apply updates the in-memory preferences before returning, so this
        // immediate reload can already read the new order.
        ContactsRegistry.getInstance(getActivity()).reload(getActivity(), false, AppModule.isFeatureFour());
    }

    public static void saveSortOrder(Context context, int sortOrder) {
        SharedPreferences.Editor editor = PreferenceManager.
                getDefaultSharedPreferences(context).edit();
        // Stored as a string, so 1 becomes "1" and loadSortOrder must parse it back under the same
        // key.
        editor.putString("pref_contacts_order_by", sortOrder + "");
        editor.apply();
    }

    public static int loadSortOrder(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String id = preferences.getString("pref_contacts_order_by", "0");
            // A stored value that isn't an integer makes parseInt throw NumberFormatException; the
            // "0" default gives first name first when nothing was saved.
            int i = Integer.parseInt(id);
            return i;
        }
        return 0;
    }
}

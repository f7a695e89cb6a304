/*
 * Shows a single contact's details as a fragment that concrete subclasses theme through abstract
 * color, fallback-picture and dial-prefix hooks. onCreateView inflates the layout and applies the
 * colors, then onResume refreshes the contact, loads the typefaces and fills the view; setContact
 * swaps in another contact and fills it again. Each number or address becomes a table row whose
 * click listener depends on its type label: phone-type rows go to the dial listener, which may
 * offer a prefix dialog before handing off to CallMaker, and email rows open a mailto intent.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.linphone.RootMainActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * populateContactView reads the typeface fields, which are only assigned in onResume, so a fill
 * before the first resume renders text with null typefaces.
 */
public abstract class BaseContactFragment extends BaseFragment2 implements View.OnClickListener {
    private Contact contact;
    private View rootView;
    private LayoutInflater layoutInflater;
    private FrameLayout editContactLayout;
    private LinearLayout nameLayout;
    private RelativeLayout menuLayout;
    private boolean chatAddressOnly = false;
    private Typeface myriadRegularTypeface;
    private Typeface arialBoldTypeface;
    private Typeface arialNarrowBoldTypeface;
    private Typeface myriadSemiboldTypeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The contact arrives as a Serializable under the "Contact" argument key; an optional
        // "ChatAddressOnly" boolean is read from the same bundle below.
        contact = (Contact) getArguments().getSerializable("Contact");
        layoutInflater = inflater;
        rootView = layoutInflater.inflate(AppResources3.LayoutRes.contact, container, false);

        if (getArguments() != null) {
            chatAddressOnly = getArguments().getBoolean("ChatAddressOnly");
        }

        nameLayout = (LinearLayout) rootView.findViewById(AppResources3.IdRes.llContactName);
        editContactLayout = (FrameLayout) rootView.findViewById(AppResources3.IdRes.editContact);
        editContactLayout.setOnClickListener(this);

        // A subclass returns 0 for any color hook to mean "no preference", and each such case
        // falls back to a platform color resource instead.
        int nameLayoutBackgroundColor = getNameBackgroundColor();
        if (nameLayoutBackgroundColor == 0) {
            nameLayoutBackgroundColor = android.R.color.transparent;
        }
        // The color resource id is resolved through getDrawable, which yields a drawable filled
        // with that color for the background.
        nameLayout.setBackground(ContextCompat.getDrawable(getActivity(), nameLayoutBackgroundColor));
        TextView contactNameTextView = (TextView) rootView.findViewById(AppResources3.IdRes.contactName);
        int contactNameTextColorValue = getNameTextColor();
        if (contactNameTextColorValue == 0) {
            contactNameTextColorValue = android.R.color.primary_text_light;
        }
        contactNameTextView.setTextColor(ContextCompat.getColor(getActivity(), contactNameTextColorValue));

        menuLayout = (RelativeLayout) rootView.findViewById(AppResources3.IdRes.rlMenu);
        int menuLayoutColor = getMenuBackgroundColor();
        if (menuLayoutColor == 0) {
            menuLayoutColor = android.R.color.black;
        }
        menuLayout.setBackground(ContextCompat.getDrawable(getActivity(), menuLayoutColor));

        return rootView;
    }

    /**
     * @param contactToload Assigned as the new contact to see
     */
    public void setContact(Contact contactToload) {
        // Refreshes from the content resolver before filling, so the view shows current data
        // rather than the passed object's stale fields.
        contact = contactToload;
        contact.refresh(getActivity().getContentResolver(), getActivity());
        populateContactView(layoutInflater, rootView);
    }

    /**
     * Color resource id for the menu bar background, or 0 for black.
     */
    protected abstract int getMenuBackgroundColor();

    /**
     * Drawable resource id shown when the contact has no photo or it fails to decode, or 0 for
     * unknown_small.
     */
    protected abstract int getPictureFallbackResId();

    /**
     * Text put in front of a tapped number in an editable dialog; null or empty skips the dialog
     * and dials directly.
     */
    protected abstract String getDialPrefix();

    /**
     * Color resource id for the name text, or 0 for the platform's primary light text color.
     */
    protected abstract int getNameTextColor();

    /**
     * Color resource id for the name strip background, or 0 for transparent.
     */
    protected abstract int getNameBackgroundColor();

    private void populateContactView(LayoutInflater layoutInflater, View rootView) {
        ImageView contactPicture = (ImageView) rootView.findViewById(AppResources3.IdRes.contactPicture);

        int fallbackResId = getPictureFallbackResId();
        if (fallbackResId == 0) {
            fallbackResId = AppResources3.DrawableRes.unknown_small;
        }

        // With a photo URI, the photo is read as a stream from the contact URI; a null or
        // undecodable result still ends in the fallback image.
        if (contact.getPhotoUri() != null) {
            InputStream photoStream = ApiCompat.openPhoto(getActivity().getContentResolver(), contact.getContactUri());
            Bitmap photo = BitmapFactory.decodeStream(photoStream);
            if (photo != null) {
                contactPicture.setImageBitmap(photo);
            } else {
                contactPicture.setImageResource(fallbackResId);
            }
            // The stream is closed after decoding whether or not a bitmap came out.
            if (photoStream != null) {
                try {
                    photoStream.close();
                } catch (IOException e) {
                    // Nothing more to release.
                }
            }
        } else {
            contactPicture.setImageResource(fallbackResId);
        }

        TextView contactName = (TextView) rootView.findViewById(AppResources3.IdRes.contactName);
        contactName.setTypeface(myriadSemiboldTypeface);
        contactName.setText(contact.getFullName());

        TextView phoneticName = (TextView) rootView.findViewById(AppResources3.IdRes.phoneticName);
        // An empty phonetic name is treated like null, and the view is hidden with GONE so it
        // takes no space.
        if (contact.getPhoneticName() != null && !contact.getPhoneticName().equals("")) {
            phoneticName.setText(contact.getPhoneticName());
            phoneticName.setVisibility(View.VISIBLE);
        } else {
            phoneticName.setText("");
            phoneticName.setVisibility(View.GONE);
        }

        TableLayout controls = (TableLayout) rootView.findViewById(AppResources3.IdRes.controls);
        // This method runs on every resume and every setContact, so old rows are cleared first;
        // without this each call would append a duplicate set of rows.
        controls.removeAllViews();
        for (String control : contact.getNumbersOrAddresses()) {
            View controlView = layoutInflater.inflate(AppResources3.LayoutRes.contact_control_row, null);

            // Each entry has the form "address <-> type"
            String number;
            String type;
            // For example "sip:user@host <-> Mobile" splits into "sip:user@host" and "Mobile"; an
            // entry without the separator keeps type as the empty string.
            String[] elements = control.split(" <-> ");
            number = elements[0];
            type = "";
            if (elements.length > 1) {
                type = elements[1];
            }

            if (number.startsWith("sip:")) {
                // Removes the 4-character "sip:" prefix, so "sip:user@host" becomes "user@host";
                // the stripped, un-normalized value is what goes into the tags used on click.
                number = number.substring(4); //Keep only the username
            }

            TextView numberOrAddress = (TextView) controlView.findViewById(AppResources3.IdRes.numeroOrAddress);
            numberOrAddress.setText(AppUtils.normalizeAddress(number));
            numberOrAddress.setTypeface(arialBoldTypeface);
            // Selecting the text views lets a marquee ellipsize scroll if the layout sets one.
            numberOrAddress.setSelected(true);

            TextView numberType = (TextView) controlView.findViewById(AppResources3.IdRes.numeroType);
            numberType.setText(type);
            numberType.setTypeface(arialNarrowBoldTypeface);
            numberType.setSelected(true);

            // The type must equal one of the five localized phone labels exactly; then both the
            // text and the dial icon carry the number as tag and dial on tap.
            if (type.equals(getString(AppResources3.StringRes.contact_view_phone_number))
                    || type.equals(getString(AppResources3.StringRes.contact_view_work_number))
                    || type.equals(getString(AppResources3.StringRes.contact_view_mobile_number))
                    || type.equals(getString(AppResources3.StringRes.contact_view_other_number))
                    || type.equals(getString(AppResources3.StringRes.contact_view_sms_number))) {
                numberOrAddress.setOnClickListener(dialClickListener);
                numberOrAddress.setTag(number);
                controlView.findViewById(AppResources3.IdRes.dial).setOnClickListener(dialClickListener);
                controlView.findViewById(AppResources3.IdRes.dial).setTag(number);
                controlView.findViewById(AppResources3.IdRes.dial).setVisibility(View.VISIBLE);
            } else if (type.contains(getString(AppResources3.StringRes.contact_view_email))) {
                numberOrAddress.setOnClickListener(emailClickListener);
                numberOrAddress.setTag(number);
                controlView.findViewById(AppResources3.IdRes.dial).setOnClickListener(emailClickListener);
                controlView.findViewById(AppResources3.IdRes.dial).setTag(number);
                ((ImageView) controlView.findViewById(AppResources3.IdRes.dial)).setImageResource(AppResources3.DrawableRes.email);
                controlView.findViewById(AppResources3.IdRes.dial).setVisibility(View.VISIBLE);
            } else {
                // Other types get no listener, an empty tag and an invisible icon, which still
                // holds its space so rows stay aligned.
                numberOrAddress.setOnClickListener(null);
                numberOrAddress.setTag("");
                controlView.findViewById(AppResources3.IdRes.dial).setOnClickListener(null);
                controlView.findViewById(AppResources3.IdRes.dial).setVisibility(View.INVISIBLE);
                controlView.findViewById(AppResources3.IdRes.dial).setTag("");
            }

            // The resource flag hides the chat control in every row when chat is turned off for
            // the build.
            if (getResources().getBoolean(AppResources3.BoolRes.disable_chat)) {
                controlView.findViewById(AppResources3.IdRes.chat).setVisibility(View.GONE);
            }

            controls.addView(controlView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty or missing full name after refresh pops this fragment off the back stack, yet
        // the code below still runs for this resume.
        contact.refresh(getActivity().getContentResolver(), getActivity());
        if (contact.getFullName() == null || contact.getFullName().equals("")) {
            getFragmentManager().popBackStack();
        }
        ((RootMainActivity) getActivity()).setCurrentTab(ActivityTarget.CONTACT);
        // Typefaces are loaded here, before populateContactView, which applies the semibold and
        // Arial ones to the name and rows.
        myriadRegularTypeface = Typeface.createFromAsset(getResources().getAssets(),
                "myriad_pro_regular.otf");
        arialBoldTypeface = Typeface.createFromAsset(getResources().getAssets(),
                "arialbd.ttf");
        arialNarrowBoldTypeface = Typeface.createFromAsset(getResources().getAssets(),
                "arial_narrow_bold.ttf");
        myriadSemiboldTypeface = Typeface.createFromAsset(getResources().getAssets(),
                "myriad_pro_semibold.otf");

        populateContactView(layoutInflater, rootView);

        ((RootMainActivity) getActivity()).selectContactsTab();

    }

    /**
     * The tag holds the number set in populateContactView; with prefix "9" and tag "5551234" the
     * dialog opens holding "95551234", which the user may edit before dialing.
     */
    private final View.OnClickListener dialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String d = getDialPrefix();
            if (d != null && !d.isEmpty()) {
                d += v.getTag().toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final EditText e = new EditText(getActivity());
                e.setText(d);
                builder.setTitle(AppResources3.StringRes.dial_to)
                        .setView(e)
                        .setPositiveButton(AppResources3.StringRes.dial, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String typedNumber = e.getText().toString();
                                // The edited text, not the original tag, is what gets dialed.
                                showCallOptions(typedNumber, v);
                            }
                        })
                        .setNegativeButton(AppResources3.StringRes.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create().show();
            } else {
                String typedNumber = v.getTag().toString();
                showCallOptions(typedNumber, v);
            }
        }
    };

    private void showCallOptions(String typedNumber, View anchor) {
        // Normalized again because the tag held the raw number and the dialog text may have been
        // edited.
        String fixedNumber = AppUtils.normalizeAddress(typedNumber);

        // CallMaker gets the caller's own address from ProfileStore, the contact's name for
        // display, and the tapped view as anchor; prepareCall is invoked only after construction.
        CallMaker callMaker = new CallMaker(getActivity(), fixedNumber,
                ProfileStore.getAddress(getContext()),
                contact.getFullName(),
                new CallMaker.CallMakerListener() {
                    @Override
                    public boolean hasAccounts() {
                        return AppModule.isVideoSupported();
                    }

                    @Override
                    public boolean hasLocalAccount() {
                        return AppModule.isVideoSupported();
                    }

                    @Override
                    public String[] getCallTypes(CallMaker cm) {
                        // The two call types are offered only when video is supported; otherwise
                        // an empty option list is returned.
                        if (AppModule.isVideoSupported()) {
                            return new String[]{getString(AppResources3.StringRes.audio_call), getString(AppResources3.StringRes.video_call)};
                        }
                        return new String[]{};
                    }

                    @Override
                    public String formatAddress(String finalAddress, int selectedAction) {
                        return finalAddress;
                    }

                    @Override
                    public void onCallFailed(CallMaker.CallFailureReason reason) {
                    }

                    @Override
                    public boolean isVideoCall(int optionIndex) {
                        // Index 1 matches the second entry of getCallTypes, the video call label,
                        // so option 0 is audio and 1 is video.
                        return optionIndex == 1;
                    }
                },
                getContext(), anchor);

        callMaker.prepareCall();
    }

    private final View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set for email rows becomes the mailto target, e.g. "mailto:user@host".
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("mailto:" + v.getTag())));

        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources3.IdRes.editContact) {
            // The shared flags mark an edit of an existing contact before the activity opens the
            // editor with it.
            CallState.isNewContact = false;
            CallState.isEditing = true;
            ((RootMainActivity) getActivity()).editContact(contact);
        }
    }
}

/*
 * Builds the dialer screen: an address field wired to the keypad, call and erase buttons, one
 * pickup-group button per stored neighbour, and optional voicemail, meet-me, home and add-contact
 * icons. The address field can be filled from fragment arguments, from the host activity's intent
 * data, or by a pickup prefix fetched over the network. Both the intent and the pickup button go
 * straight on to an outgoing call through LinphoneManager. While the fragment is resumed, a local
 * broadcast receiver keeps the voicemail badge current; it is registered in onResume and
 * unregistered in onPause. A static reference to the most recently created or resumed dialer is
 * exposed through getCurrent.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.meet.me.RootConferenceActivity;

import java.util.List;

import org.linphone.RootMainActivity;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;
import org.linphone.ui.CallButton;
import org.linphone.ui.EraseButton;

/**
 * Contains all logic and handler for dialer keys
 */
public abstract class DialerFragment extends BaseFragment2 {
    /**
     * These public fields are set in onCreateView and read by other classes, so they are null
     * until the view exists.
     */
    public View rootView;
    public DialerKeypad keypad;
    public AddressText addressField;
    public CallButton callButton;
    public View.OnClickListener dialerClickListener;
    /**
     * Written in both onCreateView and onResume and never cleared, so it points to the last
     * instance that reached either callback.
     */
    private static DialerFragment currentDialer;
    private ImageView voicemailIcon;
    private RelativeLayout voicemailLayout;
    private ImageView addContactIcon;
    private ImageView secondaryIcon;
    private ImageView homePageIcon;
    private FrameLayout meetMeLayout;
    private TextView voicemailCount;
    /**
     * applyArguments sets this to false so that a prefilled address survives the next onResume;
     * onResume then sets it back to true.
     */
    private boolean resetDialer = true;
    private CallStateReceiver callStateReceiver = new CallStateReceiver();
    private LinearLayout pickupGroupsLayout;

    // Empties the address field
    Runnable clearAddressTask = new Runnable() {
        @Override
        public void run() {
            addressField.setText(null);
            addressField.setText("");
            addressField.setText("");
        }
    };

    /**
     * Subclasses override these ids to use their own layout. For the pickup, add-contact and
     * secondary ids, zero means the view is not looked up.
     */
    protected int getLayoutId() {
        return AppResources3.LayoutRes.dialer;
    }

    protected int getDialerViewId() {
        return AppResources3.IdRes.Dialer;
    }

    protected int getAddressViewId() {
        return AppResources3.IdRes.Adress;
    }

    protected int getHomeIconViewId() {
        return AppResources3.IdRes.ivHomePage;
    }

    protected int getAddContactViewId() {
        return AppResources3.IdRes.addContact;
    }

    protected int getPickupGroupsViewId() {
        return AppResources3.IdRes.llPickupGroups;
    }

    public static DialerFragment getCurrent() {
        return currentDialer;
    }

    protected int getVoicemailCountViewId() {
        return AppResources3.IdRes.tvVoiceMailCount;
    }

    protected int getEraseViewId() {
        return AppResources3.IdRes.Erase;
    }

    protected int getSecondaryIconId() {
        return 0;
    }

    protected abstract Class<? extends RootConferenceActivity> getMeetMeActivity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDialer = this;
        rootView = inflater.inflate(getLayoutId(), container, false);

        if (((RootMainActivity) getHostActivity()).isApplicationReady() &&
                ((RootMainActivity) getHostActivity()).secondaryContainer != null) {
            ((RootMainActivity) getHostActivity()).secondaryContainer.setVisibility(View.GONE);
        }

        // With a zero id the buttons go into a detached LinearLayout, so they are built but never
        // shown.
        pickupGroupsLayout = getPickupGroupsViewId() == 0 ? new LinearLayout(getAppContext()) : (LinearLayout)
                rootView.findViewById(getPickupGroupsViewId());

        List<PickupNeighbour> pickupNeighbours = PickupNeighbour.store.getNeighbours(getAppContext());
        float scale = getAppContext().getResources().getDisplayMetrics().density;
        // Converts 4 dp to pixels, rounding to nearest: at density 2.0, 4 × 2 + 0.5 = 8.5, which
        // truncates to 8.
        int spacing = (int) (4 * scale + 0.5f);

        // Each neighbour gets an equal-weight button; tapping it fetches the pickup prefix and
        // dials.
        for (final PickupNeighbour neighbour : pickupNeighbours) {
            final Button btn = new Button(getAppContext());
            btn.setText(neighbour.getDisplayName());
            btn.setBackgroundColor(getResourceHelper().getColor(AppResources3.ColorRes.login_bg));
            btn.setTextColor(getResourceHelper().getColor(AppResources3.ColorRes.white));
            btn.setTag(neighbour);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendPickupCode(neighbour);
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.rightMargin = spacing;
            layoutParams.leftMargin = spacing;
            pickupGroupsLayout.addView(btn, layoutParams);
        }

        addressField = (AddressText) rootView.findViewById(getAddressViewId());
        addressField.setDialerFragment(this);

        // The font is loaded from the app assets each time the view is created.
        Typeface font = Typeface.createFromAsset(getResourceHelper().getAssets(),
                "arial.ttf");
        addressField.setTypeface(font);

        homePageIcon = (ImageView) rootView.findViewById(getHomeIconViewId());
        if (homePageIcon != null) {
            if (AppModule.isFeatureTwo()) {
                homePageIcon.setVisibility(View.VISIBLE);
            } else {
                homePageIcon.setVisibility(View.GONE);
            }
        }

        meetMeLayout = (FrameLayout) rootView.findViewById(AppResources3.IdRes.flMeetMe);
        if (meetMeLayout != null) {
            meetMeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent meetMe = new Intent(getHostActivity(), getMeetMeActivity());
                    startIntent(meetMe);
                }
            });
        }

        voicemailCount = (TextView) rootView.findViewById(getVoicemailCountViewId());
        // The layout must contain the erase view, because it is used below without a null check.
        final EraseButton eraseButton = (EraseButton) rootView.findViewById(getEraseViewId());
        eraseButton.setAddressWidget(addressField);

        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text shows the erase and add-contact icons and hides the pickup row,
                // and empty text reverses this. addContactIcon is assigned further down, but it is
                // read when text changes, so the later value is the one seen.
                if (addressField.getText().toString().length() > 0) {
                    eraseButton.setVisibility(View.VISIBLE);
                    if (addContactIcon != null) {
                        addContactIcon.setVisibility(View.VISIBLE);
                    }
                    if (pickupGroupsLayout != null) {
                        pickupGroupsLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    eraseButton.setVisibility(View.INVISIBLE);
                    if (addContactIcon != null) {
                        addContactIcon.setVisibility(View.INVISIBLE);
                    }
                    if (pickupGroupsLayout != null) {
                        pickupGroupsLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        voicemailIcon = (ImageView) rootView.findViewById(AppResources3.IdRes.voicemail);
        voicemailLayout = (RelativeLayout) rootView.findViewById(AppResources3.IdRes.rlVoiceMail);
        View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the voicemail number using the user's own address. No call-type choices
                // are offered, and a failure is logged and shown as a toast.
                new CallMaker(getHostActivity(),
                        VoicemailInfo.companion.getTitle(),
                        ProfileStore.getAddress(getHostActivity()),
                        VoicemailInfo.companion.getName(),
                        new CallMaker.CallMakerListener() {
                            @Override
                            public void onCallFailed(CallMaker.CallFailureReason reason) {
                                Log.e("CallMaker", "CallMaker failed with reason:" + reason);
                                Toast.makeText(getHostActivity(), AppResources3.StringRes.call_failed, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public boolean hasAccounts() {
                                return AppModule.isFeatureFour();
                            }

                            @Override
                            public boolean hasLocalAccount() {
                                return AppModule.isFeatureFour();
                            }

                            @Override
                            public String[] getCallTypes(CallMaker callMaker) {
                                return new String[0];
                            }

                            @Override
                            public String formatAddress(String action, int index) {
                                return action;
                            }

                            @Override
                            public boolean isVideoCall(int which) {
                                return which == 1;
                            }
                        }, getHostActivity(), v).prepareCall();
            }
        };
        // Only one target gets the voicemail handler: the layout if it exists, otherwise the icon.
        if (voicemailLayout != null) {
            voicemailLayout.setOnClickListener(clickHandler);
        } else if (voicemailIcon != null) {
            voicemailIcon.setOnClickListener(clickHandler);
        }

        callButton = (CallButton) rootView.findViewById(AppResources3.IdRes.Call);
        callButton.setAddressWidget(addressField);
        callButton.setActivity(getHostActivity());

        // The keypad is optional; without it the address field is still usable.
        keypad = (DialerKeypad) rootView.findViewById(getDialerViewId());
        if (keypad != null) {
            keypad.setAddressWidget(addressField);
        }

        addContactIcon = getAddContactViewId() == 0 ? null : (ImageView) rootView.findViewById(getAddContactViewId());
        secondaryIcon = getSecondaryIconId() == 0 ? null : (ImageView) rootView.findViewById(getSecondaryIconId());

        // Both icons share this callback, which passes the text currently in the address field to
        // the host's add-contact flow.
        View.OnClickListener addContactUsCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RootMainActivity) getHostActivity()).onAddContactRequested(addressField.getText().toString());
            }
        };
        if (addContactIcon != null) {
            addContactIcon.setOnClickListener(addContactUsCallback);
        }
        if (secondaryIcon != null) {
            secondaryIcon.setOnClickListener(addContactUsCallback);
        }

        // Asks the host activity to reset the dialer when it is idle.
        dialerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RootMainActivity) getHostActivity()).resetDialerIfIdle();
            }
        };

        // Runs after the address field is wired and before intent handling, so intent data can
        // overwrite argument text.
        applyArguments();

        // Dial data on the host's intent is consumed once and then cleared, so recreating the view
        // does not dial again.
        if (getHostActivity() != null && getHostActivity().getIntent() != null &&
                getHostActivity().getIntent().getData() != null) {
            handleDialIntent(getHostActivity().getIntent());
            getHostActivity().getIntent().setData(null);
        }

        // On devices matched by this AppUtils check, CallKeyHelper disables the dialpad.
        if (AppUtils.isKyoceraDevice()) {
            CallKeyHelper.disableDialpad(this);
        }

        return rootView;
    }

    /**
     * The voicemail badge is shown only for a positive count; zero or a negative count hides it.
     */
    private void updateVoicemailCount() {
        int count = AppUtils.getVoicemailCount(getHostActivity(), ProfileStore
                .getAccountId(getHostActivity()));

        if (count > 0) {
            voicemailCount.setText("" + count);
            voicemailCount.setVisibility(View.VISIBLE);
        } else {
            voicemailCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Registers itself with the host as soon as it is attached, which requires a
        // RootMainActivity host.
        super.onAttach(activity);
        ((RootMainActivity) getHostActivity()).setDialerFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        currentDialer = this;
        ((RootMainActivity) getHostActivity()).setCurrentTab(ActivityTarget.DIALER);
        ((RootMainActivity) getHostActivity()).setDialerFragment(this);
        LinphoneCore lc = LinphoneManager.getCoreIfAvailable();
        // Because && binds tighter than ||, the field is cleared whenever
        // RootMainActivity.sResumed is true, or when resetDialer is set and no call is active or
        // no core exists. Otherwise resetDialer is re-armed, so a prefilled address survives one
        // resume only.
        if (resetDialer && (lc == null || lc.getCallsNb() <= 0) || RootMainActivity.sResumed) {
            clearAddress();
        } else {
            resetDialer = true;
        }
        ((RootMainActivity) getHostActivity()).selectDialerTab();
        // Registered on every resume and paired with the unregister in onPause; the badge is
        // refreshed right away in case an update was missed while paused.
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(callStateReceiver,
                new IntentFilter(VoicemailInfo.companion.getUpdateAction()));
        updateVoicemailCount();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is only logged here.
        try {
            LocalBroadcastManager.getInstance(getHostActivity())
                    .unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            Logger2.logError(e, "Failed to unregister receiver.");
        }
    }

    /**
     * The data URI must have a scheme. Both branches put the scheme-specific part into the field,
     * so "sip:user@host" becomes "user@host". The data is then cleared and an outgoing call is
     * placed from the field's contents.
     */
    public void handleDialIntent(Intent aIntent) {
        if (aIntent != null && aIntent.getData() != null) {
            if (aIntent.getData().getScheme().startsWith("call") ||
                    aIntent.getData().getScheme().startsWith("sip")) {

                String addressText = aIntent.getData().getSchemeSpecificPart();
                addressField.setText(addressText);
            } else {
                addressField.setText(aIntent.getData().getSchemeSpecificPart());
            }

            aIntent.setData(null);

            LinphoneManager.getInstance().newOutgoingCall(addressField);
            addressField.refresh();
        }
    }

    public void clearAddress() {
        addressField.setText("");
    }

    /**
     * Filtered to the voicemail update action at registration; the action is checked again before
     * the badge is updated.
     */
    class CallStateReceiver extends BroadcastReceiver {
        private CallStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(VoicemailInfo.companion.getUpdateAction())) {
                updateVoicemailCount();
            }
        }
    }

    /**
     * Posts to the view's message queue, so updateState runs on the UI thread. The host is
     * re-checked when the task runs, because the fragment may have been detached by then.
     */
    public void scheduleRefresh() {
        if (rootView != null && isFragmentAdded()) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    RootMainActivity mainActivity = (RootMainActivity) getHostActivity();
                    if (mainActivity != null) {
                        mainActivity.updateState();
                    }
                }
            });
        }
    }

    // Dialer fragment can be called with arguments to auto-fill the address field
    private void applyArguments() {
        // Without arguments nothing is filled and resetDialer stays true; with them, the name and
        // photo are applied only when present.
        if (getArgumentBundle() != null) {
            resetDialer = false;
            String sipUri = getArgumentBundle().getString("SipUri");
            String name = getArgumentBundle().getString("DisplayName");
            String photo = getArgumentBundle().getString("PhotoUri");

            addressField.setText(sipUri);

            if (name != null) {
                addressField.setDisplayedName(name);
            }

            if (photo != null) {
                addressField.setPictureUri(Uri.parse(photo));
            }
        }
    }

    /**
     * The prefix is fetched asynchronously. On success the field is replaced with prefix plus
     * extension, for example "*8" and "201" give "*8201", and the call is placed immediately.
     */
    private void appendPickupCode(final PickupNeighbour neighbour) {
        PickupPrefixFetcher.Companion.fetchPickupPrefix(getAppContext(), new PickupPrefixFetcher.PickupPrefixCallback() {
            @Override
            public void onSuccess(String prefix) {
                addressField.setText(prefix + neighbour.getExtensionNumber());
                LinphoneManager.getInstance().newOutgoingCall(addressField);
            }

            @Override
            public void onFailure() {
                Toast.makeText(getAppContext(), AppResources3.StringRes.call_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

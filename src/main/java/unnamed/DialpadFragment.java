/*
 * Shows the dialpad layout and forwards each key's touch and click events to the attached
 * presenter. onActivityCreated looks up the input display, the action button, and twelve key
 * layouts and labels, then wires listeners to the layouts. A click also appends the key's
 * character to a local buffer and shows it. A touch down or release is passed on as a press or
 * release. The listeners call the presenter without a null check, so attachPresenter must run
 * before the user can touch a key. Destroying the view resets the presenter.
 */
package unnamed;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialpadFragment extends BaseFragment2 implements DialpadContract.DialpadView {
    private DialpadContract.DialpadPresenter presenter;

    // UI
    private FloatingActionButton callFab;
    private TextView inputDisplay;
    private LinearLayout[] digitLayouts;
    private TextView[] digitTexts;
    /**
     * Holds every character typed since the last onActivityCreated, which replaces it with an
     * empty builder.
     */
    private StringBuilder input;

    @Override
    public void attachPresenter(DialpadContract.DialpadPresenter presenter) {
        // Only stores the presenter; the presenter's constructor calls this, so the fragment never
        // creates one itself.
        setPresenter((DialpadContract.DialpadPresenter)presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutRes.fragment_dialpad, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        inputDisplay = (TextView) getView().findViewById(AppResources.IdRes.tvInputDtmf);
        input = new StringBuilder();
        callFab = (FloatingActionButton)getView().findViewById(AppResources.IdRes.fabAction);
        // Both arrays are ordered 0 to 9, then asterisk, then sharp, so index i refers to the same
        // key in each.
        digitLayouts = new LinearLayout[] {
                (LinearLayout)getView().findViewById(AppResources.IdRes.llZero),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llOne),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llTwo),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llThree),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llFour),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llFive),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llSix),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llSeven),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llEight),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llNine),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llAsterisk),
                (LinearLayout)getView().findViewById(AppResources.IdRes.llSharp)
        };
        digitTexts = new TextView[] {
                (TextView)getView().findViewById(AppResources.IdRes.tvZero),
                (TextView)getView().findViewById(AppResources.IdRes.tvOne),
                (TextView)getView().findViewById(AppResources.IdRes.tvTwo),
                (TextView)getView().findViewById(AppResources.IdRes.tvThree),
                (TextView)getView().findViewById(AppResources.IdRes.tvFour),
                (TextView)getView().findViewById(AppResources.IdRes.tvFive),
                (TextView)getView().findViewById(AppResources.IdRes.tvSix),
                (TextView)getView().findViewById(AppResources.IdRes.tvSeven),
                (TextView)getView().findViewById(AppResources.IdRes.tvEight),
                (TextView)getView().findViewById(AppResources.IdRes.tvNine),
                (TextView)getView().findViewById(AppResources.IdRes.tvAsterisk),
                (TextView)getView().findViewById(AppResources.IdRes.tvSharp)
        };

        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number argument is empty; DialpadPresenterImpl does not read it and only
                // notifies its listener.
                presenter.onFabClicked("");
            }
        });

        // 12 is the length of digitLayouts, one listener pair per key.
        for (int i = 0; i < 12; i++) {
            digitLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The key's character comes from the layout's tag, not from its array
                    // position, so each layout must carry its digit as a String tag.
                    presenter.onDigitClicked((String) view.getTag());
                    input.append((String) view.getTag());
                    // The display shows the whole buffer. Example: tapping 1 then 2 shows "12".
                    inputDisplay.setText(input);
                }
            });
            digitLayouts[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    String tone = (String)view.getTag();
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        presenter.onDigitPressed(tone);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                            || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        presenter.onDigitReleased(tone);
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires. A single tap therefore produces a press, a release and then a click.
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // The presenter's reset puts the action-button icon back to the dialpad icon.
            presenter.reset();
        }
    }

    @Override
    public void setFabIcon(int iconId) {
        // callFab is set in onActivityCreated, so this must not be called before that.
        callFab.setImageResource(iconId);
    }

    //region Presenter
    public void setPresenter(DialpadContract.DialpadPresenter presenter) {
        this.presenter = presenter;
    }
}

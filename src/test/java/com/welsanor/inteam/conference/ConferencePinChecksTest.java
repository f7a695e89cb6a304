/*
 * Tests the conference password presenter's validatePasswords on an inflated change-password
 * layout, with no backend and no activity. Each check sets the texts of the four PIN fields, wraps
 * each field in an EditTextValidator bound to its TextInputLayout, and then reads the error text
 * the presenter leaves on those layouts. The view given to the presenter reports itself ready and
 * returns no activity.
 */
package com.welsanor.inteam.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import com.welsanor.inc.inteam.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ConferencePasswordPresenter;
import unnamed.EditTextValidator;
import unnamed.PasswordContract;

/** The change-PIN dialog's checks refuse empty fields, unconfirmed PINs and an admin PIN equal to the user PIN. */
@RunWith(RobolectricTestRunner.class)
public class ConferencePinChecksTest {
    private View form;
    private ConferencePasswordPresenter presenter;

    @Before
    public void setUp() {
        // The layout holds design-library input layouts, which need an AppCompat theme, so the
        // application context is wrapped in Theme_AppCompat_Light before inflating.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        form = LayoutInflater.from(context).inflate(R.layout.fragment_change_password, null);
        presenter = new ConferencePasswordPresenter(context, new PasswordContract.PasswordView() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public Activity getActivity() {
                return null;
            }
        }, "8000");
    }

    /**
     * The text is set before the validator is built, so it sees the test's value; "empty" is the
     * message given to it, which refusesEmptyPin expects to find on the layout.
     */
    private EditTextValidator field(int edit, int layout, String text) {
        ((AppCompatEditText) form.findViewById(edit)).setText(text);
        return new EditTextValidator((AppCompatEditText) form.findViewById(edit),
                (TextInputLayout) form.findViewById(layout), "empty", false);
    }

    /**
     * Passes the fields in the order admin new, admin confirm, user new, user confirm, each with
     * its own input layout.
     */
    private boolean check(String admin, String adminConfirm, String user, String userConfirm) {
        return presenter.validatePasswords(
                field(R.id.edtAdminNewPassword, R.id.tilAdminNewPassword, admin),
                field(R.id.edtAdminConfirmPassword, R.id.tilAdminConfirmPassword, adminConfirm),
                field(R.id.edtUserNewPassword, R.id.tilUserNewPassword, user),
                field(R.id.edtUserConfirmPassword, R.id.tilUserConfirmPassword, userConfirm));
    }

    private CharSequence error(int layout) {
        return ((TextInputLayout) form.findViewById(layout)).getError();
    }

    @Test
    public void refusesEmptyPin() {
        // A user PIN of two spaces counts as empty, and the validator's "empty" message lands on
        // the user field even though the admin pair matches.
        assertFalse(check("9999", "9999", "  ", "5555"));
        assertEquals("empty", error(R.id.tilUserNewPassword).toString());
    }

    @Test
    public void refusesUnconfirmedPins() {
        // The admin confirmation differs by one digit (9999 against 9998) while the user pair is
        // valid, so only the admin confirm layout gets the mismatch error.
        assertFalse(check("9999", "9998", "5555", "5555"));
        assertEquals(form.getContext().getString(R.string.meetme_password_doesnt_match),
                error(R.id.tilAdminConfirmPassword).toString());
        assertNull(error(R.id.tilUserNewPassword));

        // Now the admin pair matches and the user confirmation differs (5555 against 5556), so the
        // mismatch moves to the user confirm layout.
        assertFalse(check("9999", "9999", "5555", "5556"));
        assertEquals(form.getContext().getString(R.string.meetme_password_doesnt_match),
                error(R.id.tilUserConfirmPassword).toString());
    }

    @Test
    public void refusesAdminPinEqualToUserPin() {
        // Both pairs are confirmed, so the only refusal left is the admin PIN equal to the user
        // PIN, reported on the user new-PIN field.
        assertFalse(check("4444", "4444", "4444", "4444"));
        assertEquals(form.getContext().getString(R.string.meetme_user_shouldnt_be_same_with_admin_password),
                error(R.id.tilUserNewPassword).toString());
    }
}

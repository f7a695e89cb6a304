/*
 * Checks that saved login profiles reach the login form and can be deleted. Each test starts a
 * stub backend, stores two profiles for extensions 1001 and 1002, and opens LoginActivity. It then
 * taps the profile picker and captures the intent the picker was started with. Each test builds
 * ProfilesActivity from that same intent, so the result it returns can be handed back to the login
 * through receiveResult.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.welsanor.frsiplibrary.activities.profile.ProfileView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.login.profile.ProfilesActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AbstractLoginFragment;
import unnamed.ContactRepository;
import unnamed.Profile;

/**
 * The login's "select from profile" opens ProfilesActivity on the saved profiles (pins kept
 * encrypted); a tap hands the profile back and fills the form, a delete removes it from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedProfilesTest {
    private Backend backend;
    private Application app;
    private LoginActivity login;
    /**
     * The intent LoginActivity started ProfilesActivity with; receiveResult needs the same intent
     * to match the result to that request.
     */
    private Intent toProfiles;

    @Before
    public void openProfiles() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        app = RuntimeEnvironment.getApplication();
        LoginFlow.preparePhone(app);
        // two accounts this phone signed in to before, with "remember my password"
        ContactRepository repository = ContactRepository.Companion.getInstance(app);
        // Both profiles use the same domain, so only the extension tells them apart in has and
        // itemOf.
        repository.saveProfiles(Arrays.asList(
                new Profile("127.0.0.1", "1001", "secret1001"), new Profile("127.0.0.1", "1002", "secret1002")));
        // The save finishes asynchronously, so the test polls the store until the second profile
        // appears before building the login screen.
        SignOutTest.await(() -> has(repository.getAllProfiles(), "1002"));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login reads its list into a static field; until it holds 1002, tapping the picker
        // could show an empty list.
        SignOutTest.await(() -> AbstractLoginFragment.profiles != null && has(AbstractLoginFragment.profiles, "1002"));
        login.findViewById(R.id.select_from_profile).performClick();
        // The tap must start an activity for a result; if it did not, the next started-for-result
        // entry is null and reading intent throws.
        toProfiles = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ProfilesActivity.class.getName(), toProfiles.getComponent().getClassName());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Linear scan by extension; an empty list, or one without a match, gives false.
     */
    private static boolean has(java.util.List<Profile> profiles, String extension) {
        for (Profile p : profiles) {
            if (extension.equals(p.getExtension())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches only the rows the RecyclerView has laid out as children, so the main looper must be
     * idled first or the list may have no rows yet. Rows whose profile is null are skipped. A
     * missing extension fails the test with an AssertionError.
     */
    private static View itemOf(Activity profiles, String extension) {
        RecyclerView list = profiles.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ProfileView && ((ProfileView) row).getProfile() != null
                    && extension.equals(((ProfileView) row).getProfile().getExtension())) {
                return row;
            }
        }
        throw new AssertionError("no item for " + extension);
    }

    @Test
    public void pickedProfileFillsTheLoginForm() throws Exception {
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, toProfiles).setup().get();
        // Runs the posted adapter and layout work so the rows exist before itemOf looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        itemOf(profiles, "1002").performClick();
        // Waits for the picked row to finish the activity, which sets the result read below.
        SignOutTest.await(profiles::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(profiles).getResultCode());
        // Delivers the picker's result intent to the login as if the system returned it, which
        // should fill username, password and domain from profile 1002.
        shadowOf(login).receiveResult(toProfiles, Activity.RESULT_OK, shadowOf(profiles).getResultIntent());
        assertEquals("1002", ((EditText) login.findViewById(R.id.setup_username)).getText().toString());
        assertEquals("secret1002", ((EditText) login.findViewById(R.id.setup_password)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.setup_domain)).getText().toString());
    }

    @Test
    public void deletedProfileLeavesTheStore() throws Exception {
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, toProfiles).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A long press should show the delete action, looked up below in the whole decor view
        // rather than in the content view.
        itemOf(profiles, "1002").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        View delete = profiles.getWindow().getDecorView().findViewById(R.id.action_delete);
        assertNotNull("no delete action", delete);
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the store again after the delete: 1002 must be gone, and 1001 must still be there,
        // so only the chosen profile was removed.
        java.util.List<Profile> saved = ContactRepository.Companion.getInstance(app).getAllProfiles();
        assertFalse("1002 is still saved", has(saved, "1002"));
        assertTrue(has(saved, "1001"));
    }
}

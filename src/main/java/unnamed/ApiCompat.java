/*
 * Routes contact, display, gesture and audio calls to one of several helper classes by checking
 * the running SDK level through Version, so callers never branch on the platform themselves.
 * Methods gated at level 5, and createScaleDetector at level 8, return null below their level. The
 * level-8 rotation switch and the level-9 and level-11 switches fall back to LegacyContactsHelper
 * instead of returning nothing. The class keeps no state, and every call checks the level again.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.Display;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.linphone.mediastream.Version;

public class ApiCompat {
    /**
     * Below level 5 this returns null instead of an intent, so callers must check the result
     * before using it.
     */
    public static Intent buildIntent(String action, String contactId) {
        if (Version.sdkAboveOrEqual(5)) {
            return LegacyContactsHelper.buildIntent(action, contactId);
        }
        return null;
    }

    public static Intent buildPresenceIntent(int stateId, String message) {
        if (Version.sdkAboveOrEqual(5)) {
            return LegacyContactsHelper.buildPresenceIntent(stateId, message);
        }
        return null;
    }

    /**
     * From level 9 the query goes to ContactsHelper; earlier levels get the same three arguments
     * through LegacyContactsHelper.
     */
    public static List<String> queryNames(String constraint, ContentResolver cr, Context context) {
        if (Version.sdkAboveOrEqual(9)) {
            return ContactsHelper.queryNames(constraint, cr, context);
        }
        return LegacyContactsHelper.queryNames(constraint, cr, context);
    }

    /**
     * The columns argument only reaches ContactsHelper; below level 9 the legacy helper receives
     * just the resolver and the ids.
     */
    public static Cursor queryByIds(ContentResolver cr, String columns, List<String> ids) {
        if (Version.sdkAboveOrEqual(9)) {
            return ContactsHelper.queryByIds(cr, columns, ids);
        }
        return LegacyContactsHelper.queryByIds(cr, ids);
    }

    /**
     * maxLength passes through unchanged to LegacyContactsHelper; below level 5 no contact is
     * loaded and null is returned.
     */
    public static Contact loadContact(Context context, ContentResolver cr, Cursor c, int maxLength) {
        if (Version.sdkAboveOrEqual(5)) {
            return LegacyContactsHelper.loadContact(context, cr, c, maxLength);
        }
        return null;
    }

    public static InputStream openPhoto(ContentResolver cr, String contactId) {
        if (Version.sdkAboveOrEqual(5)) {
            return LegacyContactsHelper.openPhoto(cr, contactId);
        }
        return null;
    }

    public static String lookupDisplayName(Context context, ContentResolver cr, String lookupKey) {
        if (Version.sdkAboveOrEqual(5)) {
            return LegacyContactsHelper.lookupDisplayName(context, cr, lookupKey);
        }
        return null;
    }

    public static String lookupContactId(ContentResolver cr, String lookupKey) {
        if (Version.sdkAboveOrEqual(5)) {
            return LegacyContactsHelper.lookupContactId(cr, lookupKey);
        }
        return null;
    }

    public static int getDisplayRotation(Display display) {
        // Only SDK levels 8 and up use DisplayUtils2.
        if (Version.sdkStrictlyBelow(8)) {
            return LegacyContactsHelper.getDisplayRotation(display);
        }
        return DisplayUtils2.getDisplayRotation(display);
    }

    /**
     * Below level 8 no detector is built and null comes back. Otherwise the callback is attached
     * before the wrapper is returned, so it is in place for the first touch the caller feeds in.
     */
    public static ScaleDetectorWrapper createScaleDetector(Context context, ScaleCallback callback) {
        if (Version.sdkAboveOrEqual(8)) {
            ScaleDetectorWrapper scaleDetector = new ScaleDetectorWrapper(context);
            scaleDetector.setListener(callback);
            return scaleDetector;
        }
        return null;
    }

    /**
     * This method and the three after it split the same way: level 9 and up use ContactsHelper,
     * anything lower uses LegacyContactsHelper, and every argument is passed on unchanged.
     */
    public static void applyOperations(Context context, ArrayList<ContentProviderOperation> operationList, String type) {
        if (Version.sdkAboveOrEqual(9)) {
            ContactsHelper.applyOperations(context, operationList, type);
        } else {
            LegacyContactsHelper.applyOperations(context, operationList, type);
        }
    }

    public static void applyOperationsWithTag(Context context, ArrayList<ContentProviderOperation> operationList, String type, String tag) {
        if (Version.sdkAboveOrEqual(9)) {
            ContactsHelper.applyOperationsWithTag(context, operationList, type, tag);
        } else {
            LegacyContactsHelper.applyOperationsWithTag(context, operationList, type, tag);
        }
    }

    public static void queueOperationsFull(ArrayList<ContentProviderOperation> operationList, String userName, String type, String tag) {
        if (Version.sdkAboveOrEqual(9)) {
            ContactsHelper.queueOperationsFull(operationList, userName, type, tag);
        } else {
            LegacyContactsHelper.queueOperationsFull(operationList, userName, type, tag);
        }
    }

    public static void queueOperations(ArrayList<ContentProviderOperation> operationList, String type, String tag) {
        if (Version.sdkAboveOrEqual(9)) {
            ContactsHelper.queueOperations(operationList, type, tag);
        } else {
            LegacyContactsHelper.queueOperations(operationList, type, tag);
        }
    }

    /**
     * Audio setup switches helpers at level 11, not at level 9 like the contact operations.
     */
    public static void configureAudio(AudioManager audioManager) {
        if (Version.sdkAboveOrEqual(11)) {
            AudioModeHelper.configureAudio(audioManager);
        } else {
            LegacyContactsHelper.configureAudio(audioManager);
        }
    }
}

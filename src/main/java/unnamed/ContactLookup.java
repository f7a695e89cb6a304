/*
 * Looks up one contact's details on another server by sending a
 * GetContactDetailsFromDifferentServer request through the SessionManager that Messaging holds as
 * server config. The Companion does the work, and the static lookupContact forwards to it.
 * ContactLookupSuccess and ContactLookupError turn the reply into LookupCallback calls. The class
 * also assigns section-header letters to a contact list sorted by name.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import com.welsanor.messaging.common.Messaging;

import java.util.HashMap;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A util to look up a contact's details by user and domain.
 */
public final class ContactLookup {

    public interface LookupCallback {

        void onLookupError(String error);

        void onContactFound(ExtensionIdentity contact);
    }

    public static final class Companion {

        public final void lookupContact(final Context context, final String user, final String domain, final LookupCallback callback) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(user, "user");
            Intrinsics.checkNotNullParameter(domain, "domain");

            // Messaging must already hold a server config, such as the one AccountInitializer
            // sets, because the request goes to that queue.
            Messaging instance = Messaging.getInstance();
            Intrinsics.checkNotNullExpressionValue(instance, "Messaging.getInstance()");
            final SessionManager queue = instance.getServerConfig();
            ImApiRequest.ImApiRequestType imApiRequestType = ImApiRequest.ImApiRequestType.GetContactDetailsFromDifferentServer;
            Map<String, String> headers = new HashMap<>();
            // The signed-in user's name comes from stored account preferences and goes in the
            // username header, as in the Initialize request.
            String username = AccountPrefs.getUsername(context);
            Intrinsics.checkNotNullExpressionValue(username, "AccountInfo.getXmppUserName(context)");
            headers.put("username", username);

            Map<String, String> params = new HashMap<>();
            params.put("query", user);
            params.put("domain", domain);
            // A single page from offset 0 with a very large limit asks for every match at once.
            // ContactLookupSuccess then keeps only the last item.
            params.put("start", "0");
            params.put("limit", "999999");

            ApiRequest request = new ImApiRequest(
                    queue,
                    imApiRequestType,
                    params,
                    headers,
                    new ContactLookupSuccess(callback, domain, imApiRequestType, imApiRequestType),
                    new ContactLookupError(callback, context, queue, imApiRequestType, context, queue, imApiRequestType));

            queue.addRequest(request);
        }

        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

    /**
     * The single shared Companion; its marker argument is ignored.
     */
    public static final Companion Companion = new ContactLookup.Companion((DefaultConstructorMarker) null);

    /**
     * Marks the first contact of each initial letter of a list sorted by name with that letter
     * (upper case) as its section header; the others get none.
     */
    public static void markGroupHeaders(Context context, List<?> contacts) {
        String previous = null;
        for (Object item : contacts) {
            if (!(item instanceof ContactDetails2)) {
                continue;
            }
            ContactDetails2 contact = (ContactDetails2) item;
            String name = contact.toString();
            // For Anna, alex, Bob this gives A, then null for alex because its upper-cased letter
            // matches, then B. An empty name gets #. Items that are not ContactDetails2 are
            // skipped without resetting the previous letter.
            String letter = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
            contact.setSectionHeader(letter.equals(previous) ? null : letter);
            previous = letter;
        }
    }

    /** The companion's lookup as a static call (what Kotlin callers reach by the class name). */
    public static void lookupContact(Context context, String user, String domain, LookupCallback callback) {
        Companion.lookupContact(context, user, domain, callback);
    }


}

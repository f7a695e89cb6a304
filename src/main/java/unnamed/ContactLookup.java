package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A util to look up a contact's details by user and domain.
 */
public final class ContactLookup {

    /**
     * Exactly one of these methods is called per lookup. An empty result also arrives as
     * onLookupError.
     */
    public interface LookupCallback {

        void onLookupError(String error);

        void onContactFound(ExtensionIdentity contact);
    }

    public static final class Companion {

        /**
         * context, user and domain must be non-null. Messaging must be initialised and a username
         * must be stored. The result arrives asynchronously through the callback.
         */
        public final void lookupContact(final Context context, final String user, final String domain, final LookupCallback callback) {
            NullChecks.requireParameter(context, "context");
            NullChecks.requireParameter(user, "user");
            NullChecks.requireParameter(domain, "domain");

            Messaging instance = Messaging.getInstance();
            NullChecks.requireExpression(instance, "Messaging.getInstance()");
            final SessionManager queue = instance.getServerConfig();
            ImApiRequest.ImApiRequestType imApiRequestType = ImApiRequest.ImApiRequestType.GetContactDetailsFromDifferentServer;
            Map<String, String> headers = new HashMap<>();
            String username = AccountPrefs.getUsername(context);
            NullChecks.requireExpression(username, "AccountInfo.getXmppUserName(context)");
            headers.put("username", username);

            Map<String, String> params = new HashMap<>();
            params.put("query", user);
            params.put("domain", domain);
            // Start 0 with a very large limit fetches every match in one page.
            // ContactLookupSuccess keeps only the last one.
            params.put("start", "0");
            params.put("limit", "999999");

            ApiRequestBase request = new ImApiRequest(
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

        /**
         * The marker argument is ignored; this is the public route to the private constructor.
         */
        public Companion(KotlinConstructorMarker marker) {
            this();
        }

    }

    /**
     * The single shared entry point for lookups.
     */
    public static final Companion Companion = new ContactLookup.Companion((KotlinConstructorMarker) null);


}

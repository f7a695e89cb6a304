/*
 * Turns a contact-details reply into one ExtensionIdentity for LookupCallback. An absent or empty
 * list reports "No contact details". Otherwise the last list entry's username and name, together
 * with the domain given at construction, are passed to onContactFound.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class ContactLookupSuccess extends ImApiRequest.ImApiResponseLogger {

    private final String domain;

    private final ImApiRequest.ImApiRequestType requestType;

    @Override
    public void onResponse(JSONObject response) {
        try {
            Intrinsics.checkNotNullParameter(response, "response");
            super.onResponse(response);

            JSONArray items;
            if (response.has("list")) {
                items = response.getJSONArray("list");
            } else {
                items = new JSONArray();
            }
            if (items == null || items.length() == 0) {
                if (callback != null) {
                    callback.onLookupError("No contact details");
                }
            } else {
                // Takes the last entry, so when there are several matches the earlier ones are
                // ignored.
                JSONObject itemObj = items.getJSONObject(items.length() - 1);
                // getString throws JSONException if either key is missing. The catch below
                // rethrows it unchanged, so neither callback method is called.
                String extensionResult = itemObj.getString("username");
                String name = itemObj.getString("name");
                Intrinsics.checkNotNullExpressionValue(extensionResult, "extensionResult");
                String domain = this.domain;
                Intrinsics.checkNotNullExpressionValue(name, "name");

                ExtensionIdentity extensionIdentity = new ExtensionIdentity(extensionResult, domain, name);

                if (callback != null) {
                    callback.onContactFound(extensionIdentity);
                }
            }
        } catch (Throwable throwable) {
            // Throwing the result lets the compiler see that this path ends; rethrow itself always
            // throws and never returns.
            throw rethrow(throwable);
        }

    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so a checked
        // exception leaves unwrapped.
        throw (T) thrown;
    }

    ContactLookupSuccess(final ContactLookup.LookupCallback callback, String domain,
                         ImApiRequest.ImApiRequestType requestType, ImApiRequest.ImApiRequestType superRequestType) {
        super(superRequestType);
        this.callback = callback;
        this.domain = domain;
        this.requestType = requestType;
    }

    private final ContactLookup.LookupCallback callback;
}

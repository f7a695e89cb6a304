/*
 * Holds an extension, a domain and a display name, and converts them to and from a JSON string
 * with the keys extension, domain and name. The string constructor reads what toString writes, and
 * getAddress joins extension and domain into an extension@domain address. The getters throw
 * Kotlin's uninitialized-property exception while a field is null. That happens after the
 * no-argument constructor until the public fields are assigned.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ExtensionIdentity {
    public static final Companion companion = new Companion(null);

    public ExtensionIdentity(String extension, String domain, String name) {
        Intrinsics.checkParameterIsNotNull(extension, "extension");
        Intrinsics.checkParameterIsNotNull(domain, "domain");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.extension = extension;
        this.domain = domain;
        this.name = name;
    }

    /**
     * Any missing key becomes an empty string. Malformed JSON rethrows the JSONException unchecked
     * through rethrow, so callers can receive it even though the constructor declares no
     * exception.
     */
    public ExtensionIdentity(String jsonString) {
        Intrinsics.checkParameterIsNotNull(jsonString, "jsonString");
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.extension = jsonObject.has("extension") ? jsonObject.getString("extension") : "";
            this.domain = jsonObject.has("domain") ? jsonObject.getString("domain") : "";
            this.name = jsonObject.has("name") ? jsonObject.getString("name") : "";
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * org.json's put drops a key whose value is null. A null field is therefore left out of the
     * string, and the string constructor reads it back as an empty string.
     */
    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension", this.extension);
            jsonObject.put("domain", this.domain);
            jsonObject.put("name", this.name);
            final String obj = jsonObject.toString();
            Intrinsics.checkExpressionValueIsNotNull((Object) (obj), "jsonObject.toString()");
            return obj;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * For extension "101" and domain "b" this returns "101@b".
     */
    public final String getAddress() {
        StringBuilder append = new StringBuilder().append(this.extension).append('@');
        final String domain = this.domain;
        if (domain == null) {
            Intrinsics.throwUninitializedPropertyAccessException("domain");
        }
        return append.append(domain).toString();
    }

    public final String getDomain() {
        String domain = this.domain;
        if (domain == null) {
            Intrinsics.throwUninitializedPropertyAccessException("domain");
        }
        return domain;
    }

    public final String getExtension() {
        String extension = this.extension;
        if (extension == null) {
            Intrinsics.throwUninitializedPropertyAccessException("extension");
        }
        return extension;
    }

    public final String getName() {
        String name = this.name;
        if (name == null) {
            Intrinsics.throwUninitializedPropertyAccessException("name");
        }
        return name;
    }

    public ExtensionIdentity() {
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public String extension;
    public String domain;
    public String name;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

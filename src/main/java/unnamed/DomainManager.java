package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

/**
 * Keep track of domains and corresponding to saved user preference.
 */
public final class DomainManager {
    /**
     * These names identify the preferences file and its keys. Changing any of them makes values
     * saved earlier unreachable.
     */
    private static final String DOMAIN_SHARED_PREFS = "com.welsanor.messaging.crosssite.DomainManager.DOMAIN_SHARED_PREFS";
    private static final String DOMAIN = "com.welsanor.messaging.crosssite.DomainManager.DOMAIN";
    private static final String LOCAL_HOST = "com.welsanor.messaging.crosssite.DomainManager.LOCAL_HOST";

    /**
     * All operations live on this companion. DomainManager itself keeps no state apart from the
     * three name constants above.
     */
    public static final Companion companion = new Companion(null);
    public static final Companion Companion = companion;

    /**
     * No domain found exception.
     */
    public static final class DomainNotFoundException extends Exception {
    }

    /**
     * Helper class.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * All domain data lives in one app-private preferences file.
         */
        private SharedPreferences getPrefs(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(DOMAIN_SHARED_PREFS, Context.MODE_PRIVATE);
            Intrinsics.checkExpressionValueIsNotNull((Object) sharedPreferences, "context.getSharedPrefere\u2026FS, Context.MODE_PRIVATE)");
            return sharedPreferences;
        }

        private SharedPreferences.Editor getEditor(Context context) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            Intrinsics.checkExpressionValueIsNotNull((Object) editor, "getSharedPreferences(context).edit()");
            return editor;
        }

        /**
         * Convert a list of domains to data to store it in preference.
         *
         * @param context Activity context
         * @param domains Domain hashmap that contains a key (for user preference) and a domain name
         */
        public final void saveDomains(Context context, HashMap<String, String> domains) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(domains, "domains");
            // The whole set is replaced on every save, so entries absent from the domains argument
            // are dropped. Each entry is stored as "key:value". loadDomainMap splits at ':' and
            // keeps only the first two pieces, so keys and values must not contain ':'. An empty
            // map stores an empty set, which later reads as "no domains".
            SharedPreferences.Editor edit = getEditor(context);
            HashSet hashSet = new HashSet();
            for (Map.Entry entry : domains.entrySet()) {
                hashSet.add(((String) entry.getKey()) + ":" + ((String) entry.getValue()));
            }
            edit.putStringSet(DOMAIN, hashSet);
            edit.apply();
        }

        /**
         * Save the user local domain setting.
         *
         * @param context Activity context
         * @param localDomain User newly selected local domain
         */
        public final void saveLocalHost(Context context, String localDomain) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(localDomain, "localDomain");
            SharedPreferences.Editor edit = getEditor(context);
            edit.putString(LOCAL_HOST, localDomain);
            edit.apply();
        }

        /**
         * Get user preference local domain setting.
         *
         * @param context Activity context
         * @return Local host/domain
         */
        public final String getLocalHost(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Falls back to "localhost" until saveLocalHost has been called.
            String string = getPrefs(context).getString(LOCAL_HOST, "localhost");
            Intrinsics.checkExpressionValueIsNotNull((Object) string, "sharedPreferences.getStr\u2026OCAL_DOMAIN, \"localhost\")");
            return string;
        }

        /**
         * Get user local conference host/domain.
         *
         * @param context Activity context
         * @return Local conference domain suffix
         */
        public final String getConferenceHost(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Example: a local host of "example.org" gives "conference.example.org".
            return "conference." + getLocalHost(context);
        }

        /**
         * Check if a key is available in our list of domain keys, ignoring case.
         *
         * @param context Activity context
         * @param domainName A domain key to check if is valid
         * @return Returns true if exists
         */
        public final boolean containsDomain(Context context, String domainName) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(domainName, "domainName");
            // Compares ignoring case and checks every name without stopping early. With no saved
            // domains the list is empty and the result is false.
            boolean valueOf = false;
            for (String str : getDomainNames(context)) {
                if (StringsKt.equals(str, domainName, true)) {
                    valueOf = true;
                }
            }
            return valueOf;
        }

        /**
         * Get all saved domain keys.
         *
         * @param context Activity context
         * @return List of all domain keys
         */
        public final ArrayList<String> getDomainNames(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            ArrayList<String> arrayList = new ArrayList<>();
            try {
                // With no saved domains the exception is swallowed and the list is empty. Order
                // follows HashMap iteration, not the order the domains were saved in.
                for (Map.Entry entry : loadDomainMap(context).entrySet()) {
                    arrayList.add((String) entry.getKey());
                }
            } catch (DomainNotFoundException e) {
            }
            return arrayList;
        }

        /**
         * Get all available domain urls (values from domain map).
         *
         * @param context Activity context
         * @return List of all Domain urls
         */
        public final ArrayList<String> getDomainValues(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            ArrayList<String> arrayList = new ArrayList<>();
            try {
                for (Map.Entry entry : loadDomainMap(context).entrySet()) {
                    arrayList.add((String) entry.getValue());
                }
            } catch (DomainNotFoundException e) {
            }
            return arrayList;
        }

        /**
         * Check if list of domains is available to use.
         *
         * @param context Activity context
         * @return Returns true if it has domains saved
         */
        public final boolean hasDomains(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Reads only the raw set size and does not parse the entries.
            return getPrefs(context).getStringSet(DOMAIN, new HashSet()).size() > 0;
        }

        /**
         * Check if the domain of a given address is a local domain.
         *
         * @param context Activity context
         * @param domainKey The domain key string or host of the address including the domain name
         * @return Returns true if the domain is local
         */
        public final boolean isLocalDomain(Context context, String domainKey) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(domainKey, "domainKey");
            // True when the key resolves to the account domain, or when its conference domain
            // equals "conference." plus the account domain. When no domains are saved, both
            // lookups fall back to the local host.
            String domain = AccountPrefs.getDomain(context);
            return Intrinsics.areEqual((Object) domain, (Object) getDomain(context, domainKey)) || Intrinsics.areEqual((Object) ("conference." + AccountPrefs.getDomain(context)), (Object) getConferenceDomain(context, domainKey));
        }

        /**
         * Get a conference domain from user's preference saved list.
         *
         * @param context Activity context
         * @param key User's preference key (NOT the domain itself)
         * @return Conference domain saved under the key, or the local conference host if no domains are saved
         */
        public final String getConferenceDomain(Context context, String key) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(key, "key");
            String str;
            try {
                // An unknown key, with other domains saved, yields "conference." followed by
                // nothing. Only an empty store falls back to the local conference host.
                String str2 = loadDomainMap(context).get(key);
                if (str2 == null) {
                    str2 = "";
                }
                str = "conference." + str2;
            } catch (DomainNotFoundException unused) {
                str = getConferenceHost(context);
            }
            return str;
        }

        /**
         * Generate fully qualified conference address from a conference name and a domainKey.
         *
         * @param context Activity context
         * @param name Conference room name
         * @param serverName Unique name that has a corresponding domain
         * @return Full address of conference, as per searched result using server name
         */
        public final String toConferenceAddress(Context context, String name, String serverName) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(name, "name");
            Intrinsics.checkParameterIsNotNull(serverName, "serverName");
            return name + "@" + getConferenceDomain(context, serverName);
        }

        /**
         * Get domain found from user's preference saved list.
         *
         * @param context Activity context
         * @param key User's preference key (NOT the domain itself)
         * @return Domain saved under the key, or the local host if no domains are saved
         */
        public final String getDomain(Context context, String key) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(key, "key");
            String str;
            try {
                // An unknown key yields "", so toAddress then returns "name@". Only an empty store
                // falls back to the local host.
                str = loadDomainMap(context).get(key);
                if (str == null) {
                    str = "";
                }
            } catch (DomainNotFoundException unused) {
                str = getLocalHost(context);
            }
            return str;
        }

        /**
         * Generate fully qualified address from a username and a domainKey.
         *
         * @param context Activity context
         * @param name Username
         * @param serverName Unique name that has a corresponding domain
         * @return Full address of user
         */
        public final String toAddress(Context context, String name, String serverName) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(name, "name");
            Intrinsics.checkParameterIsNotNull(serverName, "serverName");
            return name + "@" + getDomain(context, serverName);
        }

        /**
         * Get domain key(or empty) for user preference list using domain name (value).
         *
         * @param context Activity context
         * @param domain Domain value name
         * @return Matching key (user preference key), or empty if none
         */
        public final String getDomainKey(Context context, String domain) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // If several keys share the same domain, the last one met in HashMap order wins, so
            // which key is returned is not fixed. Returns "" when nothing matches or nothing is
            // saved.
            String valueOf = "";
            try {
                for (Map.Entry entry : loadDomainMap(context).entrySet()) {
                    String str = (String) entry.getKey();
                    if (Intrinsics.areEqual((Object) ((String) entry.getValue()), (Object) domain)) {
                        valueOf = str;
                    }
                }
            } catch (DomainNotFoundException e) {
                valueOf = "";
            }
            return valueOf;
        }

        /**
         * Throws DomainNotFoundException when the stored set is empty or absent. Callers use this
         * exception to choose their fallback. A later entry with the same key overwrites an
         * earlier one.
         */
        private HashMap<String, String> loadDomainMap(Context context) throws DomainNotFoundException {
            Set<String> stringSet = getPrefs(context).getStringSet(DOMAIN, new HashSet());
            if (stringSet.size() == 0 || stringSet.isEmpty()) {
                throw new DomainNotFoundException();
            }
            HashMap<String, String> hashMap = new HashMap<>();
            Intrinsics.checkExpressionValueIsNotNull((Object) stringSet, "domainsSet");
            for (String it : stringSet) {
                Intrinsics.checkExpressionValueIsNotNull((Object) it, "it");
                hashMap.put((String) StringsKt.split((CharSequence) it, new String[]{":"}, false, 0).get(0), (String) StringsKt.split((CharSequence) it, new String[]{":"}, false, 0).get(1));
            }
            return hashMap;
        }

    }
}

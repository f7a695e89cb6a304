/*
 * Caches contact identities per account in SharedPreferences under "extension@domain" keys,
 * storing ExtensionIdentity.toString() and reading it back through the single-string
 * ExtensionIdentity constructor, so the two must stay compatible. Missing entries are fetched with
 * ContactLookup, stored on success and passed to the caller, while failures give an empty
 * identity. resolveDisplayName tries the cache first and the lookup second.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

class CrosssiteContactManager {

    companion object {
        /**
         * The file name ends with the account id, so each account has its own store and one
         * account never sees another's contacts.
         */
        private fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("com.welsanor.messaging.crosssite.CrosssiteContactDetailsManager.PREF_CROSSSITE_CONTACT_DETAILS_SHARED_PREFS:" + ProfileStore.getAccountId(
                context
            ), Context.MODE_PRIVATE)
        }

        private fun getEditor(context: Context) = getPreferences(context).edit()

        /**
         * A missing, empty or blank entry yields ExtensionIdentity("", "", "") instead of null.
         */
        fun getContact(context: Context, extension: String, domain: String): ExtensionIdentity {
            val contact = getPreferences(context).getString("$extension@$domain", "")
            if (contact.isNullOrEmpty() || contact.isBlank()) return ExtensionIdentity("", "", "")
            return ExtensionIdentity(contact!!)
        }

        /**
         * Every stored value is cast to String, so any other value type in this file throws
         * ClassCastException; order follows the map returned by getAll.
         */
        fun getAllContacts(context: Context): ArrayList<ExtensionIdentity> {
            val contacts = ArrayList<ExtensionIdentity>()
            for ((key, value) in getPreferences(context).all) {
                contacts.add(
                    ExtensionIdentity(
                        value as String
                    )
                )
            }
            return contacts
        }

        /**
         * Keys are domains and values extensions, so the map holds at most one extension per
         * domain; the listener is called once per entry as each lookup completes.
         */
        fun lookupContacts(
            context: Context,
            extensionMap: HashMap<String, String>,
            listener: ContactListener
        ) {
            for ((key, value) in extensionMap) {
                CrosssiteContactManager.lookupContact(context, value, key, listener)
            }
        }

        /**
         * The contact is stored before the listener runs, so getContact already returns it inside
         * the callback; failures are not stored and report an empty identity.
         */
        fun lookupContact(
            context: Context, extension: String, domain: String,
            listener: ContactListener
        ) {
            ContactLookup.lookupContact(
                context, extension, domain, object : ContactLookup.LookupCallback {
                    override fun onContactFound(crosssiteContact: ExtensionIdentity) {
                        CrosssiteContactManager.storeContact(context, crosssiteContact)
                        listener.onContactResolved(crosssiteContact)
                    }

                    override fun onLookupError(errorMsg: String) {
                        listener.onContactResolved(ExtensionIdentity("", "", ""))
                    }
                })
        }

        /**
         * Only a non-blank cached name is used directly. Otherwise the lookup runs, and an empty
         * name falls back to the extension itself: a failed lookup for "204" resolves to "204".
         */
        fun resolveDisplayName(
            context: Context,
            extension: String, domain: String, listener: ExtensionNameListener
        ) {
            val extensionIdentity = getContact(context, extension, domain)
            val displayName = extensionIdentity.name
            if (displayName.isNotEmpty() && !displayName.isBlank()) {
                listener.onNameResolved(displayName)
            } else {
                lookupContact(context, extension, domain, object : ContactListener {
                    override fun onContactResolved(crosssiteContact: ExtensionIdentity) {
                        listener.onNameResolved(if (crosssiteContact.name == "") extension else crosssiteContact.name)
                    }
                })
            }
        }

        //stores new contact
        private fun storeContact(context: Context, contact: ExtensionIdentity) {
            // apply writes to disk in the background but updates the in-memory values at once, so
            // a following getContact sees the new entry.
            val editor = getEditor(context)
            editor.putString(contact.extension + "@" + contact.domain, contact.toString())
            editor.apply()
        }
    }

    interface ExtensionNameListener {
        fun onNameResolved(name: String)
    }

    interface ContactListener {
        fun onContactResolved(crosssiteContact: ExtensionIdentity)
    }
}

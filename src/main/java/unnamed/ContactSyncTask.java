package unnamed;

/**
 * Posted on the contacts tab's view after the phonebook was reloaded and sorted: tells the
 * contacts list (CallState.contactsListener) to show the new list.
 */
public final class ContactSyncTask implements Runnable {

    private static final ContactSyncTask instance = new ContactSyncTask();

    private ContactSyncTask() {
    }

    public static ContactSyncTask getInstance() {
        return instance;
    }

    @Override
    public void run() {
        CallState.ContactsListener listener = CallState.contactsListener;
        if (listener != null) {
            listener.refresh();
        }
    }
}

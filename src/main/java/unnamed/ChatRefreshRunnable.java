/*
 * Runnable that, when run, asks the XmppConnectionManager for the stored context to connect.
 */
package unnamed;

import android.content.Context;

public class ChatRefreshRunnable implements Runnable {

    private Context context;

    public ChatRefreshRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        XmppConnectionManager.getInstance(context).connect();
    }

}

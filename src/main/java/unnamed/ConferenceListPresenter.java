/*
 * Drives the conference list. requestConferences sets loading and asks ConferenceManager to load,
 * and loaded lists arrive through onParticipantsLoaded. That method waits 150 ms and drops any
 * earlier pending update, then shows either the list or a no-conferences message. register and
 * unregister add and remove this presenter as a ConferenceManager listener, and a chosen number
 * goes to the optional NumberSelectListener.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ConferenceListPresenter implements ConferenceContract.ConferencePresenter, ConferenceListeners.ParticipantListListener {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "abv";


    private final Context context;
    private final ConferenceContract.ConferenceView view;

    /**
     * Created in the constructor with no Looper argument, so delayed updates run on the thread
     * that built the presenter.
     */
    private final Handler handler;

    /**
     * Holds the last posted update so that a newer load can cancel it before it runs.
     */
    private Runnable pendingUpdate;

    private final ConferenceListPresenter.NumberSelectListener numberListener;

    public ConferenceListPresenter(Context mContext, ConferenceContract.ConferenceView mView, ConferenceListPresenter.NumberSelectListener mNumberListener) {

        this.context = mContext;
        this.view = mView;
        this.numberListener = mNumberListener;

        handler = new Handler();

        // The view is bound last, after every field has been assigned.
        view.bind(this);
    }

    // Accessors used by the delayed update runnable
    public static final ConferenceContract.ConferenceView getView(ConferenceListPresenter presenter) {
        return presenter.view;
    }

    public static final Context getContext(ConferenceListPresenter presenter) {
        return presenter.context;
    }

    @Override
    public void start() {

        this.requestConferences();
    }

    @Override
    public void requestConferences() {
        view.setLoading(true);
        ConferenceManager.Companion.getInstance(context).loadConferences(null);
    }


    @Override
    public void onParticipantsLoaded(ArrayList<Conference> conferenceList) {
        // Two loads within 150 ms produce one UI update with the later list, because the earlier
        // runnable is removed before the new one is posted.
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
        }
        pendingUpdate = (Runnable) new Runnable() {
            @Override
            public final void run() {
                // If the view is not ready when the delay ends, the whole update is skipped,
                // including clearing the loading state.
                if (getView(ConferenceListPresenter.this).isReady()) {

                    if (conferenceList.size() == 0) {
                        ConferenceContract.ConferenceView view = getView(ConferenceListPresenter.this);
                        String string = getContext(ConferenceListPresenter.this).getString(R.string.no_conferences_available);
                        view.showMessage(string);
                    } else {
                        getView(ConferenceListPresenter.this).showConferences((List<Conference>) conferenceList);
                    }

                    getView(ConferenceListPresenter.this).setLoading(false);
                }
            }
        };
        handler.postDelayed(pendingUpdate, 150);
    }

    /**
     * The number is forwarded only when a listener was given; afterwards the loading state is
     * cleared if the view is ready.
     */
    @Override
    public void selectNumber(String number) {
        NumberSelectListener listener = numberListener;
        if (listener != null) {
            listener.onNumberSelected(number);
        }


        if (view.isReady()) {
            view.setLoading(false);
        }
    }

    @Override
    public void register() {
        ConferenceManager.Companion.getInstance(context).addListener(this);
    }

    @Override
    public void unregister() {
        ConferenceManager.Companion.getInstance(context).removeListener(this);
    }

    public interface NumberSelectListener {
        void onNumberSelected(String number);
    }

    /**
     * Holds no members; the constructor taking DefaultConstructorMarker just calls the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}

/*
 * Searches chats for the search screen on a background HandlerThread and posts the results to the
 * main thread. Each query change removes the still-queued search and posts a new SearchTask. The
 * task gathers matching conversations and rooms as primary results and matching messages as
 * secondary results, sorts each with ChatMessageStore.DateComparator, and gives the view one
 * combined list with both counts. The contact lookup map comes from the application and gains
 * every CrosssiteContactManager identity in the constructor. reset stops the thread, and the next
 * query starts a new one.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.RootApplication;

/**
 * Presentation logic for searching chat rooms and messages.
 */
public class ContactSearchManager implements SearchMessagesContract.Presenter {

    public interface SearchListener {
        /**
         * A callback when the user selects a search result
         *
         * @param entry Chat entry that was selected
         */
        void onItemSelected(ChatEntry entry);

        /**
         * A callback when a non-empty search query was entered
         */
        void onSearchStarted();

        /**
         * A callback when the search query has been cleared
         */
        void onSearchCleared();
    }

    private final SearchMessagesContract.View2 view;
    private Context context;
    private Application application;
    private Handler searchHandler;
    private HandlerThread searchThread;

    private List<ChatEntry> mergedResults = new ArrayList<>();
    private List<ChatEntry> secondaryResults = new ArrayList<>();
    private boolean active = true;
    /**
     * new Handler() binds to the looper of the thread running the constructor, so the manager must
     * be built on the main thread for results to reach the view there.
     */
    private Handler mainHandler = new Handler();
    private SearchListener listener;
    private ChatMessageStore searchHelper;
    private SearchTask pendingSearch;
    private Map<String, ContactEntry> sourcesByKey = new HashMap<>();

    private boolean excludeSecondary = false;

    private static final String TAG = "wc";

    public ContactSearchManager(Application application, SearchMessagesContract.View2 view, SearchListener listener) {
        this.context = application;
        this.view = view;
        this.view.attachPresenter(this);
        this.application = application;
        searchHelper = ChatMessageStore.getInstance(context);
        this.listener = listener;
        this.searchThread = new HandlerThread("HandlerThread");
        this.searchThread.start();
        this.searchHandler = new Handler(searchThread.getLooper());
        // The identities below are added to the map the application returned, keyed by extension.
        // An identity whose extension is already a key replaces that entry.
        this.sourcesByKey = ((RootApplication) this.application).getContactMap();
        for (ExtensionIdentity identity : CrosssiteContactManager.Companion.getAllContacts(context)) {
            this.sourcesByKey.put(identity.getExtension(), new ContactEntry(identity));
        }
    }

    @Override
    public void onQueryChanged(String query) {
        view.showProgress(true);
        // reset quits the thread, and a handler on a quit looper drops what is posted to it. So
        // the first query after reset builds a new thread and handler.
        if (!searchThread.isAlive()) {
            searchThread = new HandlerThread("HandlerThread");
            searchThread.start();
            searchHandler = new Handler(searchThread.getLooper());
        }
        // Only a task still waiting in the queue is removed. A task already running finishes and
        // still posts its results.
        if (pendingSearch != null) {
            searchHandler.removeCallbacks(pendingSearch);
        }
        pendingSearch = new SearchTask(query);
        searchHandler.post(pendingSearch);
        if (listener != null) {
            // The listener is told at once, before the background search finishes. A null query
            // and an empty one both count as cleared.
            if (query == null || query.isEmpty()) {
                listener.onSearchCleared();
            } else {
                listener.onSearchStarted();
            }
        }
    }

    @Override
    public void onResultSelected(ChatEntry item) {
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    @Override
    public void onRefreshChanged(boolean excludeSecondary) {
        // Read when a task builds its combined list, so it affects searches that run afterwards,
        // not results already shown.
        this.excludeSecondary = excludeSecondary;
    }

    @Override
    public void reset() {
        // A null token removes every pending callback and message on the handler; quit then stops
        // the looper.
        searchHandler.removeCallbacksAndMessages(null);
        pendingSearch = null;
        searchThread.quit();
    }

    /**
     * Runs a search on the background handler thread and posts the results to the main thread.
     */
    class SearchTask implements Runnable {

        private String query;

        public SearchTask(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            // New lists are assigned at the start of each run, so nothing is appended to an
            // earlier query's results.
            mergedResults = new ArrayList<>();
            secondaryResults = new ArrayList<>();
            mergedResults.addAll(searchHelper.getConversationsMatching(query, sourcesByKey));
            mergedResults.addAll(searchHelper.getRoomsMatching(query, context));
            // Sorting is skipped for zero or one item, since the order cannot change.
            if (mergedResults.size() > 1) {
                Collections.sort(mergedResults, new ChatMessageStore.DateComparator());
            }
            secondaryResults = searchHelper.searchMessages(query, sourcesByKey);
            if (secondaryResults.size() > 1) {
                Collections.sort(secondaryResults, new ChatMessageStore.DateComparator());
            }

            final List<ChatEntry> combined = new ArrayList<>();
            int primaryCount = mergedResults.size();
            combined.addAll(mergedResults);
            // offset is the number of secondary results after the primary ones, or 0 when they are
            // excluded. For example, 3 chats and 5 messages give combined size 8, primaryCount 3
            // and offset 5.
            int offset = excludeSecondary ? 0 : secondaryResults.size();
            if (!excludeSecondary) {
                combined.addAll(secondaryResults);
            }

            // The view is touched only on the main thread; the locals captured here do not change
            // after this point.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.showResults(query, combined, primaryCount, offset);
                    // The no-results message appears only for a non-empty query, so a cleared
                    // field shows an empty list without it.
                    if (combined.size() == 0 && query != null && query.length() > 0) {
                        view.showNoResults(query);
                    }
                    view.showProgress(false);
                }
            });
        }
    }
}

/*
 * Shows the current calls in a RecyclerView and forwards every row action to its presenter.
 * CallPresenterImpl attaches itself through attachPresenter from its own constructor. onResume
 * then calls presenter.reset(), which pushes a fresh call list back through showCalls. Each
 * showCalls builds a new CallListAdapter over the list it is handed. A row position coming back
 * from the adapter therefore indexes the same list the presenter reads.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import org.linphone.core.LinphoneCall;

public class CallFragment2 extends BaseFragment2 implements CallContract2.CallView {

    private CallContract2.CallPresenter presenter;

    private RecyclerView recyclerView;

    private CallListAdapter adapter;

    /**
     * Bridges adapter rows to the presenter, passing each row position through unchanged.
     * presenter must be set before any click arrives, since every callback dereferences it.
     */
    private CallActionListener listener = new CallActionListener() {
        @Override
        public void onCallClick(int position) {
            presenter.onCallClick(position);
        }

        @Override
        public void onHoldClick(int position) {
            presenter.onHoldClick(position);
        }

        @Override
        public void onEndClick(int position) {
            presenter.onEndClick(position);
        }

        @Override
        public void onAnswerClick(int position) {
            presenter.onAnswerClick(position);
        }

        @Override
        public void onDeclineClick(int position) {
            presenter.onDeclineClick(position);
        }

        @Override
        public void onTransferClick(int position) {
            presenter.onTransferClick(position);
        }

        @Override
        public void onMergeClick(int position) {
            presenter.onMergeClick(position);
        }
    };

    @Override
    public void attachPresenter(CallContract2.CallPresenter presenter) {
        // The cast is to the parameter's own type, so this only stores the presenter.
        setPresenter((CallContract2.CallPresenter) presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstances) {
        View rootView = inflater.inflate(R.layout.fragment_more_calls, viewGroup, false);
        return rootView;
    }

    @Override
    public void onViewCreated(Bundle savedInstances) {
        super.onViewCreated(savedInstances);

        // The list must exist before the first showCalls, because showCalls installs its adapter
        // on it.
        recyclerView = (RecyclerView) getRootView().findViewById(R.id.rvMoreCalls);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the list every time the fragment returns to the foreground, so setPresenter
        // has to have run before the first resume.
        presenter.reset();
    }

    public void setPresenter(CallContract2.CallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showCalls(List<LinphoneCall> calls, LinphoneCall activeCall) {

        // A new adapter on every update, rather than a change notification, rebinds every card.
        // Each card therefore picks up the new active-call highlight and current call states.
        adapter = new CallListAdapter(getHostContext(), calls, LinphoneManager.getCoreIfAvailable(), activeCall, listener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void showError(String error) {
        Toast.makeText(getHostContext(), error, Toast.LENGTH_SHORT).show();
    }

    public interface CallActionListener {
        void onCallClick(int position);

        void onHoldClick(int position);

        void onEndClick(int position);

        void onAnswerClick(int position);

        void onDeclineClick(int position);

        void onTransferClick(int position);

        void onMergeClick(int position);
    }
}

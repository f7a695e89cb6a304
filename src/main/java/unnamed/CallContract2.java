/*
 * Defines the contract between the call-list screen and its presenter. The view draws the calls
 * with the active one marked and shows errors. The presenter handles each row action, addressed by
 * list position.
 */
package unnamed;

import java.util.List;

import org.linphone.core.LinphoneCall;

public interface CallContract2 {

    interface CallView extends MvpView<CallPresenter> {

        void showCalls(List<LinphoneCall> calls, LinphoneCall activeCall);

        void showError(String error);
    }

    interface CallPresenter extends Resettable {

        void setActiveCall(LinphoneCall call);

        void onCallClick(int position);

        void onHoldClick(int position);

        void onEndClick(int position);

        void onAnswerClick(int position);

        void onDeclineClick(int position);

        void onTransferClick(int position);

        void onMergeClick(int position);
    }
}

/*
 * Pairs a dialpad presenter, which takes digit click, press and release events and action-button
 * clicks, with a view that can change the action-button icon.
 */
package unnamed;

public interface DialpadContract {
    interface DialpadPresenter extends Resettable {
        void onDigitClicked(String digit);
        void onDigitPressed(String digit);
        void onDigitReleased(String digit);
        void onFabClicked(String digit);
    }

    interface DialpadView extends MvpView<DialpadPresenter> {
        void setFabIcon(int icon);
    }
}

/*
 * Pairs a view contract, bound to its presenter through ActivityBinding, with a presenter
 * contract. The presenter takes input events such as name, phone and tab changes, add, save,
 * start, cancel, delete, refresh and the toggle changes. The view offers matching display calls
 * for text, the selected tab, the add and delete buttons, progress, errors, closing and the toggle
 * states.
 */
package unnamed;

public interface DialContract {

    interface View2 extends ActivityBinding<Presenter> {
        void showName(String title);

        void showTab(int position);

        void showAddButton();
        void hideAddButton();

        void showDeleteButton();
        void hideDeleteButton();

        void showPhone(String phone);

        void showProgress();

        void hideProgress();

        /**
         * Enables or disables the buttons as a group, apart from the show and hide pairs above.
         */
        void setButtonsEnabled(boolean enabled);

        void close();

        void showError();

        void setMuted(boolean value);

        void setRecording(boolean value);

        void setActive(boolean active);

        void setVisible(boolean visible);
    }

    interface Presenter extends unnamed.Presenter {
        void onNameChanged(String name);

        void onTabSelected(int pos);

        void onPhoneChanged(String phone);

        void onAdd();

        void onSave();

        void onStart();

        void onCancel();

        void onDelete();

        void onRefresh();

        void onMuteChanged(boolean value);

        void onRecordChanged(boolean value);

        void onActiveChanged(boolean value);

        void onVisibilityChanged(boolean value);

        void onEnabledChanged(boolean value);
    }
}

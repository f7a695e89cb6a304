package unnamed;

import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Here the presenter side extends ActivityBinding, parameterised by the view, unlike
 * TimeSlotContract where the view is bound to its presenter.
 */
public interface PriorityContract {

    interface PriorityView extends Presenter {

        void showProgress();

        void setTextColorFor(int uiType, TextView textView);

        /**
         * This form wires a switch with its change listener and starting checked state. The other
         * form takes only enabled and checked flags.
         */
        void bindRow(DataType dataType, TextView titleView, TextView subtitleView, SwitchCompat switchCompat, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, boolean checked);

        void bindRow(DataType dataType, TextView titleView, TextView subtitleView, boolean enabled, boolean checked);

        void showMessage(String message);

        /**
         * Loading is a single flagged call, while progress and content each have separate show and
         * hide calls.
         */
        void setLoading(boolean loading);

        void setVisibilityFor(boolean visible, TextView titleView, TextView subtitleView);

        void hideProgress();

        void showContent();

        void hideContent();

        void refresh();
    }

    /**
     * Mostly setters taking a string or a flag, plus argument-less on* calls for user actions.
     */
    interface PriorityPresenter extends ActivityBinding<PriorityView> {
        /**
         * Both this and setSelectedItems take a SparseBooleanArray, one boolean per int key.
         */
        void setCheckedItems(SparseBooleanArray sparseBooleanArray);
        void setTitle(String title);
        void onAdded();
        void onRemoved();
        void onSaved();
        void setSelectedItems(SparseBooleanArray sparseBooleanArray);
        void setSubtitle(String subtitle);
        void setEnabled(boolean enabled);
        void setDescription(String description);
        void setChecked(boolean checked);
        void onCancel();
        void setHint(String hint);
        void onConfirm();
        void setError(String error);
        void onReset();
        void setLabel(String label);
        void onDelete();
        void setIcon(String icon);
        void setHeader(String header);
        void setFooter(String footer);
        void setPlaceholder(String placeholder);
        void setCaption(String caption);
        void setTooltip(String tooltip);
        void setHelpText(String helpText);
        void setWarning(String warning);
        void setVisible(boolean visible);
        void setNote(String note);
        void setActive(boolean active);
        void setPrefix(String prefix);
        void setSuffix(String suffix);
        void setAnnouncement(String announcement);
        void setStatus(String status);
        void setMessage(String message);
        void setFooterNote(String footerNote);
    }

}

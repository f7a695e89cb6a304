/*
 * Builds a Dialogs instance from values gathered by DialogBuilder's chained setters, each of which
 * returns the builder. The dialog is made only in create(), which applies just the parts that were
 * set, puts any items into a ListView that takes the place of a custom view, and adds each button
 * whose text was given. show() is create() followed by showing. The setters that take a resource
 * id resolve the text through the builder's context at the moment they are called.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's alert dialog (support AlertDialog), made by its DialogBuilder: a title, a message or
 * a view or a list of items, and up to three buttons. A tap on an item calls the items' listener
 * with the item's position; the listener dismisses the dialog when it is done.
 */
public class Dialogs extends AlertDialog {

    protected Dialogs(Context context) {
        super(context);
    }

    public static class DialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener neutralListener;
        /**
         * Starts true, so the back key can cancel the dialog unless setCancelable(false) is called
         * before create().
         */
        private boolean cancelable = true;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(int titleRes) {
            return setTitle(context.getText(titleRes));
        }

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(int messageRes) {
            return setMessage(context.getText(messageRes));
        }

        public DialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * A later call replaces both the items and the listener. With a null listener, a tap only
         * dismisses the dialog.
         */
        public DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            return this;
        }

        /**
         * The text array resource is read at once; its entries become the items in resource order.
         */
        public DialogBuilder setItems(int itemsRes, DialogInterface.OnClickListener listener) {
            return setItems(context.getResources().getTextArray(itemsRes), listener);
        }

        public DialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textRes), listener);
        }

        /**
         * The listener may be null. As with AlertDialog buttons, a tap still closes the dialog
         * after any listener has run.
         */
        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textRes), listener);
        }

        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder setNeutralButton(int textRes, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getText(textRes), listener);
        }

        public DialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Dialogs create() {
            final Dialogs dialog = new Dialogs(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            // Items take precedence over setView: when both were given, the custom view is dropped
            // and only the list is shown.
            if (items != null) {
                ListView list = new ListView(context);
                // simple_list_item_1 shows each item as a single line of text.
                list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        if (itemsListener != null) {
                            itemsListener.onClick(dialog, position);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setView(list);
            } else if (view != null) {
                dialog.setView(view);
            }
            // A button is added only when its text was set; a listener given with null text is
            // ignored.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            // Applied on every create, so the default true is set explicitly even when
            // setCancelable was never called.
            dialog.setCancelable(cancelable);
            return dialog;
        }

        /**
         * Each call builds a fresh dialog, so calling show() twice on one builder shows two
         * separate dialogs.
         */
        public Dialogs show() {
            Dialogs dialog = create();
            dialog.show();
            return dialog;
        }
    }
}

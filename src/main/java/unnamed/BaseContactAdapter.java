/*
 * Shared base for the contact picker's RecyclerView adapters. It inflates one row layout, looks up
 * the row's title, subtitle, chronometer, status and icon views once per holder, and turns a row
 * tap into a position sent to the click listener. Subclasses supply onBindViewHolder and
 * getItemCount, and each one decides which of the holder's views to fill and which to hide. The
 * placeholder bitmap is decoded once in the constructor so subclasses can reuse it for rows
 * without a photo.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Defines the contact view for a contact picker.
 */
public abstract class BaseContactAdapter extends RecyclerView.Adapter<BaseContactAdapter.ContactViewHolder> {
    private static final String TAG = "wd";
    protected Context context;
    private LayoutInflater inflater;
    private ContactPickerFragment.ContactClickListener listener;

    protected Bitmap placeholderBitmap;

    public BaseContactAdapter(Context context, ContactPickerFragment.ContactClickListener listener) {
        this.context = context;
        // Built once from the adapter's context and reused for every row this adapter creates.
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;
        // Decoded once per adapter rather than on each bind; subclasses read it as the fallback
        // icon.
        this.placeholderBitmap = BitmapFactory.decodeResource(this.context.getResources(), AppResources3.DrawableRes.unknown_small);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createContactViewHolder(viewGroup, viewType);
    }

    public ContactViewHolder createContactViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's params are resolved against it.
        View view = inflater.inflate(AppResources3.LayoutRes.adapter_contact_picker, viewGroup, false);
        ContactViewHolder holder = new ContactViewHolder(view);
        return holder;
    }

    /**
     * This contains the necessary views for representing contact details
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {

        /**
         * This is the title of the contact. It usually contains a display name
         */
        public TextView titleText;
        /**
         * Additional information about the contact
         */
        public TextView subtitleText;

        public Chronometer subtitleChronometer;
        public TextView statusText;

        public ImageView iconView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(AppResources3.IdRes.tvTitle);
            subtitleText = (TextView) itemView.findViewById(AppResources3.IdRes.tvPrimarySubtitle);
            subtitleChronometer = (Chronometer) itemView.findViewById(AppResources3.IdRes.cSubTitle);
            statusText = (TextView) itemView.findViewById(AppResources3.IdRes.tvStatus);
            iconView = (ImageView) itemView.findViewById(AppResources3.IdRes.ivIcon);
            // The listener is read from the enclosing adapter at tap time, so with a null listener
            // a tap does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // getAdapterPosition gives the row's current adapter position, not the one
                        // it was bound at. It can be RecyclerView.NO_POSITION while the row is
                        // being removed, and that value is passed on as is.
                        listener.onContactClicked(getAdapterPosition());
                    }
                }
            });
        }
    }

}

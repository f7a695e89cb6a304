/*
 * Backs a list or grid of FileItem entries, building each row from a recycled view and a cached
 * AlbumViewHolder. A parallel list of Boolean flags tracks selection, and getView uses each
 * position's flag to pick the row background. Entries whose path reads "Folder" in any letter case
 * render as albums with a name and a count line. Other entries render as a plain thumbnail.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welsanor.messaging.customviews.OptimizedImageView;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResId;
    private List<FileItem> albums;
    private ImageLoader imageLoader;
    /**
     * Holds one flag per position, each set to false in the constructor. Its length stays what
     * albums had then, so setSelected or isSelected on a later-added index throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<Boolean> selectedStates;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public AlbumAdapter(Context ctx, int layoutResId, ImageLoader imageLoader, List<FileItem> albums) {
        super(ctx, layoutResId, albums);
        this.context = ctx;
        this.layoutResId = layoutResId;
        this.albums = albums;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
        selectedStates = new ArrayList<Boolean>();
        for (int i = 0; i < albums.size(); i++) {
            selectedStates.add(false);
        }
    }

    public FileItem getItemAt(int position) {
        return albums.get(position);
    }

    public void setSelected(int position, boolean selected) {
        selectedStates.set(position, selected);
    }

    public boolean isSelected(int position) {
        return selectedStates.get(position);
    }

    public void clearSelection() {
        for (int i = 0; i < albums.size(); i++) {
            selectedStates.set(i, false);
        }
    }

    /**
     * Scans every flag, so for flags [true, false, true] it returns 2.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < selectedStates.size(); i++) {
            if (selectedStates.get(i)) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<Boolean> getSelectedStates() {
        // Returns the live list rather than a copy, so a caller's changes alter what getView
        // draws.
        return selectedStates;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItem item = albums.get(position);
        AlbumViewHolder viewHolder;
        // A reused view already carries its holder as a tag, so inflating and the findViewById
        // lookups happen only for new rows.
        if (convertView == null) {
            viewHolder = new AlbumViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.thumbnail = (OptimizedImageView) convertView.findViewById(R.id.ivThumbnail);
            viewHolder.selector = (FrameLayout) convertView.findViewById(R.id.flSelector);
            viewHolder.albumFrame = (FrameLayout) convertView.findViewById(R.id.flAlbum);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvAlbumName);
            viewHolder.sizeView = (TextView) convertView.findViewById(R.id.tvAlbumSize);
            convertView.setTag(viewHolder);
        }

        if (item != null) {
            viewHolder = (AlbumViewHolder) convertView.getTag();
            // Folder entries take their cover image from the title, show the file's name, and show
            // getPosition() as text in the size line. The album frame is made visible each time
            // because a reused row may have hidden it.
            if (item.getPath().equalsIgnoreCase("Folder")) {
                imageLoader.displayImage(item.getTitle(), viewHolder.thumbnail, 310);
                viewHolder.albumFrame.setVisibility(View.VISIBLE);
                viewHolder.nameView.setText(item.getFile().getName());
                viewHolder.sizeView.setText(item.getPosition() + "");
            } else {
                // Plain images load from the file's own path and hide the album frame, undoing a
                // folder row's state on a reused view.
                imageLoader.displayImage(item.getFile().getPath(), viewHolder.thumbnail, 310);
                viewHolder.albumFrame.setVisibility(View.GONE);
            }
            // set the selected state
            if (selectedStates.get(position)) {
                // Both branches set a background, so a reused row never keeps the previous item's
                // selection look.
                viewHolder.selector.setBackgroundResource(R.drawable.image_background_pressed);
            } else {
                viewHolder.selector.setBackgroundResource(R.drawable.image_selector);
            }
        }
        return convertView;
    }

    static class AlbumViewHolder {
        OptimizedImageView thumbnail;
        FrameLayout selector;
        FrameLayout albumFrame;
        TextView nameView;
        TextView sizeView;

        private AlbumViewHolder() {
        }
    }

}

/*
 * Backs a grid of image path strings with recycled views and a cached PhotoViewHolder. A parallel
 * Boolean list marks selection, and its first entry starts selected. The string "add" shows a
 * built-in add icon. Other paths load through ImageLoader, using the file TempFileManager holds
 * for that path when it has one.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.welsanor.messaging.customviews.OptimizedImageView;

import java.util.ArrayList;

public class PhotoAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResId;
    private ArrayList<String> paths;
    private ImageLoader imageLoader;
    /**
     * Sized to paths at construction, with only position 0 true. Later-added positions have no
     * flag, so getView or setSelected on them throws IndexOutOfBoundsException.
     */
    private ArrayList<Boolean> selectedStates;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public PhotoAdapter(Context ctx, int layoutResId, ImageLoader imageLoader, ArrayList<String> paths) {
        super(ctx, layoutResId, paths);
        this.context = ctx;
        this.layoutResId = layoutResId;
        this.paths = paths;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
        selectedStates = new ArrayList<Boolean>();
        for (int i = 0; i < paths.size(); i++) {
            selectedStates.add(i == 0 ? true : false);
        }
    }

    public String getItemAt(int position) {
        return paths.get(position);
    }

    public void setSelected(int position, boolean selected) {
        selectedStates.set(position, selected);
    }

    /**
     * Clears every flag, including the initially selected first one; rows show the change the next
     * time getView draws them.
     */
    public void clearSelection() {
        for (int i = 0; i < paths.size(); i++) {
            selectedStates.set(i, false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String path = paths.get(position);
        PhotoViewHolder viewHolder;
        // New rows are inflated and their views looked up once; reused rows carry the holder in
        // their tag.
        if (convertView == null) {
            viewHolder = new PhotoViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.thumbnail = (OptimizedImageView) convertView.findViewById(R.id.ivThumbnail);
            viewHolder.selector = (FrameLayout) convertView.findViewById(R.id.flSelector);
            viewHolder.albumFrame = (FrameLayout) convertView.findViewById(R.id.flAlbum);
            convertView.setTag(viewHolder);
        }

        if (path != null) {
            viewHolder = (PhotoViewHolder) convertView.getTag();
            // The album frame is hidden on every row, since this adapter shows no album details.
            viewHolder.albumFrame.setVisibility(View.GONE);
            if (path.equals("add")) {
                viewHolder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_add));
            } else if (TempFileManager.getInstance().getFile(path) == null){
                imageLoader.displayImage(path, viewHolder.thumbnail, 150);
            } else {
                imageLoader.displayImage(TempFileManager.getInstance().getFile(path).getPath(), viewHolder.thumbnail, 150);
            }
            // set the selected state
            if (selectedStates.get(position)) {
                // Both branches set a background, so a reused row does not keep an old selection
                // look.
                viewHolder.selector.setBackgroundResource(R.drawable.image_background_pressed);
            } else {
                viewHolder.selector.setBackgroundResource(R.drawable.image_selector);
            }
        }
        return convertView;
    }

    static class PhotoViewHolder {
        OptimizedImageView thumbnail;
        FrameLayout selector;
        FrameLayout albumFrame;

        private PhotoViewHolder() {
        }
    }

}

/*
 * Shows the images of one media-store bucket in a grid, most recently modified first, and offers a
 * multi-select mode for sending several images to the host activity. A plain tap reports a single
 * path through onImageClicked. A long press opens a contextual action mode; after that, taps
 * toggle selection up to 10 items, and any action-bar item sends all selected paths through
 * onImagesChosen. The actionMode field switches between the two tap behaviours, and ending the
 * mode resets it and clears the adapter's selection. The host is cast to ImageChooserActivity,
 * AppCompatActivity and OnImageChooseListener, so it must be all three.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welsanor.imagechooser.activity.ImageChooserActivity;
import com.welsanor.imagechooser.customviews.GridViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * ImageListFragment
 * Provide an interface for the user to choose an image.
 */

public class ImageListFragment extends BaseFragment2 {

    /**
     * The callback interface called when the user finish their image choice.
     */
    public interface OnImageChooseListener {
        /**
         * Receives every selected path, in grid order, when an action-bar item is pressed during
         * selection.
         */
        void onImagesChosen(ArrayList<String> imagePaths);

        /**
         * Receives a one-element list with the tapped image's path, plus the tapped view and its
         * grid position, when no selection is active.
         */
        void onImageClicked(ArrayList<String> imagePaths, View view, int position);
    }

    private GridViewCompat gridView;

    private String folderPath;

    private ImageLoader imageLoader;

    private OnImageChooseListener listener;

    /**
     * Replaced on each showFolder call; selection state lives in this adapter, indexed by grid
     * position.
     */
    private AlbumAdapter adapter;

    /**
     * Sorts newest first by comparing the second item's modification time against the first's.
     * Example: first at 100 ms and second at 200 ms give a positive result, so first is placed
     * after second. A missing file reports 0 and so sorts last.
     */
    private static Comparator<FileItem> byModifiedDesc = new Comparator<FileItem>() {
        public int compare(FileItem first, FileItem second) {
            Date firstDate = new Date(first.getFile().lastModified());
            Date secondDate = new Date(second.getFile().lastModified());
            return secondDate.compareTo(firstDate);
        }
    };
    /**
     * Non-null while a contextual action mode opened by startSelection is in use; both tap
     * handlers branch on it.
     */
    private ActionMode actionMode;

    public static ImageListFragment newInstance(String path) {
        ImageListFragment fragment = new ImageListFragment();
        Bundle args = new Bundle();
        args.putString("dirPath", path);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is built from the host activity, and the next statement registers this
        // fragment with the host, which throws ClassCastException unless the host is an
        // ImageChooserActivity.
        imageLoader = new ImageLoader(getActivity());
        ((ImageChooserActivity) getActivity()).setListFragment(this);
        if (getArguments() != null) {
            folderPath = getArguments().getString("dirPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albums_list, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        gridView = (GridViewCompat) getView().findViewById(R.id.gvFiles);
        showFolder(folderPath);
    }

    /**
     * Returns one Image item per media-store row whose bucket display name equals the folder's
     * last path segment, escaped for SQL, reading only the DATA column. Matching is by name alone,
     * so the folder's parent path plays no part, and rows come back unordered.
     */
    public ArrayList<FileItem> listImages(File folder) {
        ArrayList<FileItem> files = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};

        // content:// style URI for the "primary" external storage volume
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Make the query.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " +
                (folder.getName() == null ? folder.getName() : DatabaseUtils.sqlEscapeString(folder.getName()));
        Cursor cur = getActivity().getContentResolver().query(images,
                projection, // Which columns to return
                selection,       // Which rows to return
                null,       // Selection arguments (none)
                null        // Ordering
        );
        if (cur.moveToFirst()) {
            int pathIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
            do {
                String path = cur.getString(pathIndex);
                File file = new File(path);
                files.add(new FileItem(file, "Image"));
            } while (cur.moveToNext());
        }
        cur.close();
        return files;
    }

    public void showFolder(String folderPath) {
        final File root = new File(folderPath);
        final ArrayList<FileItem> images = new ArrayList<>();
        // Items are copied into a fresh list and sorted there, and that list backs the new
        // adapter.
        images.addAll(listImages(root));
        Collections.sort(images, byModifiedDesc);
        adapter = new AlbumAdapter(getActivity(), R.layout.list_file_info, imageLoader, images);
        gridView.setAdapter(adapter);
        // A long press while a mode is already open returns false and does nothing else. Otherwise
        // it opens the mode with the pressed item selected and consumes the event.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (actionMode != null) {
                    return false;
                }
                startSelection(view, position);
                return true;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (actionMode == null) {
                    File f = adapter.getItemAt(position).getFile();
                    ArrayList<String> clickPath = new ArrayList<>();
                    clickPath.add(f.getPath());
                    listener.onImageClicked(clickPath, view, position);
                } else {
                    // In selection mode a tap flips the item's state. If that takes the count past
                    // 10, the item is set back to unselected and its background reset, so with 10
                    // selected an 11th tap still leaves 10. A count from 1 to 10 updates the
                    // title, and 0 closes the mode.
                    FrameLayout flSelector = (FrameLayout) view.findViewById(R.id.flSelector);
                    adapter.setSelected(position, toggleSelection(flSelector, position));
                    if (adapter.getSelectedCount() > 10) {
                        adapter.setSelected(position, false);
                        flSelector.setBackgroundResource(R.drawable.image_selector);
                        Toast.makeText(getActivity(), "Cannot share more than 10 media items.",
                                Toast.LENGTH_LONG).show();
                    } else if (adapter.getSelectedCount() > 0) {
                        actionMode.setTitle(adapter.getSelectedCount() + " Selected");
                    } else {
                        endSelection();
                    }
                }
            }
        });
    }

    /**
     * Computes the opposite of the adapter's current state for the position and paints the
     * selector background to match. It does not store the state; callers pass the result to
     * adapter.setSelected.
     */
    private boolean toggleSelection(FrameLayout flSelector, int position) {
        boolean isSelected = !adapter.isSelected(position);
        if (isSelected) {
            flSelector.setBackgroundResource(R.drawable.image_background_pressed);
        } else {
            flSelector.setBackgroundResource(R.drawable.image_selector);
        }
        return isSelected;
    }

    public void startSelection(View view, int position) {
        // The mode is opened first so the title can be set on it right after the pressed item is
        // toggled, and so the tap handler sees a non-null actionMode from then on.
        actionMode = ((AppCompatActivity) getActivity())
                .startSupportActionMode(new ActionModeCallback());
        FrameLayout flSelector = (FrameLayout) view.findViewById(R.id.flSelector);
        adapter.setSelected(position, toggleSelection(flSelector, position));
        actionMode.setTitle(adapter.getSelectedCount() + " Selected");
    }

    public void endSelection() {
        // Does nothing when no mode is open; otherwise it finishes the mode and drops the
        // reference, which returns taps to single-image behaviour.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            // The contextual bar shows the items from menu_cab; returning true lets the mode
            // start.
            getActivity().getMenuInflater().inflate(R.menu.menu_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            // Returning false reports that the menu was not changed during preparation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
            // Every menu item does the same thing: collect the paths of all positions whose flag
            // is true, in position order. The mode stays open afterwards, because this method does
            // not finish it.
            ArrayList<Boolean> selectedState = adapter.getSelectedStates();
            ArrayList<String> selectedPaths = new ArrayList<>();
            for (int i = 0; i < selectedState.size(); i++) {
                if (selectedState.get(i)) {
                    selectedPaths.add(adapter.getItemAt(i).getFile().getPath());
                }
            }
            listener.onImagesChosen(selectedPaths);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The identity check ties the cleanup to the mode this fragment is tracking; a mode
            // destroyed after actionMode was reset or replaced leaves the current selection alone.
            if (mode == actionMode) {
                actionMode = null;
                clearSelection();
            }
        }
    }

    /**
     * Clears the adapter's flags and notifies it, so item views are redrawn without the selected
     * background.
     */
    public void clearSelection() {
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnImageChooseListener fails here, when the fragment
            // is attached.
            listener = (OnImageChooseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFileChooseListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        imageLoader.clearCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageLoader.clearCache();
    }
}

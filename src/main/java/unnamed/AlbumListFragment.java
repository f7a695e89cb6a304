/*
 * Shows a grid of image folders found in the device media store and reports the folder the user
 * taps to the host activity, which must implement OnFileChooseListener or attachment fails.
 * Storage permissions are checked on creation and requested with code 444 when missing. showFolder
 * fills the grid, both after the view is created and again once that request is granted. Folder
 * data comes from one grouped media-store query plus one count query per folder, and the sorted
 * result is kept in the shared FileListHolder so later instances reuse it instead of querying
 * again.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welsanor.imagechooser.customviews.GridViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * AlbumListFragment
 * Provide an interface for the user to choose an album .
 */

public class AlbumListFragment extends BaseFragment2 {

    /**
     * The callback interface called when the user finish their album choice.
     */
    public interface OnFileChooseListener {
        void onFileChosen(File file);
    }

    /**
     * Looked up in onViewCreated together with emptyView; every branch of showFolder makes one of
     * the two visible and hides the other.
     */
    private GridViewCompat gridView;
    private TextView emptyView;

    /**
     * Read from the "dirPath" argument in onCreate and passed to showFolder; the folder list
     * itself comes from the media store, not from this path.
     */
    private String folderPath;

    private ImageLoader imageLoader;

    /**
     * Replaced on every showFolder call, either by a fresh query result or by the list held in
     * FileListHolder.
     */
    private ArrayList<FileItem> folders = new ArrayList<>();
    /**
     * Set in onAttach from the host activity and cleared in onDetach; the grid click handler
     * delivers the chosen folder through it.
     */
    private OnFileChooseListener listener;
    /**
     * Both storage permissions are checked together, and the same array is sent in the request
     * made from onCreate.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The path travels in the arguments bundle under "dirPath", which onCreate reads back, so it
     * survives the system recreating the fragment.
     */
    public static AlbumListFragment newInstance(String path) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putString("dirPath", path);
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = new ImageLoader(getActivity());
        folders = new ArrayList<>();
        if (getArguments() != null) {
            folderPath = getArguments().getString("dirPath");
        }
        // The request is made only when a permission is missing and ChooserUtils reports that a
        // runtime request is needed; the answer arrives in onRequestPermissionsResult under code
        // 444.
        if (!hasPermissions() && ChooserUtils.needsPermissionRequest()) {
            requestPermissions(permissions, 444);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 444 is handled here. When every permission was granted the grid is rebuilt,
        // because a showFolder call made without permission shows only the empty view; a denial
        // leaves that empty view in place.
        if (requestCode == 444) {
            if (ChooserUtils.allGranted(grantResults)) {
                showFolder(folderPath);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        emptyView = (TextView) getView().findViewById(R.id.tvEmpty);
        showFolder(folderPath);
    }

    /**
     * Query the media store for image folders, one entry per bucket, newest first.
     */
    public ArrayList<FileItem> loadFolders() {
        ArrayList<FileItem> mediaPath = new ArrayList<>();

        // BUCKET_ID and BUCKET_DISPLAY_NAME are the first and second columns, which the grouping
        // in the selection below refers to by position.
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media
                .BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media
                .DATA};
        final String orderBy = android.provider.MediaStore.Images.Media.DATE_TAKEN;

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // The selection text is written so that, inside the provider's WHERE parentheses, it reads
        // WHERE (1) GROUP BY 1,(2), giving one row per bucket id and display name. Ordering by
        // MAX(date_taken) DESC puts the bucket holding the newest photo first, and each row's DATA
        // is one image path from that bucket.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, "1) GROUP BY 1,(2", null, "MAX(" + orderBy + ") DESC");
        // An empty result skips the loop and returns an empty list, which showFolder turns into
        // the empty view.
        if (cursor.moveToFirst()) {
            int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            do {
                String folderName = cursor.getString(bucketNameIndex);
                String path = cursor.getString(pathIndex);
                File f = new File(path);
                // The item's file is the parent directory of the row's image, its title is that
                // image's full path, and its position field holds the folder's image count rather
                // than a list index. Example: a row with /sdcard/DCIM/Camera/a.jpg yields the
                // folder /sdcard/DCIM/Camera titled with the full jpg path.
                FileItem fInfo = new FileItem(new File(f.getParent()), "Folder");
                fInfo.setTitle(f.getPath());
                fInfo.setPosition(countImages(folderName));
                mediaPath.add(fInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mediaPath;
    }

    /**
     * Counts media-store images whose bucket display name equals folderName by reading the row
     * count of a query. The name is escaped with sqlEscapeString, so a'b becomes 'a''b'. A null
     * name is appended as the text null, and because = null matches no row in SQL the count is
     * then 0.
     */
    private int countImages(String folderName) {
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};

        // content:// style URI for the "primary" external storage volume
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Make the query.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " +
                (folderName == null ? folderName : DatabaseUtils.sqlEscapeString(folderName));
        Cursor cur = getActivity().getContentResolver().query(images,
                projection, // Which columns to return
                selection,       // Which rows to return
                null,       // Selection arguments (none)
                null        // Ordering
        );
        int count = cur.getCount();
        cur.close();
        return count;
    }

    private boolean hasPermissions() {
        return ChooserUtils.checkPermissions(getContext(), permissions);
    }

    /**
     * Without permission only the empty view is shown. With permission, a non-empty FileListHolder
     * list is reused as is; otherwise the media store is queried, and a non-empty result is sorted
     * by FileItem's natural ordering and stored in the holder for later calls. An empty result is
     * not stored, so the next call queries again.
     */
    public void showFolder(String folderPath) {
        if (hasPermissions()) {
            if (FileListHolder.getInstance().getFiles().size() == 0) {
                File root = new File(folderPath);
                folders = loadFolders();
                if (folders.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    return;
                }
                Collections.sort(folders);
                FileListHolder.getInstance().setFiles(folders);
            } else {
                folders = FileListHolder.getInstance().getFiles();
            }
            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // A new adapter is built on each call. Clicks read the item from whichever adapter the
            // grid holds at that moment and pass its file, the folder directory, to the listener.
            gridView.setAdapter(new AlbumAdapter(getActivity(), R.layout.list_file_info, imageLoader, folders));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    File f = ((AlbumAdapter) gridView.getAdapter()).getItemAt(position).getFile();
                    listener.onFileChosen(f);
                }
            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFileChooseListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the required interface, so a host that does not
            // implement it fails as soon as the fragment is attached.
            throw new ClassCastException(activity.toString() + " must implement OnFileChooseListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // The loader's cache is cleared both here and in onDestroyView, so it is released
        // whichever way the fragment is torn down.
        imageLoader.clearCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageLoader.clearCache();
    }
}

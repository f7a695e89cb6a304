/*
 * Hosts the album list and image list fragments used to pick images from external storage, then
 * hands the picked images to PreviewImageActivity and returns that screen's result to its own
 * caller. The album fragment for ROOT_DIR_PATH is added first without a back stack entry. Opening
 * an album pushes an image list whose back stack entry is named by the folder path, and
 * onBackStackChanged reads that name back into currentDirPath and the action bar. The preview runs
 * under request code 0. A send returns the images and captions; a cancel discards temporary files
 * and returns RESULT_CANCELED.
 */
package com.welsanor.imagechooser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import unnamed.AlbumListFragment;
import unnamed.ChooserUtils;
import unnamed.FileListHolder;
import android.support.v4.app.FragmentManager;
import unnamed.ImageListFragment;
import unnamed.Resources2;
import unnamed.TempFileManager;

/**
 * This is the hosting activity for a series of fragments that show images and image albums
 */
public class ImageChooserActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, AlbumListFragment.OnFileChooseListener,
        ImageListFragment.OnImageChooseListener {

    /**
     * The storage root; it is also the current path whenever the back stack is empty.
     */
    public final static String ROOT_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * The folder now on screen; it is saved under "dirPath" in onSaveInstanceState and read back
     * in onCreate after recreation.
     */
    private String currentDirPath;
    private String receiverName = "Jordan";
    private String fileProviderPackage = "";

    /**
     * Stays null until setListFragment is called; it is used to start and end multi-selection.
     */
    private ImageListFragment listFragment;
    private FragmentManager fragmentManager;
    private int themeColor = Resources2.style.action_bar_holo_dark_theme;
    private int statusBarColor = Resources2.style.action_bar_holo_dark_theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setIcon(Resources2.drawable.ic_filechooser_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both are resource ids: themeColor is drawn as the action bar background, and both are
        // passed on to the preview screen.
        themeColor = getIntent().getExtras().getInt("theme.color");
        statusBarColor = getIntent().getExtras().getInt("status.bar.color");

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(themeColor));
        ChooserUtils.setStatusBarColor(this,
                statusBarColor);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        receiverName = getIntent().getExtras().getString("receiver");
        fileProviderPackage = getIntent().getExtras().getString("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE");

        // Only a fresh start adds the album fragment. On recreation the fragment manager restores
        // its own fragments and the saved path is used instead.
        if (savedInstanceState == null) {

            currentDirPath = ROOT_DIR_PATH;
            showFolder(currentDirPath);

            getSupportActionBar().setTitle("Images");

        } else { // get the previous dir path and adjust the action bar subtitle

            currentDirPath = savedInstanceState.getString("dirPath");

            // The title is the last path segment, so "/storage/emulated/0/DCIM/Camera" shows
            // "Camera", while the root shows "Images" with no subtitle.
            getSupportActionBar().setTitle(ROOT_DIR_PATH.equals(currentDirPath) ?
                    "Images" : currentDirPath.split("/")[currentDirPath.split("/").length - 1]);
            getSupportActionBar().setSubtitle(!ROOT_DIR_PATH.equals(currentDirPath) ?
                    "Tap and hold to select multiple" : "");
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up goes back one folder level if one is open. At the root it leaves the chooser,
                // deleting the temporary files first.
                boolean hasBackStack = fragmentManager.getBackStackEntryCount() > 0; // pop backstack normally if possible
                if (hasBackStack) {
                    fragmentManager.popBackStack();
                } else { // otherwise, return to the app
                    // delete all files that can be got from Temp Manager
                    TempFileManager.getInstance().deleteAllFiles();

                    setResult(RESULT_CANCELED);
                    finish();
                }
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("dirPath", currentDirPath);
    }

    public void setListFragment(ImageListFragment fragment) {
        this.listFragment = fragment;
    }

    private void showFolder(String dirPath) {

        // Added without addToBackStack, so a back stack count of 0 means this album list is
        // showing.
        AlbumListFragment fragment = AlbumListFragment.newInstance(dirPath);

        fragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .commit();
    }

    private void openFolder(File folder) {

        currentDirPath = folder.getPath();

        ImageListFragment fragment = ImageListFragment.newInstance(currentDirPath);
        // The entry name is the folder path, which onBackStackChanged uses to restore
        // currentDirPath after a pop.
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .setTransition(4097) // 4097 is the fragment-open transition
                .addToBackStack(currentDirPath)
                .commit();
    }

    /**
     * FROM_CHOOSER true makes the preview show its thumbnail grid. Request code 0 is the one
     * onActivityResult checks.
     */
    private void openPreview(ArrayList<String> selectedImages) {
        Intent intent = new Intent(this, PreviewImageActivity.class);
        intent.putExtra("images", selectedImages);
        intent.putExtra("theme.color", themeColor);
        intent.putExtra("status.bar.color", statusBarColor);
        intent.putExtra("receiver", receiverName);
        intent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.FROM_CHOOSER", true);
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", fileProviderPackage);
        startActivityForResult(intent, 0);
    }


    @Override
    public void onFileChosen(File folder) {
        openFolder(folder);
    }

    @Override
    public void onImagesChosen(final ArrayList<String> selectedImages) {

        openPreview(selectedImages);
    }

    @Override
    public void onImageClicked(final ArrayList<String> selectedImages, final View anchoredView, final int clickedPosition) {

        openPreview(selectedImages);

        // After the preview has been started, the list fragment enters selection mode at the
        // clicked item 200 ms later. This needs listFragment to be set by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                listFragment.startSelection(anchoredView, clickedPosition);
            }
        }, 200);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {

            if (resultCode == RESULT_OK) {


                // The preview sets this flag to true only from its cancel button, which leaves the
                // chooser entirely.
                if (data.getExtras().getBoolean("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP")) { // when user cancels send operation

                    // delete all files that can be got from Temp Manager
                    TempFileManager.getInstance().deleteAllFiles();

                    setResult(RESULT_CANCELED);
                    finish();
                    return;

                }

                // delete cached files that were not sent
                TempFileManager.getInstance().deleteUnusedFiles();
                // The preview fills "images" with the paths of the working temporary files, and
                // "captions" in the same page order; both are passed on unchanged.
                final ArrayList<String> selectedImages = data.getExtras().getStringArrayList("images");
                final ArrayList<String> captions = data.getExtras().getStringArrayList("captions");

                Intent intent = new Intent();
                intent.putExtra("images", selectedImages);
                intent.putExtra("captions", captions);
                setResult(RESULT_OK, intent);
                finish();


            } else if (resultCode == RESULT_CANCELED) {

                // The preview's back path sends true, so selection ends. Its add tile sends false,
                // so the selection stays and more images can be picked.
                if (data.getExtras().getBoolean("hideContextualActionBar")) {

                    if (listFragment != null)

                        listFragment.endSelection();
                }


            }
        }


    }


    @Override
    public void onBackStackChanged() {

        int backStackCount = fragmentManager.getBackStackEntryCount();

        if (backStackCount > 0) {

            // The top entry's name is the path given in openFolder; for example, after opening
            // Camera it holds that folder's full path.
            currentDirPath = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();

        } else {

            currentDirPath = ROOT_DIR_PATH;


        }

        // Same title and subtitle rule as in onCreate: "Images" at the root, otherwise the last
        // path segment with the multi-select hint.
        getSupportActionBar().setTitle(currentDirPath == ROOT_DIR_PATH ? "Images" : currentDirPath.split("/")[currentDirPath.split("/").length - 1]);
        getSupportActionBar().setSubtitle(currentDirPath != ROOT_DIR_PATH ? "Tap and hold to select" +
                " multiple" : "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Empties the shared file list holder when this host is destroyed.
        FileListHolder.getInstance().clearFiles();

    }
}

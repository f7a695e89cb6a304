/*
 * Shows the chosen images as ImagePreviewFragment pages in a ViewPager. It adds an optional
 * thumbnail grid when opened from the chooser, rotate and crop actions, and emoji entry into each
 * page's caption. Each path in imagePaths is a key for TempFileManager, whose getFile gives the
 * working file that edits change and that is sent. ImagePagerAdapter keeps a position-to-fragment
 * map that the menu, send and emoji handlers use to reach the current page. Send returns RESULT_OK
 * with paths and captions. Cancel returns RESULT_OK with GO_BACK_TO_APP true. Back and the add
 * tile return RESULT_CANCELED with a hideContextualActionBar flag.
 */
package com.welsanor.imagechooser.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.welsanor.imagechooser.customviews.GridViewCompat;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ChooserUtils;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import unnamed.ImageLoader;
import unnamed.ImagePreviewFragment;
import unnamed.PhotoAdapter;
import unnamed.Resources2;
import unnamed.TempFileManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The host activity for image fragments with image editing capacity.
 * Also used to display selected images before sending
 */

public class PreviewImageActivity extends AppCompatActivity implements EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private ViewPager pager;
    private GridViewCompat selectedImagesGrid;
    /**
     * The order of the "images" extra sets the page order, the thumbnail positions and the order
     * of the returned paths and captions.
     */
    private ArrayList<String> imagePaths;
    private ImagePagerAdapter pagerAdapter;
    private ArrayList<String> pendingPaths = new ArrayList<>();
    private ImageLoader imageLoader;
    private PhotoAdapter thumbnailAdapter;
    /**
     * Overwritten in onCreate from intent extras that default to false.
     */
    private boolean fromChooser = true;
    /**
     * When true, the button reads okay instead of send, retry replaces cancel and the action bar
     * is hidden.
     */
    private boolean customPath = true;
    private Button okButton, cancelButton, retryButton;
    /**
     * While this panel is visible, back only hides it.
     */
    public FrameLayout emojiconContainer; // to show emojicon main panel
    private String fileProviderPackage = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Resources2.layout.activity_image_preview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Formats the receiver name into a string resource; the title is empty when the extra is
        // absent.
        String receiver = getIntent().hasExtra("receiver") ?
                getString(Resources2.string.receiver,
                getIntent().getExtras().getString("receiver")) : "";
        getSupportActionBar().setTitle(receiver);

        // Both colors are resource ids that default to black when the extra is missing.
        int color = getIntent().hasExtra("theme.color") ? getIntent().getExtras().getInt("theme.color") :
                android.R.color.black;

        int statusBarColor = getIntent().hasExtra("status.bar.color") ? getIntent().getExtras().getInt("status.bar.color") :
                android.R.color.black;

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(color));

        ChooserUtils.setStatusBarColor(this,
                statusBarColor);

        imageLoader = new ImageLoader(this);

        imagePaths = getIntent().getExtras().getStringArrayList("images");

        fromChooser = getIntent().getBooleanExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.FROM_CHOOSER", false);

        customPath = getIntent().getBooleanExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.CUSTOM_PATH", false);

        pager = findViewById(Resources2.id.vpPreview);
        // Pages within 10 of the current one stay alive, so their edits and captions survive
        // swiping away.
        pager.setOffscreenPageLimit(10); // to retain state of the preview pages


        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imagePaths);
        pager.setAdapter(pagerAdapter);


        emojiconContainer = findViewById(Resources2.id.flEmojicon);

        okButton = findViewById(Resources2.id.btnOk);
        cancelButton = findViewById(Resources2.id.btnCancel);
        retryButton = findViewById(Resources2.id.btnRetry);

        okButton.setText(customPath ? Resources2.string.okay : Resources2.string.send);

        if (customPath) {

            retryButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);

        } else {

            retryButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        if (customPath)
            getSupportActionBar().hide();


        // initialize file provider package

        fileProviderPackage = getIntent().getExtras().getString("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE");


        // setup the thumbnail grid view
        selectedImagesGrid = findViewById(Resources2.id.gvSelectedImages);

        // Cloned so the extra tile does not enter imagePaths. With fewer than 10 images, an "add"
        // tile is placed after them at index imagePaths.size(); for example, 3 images give 4 tiles
        // with add at 3.
        ArrayList<String> selectedImagesWithAddButton = (ArrayList<String>) imagePaths.clone();
        if (imagePaths.size() < 10)
            selectedImagesWithAddButton.add("add");

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // show 5 number of columns in portrait orientation
            selectedImagesGrid.setNumColumns(5);

            // 5 images plus the add tile make 6 tiles, so 6 columns fit them in one row.
            if (imagePaths.size() == 5) {
                selectedImagesGrid.setNumColumns(6);
            }

        } else {
            // show 10 number of columns in landscape orientation
            selectedImagesGrid.setNumColumns(10);
        }

        thumbnailAdapter = new PhotoAdapter(this, Resources2.layout.list_file_info, imageLoader,
                selectedImagesWithAddButton);
        selectedImagesGrid.setAdapter(thumbnailAdapter);

        selectedImagesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Images take positions 0 to size-1, so only the add tile can match size. With 10
                // images there is no add tile, and this never matches. The false flag keeps the
                // chooser's selection.
                if (position == imagePaths.size()) { // if Add (+) is clicked, do as indicated
                    Intent intent = new Intent();
                    intent.putExtra("hideContextualActionBar", false);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } else {
                    showImage(position);
                }


            }
        });


        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping a page also moves the thumbnail highlight, through the same path as
                // tapping a thumbnail.
                showImage(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // if we came from chooser, show thumbnails; otherwise, hide thumbnails
        if (fromChooser) {
            selectedImagesGrid.setVisibility(View.VISIBLE);
        } else {
            selectedImagesGrid.setVisibility(View.GONE);
        }


    }

    public boolean isCustomPath() {
        return customPath;
    }

    private void showImage(int position) {

        pager.setCurrentItem(position);

        if (fromChooser) {
            // Every thumbnail is unmarked and the grid refreshed before the chosen position alone
            // is marked.
            thumbnailAdapter.clearSelection();
            thumbnailAdapter.notifyDataSetChanged();

            View view = selectedImagesGrid.getAdapter().getView(position, null, null);
            FrameLayout background = view.findViewById(Resources2.id.flSelector);

            thumbnailAdapter.setSelected(position, true);
            background.setBackgroundResource(Resources2.drawable.image_background_pressed);
        }
    }

    public void refreshThumbnail(String path) {
        if (fromChooser) {
            // The cached bitmap of the edited working file is evicted, so displayImage reloads it
            // from disk at size 150.
            imageLoader.removeFromMemoryCache(TempFileManager.getInstance().getFile(path).getPath());

            int position = imagePaths.indexOf(path);
            View view = selectedImagesGrid.getChildAt(position);
            ImageView thumbnail = view.findViewById(Resources2.id.ivThumbnail);

            imageLoader.displayImage(TempFileManager.getInstance().getFile(path).getPath(), thumbnail, 150); // display the edited image on the thumbnail
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Resources2.menu.menu_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == Resources2.id.rotate) {

            // Rotation is done by the fragment of the page now shown, fetched from the adapter's
            // map.
            pagerAdapter.getFragment(pager.getCurrentItem()).rotateImage();

        } else if (id == Resources2.id.crop) {

            // The crop app gets a content URI for the current page's working file, built with
            // fileProviderPackage as the FileProvider authority.
            cropImage(FileProvider.getUriForFile(this, fileProviderPackage, TempFileManager.getInstance().getFile(imagePaths.get(pager.getCurrentItem()))));
        }


        return super.onOptionsItemSelected(item);
    }

    public void onSendClicked(View v) {

        Intent intent = new Intent();


        ArrayList<String> paths = new ArrayList<>();
        // Each key is mapped to its working file, so rotated or cropped versions are what gets
        // returned.
        for (String imagePath : imagePaths) {

            paths.add(TempFileManager.getInstance().getFile(imagePath).getPath());
        }

        // copy the captions from the ImagePreviewFragments
        ArrayList<String> captions = new ArrayList<>();
        // Captions are read page by page from the cached fragments, so index i lines up with paths
        // index i.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {

            captions.add(pagerAdapter.getFragment(i).getCaptionField().getText().toString());
        }


        intent.putExtra("images", paths);
        intent.putExtra("captions", captions);
        intent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onCancelClicked(View v) {

        Intent intent = new Intent();

        // RESULT_OK is paired with GO_BACK_TO_APP true; the chooser then deletes the temporary
        // files and returns RESULT_CANCELED.
        intent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onRetryClicked(View v) {

        // Retry leaves the same way as back, closing the emoji panel first if it is open.
        onBackPressed();
    }

    private void cropImage(Uri uri) {

        // call the standard crop action intent (the user device may not support it)
        try {
            // If no app handles this action, startActivityForResult throws
            // ActivityNotFoundException, which the catch turns into a toast.
            Intent intent = new Intent("com.android.camera.action.CROP");

            // indicate image type and Uri
            intent.setDataAndType(uri, "image/*");
            // set crop properties
            intent.putExtra("outputX", 200);
            // Asks for a 200x200 output at a 1:1 aspect, scaled, with the data in the result.
            intent.putExtra("outputY", 200);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            // retrieve data on return
            intent.putExtra("return-data", true);
            // Without this grant, the crop app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // grant read access to the URI

            startActivityForResult(intent, 0);

        } catch (ActivityNotFoundException e1) {

            // display an error message
            Toast toast = Toast.makeText(this, "Whoops - your device doesn't support the crop action!", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the crop result arrives under code 0; it is passed to the current page's fragment.
        if (requestCode == 0 && resultCode == RESULT_OK) {

            pagerAdapter.getFragment(pager.getCurrentItem()).onImageResult(data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the loader's cached images once the screen is gone.
        imageLoader.clearCache();
    }

    @Override
    public void onBackPressed() {

        // Back first closes the emoji panel, and only a second press leaves the screen.
        if (emojiconContainer.getVisibility() == View.VISIBLE) {

            emojiconContainer.setVisibility(View.GONE);

        } else {

            Intent intent = new Intent();

            // True tells the chooser to end its multi-selection.
            intent.putExtra("hideContextualActionBar", true);
            setResult(RESULT_CANCELED, intent);
            finish();
        }

    }


    /**
     * getItem builds a new fragment, while instantiateItem also returns fragments restored from
     * saved state; both record the result in fragmentCache, so lookups by position reach the live
     * page.
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<String> imagePaths;
        /**
         * Keyed by page position; entries are added when a page is created or restored.
         */
        private Map<Integer, ImagePreviewFragment> fragmentCache;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> imagePaths) {

            super(fm);
            this.imagePaths = imagePaths;
            fragmentCache = new HashMap<>();
        }

        @Override
        public Fragment getItem(int position) {
            ImagePreviewFragment fragment = ImagePreviewFragment.newInstance(imagePaths.get(position));
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // super reuses a restored fragment and calls getItem only for a new one, so this line
            // is what records restored fragments.
            ImagePreviewFragment fragment = (ImagePreviewFragment) super.instantiateItem(container,
                    position);
            fragmentCache.put(position, fragment);
            return fragment;
        }


        @Override
        public int getCount() {
            return imagePaths.size();
        }

        public ImagePreviewFragment getFragment(int position) {
            // Returns null for a position that has never been instantiated.
            return fragmentCache.get(position);
        }

    }

    public FrameLayout getEmojiconContainer() {
        return emojiconContainer;
    }

    /**
     * Get the caption field of the current visible preview page
     * @return  The EmojiconEditText field for current preview page
     */
    private EmojiconEditText getCurrentCaption() {

        // Emoji input and backspace act on the caption of the page now shown.
        return pagerAdapter.getFragment(pager.getCurrentItem()).getCaptionField();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(getCurrentCaption());
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(getCurrentCaption(), emojicon);
    }


}

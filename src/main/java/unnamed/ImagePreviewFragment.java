/*
 * Previews one image for editing before it is sent. Edits go to a copy in the temporary directory,
 * which TempFileManager records under the original path so later instances reuse the same copy.
 * The view shows a downsampled decode of that copy, turned upright by its EXIF orientation, with a
 * caption field and an emoticon panel owned by the host PreviewImageActivity. Rotations and edit
 * results are written back to the copy, and the host is then told to refresh the thumbnail for the
 * original path. onCreate must run before onViewCreated, which decodes the file chosen there.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welsanor.imagechooser.activity.PreviewImageActivity;
import com.rockerhieu.emojicon.EmojiconEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImagePreviewFragment extends BaseFragment2 {

    /**
     * Set in onViewCreated, so it is null before the view exists; getCaptionField returns the same
     * field.
     */
    public EmojiconEditText captionEditText;

    public FrameLayout emoticonButton;

    /**
     * The working copy in the temporary directory; every save and EXIF change goes to this file,
     * never to the original at imagePath.
     */
    private File imageFile;
    /**
     * The decoded, upright preview; onImageResult falls back to it when the result carries no
     * image.
     */
    private Bitmap bitmap;
    private ImageView imageView;

    private String imagePath;
    /**
     * Holds the EXIF rotation read by the latest rotateImage call; onViewCreated uses its own
     * local variable of the same name.
     */
    private int rotation = 0;
    private RelativeLayout captionLayout;

    public static ImagePreviewFragment newInstance(String imagePath) {
        ImagePreviewFragment frag = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imagePath = getArguments().getString("imagePath");
            // The copy is made only once per original path. An existing TempFileManager entry is
            // reused as is, and an existing temp file with the same name is kept rather than
            // copied over.
            if (TempFileManager.getInstance().getFile(imagePath) == null) {
                File selectedImagePath = new File(getArguments().getString("imagePath"));
                imageFile = new File(FileUtils.getTempDirectory(), selectedImagePath.getName());
                if (!imageFile.exists()) {
                    FileUtils.copyFile(selectedImagePath, imageFile);
                }
                TempFileManager.getInstance().addFile(imagePath, imageFile);
            } else {
                imageFile = TempFileManager.getInstance().getFile(imagePath);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        captionLayout = (RelativeLayout) getView().findViewById(R.id.rlCaption);
        captionEditText = (EmojiconEditText) getView().findViewById(R.id.edtCaption);
        imageView = (ImageView) getView().findViewById(R.id.ivImagePreview);

        // Decoding comes before the EXIF read so the rotation is applied to the downsampled
        // bitmap. rotateBitmap recycles the decoded bitmap, so only the rotated result may be used
        // afterwards.
        bitmap = decodeSampled(imageFile);
        Uri imageUri = Uri.fromFile(new File(imageFile.getPath()));
        int rotation = getExifOrientation(getActivity(), imageUri, imageFile.getAbsolutePath());
        if (rotation != 0) {
            bitmap = rotateBitmap(bitmap, rotation);
        }
        imageView.setImageBitmap(bitmap);
        // Tapping the caption field hides the host's emoticon panel.
        captionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getEmoticonLayout().setVisibility(View.GONE);
            }
        });
        // The caption row is hidden whenever the host reports a custom path.
        captionLayout.setVisibility(((PreviewImageActivity) getActivity()).isCustomPath() ?
                View.GONE : View.VISIBLE);
        emoticonButton = (FrameLayout) getView().findViewById(R.id.flEmoticon);
        // The button toggles the emoticon panel, and hides the soft keyboard when the panel opens.
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getEmoticonLayout().getVisibility() == View.GONE) {
                    getEmoticonLayout().setVisibility(View.VISIBLE);
                    ChooserUtils.hideKeyboard(getActivity());
                } else {
                    getEmoticonLayout().setVisibility(View.GONE);
                }
            }
        });
    }

    private FrameLayout getEmoticonLayout() {
        return ((PreviewImageActivity) getActivity()).getEmojiconContainer();
    }

    /**
     * Picks the image in this order: a Bitmap in the "data" extra, then the bitmap loaded from the
     * intent's URI, then the current preview. A null intent does nothing. The chosen bitmap is
     * shown, written over the working copy as JPEG and reported through refreshThumbnail.
     */
    public void onImageResult(Intent data) {
        if (data == null)
            return;

        Bitmap photo = null;
        Bundle extras = data.getExtras();
        if (extras != null) {
            photo = (Bitmap) extras.getParcelable("data");
        }

        if (photo == null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                try {
                    photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (photo == null)
            photo = bitmap;

        imageView.setImageBitmap(photo);
        saveBitmap(photo);
        ((PreviewImageActivity) getActivity()).refreshThumbnail(imagePath);
    }

    /**
     * Turns the shown image a further 90 degrees, with the target EXIF rotation taken from the
     * file's current tag. Example: code 6 gives 90, so the target is (90 + 90) % 360 = 180; from
     * 270 it wraps to 0.
     */
    public void rotateImage() {
        Uri imageUri = Uri.fromFile(new File(imageFile.getPath()));
        rotation = getExifOrientation(getActivity(), imageUri, imageFile.getAbsolutePath());

        // The bitmap comes from the ImageView, so each rotation builds on whatever is shown now,
        // including earlier rotations and edit results.
        Bitmap image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Bitmap rotatedBitmap = saveRotated(imageFile, image, (rotation + 90) % 360);
        imageView.setImageBitmap(rotatedBitmap);
        ((PreviewImageActivity) getActivity()).refreshThumbnail(imagePath);
    }

    /**
     * Writes at JPEG quality 100 over the working copy whatever its extension. Errors are only
     * logged, and the TempFileManager entry is written afterwards in every case.
     */
    private void saveBitmap(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        TempFileManager.getInstance().addFile(imagePath, imageFile);
    }

    /**
     * Returns a rotated, filtered copy and recycles original, so callers must drop their reference
     * to the argument.
     */
    public Bitmap rotateBitmap(Bitmap original, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        original.recycle();
        return rotatedBitmap;
    }

    /**
     * On API 24 and later the tags are read from a stream opened on uri through the content
     * resolver; earlier versions read the file at absolutePath. A missing tag defaults to 1, which
     * like every code other than 6, 3 and 8 gives 0. Any exception is logged and also gives 0.
     */
    public static int getExifOrientation(Context context, Uri uri, String absolutePath) {
        int rotation = 0;
        InputStream inputStream = null;
        try {
            File file = new File(absolutePath);
            ExifInterface exif;
            if (Build.VERSION.SDK_INT >= 24) {
                inputStream = context.getContentResolver().openInputStream(uri);
                exif = new ExifInterface(inputStream);
            } else {
                exif = new ExifInterface(file.getAbsolutePath());
            }
            int exifOrientation = exif.getAttributeInt("Orientation", 1);

            // EXIF orientation codes: 6 = 90 degrees, 3 = 180 degrees, 8 = 270 degrees
            switch (exifOrientation) {
                case 6:
                    rotation = 90;
                    break;
                case 3:
                    rotation = 180;
                    break;
                case 8:
                    rotation = 270;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream exists only on the API 24 path and is closed here whether or not reading
            // succeeded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rotation;
    }

    /**
     * The pixels are always turned by 90 degrees; the rotation argument only chooses the EXIF
     * value written. Paths ending in png or PNG get the rotated pixels saved into the working
     * copy. Other files keep their pixels and only have the Orientation tag rewritten.
     */
    public Bitmap saveRotated(File file, Bitmap image, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        if (file.getPath().endsWith("png") || file.getPath().endsWith("PNG")) {
            saveBitmap(rotatedBitmap);
        } else {
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                int exifOrientation = exif.getAttributeInt("Orientation", 1);
                // When a new value is written, 90, 180 and 270 become codes 6, 3 and 8, and any
                // other rotation, such as 0 after a full turn, becomes 1. Example: rotation 180
                // writes "3", and saveAttributes then rewrites the file's tags.
                if (exifOrientation != rotation) {
                    int value;
                    if (rotation == 90) {
                        value = 6;
                    } else if (rotation == 180) {
                        value = 3;
                    } else if (rotation == 270) {
                        value = 8;
                    } else {
                        value = 1;
                    }
                    exif.setAttribute("Orientation", value + "");
                    exif.saveAttributes();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rotatedBitmap;
    }

    /**
     * Makes two passes over the file. The first decodes only the bounds; the second decodes with a
     * power-of-two inSampleSize that brings the longer side to 1280 or below, using the exponent
     * ceil(log2(longest / 1280)). Example: a 4000 x 3000 image gives ceil(1.64) = 2, sample size 4
     * and a 1000 x 750 bitmap. Images of 1280 or less on both sides decode at full size.
     */
    public static Bitmap decodeSampled(File path) {
        FileInputStream in = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = new FileInputStream(path);
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass has consumed this stream, so the second pass opens a fresh one from
            // the start of the file.
            in.close();
            in = null;
            int rawHeight = options.outHeight;
            int rawWidth = options.outWidth;
            int maxDimension = 1280;
            int inSampleSize = 1;
            if (rawHeight > maxDimension || rawWidth > maxDimension) {
                int maxSideLength = Math.max(rawHeight, rawWidth);
                inSampleSize = (int) Math.pow(2,
                        (int) Math.ceil(Math.log(maxDimension / (double) (maxSideLength)) / Math.log(0.5)));
            }


            final BitmapFactory.Options insampleOptions = new BitmapFactory.Options();
            insampleOptions.inSampleSize = inSampleSize;
            in = new FileInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, insampleOptions);
            in.close();
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a file or IO error; a file the decoder cannot read also makes the
        // second pass return null.
        return null;
    }

    public EmojiconEditText getCaptionField() {
        return captionEditText;
    }
}

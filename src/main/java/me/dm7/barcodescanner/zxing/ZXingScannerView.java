/*
 * Decodes barcodes from camera preview frames with a ZXing MultiFormatReader, limited to the
 * formats passed to setFormats or, by default, to SUPPORTED_FORMATS. onPreviewFrame takes each
 * frame, rotates it when the screen is in portrait, crops it through buildLuminanceSource and
 * tries one decode. A miss requests exactly one more frame. A hit is handed to the ResultHandler
 * on the main thread. The resultHandler field acts as the on/off switch: while it is null frames
 * are ignored, and it is cleared as soon as a result is delivered.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import me.dm7.barcodescanner.core.DisplayUtils;

public class ZXingScannerView extends BarcodeScannerView {
    public static final List<BarcodeFormat> SUPPORTED_FORMATS = new ArrayList<>();
    
    /**
     * Recreated by setupReader in both constructors and in setFormats, so its hints follow
     * getFormats.
     */
    private MultiFormatReader reader;
    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;

    static {
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_A);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_14);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128);
        SUPPORTED_FORMATS.add(BarcodeFormat.ITF);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODABAR);
        SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        SUPPORTED_FORMATS.add(BarcodeFormat.PDF_417);
    } 
    
    public ZXingScannerView(Context context) {
        super(context);
        setupReader();
    }
    
    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupReader();
    }
    
    /**
     * A null list makes getFormats fall back to SUPPORTED_FORMATS, and the reader is rebuilt at
     * once so the next frame uses the new hints.
     */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
        setupReader();
    }
    
    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }
    
    public Collection<BarcodeFormat> getFormats() {
        if(formats == null) {
            return SUPPORTED_FORMATS;
        }
        return formats;
    }

    private void setupReader() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }
    
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // With no handler the frame is dropped, and no further one-shot callback is requested.
        if(resultHandler == null) {
            return;
        }
        
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            int width = size.width;
            int height = size.height;

            if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                // Rotates the luminance plane a quarter turn: pixel (x, y) lands at row x, column
                // height-1-y of an image that is height pixels wide. For width 4 and height 2,
                // pixel (3, 1) goes to index 3*2+2-1-1 = 6, which is row 3, column 0. Bytes past
                // width*height stay zero.
                byte[] rotatedData = new byte[data.length];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++)
                        rotatedData[x * height + height - y - 1] = data[x + y * width];
                }
                data = rotatedData;
                int tmp = width;
                width = height;
                height = tmp;
            }

            PlanarYUVLuminanceSource source = buildLuminanceSource(data, width, height);
            Result rawResult = null;
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // Not-found, null-pointer and index-out-of-bounds failures leave rawResult
                    // null, so the frame counts as a miss.
                    rawResult = reader.decodeWithState(bitmap);
                } catch (NotFoundException e) {
                } catch (NullPointerException e) {
                } catch (ArrayIndexOutOfBoundsException e) {
                } finally {
                    // Runs after every attempt, hit or miss, so reader state does not carry into
                    // the next frame.
                    reader.reset();
                }
            }

            if (rawResult != null) {
                final Result finalRawResult = rawResult;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // Clearing the field first makes later frames return at the top, and any
                        // second posted result then finds null and skips delivery, so a registered
                        // handler gets at most one result.
                        ResultHandler tmpResultHandler = resultHandler;
                        resultHandler = null;

                        stopCameraPreview();
                        if (tmpResultHandler != null) {
                            tmpResultHandler.handleResult(finalRawResult);
                        }
                    }
                });
            } else {
                // Only a miss re-arms the one-shot callback; after a hit this method asks for no
                // more frames.
                camera.setOneShotPreviewCallback(this);
            }
        } catch(RuntimeException e) {
            // A runtime failure is logged, and the callback is not re-armed on that path.
            Log.e("ZXingScannerView", e.toString(), e);
        }
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // A null framing rect yields a null source, and the caller then skips decoding for this
        // frame.
        Rect rect = getFramingRectInPreview(width, height);
        if (rect == null) {
            return null;
        }
        PlanarYUVLuminanceSource source = null;

        try {
            // Any exception from this constructor is swallowed and leaves source null.
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                    rect.width(), rect.height(), false);
        } catch (Exception e) {

        }

        return source;
    }

    public interface ResultHandler {
        public void handleResult(Result rawResult);
    }
}

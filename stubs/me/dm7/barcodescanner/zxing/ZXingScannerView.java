/*
 * Stand-in for ZXingScannerView, the camera view of the barcode scanner library, which no
 * registry serves. It opens the camera in startCamera, releases it in stopCamera, decodes the
 * luminance plane of each preview frame with zxing's reader, limited to the formats set, and
 * hands each Result to the ResultHandler. It shows no preview.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class ZXingScannerView extends View implements Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;
    private Camera camera;
    private boolean flash;
    private boolean autoFocus;

    public ZXingScannerView(final Context context) {
        super(context);
    }

    public void setFlash(final boolean flash) {
        this.flash = flash;
    }

    public void setAutoFocus(final boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setFormats(final Collection<BarcodeFormat> formats) {
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public void setResultHandler(final ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        // Opens the camera at once on the calling thread, where the library's startCamera opens it
        // on a background thread.
        camera = Camera.open();
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        parameters.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_FIXED);
        camera.setParameters(parameters);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false);
        final Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (final ReaderException e) {
            return; // no code in this frame
        } finally {
            reader.reset();
        }
        // Calls the handler at once on the preview-callback thread and keeps both the handler and
        // the preview going, so later frames can report again. The library clears its handler,
        // stops the preview and posts handleResult to the main thread.
        if (resultHandler != null) resultHandler.handleResult(result);
    }
}

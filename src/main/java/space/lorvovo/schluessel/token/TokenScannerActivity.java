/*
 * Scans one QR code with the camera and returns its text to the calling activity. onResume
 * registers this activity as the result handler and starts the camera, and onPause stops the
 * camera. handleResult hands the text back through setResult and finishes the activity.
 */
package space.lorvovo.schluessel.token;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class TokenScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView view;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        view = new ZXingScannerView(this);
        view.setFlash(false);
        view.setAutoFocus(false);
        // Only QR codes are decoded, so other barcodes in view are ignored.
        view.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));

        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.setResultHandler(this);
        view.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.stopCamera();
    }

    @Override
    public final void handleResult(final Result result) {
        String barcode = result.getText();
        Intent intent = new Intent();
        // A caller reading the result must use this exact extra key.
        intent.putExtra("space.lorvovo.schluessel.token.SCANNED_TOKEN", barcode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

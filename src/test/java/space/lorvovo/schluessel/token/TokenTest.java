/*
 * Drives the three ways MainActivity takes a token and checks what TokenService stores and which
 * error dialog appears. The token can be typed into a dialog, read from a file picked through a
 * chooser, or scanned as a QR code with the camera. Helpers act for the user: they click buttons,
 * answer started activities and permission requests through Robolectric's shadows, and idle the
 * main looper so posted work runs before each assert. A permission request appears as a started
 * activity whose result carries the names and grant results.
 */
package space.lorvovo.schluessel.token;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import space.lorvovo.schluessel.R;
import space.lorvovo.schluessel.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    /**
     * Accepted as a token just as it is, while its upper-case form is rejected.
     */
    private static final String TOKEN = "0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz012345";

    /**
     * Gives each test fresh files in a folder that is deleted after the test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void enteredTokenIsSavedRejectedClearedOrLeftOnCancel() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Stored exactly as typed, and the status label switches to its configured text in the
        // positive color.
        enterToken(activity, TOKEN, DialogInterface.BUTTON_POSITIVE);
        assertEquals(TOKEN, TokenService.getToken(context));
        final TextView label = activity.findViewById(R.id.token_status);
        assertEquals(activity.getString(R.string.token_status_token_configured), label.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.positive), label.getCurrentTextColor());

        // A badly formed entry opens the wrong-format error and, as the check after the cancel
        // shows, leaves the stored token alone.
        enterToken(activity, TOKEN.toUpperCase(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.token_error_wrong_format_message), latestDialogMessage());
        // Cancel ignores whatever is in the field, even empty text.
        enterToken(activity, "", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TOKEN, TokenService.getToken(context));

        // Confirming an empty field removes the token, so getToken gives null and the label goes
        // back to its no-token text.
        enterToken(activity, "", DialogInterface.BUTTON_POSITIVE);
        assertNull(TokenService.getToken(context));
        assertEquals(activity.getString(R.string.token_status_no_token_configured), label.getText().toString());
    }

    @Test
    public void chosenFileIsReadOnceStoragePermissionIsGranted() throws IOException {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The line read drops the trailing newline, so the stored token equals TOKEN exactly.
        final Uri file = write((TOKEN + "\n").getBytes(StandardCharsets.UTF_8));

        // The chooser returned by readFile wraps the actual GET_CONTENT request in EXTRA_INTENT,
        // and that request accepts any type.
        final Intent getContent = readFile(activity, file).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("*/*", getContent.getType());
        // A denied storage permission ends the attempt with a message, and nothing is stored.
        answerPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.read_external_storage_required_message), latestDialogMessage());
        assertNull(TokenService.getToken(context));

        // The same file is picked again, and this time the permission is granted and the read
        // completes.
        readFile(activity, file);
        answerPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(TOKEN, TokenService.getToken(context));
    }

    @Test
    public void unreadableOrWrongFilesOpenTheirTokenError() throws IOException {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Granting the permission up front means no request is answered here, so each readFile
        // goes straight to reading.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final Uri failing = Uri.parse("content://files/failing");
        // A content Uri whose stream fails on its first read, which gives the I/O problem error.
        shadowOf(context.getContentResolver()).registerInputStream(failing, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });

        // A file that does not exist fails to open, which gives the file-not-found error.
        readFile(activity, Uri.fromFile(new File(folder.getRoot(), "missing")));
        assertEquals(activity.getString(R.string.token_error_file_not_found_message), latestDialogMessage());
        // 0xFF never occurs in UTF-8, so the strict decoder rejects the second byte and the
        // wrong-encoding error appears.
        readFile(activity, write(new byte[]{'a', (byte) 0xFF}));
        assertEquals(activity.getString(R.string.token_error_wrong_encoding_message), latestDialogMessage());
        readFile(activity, failing);
        assertEquals(activity.getString(R.string.token_error_io_problem_message), latestDialogMessage());
        // Readable text of the wrong shape gets through the read and is rejected when stored.
        readFile(activity, write("not a token".getBytes(StandardCharsets.UTF_8)));
        assertEquals(activity.getString(R.string.token_error_wrong_format_message), latestDialogMessage());
        // None of the four files left a token behind.
        assertNull(TokenService.getToken(context));
    }

    @Test
    public void scannedQrCodeIsStoredAsToken() throws Exception {
        // The camera feature is set before the screen is built, and the scan button is then
        // expected to be visible.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final View scanButton = activity.findViewById(R.id.scan_token_button);
        assertEquals(View.VISIBLE, scanButton.getVisibility());

        scanButton.performClick();
        // After a denial the camera message appears, and the next started activity is again a
        // permission request, not the scanner.
        answerPermission(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.camera_required_message), latestDialogMessage());
        scanButton.performClick();
        answerPermission(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // After the grant, the next started activity is the scanner, which is built below from
        // this same intent.
        final Intent scan = shadowOf(activity).getNextStartedActivity();

        final TokenScannerActivity scanner = Robolectric.buildActivity(TokenScannerActivity.class, scan).setup().get();
        final View view = scanner.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        // The scanner view keeps its opened Camera in a private field. Reflection gets that Camera
        // so the frame can match its preview size and be fed to it.
        final Field cameraField = view.getClass().getDeclaredField("camera");
        cameraField.setAccessible(true);
        final Camera camera = (Camera) cameraField.get(view);
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is drawn at the full preview size, one matrix cell per pixel.
        final BitMatrix code = new QRCodeWriter().encode(TOKEN, BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 frame holds width times height luma bytes followed by half that many chroma
        // bytes; 640 by 480 gives 307200 plus 153600, or 460800 bytes.
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The frame starts all white; only the luma plane is decoded, so the chroma bytes left at
        // 0xFF don't matter.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Each dark module becomes a black luma byte at row y, column x.
                if (code.get(x, y)) frame[y * size.width + x] = 0;
            }
        }
        // Delivers the frame as the camera would, which decodes it and passes the result to the
        // scanner activity.
        shadowOf(camera).invokePreviewCallback(frame);

        // Once it has a result the scanner closes itself, and its result code and intent are
        // handed back as the answer to the scan request.
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(TOKEN, TokenService.getToken(context));
    }

    /**
     * Each call writes into a new file in the temporary folder, so no two calls share a file.
     */
    private Uri write(final byte[] content) throws IOException {
        final File file = folder.newFile();
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /**
     * Clicks the read button, answers the chooser it started with OK and the given Uri, then idles
     * the looper so the read and any dialog finish. The chooser is returned so its wrapped request
     * can be checked.
     */
    private static Intent readFile(final MainActivity activity, final Uri file) {
        activity.findViewById(R.id.read_token_button).performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    /**
     * Opens the entry dialog, types the text and presses the given dialog button. The idles let
     * the dialog appear and the press be handled.
     */
    private static void enterToken(final MainActivity activity, final String text, final int button) {
        activity.findViewById(R.id.enter_token_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.tokenEditText).setText(text);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the activity started last, checks that its first requested permission is the expected
     * one, and answers with a single name and result, as the system would.
     */
    private static void answerPermission(final MainActivity activity, final String permission, final int result) {
        final Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(permission, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.<TextView>findViewById(android.R.id.message).getText().toString();
    }
}

/*
 * Shows whether a token is stored and what the Wi-Fi status is, and offers three ways to get a
 * token: scanning it with the camera, picking a file, or typing it into a dialog. While attached,
 * it listens to the shared TokenService and WifiStatusService, and notifyChanged rewrites the two
 * status labels whenever either one changes. Camera scanning and file reading follow the same
 * order: check the runtime permission, request it if it is missing, and resume in
 * onRequestPermissionsResult. Results from the scanner and the file picker arrive in
 * onActivityResult. The Wi-Fi status is refreshed on attach, on every resume and from a refresh
 * button.
 */
package space.lorvovo.schluessel.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import space.lorvovo.schluessel.R;
import space.lorvovo.schluessel.shared.AbstractChangeNotifyingService;
import space.lorvovo.schluessel.token.EnterTokenDialogFragment;
import space.lorvovo.schluessel.token.TokenError;
import space.lorvovo.schluessel.token.TokenErrorDialogFragment;
import space.lorvovo.schluessel.token.TokenReadService;
import space.lorvovo.schluessel.token.TokenScannerActivity;
import space.lorvovo.schluessel.token.TokenService;
import space.lorvovo.schluessel.wifi.WifiStatusService;

import static space.lorvovo.schluessel.wifi.WifiStatusService.WifiStatus.*;

public final class StatusFragment extends Fragment
    implements AbstractChangeNotifyingService.ChangeListener {

    /**
     * Activity-result codes and permission-request codes are matched in separate callbacks, so the
     * values 0x1 and 0x2 being shared by the two pairs causes no clash.
     */
    private static final int READ_FILE_REQUEST_CODE = 0x1;
    private static final int TOKEN_SCANNER_REQUEST_CODE = 0x2;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 0x1;
    private static final int CAMERA_REQUEST_CODE = 0x2;

    /**
     * The picked token file. onActivityResult sets it, and setTokenFromFile reads it, possibly
     * only after a permission round-trip.
     */
    private Uri tokenFileUri;

    private TokenService tokenService;
    private WifiStatusService wifiStatusService;
    private TokenReadService tokenReadService;

    public StatusFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        tokenService = TokenService.getInstance();
        tokenService.addListener(this);

        tokenReadService = new TokenReadService(tokenService);

        wifiStatusService = WifiStatusService.getInstance();
        wifiStatusService.addListener(this);

        // Asks for a fresh Wi-Fi status right after registering, so any change it reports reaches
        // this fragment. Labels that are not inflated yet are skipped by the null checks in
        // notifyChanged.
        wifiStatusService.refreshStatus(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        tokenService.removeListener(this);
        wifiStatusService.removeListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(
            R.layout.status_fragment,
            container,
            false);

        view
            .findViewById(R.id.open_wifi_settings_button)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The status is refreshed again in onResume when the user comes back from the
                    // settings screen.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });

        view
            .findViewById(R.id.refresh_wifi_status_button)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshWifiStatus();
                }
            });

        View scanTokenButton = view.findViewById(R.id.scan_token_button);
        // The camera feature decides, each time the view is created, whether scanning is offered
        // at all. Without a camera the button is GONE and takes no layout space.
        boolean hasCamera = getActivity()
            .getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA);

        if (hasCamera) {
            scanTokenButton.setVisibility(View.VISIBLE);
            scanTokenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Permission is checked on every click because it can change between clicks.
                    // If it is missing, the scan continues in onRequestPermissionsResult under
                    // CAMERA_REQUEST_CODE.
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA);

                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        startActivityForTokenScan();
                    } else {
                        requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            CAMERA_REQUEST_CODE);
                    }
                }
            });
        } else {
            scanTokenButton.setVisibility(View.GONE);
        }

        view.findViewById(R.id.read_token_button)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any MIME type is accepted, and CATEGORY_OPENABLE limits the picker to
                    // content that can be opened as a stream. The chooser shows the localized
                    // title.
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    String tokenFileTitle = getResources().getString(R.string.select_token_file_title);
                    Intent chooserIntent = Intent.createChooser(intent, tokenFileTitle);
                    startActivityForResult(chooserIntent, READ_FILE_REQUEST_CODE);
                }
            });

        view.findViewById(R.id.enter_token_button)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog needs the activity's support FragmentManager, so nothing is shown
                    // once the fragment is detached.
                    FragmentActivity activity = getActivity();

                    if (activity != null) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        new EnterTokenDialogFragment().show(fragmentManager, null);
                    }
                }
            });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming also covers coming back from the Wi-Fi settings screen, so the label reflects
        // any change made there.
        refreshWifiStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result is ignored
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        switch (requestCode) {
            case READ_FILE_REQUEST_CODE: {
                tokenFileUri = data.getData();

                int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    setTokenFromFile();
                } else {
                    // The file read is deferred: onRequestPermissionsResult continues it under
                    // READ_EXTERNAL_STORAGE_REQUEST_CODE using tokenFileUri.
                    requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        READ_EXTERNAL_STORAGE_REQUEST_CODE);
                }

                break;
            }
            case TOKEN_SCANNER_REQUEST_CODE:
                try {
                    // The scanner activity returns the scanned text under this extra key. A
                    // TokenError from storing it is shown in an error dialog.
                    tokenService.setToken(
                        activity.getApplicationContext(),
                        data.getStringExtra("space.lorvovo.schluessel.token.SCANNED_TOKEN"));
                } catch (TokenError error) {
                    TokenErrorDialogFragment.open(activity, error);
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        AlertDialog.Builder dialogBuilder;

        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_REQUEST_CODE:
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial. On denial, a dialog explains why the permission is needed, and
                // its close button only dismisses it.
                if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    dialogBuilder = new AlertDialog.Builder(getContext());

                    dialogBuilder.setTitle(R.string.read_external_storage_required_title);
                    dialogBuilder.setMessage(R.string.read_external_storage_required_message);
                    dialogBuilder.setNeutralButton(R.string.close, null);
                    dialogBuilder.create()
                        .show();
                } else {
                    // A grant completes the deferred read of the file picked earlier.
                    setTokenFromFile();
                }

                break;
            case CAMERA_REQUEST_CODE:
                if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    dialogBuilder = new AlertDialog.Builder(getContext());

                    dialogBuilder.setTitle(R.string.camera_required_title);
                    dialogBuilder.setMessage(R.string.camera_required_message);
                    dialogBuilder.setNeutralButton(R.string.close, null);
                    dialogBuilder.create()
                        .show();
                } else {
                    // A grant picks up where the click left off by launching the scanner.
                    startActivityForTokenScan();
                }
                break;
        }
    }

    private void startActivityForTokenScan() {
        startActivityForResult(
            new Intent(getActivity(), TokenScannerActivity.class),
            TOKEN_SCANNER_REQUEST_CODE);
    }

    private void setTokenFromFile() {
        FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        Context context = activity.getApplicationContext();

        try {
            // A TokenError from reading the file or from storing its content ends in the same
            // error dialog.
            String token = TokenReadService.readTokenFromFile(context, tokenFileUri);
            tokenService.setToken(context, token);
        } catch (TokenError error) {
            TokenErrorDialogFragment.open(activity, error);
        }
    }

    private void refreshWifiStatus() {
        // Called from the refresh button and from onResume. Without an attached activity there is
        // no context to query, so nothing is refreshed.
        FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        Context context = activity.getApplicationContext();

        wifiStatusService.refreshStatus(context);
    }

    @Override
    public void notifyChanged() {
        {
            // Each block fetches the activity and looks its label up in the activity's view
            // hierarchy, where the label is found only once this fragment's view is attached. A
            // missing label is skipped.
            FragmentActivity activity = getActivity();
            if (null != activity) {
                TextView textView = activity.findViewById(R.id.token_status);

                if (null != textView) {
                    // The label only tells a stored token from none; for example, any non-null
                    // token gives the positive colour.
                    if (TokenService.getToken(activity.getApplicationContext()) == null) {
                        textView.setTextColor(ContextCompat.getColor(activity, R.color.negative));
                        textView.setText(R.string.token_status_no_token_configured);
                    } else {
                        textView.setTextColor(ContextCompat.getColor(activity, R.color.positive));
                        textView.setText(R.string.token_status_token_configured);
                    }
                }
            }
        }

        {
            FragmentActivity activity = getActivity();
            if (null != activity) {
                TextView textView = activity.findViewById(R.id.wifi_status);

                if (null != textView) {
                    // Only CORRECT_NETWORK gets the positive colour. A status with no case here
                    // leaves the label unchanged.
                    switch (wifiStatusService.getStatus()) {
                        case CORRECT_NETWORK:
                            textView.setText(R.string.wifi_status_correct_network);
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.positive));
                            break;
                        case WRONG_NETWORK:
                            textView.setText(R.string.wifi_status_wrong_network);
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.negative));
                            break;
                        case NOT_CONNECTED:
                            textView.setText(R.string.wifi_status_not_connected);
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.negative));
                            break;
                        case NOT_ENABLED:
                            textView.setText(R.string.wifi_status_not_enabled);
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.negative));
                            break;
                    }

                }
            }
        }
    }
}

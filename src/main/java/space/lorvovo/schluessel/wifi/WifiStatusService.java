package space.lorvovo.schluessel.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.regex.Pattern;

import space.lorvovo.schluessel.shared.AbstractChangeNotifyingService;

/**
 * Service that provides the current WiFi status.
 */
public final class WifiStatusService extends AbstractChangeNotifyingService {

    /**
     * Android reports a decodable SSID wrapped in double quotes, so a quoted value means some
     * named network is connected.
     */
    private static final Pattern QUOTED_SSID_PATTERN = Pattern.compile("^\"(.*)\"$");

    /** Instance of the WifiStatusService. */
    private static WifiStatusService instance;

    /**
     * Holds a WifiStatus constant; stays 0, matching none of them, until the first refresh.
     */
    public int status;

    private WifiStatusService(){}

    public final int getStatus() {
        return status;
    }

    /**
     * Get instance of the singleton.
     * @return WifiStatusService instance
     */
    public static WifiStatusService getInstance() {
        if (instance == null) {
            instance = new WifiStatusService();
        }

        return instance;
    }


    /**
     * Refreshes the current WiFi status and notifies listeners.
     * @param context Context
     */
    public final void refreshStatus(final Context context) {
        // Assigned before notifying so listeners read the new value.
        status = evaluateStatus(context);
        notifyListeners();
    }

    private int evaluateStatus(final Context context) {
        final WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Check if WiFi is enabled
        if (!wifiManager.isWifiEnabled()) {
            return WifiStatus.NOT_ENABLED;
        }

        // Check if network name is correct
        final String ssid = wifiManager.getConnectionInfo().getSSID();
        // The expected name includes the quotes getSSID adds. The constant comes first so a null
        // SSID gives false here.
        if ("\"door.workshop.example\"".equals(ssid)) {
            return WifiStatus.CORRECT_NETWORK;
        }
        if (QUOTED_SSID_PATTERN.matcher(ssid).matches()) {
            return WifiStatus.WRONG_NETWORK;
        }

        // An unquoted SSID means there is no current connection
        return WifiStatus.NOT_CONNECTED;
    }

    /**
     * Possible WiFi states, as int constants.
     */
    public static final class WifiStatus {
        public static final int CORRECT_NETWORK = 1;
        public static final int WRONG_NETWORK = 2;
        public static final int NOT_CONNECTED = 3;
        public static final int NOT_ENABLED = 4;

        private static final int[] VALUES = new int[]{CORRECT_NETWORK, WRONG_NETWORK, NOT_CONNECTED,
                NOT_ENABLED};

        public static int[] values() {
            // Returns a copy so callers cannot alter the shared array.
            return VALUES.clone();
        }

        protected WifiStatus() {}
    }
}

/*
 * Checks MainActivity as a whole under Robolectric: the two fragments and their order on screen,
 * the first token and Wi-Fi labels, the about menu, and each Wi-Fi state the label shows. It also
 * checks that recreating the activity does not grow the listener lists held by the TokenService
 * and WifiStatusService singletons. assertLabel checks each label by both text and color. Wi-Fi
 * changes go through WifiManager's shadow and are read by the screen on a refresh click.
 */
package space.lorvovo.schluessel.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.List;

import space.lorvovo.schluessel.R;
import space.lorvovo.schluessel.about.AboutActivity;
import space.lorvovo.schluessel.shared.AbstractChangeNotifyingService;
import space.lorvovo.schluessel.token.TokenService;
import space.lorvovo.schluessel.wifi.WifiStatusService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStatusAboveButtonsWithNoToken() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();

        // Each container id holds a fragment of the expected class.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.status_fragment) instanceof StatusFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.buttons_fragment) instanceof ButtonsFragment);
        // getLocationInWindow fills x then y, so comparing index 1 checks that the status sits
        // above the buttons.
        final int[] statusAt = new int[2];
        final int[] buttonsAt = new int[2];
        activity.findViewById(R.id.status_fragment).getLocationInWindow(statusAt);
        activity.findViewById(R.id.buttons_fragment).getLocationInWindow(buttonsAt);
        assertTrue(statusAt[1] < buttonsAt[1]);
        assertLabel(activity, R.id.token_status, R.string.token_status_no_token_configured, R.color.negative);
        // No connection info has been set here, which the screen shows as not connected.
        assertLabel(activity, R.id.wifi_status, R.string.wifi_status_not_connected, R.color.negative);
        // With no token the open button stays disabled.
        assertFalse(activity.findViewById(R.id.open_button).isEnabled());

        // A recreated screen leaves no listeners of its old fragments behind.
        final int tokenListeners = listeners(TokenService.getInstance());
        final int wifiListeners = listeners(WifiStatusService.getInstance());
        controller.recreate();
        assertEquals(tokenListeners, listeners(TokenService.getInstance()));
        assertEquals(wifiListeners, listeners(WifiStatusService.getInstance()));
    }

    @Test
    public void menuItemOpensAbout() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // RoboMenu lets the menu be filled and searched without a real action bar.
        final Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // True means the activity handled the item itself.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.about)));

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        // The about screen's first content child is a TextView holding about_text.
        final TextView text = (TextView) about.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertEquals(about.getString(R.string.about_text), text.getText().toString());
    }

    @Test
    public void wifiLabelFollowsEachStateAndSettingsButtonOpensWifiSettings() {
        final Context context = RuntimeEnvironment.getApplication();
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off before the screen exists, so the first label shows the not-enabled
        // state.
        wifiManager.setWifiEnabled(false);
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertLabel(activity, R.id.wifi_status, R.string.wifi_status_not_enabled, R.color.negative);

        wifiManager.setWifiEnabled(true);
        connect(wifiManager, "door.workshop.example");
        // The refresh click makes the screen read the new connection.
        activity.findViewById(R.id.refresh_wifi_status_button).performClick();
        assertLabel(activity, R.id.wifi_status, R.string.wifi_status_correct_network, R.color.positive);

        // A different SSID gives the wrong-network state.
        connect(wifiManager, "guests");
        activity.findViewById(R.id.refresh_wifi_status_button).performClick();
        assertLabel(activity, R.id.wifi_status, R.string.wifi_status_wrong_network, R.color.negative);

        activity.findViewById(R.id.open_wifi_settings_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static int listeners(final AbstractChangeNotifyingService service) throws Exception {
        // The list is private to the base class, so the field is looked up there rather than on
        // the service's own class.
        final Field listeners = AbstractChangeNotifyingService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(service)).size();
    }

    private static void connect(final WifiManager wifiManager, final String ssid) {
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /**
     * Compares both the text and the resolved color int, so a label with the right text in the
     * wrong color fails.
     */
    private static void assertLabel(final MainActivity activity, final int viewId, final int textId, final int colorId) {
        final TextView label = activity.findViewById(viewId);
        assertEquals(activity.getString(textId), label.getText().toString());
        assertEquals(ContextCompat.getColor(activity, colorId), label.getCurrentTextColor());
    }
}

/*
 * Runs the door buttons of MainActivity end to end against a door controller that each test
 * launches as a separate Java process, whose printed lines tell what it received. A test sets the
 * token and a simulated Wi-Fi SSID, clicks buttons, then calls finishCommand so the background
 * command finishes and its result reaches the main thread. Only then does it read the controller's
 * output or the latest error dialog. The controller is started in @Before and killed in @After, so
 * every test gets a fresh one.
 */
package space.lorvovo.schluessel.command;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import space.lorvovo.schluessel.R;
import space.lorvovo.schluessel.token.TokenService;
import space.lorvovo.schluessel.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sends the commands through the door controller stand-in, started as the README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorCommandTest {

    /**
     * Passed to the controller as its secret, so a click made with this token is carried out and
     * one made with a different well-formed token is refused.
     */
    private static final String TOKEN = "0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz012345";

    private final Context context = RuntimeEnvironment.getApplication();
    private Process door;
    private BufferedReader doorOutput;

    @Before
    public void startDoorController() throws IOException {
        // Uses the launcher of the JVM running the tests, and the relative script path below means
        // the working directory must be the project folder.
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging standard error into the output makes a startup failure show up as the first line
        // read below.
        door = new ProcessBuilder(java, "stubs/DoorController.java", TOKEN).redirectErrorStream(true).start();
        doorOutput = new BufferedReader(new InputStreamReader(door.getInputStream()));
        // Blocking on this line keeps the test from clicking before the server is listening.
        assertEquals("door controller listening on https://door.example/", doorOutput.readLine());
    }

    @After
    public void stopDoorController() throws InterruptedException {
        door.destroy();
        // Waiting for the exit frees the port before the next test starts another controller. The
        // second test calls this once itself, and @After then finds the process already ended.
        door.waitFor();
    }

    @Test
    public void eachButtonSendsItsCommandWithTheToken() throws Exception {
        final MainActivity activity = startOnDoorWifi(TOKEN).get();

        // The same index pairs each button with the command the controller should print for it.
        final int[] buttons = {R.id.open_front_door_button, R.id.open_button, R.id.close_button};
        final String[] commands = {"outdoor_buzz", "indoor_open", "indoor_lock"};
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(activity.findViewById(buttons[i]).isEnabled());
            activity.findViewById(buttons[i]).performClick();
            // Lets the request go out and its answer be handled before the controller's line is
            // read.
            finishCommand();
            assertEquals("carried out " + commands[i], doorOutput.readLine());
        }
        // No dialog means none of the three answers was treated as a failure.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void buttonsNeedTokenAndDoorWifiAndFailuresOpenTheCommandError() throws Exception {
        // An empty token leaves the buttons disabled even on the door network.
        final ActivityController<MainActivity> controller = startOnDoorWifi("");
        final MainActivity activity = controller.get();
        assertFalse(activity.findViewById(R.id.open_button).isEnabled());
        // Replacing each '0' keeps a form the app accepts, which enables the buttons, but the
        // result no longer matches the controller's secret.
        TokenService.getInstance().setToken(context, TOKEN.replace('0', 'x'));
        assertTrue(activity.findViewById(R.id.open_button).isEnabled());
        // The refresh click makes the screen read the new SSID, and this other network disables
        // the buttons again.
        connect("guests");
        activity.findViewById(R.id.refresh_wifi_status_button).performClick();
        assertFalse(activity.findViewById(R.id.open_button).isEnabled());
        connect("door.workshop.example");
        activity.findViewById(R.id.refresh_wifi_status_button).performClick();

        activity.findViewById(R.id.open_button).performClick();
        finishCommand();
        // The controller answers 401, which the app reports as an error response rather than a
        // connection error.
        assertEquals("refused indoor_open", doorOutput.readLine());
        assertEquals(activity.getString(R.string.command_error_error_response_message), latestDialogMessage());

        // With no controller listening, the next command cannot connect.
        stopDoorController();
        activity.findViewById(R.id.close_button).performClick();
        finishCommand();
        assertEquals(activity.getString(R.string.command_error_connection_error_message), latestDialogMessage());

        // The user leaves the screen while the command still fails; the error waits for the return.
        final Object shown = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.close_button).performClick();
        // Pausing, stopping and saving state before the failure is delivered puts the activity in
        // the background when the result arrives.
        controller.pause().stop().saveInstanceState(new Bundle());
        finishCommand();
        // Coming back to the screen is when the held error must appear.
        controller.start().resume();
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.command_error_connection_error_message), latestDialogMessage());
    }

    private ActivityController<MainActivity> startOnDoorWifi(final String token) {
        // Set before the activity is built so the fragments see it from their first state.
        TokenService.getInstance().setToken(context, token);
        connect("door.workshop.example");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void connect(final String ssid) {
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The screen reads this connection info at start or on a refresh click.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Waits until the command task has run, then delivers its result on the main thread. */
    private static void finishCommand() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // a command task queued earlier on it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 30 second limit fails the test instead of hanging it when the task never ends.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Runs what the task posted to the main looper, such as onPostExecute, so dialogs and
        // labels are updated before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        return ShadowDialog.getLatestDialog().<TextView>findViewById(android.R.id.message).getText().toString();
    }
}

/*
 * Shows three door-command buttons, each bound to one Command when the view is created, and
 * enables them only while a token is stored and the Wi-Fi status is CORRECT_NETWORK. While
 * attached, the fragment listens to the shared TokenService and WifiStatusService, so a change in
 * either service makes notifyChanged check the buttons again. A click formats the command name and
 * the stored token into a URL and runs a CommandService.CommandTask with it.
 */
package space.lorvovo.schluessel.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.MalformedURLException;
import java.net.URL;

import space.lorvovo.schluessel.R;
import space.lorvovo.schluessel.command.CommandService;
import space.lorvovo.schluessel.command.CommandService.Command;
import space.lorvovo.schluessel.shared.AbstractChangeNotifyingService;
import space.lorvovo.schluessel.token.TokenService;
import space.lorvovo.schluessel.wifi.WifiStatusService;
import space.lorvovo.schluessel.wifi.WifiStatusService.WifiStatus;

public final class ButtonsFragment extends Fragment
    implements AbstractChangeNotifyingService.ChangeListener {

    private TokenService tokenService;
    private WifiStatusService wifiStatusService;
    private CommandService commandService;

    private View openFrontDoorButton;
    private View openButton;
    private View closeButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both services are shared singletons, so the listener added here must be removed in
        // onDetach, or they would keep calling a detached fragment.
        tokenService = TokenService.getInstance();
        tokenService.addListener(this);

        wifiStatusService = WifiStatusService.getInstance();
        wifiStatusService.addListener(this);

        commandService = new CommandService(tokenService);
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
            R.layout.buttons_fragment,
            container,
            false);

        openFrontDoorButton = view.findViewById(R.id.open_front_door_button);
        openFrontDoorButton.setOnClickListener(new OnClickListener(Command.OUTDOOR_BUZZ));
        openButton = view.findViewById(R.id.open_button);
        openButton.setOnClickListener(new OnClickListener(Command.INDOOR_OPEN));
        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener(Command.INDOOR_LOCK));

        return view;
    }

    @Override
    public void notifyChanged() {

        FragmentActivity activity = getActivity();
        if (null == activity) { return; }

        // Both conditions must hold. For example, a stored token on WRONG_NETWORK disables all
        // three buttons, and so does CORRECT_NETWORK with no token.
        boolean enabled = TokenService.getToken(activity.getApplicationContext()) != null
            && wifiStatusService.getStatus() == WifiStatus.CORRECT_NETWORK;

        View view = getView();

        // A change can arrive before onCreateView or after the view is gone, and this check keeps
        // the button fields from being touched then.
        if (view != null) {
            openFrontDoorButton.setEnabled(enabled);
            openButton.setEnabled(enabled);
            closeButton.setEnabled(enabled);
        }
    }

    private final class OnClickListener implements View.OnClickListener {

        private final Command command;

        private OnClickListener(Command command) {
            this.command = command;
        }

        @Override
        public void onClick(View view) {
            // Without an activity there is no context to read the token from or to run the task
            // with, so the click does nothing.
            FragmentActivity activity = getActivity();
            if (null == activity) { return; }

            Context context = activity.getApplicationContext();
            String token = TokenService.getToken(context);
            // The command's name and the stored token fill the two query placeholders, in that
            // order.
            String commandUrl = String.format("https://door.example/?cmd=%s&secret=%s", command.name, token);

            try {
                URL url = new URL(commandUrl);
                new CommandService.CommandTask(activity).execute(url);
            } catch (MalformedURLException e) {
                // The checked exception becomes an unchecked one that carries the app's localized
                // generic error message.
                throw new RuntimeException(context.getString(R.string.unexpected_error_message));
            }
        }
    }
}

/*
 * Sends a command as an HTTPS request off the main thread and reports failures in a dialog.
 * CommandTask opens a connection to the given URL in doInBackground and maps the response code, or
 * an I/O error, to a CommandResult. onPostExecute then runs on the UI thread and opens
 * CommandErrorDialogFragment for any result but SUCCESS.
 */
package space.lorvovo.schluessel.command;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import space.lorvovo.schluessel.token.TokenService;

public final class CommandService {

    public enum Command {
        OUTDOOR_BUZZ("outdoor_buzz"),
        INDOOR_OPEN("indoor_open"),
        INDOOR_LOCK("indoor_lock");

        public final String name;

        Command(final String name) {
            this.name = name;
        }
    }

    public final TokenService tokenService;

    public CommandService(final TokenService tokenService) {
        this.tokenService = tokenService;
    }

    /**
     * Holds the activity that will show the error dialog. Execute it with one URL, because only
     * urls[0] is read.
     */
    public static final class CommandTask extends AsyncTask<URL, Void, CommandResult> {

        private final FragmentActivity activity;

        public CommandTask(final FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected final void onPostExecute(final CommandResult result) {
            if (CommandResult.SUCCESS == result) return;

            CommandErrorDialogFragment.open(activity, result);
        }

        @Override
        protected final CommandResult doInBackground(final URL... urls) {
            final HttpsURLConnection commandURLConnection;
            try {
                commandURLConnection = (HttpsURLConnection) urls[0].openConnection();
                commandURLConnection.connect();

                final int responseCode = commandURLConnection.getResponseCode();
                commandURLConnection.disconnect();
                // Any 2xx or 3xx code counts as success. For example, 204 or 302 passes, while 404
                // or 500 gives ERROR_RESPONSE.
                final boolean success = HttpURLConnection.HTTP_OK <= responseCode
                        && responseCode < HttpURLConnection.HTTP_BAD_REQUEST;
                if (!success) return CommandResult.ERROR_RESPONSE;
            } catch (final IOException e) {
                return CommandResult.CONNECTION_ERROR;
            }

            return CommandResult.SUCCESS;
        }
    }
}

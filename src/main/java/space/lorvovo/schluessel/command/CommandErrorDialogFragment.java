/*
 * Shows an error dialog for a failed command. open stores the CommandResult in the fragment's
 * arguments and adds the fragment, and the base dialog later asks getTitleId and getMessageId for
 * its text. Because the result lives in the arguments rather than in a field, it survives the
 * fragment being recreated, for example after a rotation.
 */
package space.lorvovo.schluessel.command;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import space.lorvovo.schluessel.R;
import space.lorvovo.schluessel.shared.AbstractErrorDialogFragment;

public final class CommandErrorDialogFragment extends AbstractErrorDialogFragment {

    private static final String COMMAND_RESULT_ARGUMENT = "space.lorvovo.schluessel.fragments.COMMAND_RESULT_ARGUMENT";

    public static void open(final FragmentActivity activity, final CommandResult commandResult) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(COMMAND_RESULT_ARGUMENT, commandResult);
        CommandErrorDialogFragment fragment = new CommandErrorDialogFragment();
        fragment.setArguments(arguments);
        // A failing command can end after the activity was stopped or destroyed; the dialog then
        // shows on return, or is dropped with the destroyed activity.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    protected final int getMessageId() {
        // Reads back the result stored by open. SUCCESS has no message and falls to the default,
        // but CommandTask never calls open on SUCCESS.
        switch ((CommandResult) getArguments().getSerializable(COMMAND_RESULT_ARGUMENT)) {
            case ERROR_RESPONSE:
                return R.string.command_error_error_response_message;
            case CONNECTION_ERROR:
                return R.string.command_error_connection_error_message;
            default:
                throw new RuntimeException(getContext().getString(R.string.unexpected_error_message));
        }
    }

    @Override
    protected final int getTitleId() {
        return R.string.command_error_dialog_title;
    }
}

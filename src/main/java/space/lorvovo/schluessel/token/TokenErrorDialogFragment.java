/*
 * Shows a token error. open puts the error's Type, not the exception itself, into the arguments
 * and shows the fragment. getMessageId later maps that Type to a message string for the base
 * dialog. The arguments outlive the fragment being recreated, so the message survives a rotation.
 */
package space.lorvovo.schluessel.token;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import space.lorvovo.schluessel.R;
import space.lorvovo.schluessel.shared.AbstractErrorDialogFragment;

public final class TokenErrorDialogFragment extends AbstractErrorDialogFragment {

    private static final String TOKEN_ERROR_TYPE_ARGUMENT = "space.lorvovo.schluessel.fragments.TOKEN_ERROR_TYPE_ARGUMENT";

    public static void open(final FragmentActivity activity, final TokenError tokenError) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(TOKEN_ERROR_TYPE_ARGUMENT, tokenError.type);
        TokenErrorDialogFragment fragment = new TokenErrorDialogFragment();
        fragment.setArguments(arguments);
        // show commits the transaction normally, which throws if the activity has already saved
        // its state. EnterTokenDialogFragment calls this from a button click, while its activity
        // is running.
        fragment.show(activity.getSupportFragmentManager(), null);
    }

    @Override
    protected final int getMessageId() {
        // Each of the five Type values has its own case, so none of them reaches the default.
        switch ((TokenError.Type) getArguments().getSerializable(TOKEN_ERROR_TYPE_ARGUMENT)) {
            case WRONG_FORMAT:
                return R.string.token_error_wrong_format_message;
            case FILE_NOT_FOUND:
                return R.string.token_error_file_not_found_message;
            case WRONG_ENCODING:
                return R.string.token_error_wrong_encoding_message;
            case UNSUPPORTED_ENCODING:
                return R.string.token_error_unsupported_encoding_message;
            case IO_PROBLEM:
                return R.string.token_error_io_problem_message;
            default:
                throw new RuntimeException(getContext().getString(R.string.unexpected_error_message));
        }
    }

    @Override
    protected final int getTitleId() {
        return R.string.token_error_dialog_title;
    }
}

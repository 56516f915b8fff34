/*
 * Lets the user type a token and saves it through the TokenService singleton. onAttach fetches the
 * service, and onCreateDialog inflates the input layout and keeps its EditText. onClick reads that
 * field when Save is pressed. If the service rejects the token, it raises TokenError, which is
 * caught here and shown in a TokenErrorDialogFragment.
 */
package space.lorvovo.schluessel.token;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import space.lorvovo.schluessel.R;

public final class EnterTokenDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private TokenService tokenService;

    private EditText tokenEditText;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        tokenService = TokenService.getInstance();
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View inputDialog = inflater.inflate(R.layout.enter_token_dialog, null);
        tokenEditText = inputDialog.findViewById(R.id.tokenEditText);

        final Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.enter_token_dialog_title)
                .setPositiveButton(R.string.save, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(inputDialog)
                .create();

        // Keeps the soft keyboard shown when the dialog opens, so the user can type without first
        // tapping the field.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Only the positive button does anything. Cancel matches no case, so the dialog just
        // closes.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                final FragmentActivity activity = getActivity();
                // The click can arrive after the fragment was detached, when there is no activity
                // to save with or to show an error on.
                if (null == activity) return;
                final Context context = activity.getApplicationContext();

                // An empty field clears the stored token instead of failing the format check.
                final String token = tokenEditText.getText().toString();
                try {
                    tokenService.setToken(context, token);
                } catch (final TokenError tokenError) {
                    TokenErrorDialogFragment.open(activity, tokenError);
                }
        }
    }
}

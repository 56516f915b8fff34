package space.lorvovo.schluessel.shared;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import space.lorvovo.schluessel.R;

/**
 * Subclasses supply only string resource ids. The single Close button just dismisses the dialog.
 */
public abstract class AbstractErrorDialogFragment extends DialogFragment {

    protected abstract int getTitleId();
    protected abstract int getMessageId();

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Subclasses may throw in getMessageId on an unknown argument, which stops the dialog from
        // being created.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitleId())
                .setMessage(getMessageId())
                .setNeutralButton(R.string.close, null)
                .create();
    }
}

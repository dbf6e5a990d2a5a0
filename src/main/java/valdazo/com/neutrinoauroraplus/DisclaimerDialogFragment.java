/*
 * Builds a two-button alert that the user cannot cancel. Each button press goes to the host
 * activity captured in onAttach, with this fragment passed along so the host can act on the
 * answer.
 */
package valdazo.com.neutrinoauroraplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the disclaimer with an accept and a decline button. Back or a touch outside does not
 * dismiss it; the answer goes to the hosting activity, which must implement NoticeDialogListener.
 */
public class DisclaimerDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the host activity does not
        // implement NoticeDialogListener.
        listener = (NoticeDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment, so it governs the dialog that the fragment creates and shows.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.disclaimerTitle)
                .setMessage(R.string.disclaimerText)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Called from the button's click. The alert's buttons dismiss the dialog
                        // after the listener returns, so the host only needs to act on the answer.
                        listener.onDialogPositiveClick(DisclaimerDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(DisclaimerDialogFragment.this);
                    }
                })
                .create();
    }
}

package jp.garlaria.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * OK / キャンセル confirmation showing the bundle's "message". OK hands the same bundle back to the
 * listener, so callers can carry what the confirmation is about inside it.
 */
public class CustomDialogFragment extends DialogFragment {

    private static final String MESSAGE_PARAM = "message";

    private OnCustomDialogListener mListener;

    public interface OnCustomDialogListener {
        void onCustomDialogClick(int actionId, Bundle bundle);
    }

    public CustomDialogFragment() {
    }

    /**
     * The bundle becomes the fragment's arguments. The listener is only held in a field, so a
     * dialog recreated by the system closes on OK without calling anyone.
     */
    public static CustomDialogFragment newInstance(Bundle bundle, OnCustomDialogListener listener) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(bundle);
        fragment.mListener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        String message = bundle != null ? bundle.getString(MESSAGE_PARAM) : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onCustomDialogClick(DialogInterface.BUTTON_POSITIVE, bundle);
                }
            }
        });
        builder.setNegativeButton("キャンセル", null);
        return builder.create();
    }
}

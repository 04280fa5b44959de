/*
 * A one-button alert whose title and message come from a JSON string kept in the fragment
 * arguments and resolved through StringUtils when the dialog is built.
 */
package popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.core.JsonData;
import app.data.util.StringUtils;

/**
 * System alert: the "title" and "message" of the given JSON (bindings resolved) with one OK button
 * that closes it.
 */
public class SystemPopupFragment extends DialogFragment {

    /**
     * The raw JSON is kept in the arguments and parsed in onCreateDialog, so a recreated fragment
     * can rebuild the same dialog.
     */
    public static SystemPopupFragment create(String json) {
        SystemPopupFragment fragment = new SystemPopupFragment();
        Bundle args = new Bundle();
        args.putString("popupData", json);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        JsonData popupData = new JsonData(requireArguments().getString("popupData"));
        // A null listener on OK leaves AlertDialog's default behaviour, which dismisses the
        // dialog.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(StringUtils.resolve(popupData.getString("title")))
                .setMessage(StringUtils.resolve(popupData.getString("message")))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

/*
 * A fingerprint dialog listens to the sensor only while resumed: onResume starts a new
 * authentication with a fresh CancellationSignal, and onPause cancels it. A recognised finger goes
 * to onRecognised, which reads the mode from the fragment arguments, acts on the DataStore and
 * then dismisses. The cancel button, the back key and a touch outside all go through
 * dropAcquiredForm, so an abandoned acquire leaves no temporary form behind. Authentication errors
 * that are not caused by the fragment's own cancel close the dialog.
 */
package popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.core.DataStore;
import app.core.JsonData;

import com.quaridor.ccmd.ui.ActionRunner;
import com.quaridor.ccmd.ui.CcmdActivity;

/**
 * Fingerprint dialog for biometric login. It listens to the sensor while shown.
 * "verifyMode": a recognised finger logs in with the saved login form (SubmitLogin with
 * isFingerprintLogin), using the keys of the action that opened it (such as a target page).
 * "acquireMode": a recognised finger keeps the login form saved at the last login
 * (Internal_Login_FormData_TEMP) as the biometric login and turns biometric login on; cancelling
 * drops that form.
 */
public class FingerprintPopupFragment extends DialogFragment {

    /**
     * Replaced on every onResume; onPause cancels whichever signal is current. Null until the
     * first resume.
     */
    private CancellationSignal cancellationSignal;

    /**
     * The action goes into the Bundle as JSON text and is parsed again in onRecognised. A null
     * action leaves the key absent, so verify mode then starts from an empty JsonData.
     */
    public static FingerprintPopupFragment create(JsonData action, String mode) {
        FingerprintPopupFragment fragment = new FingerprintPopupFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        if (action != null) {
            args.putString("action", action.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any other mode, including a missing one, counts as verify mode.
     */
    private boolean isAcquireMode() {
        return "acquireMode".equals(requireArguments().getString("mode"));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A button click dismisses the dialog without calling onCancel, so the negative button
        // drops the form itself, and onCancel covers the back key and touches outside.
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Fingerprint Login")
                .setMessage("Touch the fingerprint sensor")
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dropAcquiredForm())
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        dropAcquiredForm();
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintManager fingerprintManager =
                (FingerprintManager) requireContext().getSystemService(Context.FINGERPRINT_SERVICE);
        // The callback checks this local signal, not the field. A later resume replaces the field,
        // so an error from an older, cancelled session still sees its own signal as cancelled and
        // is ignored.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                onRecognised();
            }

            @Override
            public void onAuthenticationFailed() {
                ((AlertDialog) requireDialog()).setMessage("Fingerprint not recognised. Try again.");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors also arrive when the listening is cancelled on pause
                if (isAdded() && !signal.isCanceled()) {
                    // Other errors, such as lockout or an unavailable sensor, close the dialog.
                    // Dismissing is not cancelling, so in acquire mode the temporary form stays
                    // stored.
                    dismiss();
                }
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when the fragment pauses before it has ever resumed.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    private void onRecognised() {
        DataStore dataStore = DataStore.getInstance();
        if (isAcquireMode()) {
            // The temporary form is copied into the permanent key before the temporary key is
            // cleared. Biometric login is switched on only after the form is in place.
            dataStore.storeWithPolicy("Internal_Login_FormData",
                    dataStore.getData("Internal_Login_FormData_TEMP"), "secure");
            dataStore.storeWithPolicy("Internal_Login_FormData_TEMP", null, "secure");
            dataStore.setSystemBoolean("biometricAuthenticationEnabled", true);
        } else {
            String actionJson = requireArguments().getString("action");
            JsonData loginAction = actionJson != null ? new JsonData(actionJson) : new JsonData();
            loginAction.putString("cmd", "SubmitLogin");
            loginAction.putBoolean("isFingerprintLogin", true);
            // A new JsonData parsed from the stored form's text is passed on, not the stored
            // object itself.
            JsonData loginForm = new JsonData(dataStore.getData("Internal_Login_FormData").toString());
            // The runner needs the host activity to be a CcmdActivity; here the action carries the
            // SubmitLogin command and the form is its input.
            new ActionRunner(null, loginAction, (CcmdActivity) requireActivity(), null).execute(loginForm);
        }
        // Both modes close the dialog after a match, and the onPause that follows cancels the
        // listening.
        dismiss();
    }

    /**
     * Only acquire mode has a temporary form, so cancelling in verify mode leaves the store as it
     * was.
     */
    private void dropAcquiredForm() {
        if (isAcquireMode()) {
            DataStore.getInstance().storeWithPolicy("Internal_Login_FormData_TEMP", null, "secure");
        }
    }
}

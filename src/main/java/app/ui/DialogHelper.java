/*
 * Builds and immediately shows Android alert dialogs with a message and two buttons.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    public static void showAlert(Context context, String posBtnStr, String negBtnStr, String message, DialogInterface.OnClickListener posLisner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The negative button has no listener, so tapping it only closes the dialog.
        builder.setMessage(message).setPositiveButton(posBtnStr, posLisner).setNegativeButton(negBtnStr, null)
            .create()
            .show();
    }

    public static void showConfirm(Context context, String posBtnStr, String negBtnStr, String message, DialogInterface.OnClickListener posLisner, DialogInterface.OnClickListener negLisner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Both listeners come from the caller; a null one just closes the dialog.
        builder.setMessage(message).setPositiveButton(posBtnStr, posLisner).setNegativeButton(negBtnStr, negLisner)
            .create()
            .show();
    }

}

/*
 * Robolectric tests for the input widgets on the UiBasicInputs demo page, each opening the page
 * through UiBasicTextsTest.open and finding views by tag. They check the configured hints, input
 * types and IME actions, and the live phone formatting. They also check the change, focus and
 * return-key actions written to the DataStore, and the error background on a required field left
 * empty. Three date-picking paths are covered: the platform DatePickerDialog for a full pattern,
 * DateFormatPicker parsing a dotted value, and a custom month-year dialog for a partial pattern.
 * AppStart.settle runs after each interaction so queued actions finish before the asserts.
 */
package com.quaridor.ccmd.uibasic;

import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.data;
import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.find;
import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.secure.FieldFormat;
import app.ui.DateFormatPicker;

import com.quaridor.ccmd.AppStart;
import com.quaridor.coremark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Text inputs, date pickers and the toggle on the UiBasicInputs page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UiBasicInputsTest {

    /**
     * The cast is unchecked: a tag naming a view that is not an EditText throws
     * ClassCastException, and a missing tag gives null, which fails at the caller's first use.
     */
    static EditText input(Activity activity, String name) {
        return (EditText) find(activity, name);
    }

    @Test
    public void inputsShowPlaceholdersInputTypesAndReturnKeys() throws Exception {
        Activity activity = open("UiBasicInputs");

        assertEquals("Email", input(activity, "UiBasicEmailInput").getHint().toString());
        // Input types are compared as combined class and variation flags, so the email field must
        // be of text class with the email variation, not just any text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                input(activity, "UiBasicEmailInput").getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                input(activity, "UiBasicPasswordInput").getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, input(activity, "UiBasicPhoneInput").getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, input(activity, "UiBasicZipInput").getInputType());
        // The email field's return key is Done, while the search field gets the Search action with
        // the label "search".
        assertEquals(EditorInfo.IME_ACTION_DONE, input(activity, "UiBasicEmailInput").getImeOptions());
        assertEquals(EditorInfo.IME_ACTION_SEARCH, input(activity, "UiBasicSearchInput").getImeOptions());
        assertEquals("search", input(activity, "UiBasicSearchInput").getImeActionLabel().toString());
    }

    @Test
    public void typingFormatsThePhoneLiveAndRunsTheChangeActions() throws Exception {
        Activity activity = open("UiBasicInputs");
        EditText phone = input(activity, "UiBasicPhoneInput");
        phone.requestFocus();

        // Seven digits appended in one edit are grouped as an area code and the start of the
        // number, giving "(555) 123-4" with the rest still open.
        phone.getText().append("5551234");
        AppStart.settle();

        assertEquals("(555) 123-4", phone.getText().toString());
        // The cursor must stay at the end after the formatter rewrites the text, or further typing
        // would land in the middle.
        assertEquals(phone.length(), phone.getSelectionEnd());
        assertEquals("yes", data("UiBasicDemo.phoneChanged"));
    }

    @Test
    public void focusAndReturnKeyRunTheirActions() throws Exception {
        Activity activity = open("UiBasicInputs");
        EditText search = input(activity, "UiBasicSearchInput");

        search.requestFocus();
        AppStart.settle();
        // Gaining focus records "in", and moving focus to the zip field later records "out", so
        // one path tracks both directions.
        assertEquals("in", data("UiBasicDemo.searchFocus"));

        // Calling onEditorAction stands in for pressing the search key on the keyboard.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.settle();
        assertEquals("yes", data("UiBasicDemo.searched"));

        input(activity, "UiBasicZipInput").requestFocus();
        AppStart.settle();
        assertEquals("out", data("UiBasicDemo.searchFocus"));
    }

    @Test
    public void aRequiredFieldLeftEmptyTakesTheErrorColour() throws Exception {
        Activity activity = open("UiBasicInputs");
        EditText email = input(activity, "UiBasicEmailInput");
        email.requestFocus();

        // Moving focus away is what triggers the required-field check, while the email field is
        // still empty.
        input(activity, "UiBasicZipInput").requestFocus();

        // The error state sets a plain ColorDrawable, so the cast holds and the full ARGB value is
        // compared.
        assertEquals(0xFFFFCDD2, ((ColorDrawable) email.getBackground()).getColor());
    }

    @Test
    public void aFullDatePatternPicksTheDateInThePlatformDialog() throws Exception {
        Activity activity = open("UiBasicInputs");
        EditText birth = input(activity, "UiBasicBirthDate");

        birth.performClick();
        AppStart.settle();
        // Clicking the birth-date field opens the platform dialog, because its pattern carries
        // day, month and year.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 6 is July and the field shows 07/04/1990.
        dialog.updateDate(1990, 6, 4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        assertEquals("07/04/1990", birth.getText().toString());
    }

    @Test
    public void aDottedDatePatternReadsTheFieldsOfTheShownValue() throws Exception {
        Activity activity = open("UiBasicInputs");
        String[] picked = new String[1];
        // Built directly rather than from a field; the callback stores the picked text in a
        // one-element array that the lambda can write to.
        DateFormatPicker picker = new DateFormatPicker(new FieldFormat("dd.MM.yyyy"), value -> picked[0] = value);

        // Parsing the shown value seeds the dialog with day 04, month 07 and year 1990, and
        // confirming without changes must return the same text in the same dotted layout.
        picker.parseValue("04.07.1990");
        picker.show(((AppCompatActivity) activity).getSupportFragmentManager(), "DatePicker");
        AppStart.settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        assertEquals("04.07.1990", picked[0]);
    }

    @Test
    public void aPartialDatePatternPicksMonthAndYearInTheCustomDialog() throws Exception {
        Activity activity = open("UiBasicInputs");
        EditText expiry = input(activity, "UiBasicCardExpiry");

        expiry.performClick();
        AppStart.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker month = dialog.findViewById(R.id.picker_month);
        NumberPicker year = dialog.findViewById(R.id.picker_year);
        // The day picker is hidden because the expiry pattern has only month and year.
        assertEquals(View.GONE, dialog.findViewById(R.id.picker_day).getVisibility());
        // Month names are displayed values indexed from zero, so index 2 shows "Mar" and
        // setValue(2) picks March.
        assertEquals("Mar", month.getDisplayedValues()[2]);
        month.setValue(2);
        year.setValue(2027);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // The picked month is written one-based and zero-padded before the four-digit year:
        // 03/2027.
        assertEquals("03/2027", expiry.getText().toString());
    }

    @Test
    public void theToggleFlipsAndRunsItsActions() throws Exception {
        Activity activity = open("UiBasicInputs");
        // It starts unchecked, and one click must both check it and run its action.
        SwitchCompat toggle = (SwitchCompat) find(activity, "UiBasicOptInToggle");
        assertTrue(!toggle.isChecked());

        toggle.performClick();
        AppStart.settle();

        assertTrue(toggle.isChecked());
        assertEquals("toggled", data("UiBasicDemo.optIn"));
        ColorStateList thumb = toggle.getThumbTintList();
        // The thumb tint is read for the enabled-and-checked state; the 0 is only the fallback
        // when no state matches.
        assertEquals(0xFF43A047, thumb.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
    }
}

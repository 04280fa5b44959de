/*
 * Date text field that opens a date picker whenever the field is clicked or gains focus, and
 * stores the picker's formatted result as the field's value. The picker is created together with
 * the view and is given the current value on each render, so it opens at the date already shown.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.widget.EditText;

import app.core.JsonData;
import app.ui.DateFormatPicker;
import app.ui.dynamic.GradientEditText;

public class DateInputElement extends TextFieldComponent implements DateFormatPicker.DateFormatListener  {

    private DateFormatPicker datePicker;

    DateInputElement(JsonData definition, UiComponent parent) {
        super(definition, parent);

        // Apply Text Alignment
        applyTextAlignment();

    }
    /**
     * Both alignments default to centred ("MID"); createViewInstance combines them into one
     * gravity value.
     */
    private void applyTextAlignment() {
        textAlignH = parseAlignH(getDefinitionCopy().getString("textAlignH", "MID"));
        textAlignV = parseAlignV(getDefinitionCopy().getString("textAlignV", "MID"));
    }

    @Override
    public View createViewInstance(final CcmdActivity t_activity, JsonData data) {

        // The base class has to produce a GradientEditText, otherwise this cast throws.
        EditText editText = (GradientEditText) super.createViewInstance(t_activity, data);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setGravity(textAlignH | textAlignV);

        // The picker exists only once the view is built; until then render skips handing it the
        // value.
        datePicker = new DateFormatPicker(format, this);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
              if (focus) {
                datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
              }

            }
        });
        return editText;
    }

    @Override
    public void onDateFormatted(String result) {
        // Storing the result and rendering shows it in the field and feeds it back into the
        // picker.
        this.value = result;
        render();
    }

    @Override
    public void render() {

        super.render();

        if (this.value != null && this.value.length() > 0 && datePicker != null) {
            datePicker.parseValue(this.value);
        }

    }
}

/*
 * Drives a single-line GradientEditText whose hint, alignment, input type and return key come from
 * the component definition. readAttributes runs once at construction. createViewInstance builds
 * the widget, wires focus and editor-action listeners, optionally restores cached text and then
 * calls updateView. Focus changes attach a TextWatcher only while focused, and only when change
 * actions or alpha formatting apply; they also cache the text, validate on leaving the field and
 * dispatch ON_FOCUS or LOST_FOCUS actions. The restoringState flag links restoreState,
 * resolveValue and render so that restored text is neither re-resolved nor reformatted.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.core.JsonData;
import app.secure.FieldFormat;
import app.ui.ActionDispatcher;
import app.ui.UiUtils;
import app.ui.dynamic.GradientEditText;

public class TextFieldComponent extends UiComponent {

    /**
     * Created in createViewInstance; validate and setImeActionLabel use it directly, so they need
     * the view to exist first.
     */
    protected GradientEditText editText;
    protected String placeHolder;
    protected boolean required;
    /**
     * New id per view; the focus listener compares against it before toggling the text watcher.
     */
    protected int editTextId;
    protected int textAlignH;
    protected int textAlignV;
    /**
     * Raw return-key label from the definition; it is also the value written to the "keyPress"
     * attribute when that key is pressed.
     */
    private String returnKeyText;
    /**
     * True while the text came from the cache rather than from resolved data; set on each
     * createViewInstance by restoreState.
     */
    private boolean restoringState;
    /**
     * Editor action id that counts as the return key in the editor-action listeners.
     */
    private int imeAction;

    TextFieldComponent(JsonData json, UiComponent parent) {
        super(json, parent);
        readAttributes(json);
    }

    /**
     * Maps the IME action label name to the corresponding action ID.
     */
    private int imeActionForName(String name) {
        // Matching ignores case, and any other label falls back to NEXT, so "Done" gives
        // IME_ACTION_DONE while "Submit" gives IME_ACTION_NEXT.
        switch (name.toLowerCase()) {
            case "go":
                return EditorInfo.IME_ACTION_GO;
            case "send":
                return EditorInfo.IME_ACTION_SEND;
            case "search":
                return EditorInfo.IME_ACTION_SEARCH;
            case "done":
                return EditorInfo.IME_ACTION_DONE;
            default:
                return EditorInfo.IME_ACTION_NEXT;
        }
    }
    /**
     * Only afterTextChanged does work; the focus listener adds this watcher on focus gain and
     * removes it on focus loss.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            applyInputFilter(s.toString());
        }
    };

    @Override
    boolean hasLoadKey(String key) {
        // "value" always counts as a load key in any case; other keys are decided by the
        // superclass.
        if ("value".equalsIgnoreCase(key)) {
            return true;
        }
        return super.hasLoadKey(key);
    }

    private void onFocusLost() {
        //Save cached value
        UiComponent.setCachedString(getRoot().getName(), instanceId, getName(), getText());
        // Dispatches only when lost-focus actions exist and a view is present to pass along.
        if (lostFocusActions.size() > 0 && viewHolder != null && viewHolder.getView() != null)
            ActionDispatcher.dispatch(this, "LOST_FOCUS", getActivity(), viewHolder.getView());
    }

    private void onFocusGained() {
        //Save cached value
        UiComponent.setCachedString(getRoot().getName(), instanceId, getName(), getText());
        if (focusActions.size() > 0 && viewHolder != null && viewHolder.getView() != null)
            ActionDispatcher.dispatch(this, "ON_FOCUS", getActivity(), viewHolder.getView());
    }

    private void restoreState(JsonData data) {
        //Restore editText value on load
        if (data != null && data.has("withPreviousState") && data.getString("withPreviousState").equalsIgnoreCase("true")) {
            restoringState = true;
            // The cached string replaces value, and restoringState makes resolveValue skip and
            // render write the text unformatted.
            value = UiComponent.getCachedString(getRoot().getName(), instanceId, getName());
            setText(value);
        } else {
            restoringState = false;
        }
    }

    private void applyInputFilter(String s) {
        //Dynamically apply change filter
        if (changeActions.size() > 0 && viewHolder != null) {
            ActionDispatcher.dispatch(this, "CHANGE", getActivity(), viewHolder.getView());
        }

        // setText triggers afterTextChanged again while the watcher is attached; the equality
        // check ends that second pass once formatPartial leaves the text unchanged, and the cursor
        // is then moved to the end.
        if (isAlphaFormatted() && viewHolder != null && format != null) {
            GradientEditText editText = (GradientEditText) viewHolder.getView();
            String formatted = format.formatPartial(s);
            if (!formatted.equals(s)) {
                editText.setText(formatted);
                editText.setSelection(formatted.length());
            }
        }
    }

    private void readAttributes(JsonData json) {
        placeHolder = json.getString("placeHolder");
        // Alignments come from the definition copy and default to "MIN"; placeholder and required
        // come from the json passed in.
        textAlignH = parseAlignH(getDefinitionCopy().getString("textAlignH", "MIN"));
        textAlignV = parseAlignV(getDefinitionCopy().getString("textAlignV", "MIN"));
        required = json.getBoolean("required");
        if (json.has("returnKeyText")) {
            returnKeyText = json.getString("returnKeyText");
            // The action id is derived from the label, so "search" makes IME_ACTION_SEARCH the
            // return key; without a label NEXT is used.
            imeAction = imeActionForName(returnKeyText);
        } else {
            imeAction = EditorInfo.IME_ACTION_NEXT;
        }
    }
    /**
     * Sets the IME action label on the EditText to the given name.
     */
    private void setImeActionLabel(String name) {
        // The label shows the name as written, while the action id is chosen from its lowercase
        // form with the same fallback to NEXT as imeActionForName.
        switch (name.toLowerCase()) {
            case "go":
                editText.setImeActionLabel(name, EditorInfo.IME_ACTION_GO);
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                break;
            case "send":
                editText.setImeActionLabel(name, EditorInfo.IME_ACTION_SEND);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                break;
            case "search":
                editText.setImeActionLabel(name, EditorInfo.IME_ACTION_SEARCH);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                break;
            case "done":
                editText.setImeActionLabel(name, EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            default:
                editText.setImeActionLabel(name, EditorInfo.IME_ACTION_NEXT);
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
        }
    }
    private void applyInputType(EditText editText) {
        // No format means plain text input.
        if (format == null) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            return;
        }
        // Format names are matched exactly in upper case; NUMBER and ZIP share the numeric keypad,
        // and PASSWORD also masks the characters.
        switch (format.getName()) {
            case "PASSWORD":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            case "EMAIL":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "PHONE":
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "NUMBER":
            case "ZIP":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    public String getText() {
        // Returns "" rather than null when no view or widget exists.
        if (viewHolder == null) {
            return "";
        }
        AppCompatEditText edit = (GradientEditText) viewHolder.getView();
        return edit != null ? String.valueOf(edit.getText()) : "";
    }

    public boolean isAlphaFormatted() {
        // True only for a named format whose type is Alpha; these fields get partial formatting
        // while typing and full formatting on render.
        return format != null && !TextUtils.isEmpty(format.getName()) && this.format.getType() != null && this.format.getType().equals(FieldFormat.FieldType.Alpha);
    }

    @Override
    public View createViewInstance(CcmdActivity activity, JsonData data) {
        setActivity(activity);

        editText = new GradientEditText(activity);
        // The holder is created right after the widget so getText and the listeners can reach the
        // view.
        viewHolder = new ElementView(editText, this);
        editText.setBackground(null);

        editTextId = View.generateViewId();
        editText.setId(editTextId);
        editText.setMaxLines(1);
        editText.setFocusable(true);
        editText.setPadding(0, 0, 0, 0);
        editText.setFocusableInTouchMode(true);
        editText.setGravity(textAlignH | textAlignV);

        //Handle input filter and focus events
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The watcher is only attached while focused and only when there is something for
                // it to do.
                if (editTextId == view.getId() && (changeActions.size() > 0 || isAlphaFormatted())) {
                    if (hasFocus) {
                        editText.addTextChangedListener(textWatcher);
                    } else {
                        editText.removeTextChangedListener(textWatcher);
                    }
                }

                //Raise events
                if (hasFocus) {
                    onFocusGained();
                } else {
                    // Validation runs before the lost-focus actions, so the error background is
                    // already applied when they run.
                    validate();
                    onFocusLost();
                }
            }
        });
        // With key actions, every editor action dispatches KEYPRESS; "keyPress" holds
        // returnKeyText for Enter or the configured action, and "" otherwise.
        if (!keyActions.isEmpty()) {
            if (!TextUtils.isEmpty(returnKeyText)) {
                setImeActionLabel(returnKeyText);
            } else {
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if (viewHolder == null) return false;
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                            actionId == imeAction) {
                        setAttribute("keyPress", returnKeyText);
                    } else {
                        setAttribute("keyPress", "");
                    }
                    ActionDispatcher.dispatch(TextFieldComponent.this, "KEYPRESS", getActivity(), viewHolder.getView());

                    // Returning false leaves the event unconsumed, so the default IME handling
                    // such as moving focus still happens.
                    return false;
                }
            });
        } else if (!TextUtils.isEmpty(returnKeyText)) {
            // Without key actions but with a label, DONE hides the keyboard and clears focus, and
            // NEXT clears focus; either way the focus listener then validates and runs lost-focus
            // actions.
            setImeActionLabel(returnKeyText);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                            actionId == imeAction) {
                        setAttribute("keyPress", returnKeyText);
                    } else {
                        setAttribute("keyPress", "");
                    }
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_DONE:
                            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            editText.clearFocus();
                            break;
                        case EditorInfo.IME_ACTION_NEXT:
                            editText.clearFocus();
                            break;
                    }
                    return false;
                }
            });
        } else {
            editText.setOnEditorActionListener(null);
        }

        // Runs before updateView so restoringState is already set for any resolveValue or render
        // that follows.
        restoreState(data);

        updateView(data);

        return viewHolder.getView();
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public void resolveValue() {
        // Skipping resolution while restoring keeps the bound value from overwriting the cached
        // text.
        if (!restoringState) {
            super.resolveValue();
        }
    }

    public void setText(String text) {
        if (viewHolder == null) {
            return;
        }
        GradientEditText edit = (GradientEditText) viewHolder.getView();
        if (edit != null) {
            edit.setText(text);
            // Also runs applyInputFilter, so change actions and alpha formatting apply even
            // without the focus watcher.
            applyInputFilter(text);
        }
    }

    /**
     * Returns the format's message, or "" when there is no format; only "Missing value." in any
     * case paints the error color, and any other result resets the view through setupView.
     */
    public String validate() {
        String errorMessage = "";
        if (format != null) {
            errorMessage = format.validateRequired(editText.getText().toString(), required);
            if (errorMessage != "" && "Missing value.".equalsIgnoreCase(errorMessage)) {
                if (UiUtils.getErrorColor() != null)
                    editText.setBackgroundColor(UiUtils.getErrorColor().getColor());
            } else {
                setupView(editText);
            }
        }
        return errorMessage;
    }

    @Override
    public String getAttributeValue(String key) {
        // "value" reads the live widget text instead of the stored attribute.
        if ("value".equalsIgnoreCase(key) && viewHolder != null) {
            return ((GradientEditText) viewHolder.getView()).getText().toString();
        }
        return super.getAttributeValue(key);
    }

    @Override
    public void render() {
        if (viewHolder == null) {
            return;
        }
        GradientEditText edit = (GradientEditText) viewHolder.getView();
        // Alpha fields are fully formatted from value, except while restoring, where the cached
        // text stays as it was typed.
        if (isAlphaFormatted() && format != null && !restoringState) {
            edit.setText(format.formatValue(value));
        } else {
            edit.setText(value);
        }
        edit.setEnabled(enabled);
        edit.setHint(placeHolder);
        edit.setRequire(required);
        edit.setBackColorGradient(backColor);
        applyInputType(edit);
        applyBackground(edit);
        // Caches the text as rendered so a later restoreState brings it back.
        UiComponent.setCachedString(getRoot().getName(), instanceId, getName(), getText());
    }
}

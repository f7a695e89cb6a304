/*
 * Attaches to an edit field as its own text watcher and shows or clears an error on the wrapping
 * TextInputLayout. validate flags a field whose trimmed text is empty, and with validateOnChange
 * it runs after every edit. setExpected adds a listener that is told each time the trimmed text
 * starts or stops matching a reference string.
 */
package unnamed;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;

public class EditTextValidator implements TextWatcher {
    private AppCompatEditText editText;
    private TextInputLayout layout;
    private String errorMessage;
    private boolean validateOnChange = false;
    private String expectedText;
    private ValidityListener listener;
    private boolean changed = false;

    public EditTextValidator(
            AppCompatEditText editText,
            TextInputLayout layout,
            String errorMessage,
            boolean validateOnChange
    ) {
        this.editText = editText;
        this.layout = layout;
        this.validateOnChange = validateOnChange;
        this.errorMessage = errorMessage;
        // Registers itself as a watcher at once, so every edit, setText included, reaches
        // afterTextChanged from construction on.
        editText.addTextChangedListener(this);
    }

    public EditTextValidator(AppCompatEditText editText, TextInputLayout layout) {
        this(editText, layout, "", false);
    }

    /**
     * Only focus is toggled: the view stays enabled, and setText still changes its content.
     */
    public void setEditable(boolean editable) {
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
    }

    public void setExpected(String expectedText, ValidityListener listener) {
        this.expectedText = expectedText;
        this.listener = listener;
    }

    public String getText() {
        return editText.getText().toString().trim();
    }

    public boolean isEmpty() {
        return getText().isEmpty();
    }

    /**
     * Returns true when the trimmed text is empty, after showing the default error; otherwise it
     * clears the error and returns false. Whitespace-only input counts as empty.
     */
    public boolean validate() {
        boolean empty = isEmpty();

        if (empty) {
            showDefaultError();
        } else {
            clearError();
        }

        return empty;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void showDefaultError() {
        layout.setErrorEnabled(true);
        layout.setError(errorMessage);
    }

    public void showError(String error) {
        layout.setErrorEnabled(true);
        layout.setError(error);
    }

    public void clearError() {
        layout.setError(null);
        layout.setErrorEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (validateOnChange) validate();
        // Reports only when the field starts or stops differing from expectedText (trimmed),
        // including changes made by setText. It stays silent until setExpected supplies a listener.
        if (listener != null && changed == getText().equals(expectedText)) {
            changed = !changed;
            listener.onValidityChanged(changed);
        }
    }

    public interface ValidityListener {
        void onValidityChanged(boolean valid);
    }
}

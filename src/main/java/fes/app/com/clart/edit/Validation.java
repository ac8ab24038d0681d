/*
 * Checks an EditText's trimmed content against a fixed name pattern and marks the field with an
 * error message when it fails.
 */
package fes.app.com.clart.edit;

import android.widget.EditText;

public class Validation {

    // the name pattern of the registration screen
    private static final String TEXT_REGEX = "^[A-Za-z\\\\s\\s]{1,}[\\\\.]{0,1}[A-Za-z\\\\s]{0,}$";

    /**
     * Whether the field holds text: letters, spaces and at most one dot. A required field must not
     * be empty; an optional one may be. A field that fails is marked with an error.
     */
    public static boolean istext(EditText editText, boolean required) {
        String text = editText.getText().toString().trim();
        // An error from an earlier check is cleared first, so a field that now passes shows none.
        editText.setError(null);
        if (text.length() == 0) {
            if (required) {
                editText.setError("Required");
            }
            // Whitespace-only input counts as empty after trim: false for a required field, true
            // for an optional one.
            return !required;
        }
        if (!text.matches(TEXT_REGEX)) {
            editText.setError("Enter valid text");
            return false;
        }
        return true;
    }
}

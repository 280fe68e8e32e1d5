/*
 * Edits an EditTextPreference's text in a dialog. The text being edited is kept in currentText,
 * which comes from the preference on first creation and from the saved state after recreation, so
 * edits survive rotation. onBindDialogView puts that text into the layout's EditText with the
 * cursor at the end. A positive close offers the new value to the preference's change listener and
 * stores it only if the listener accepts.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

public class TextPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    public EditText editText;
    public CharSequence currentText;

    /**
     * The argument under "key" is what PreferenceDialogFragmentCompat uses to find the preference
     * to edit.
     */
    public static TextPreferenceDialogFragment newInstance(String key) {
        final TextPreferenceDialogFragment fragment = new TextPreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the dialog was recreated, so the text saved in onSaveInstanceState
        // wins over the preference's stored value.
        if (null == savedInstanceState) {
            currentText = getPreference().getText();
        } else {
            currentText = savedInstanceState.getCharSequence("EditTextPreferenceDialogFragment.text");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("EditTextPreferenceDialogFragment.text", currentText);
    }

    // The dialog needs the soft keyboard
    @Override
    public boolean needInputMethod() {
        return true;
    }

    // Binds the dialog's EditText to the current text
    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        editText = view.findViewById(android.R.id.edit);
        // The dialog layout must provide @android:id/edit, otherwise binding fails with this
        // exception.
        if (null == editText) {
            throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
        }

        editText.requestFocus();
        editText.setText(currentText);

        final int length = editText.getText().length();
        // Places the cursor after the last character.
        editText.setSelection(length);
        // EditTextPreference.getOnBindEditTextListener() is package-private in androidx.preference
        // and no preference here sets one.
    }

    // Stores the entered text when the dialog is confirmed
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final String value = editText.getText().toString();
            final EditTextPreference preference = getPreference();
            // If the change listener rejects the value, the preference keeps its old text.
            if (preference.callChangeListener(value)) {
                preference.setText(value);
            }
        }
    }

    /**
     * The cast requires this dialog to be shown only for an EditTextPreference.
     */
    public final EditTextPreference getPreference() {
        return (EditTextPreference) super.getPreference();
    }
}

package com.solverex.csgaccount;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a fixed prefix at the start of a field and its length within maxLength; spaces are
 * dropped unless allowSpaces is set.
 */
class PrefixedInputWatcher implements TextWatcher {
    private final EditText field;
    private final int maxLength;
    private final boolean allowSpaces;
    private final String prefix;

    PrefixedInputWatcher(EditText field, int maxLength, boolean allowSpaces, String prefix) {
        this.field = field;
        this.maxLength = maxLength;
        this.allowSpaces = allowSpaces;
        this.prefix = prefix;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String body = text.startsWith(prefix) ? text.substring(prefix.length()) : text.replace(prefix, "");
        if (!allowSpaces) {
            body = body.replace(" ", "");
        }
        String fixed = prefix + body;
        if (fixed.length() > maxLength) {
            fixed = fixed.substring(0, maxLength);
        }
        if (!fixed.equals(text)) {
            field.removeTextChangedListener(this);
            field.setText(fixed);
            field.setSelection(fixed.length());
            field.addTextChangedListener(this);
        }
    }
}

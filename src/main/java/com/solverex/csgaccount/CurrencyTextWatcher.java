package com.solverex.csgaccount;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a number as it is typed: thousands separators, at most maxDigits integer digits and
 * maxDecimals decimals. When an answer bundle is given, the plain number is kept in it under the
 * field's content description.
 */
class CurrencyTextWatcher implements TextWatcher {
    private final EditText field;
    private final int maxDigits;
    private final int maxDecimals;
    private final Bundle answers;

    CurrencyTextWatcher(EditText field, int maxDigits, int maxDecimals, Bundle answers) {
        this.field = field;
        this.maxDigits = maxDigits;
        this.maxDecimals = maxDecimals;
        this.answers = answers;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().replace(",", "");
        int dot = text.indexOf('.');
        String digits = (dot < 0 ? text : text.substring(0, dot)).replaceAll("[^0-9]", "");
        if (digits.length() > maxDigits) {
            digits = digits.substring(0, maxDigits);
        }
        String plain = digits;
        if (dot >= 0 && maxDecimals > 0) {
            String decimals = text.substring(dot + 1).replaceAll("[^0-9]", "");
            plain = digits + "." + (decimals.length() > maxDecimals ? decimals.substring(0, maxDecimals) : decimals);
        }
        StringBuilder grouped = new StringBuilder(digits);
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            grouped.insert(i, ',');
        }
        String formatted = grouped + plain.substring(digits.length());
        if (!formatted.equals(s.toString())) {
            field.removeTextChangedListener(this);
            field.setText(formatted);
            field.setSelection(formatted.length());
            field.addTextChangedListener(this);
        }
        if (answers != null && field.getContentDescription() != null) {
            answers.putString(field.getContentDescription().toString(), plain);
        }
    }
}

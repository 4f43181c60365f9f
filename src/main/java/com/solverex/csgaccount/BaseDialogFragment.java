package com.solverex.csgaccount;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Base for dialogs; style and theme are static, so the last newInstance call sets them for every
 * dialog created after it.
 */
public class BaseDialogFragment extends DialogFragment {
    static int style = 0;
    static int theme = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run in onCreate, before the dialog is built.
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.app_name);

        getDialog().setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().setAttributes(layoutParams);

        // Returns the parent container rather than an inflated view; subclasses inflate their own
        // layout and ignore this result.
        View view = container;
        return view;
    }
}

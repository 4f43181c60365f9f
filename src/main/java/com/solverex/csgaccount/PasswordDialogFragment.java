package com.solverex.csgaccount;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Password prompt; the result is sent to the static resultHandler.
 */
public class PasswordDialogFragment extends BaseDialogFragment {


    public static PasswordDialogFragment newInstance(
            int style, int theme, Bundle bundle) {
        PasswordDialogFragment dialogFragment = new PasswordDialogFragment();
        // This overwrites static fields that all later dialogs also use.
        BaseDialogFragment.style = style;
        BaseDialogFragment.theme = theme;
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called only for the dialog title and window settings; its returned view is discarded.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_get_pw, container, false);
        Bundle args = getArguments();
        String initialPassword = ConfigStrings.blankValue();
        if(args != null)
            initialPassword = args.getString("pw");
        // Overrides the app-name title that the base class set.
        getDialog().setTitle("....");
        getDialog().setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().setAttributes(layoutParams);

        // Get field from view
        final EditText editPassword = (EditText) view.findViewById(R.id.editPassword);
        editPassword.setText(initialPassword);
        editPassword.requestFocus();
        TextView textDialogButtonYes = (TextView) view.findViewById(R.id.textDialogButtonYes);
        textDialogButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pass the password back through the handler
                String password = editPassword.getText().toString().trim();

                Bundle bundle1 = new Bundle();
                bundle1.putString("pw", password);
                Message msg = new Message();
                msg.obj = bundle1;
                // resultHandler must be set before the user taps Yes, or this throws a
                // NullPointerException. The Bundle goes in msg.obj, not in the message data.
                resultHandler.sendMessage(msg);
                PasswordDialogFragment.this.dismiss();

            }
        });

        TextView textDialogButtonNo = (TextView) view.findViewById(R.id.textDialogButtonNo);
        textDialogButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel dismisses the dialog without sending a message, so the handler never
                // hears of it.
                PasswordDialogFragment.this.dismiss();

            }
        });
        return view;
    }
    /**
     * Static, so only one receiver at a time; setting it again replaces the previous one.
     */
    public static Handler resultHandler = null;
}

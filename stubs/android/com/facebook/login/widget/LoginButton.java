// Stand-in for the Facebook SDK's LoginButton: a click asks name and e-mail in a dialog.
package com.facebook.login.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(Fragment fragment) {
    }

    /**
     * Ignored; the SDK requests these permissions at login.
     */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText name = field(form, "name"), email = field(form, "email");
        new AlertDialog.Builder(getContext()).setTitle("Facebook").setView(form)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String n = name.getText().toString().trim(), e = email.getText().toString().trim();
                        if (n.isEmpty() || e.isEmpty()) {
                            callback.onError(new FacebookException("name and e-mail required"));
                        } else {
                            // LoginResult here carries nothing, while the SDK's holds the new
                            // token and granted permissions.
                            AccessToken.setCurrentAccessToken(new AccessToken(n, e));
                            callback.onSuccess(new LoginResult());
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                }).show();
        return true;
    }

    private EditText field(LinearLayout form, String key) {
        EditText field = new EditText(getContext());
        field.setHint(key);
        field.setTag(key);
        form.addView(field);
        return field;
    }
}

/*
 * Sign-up screen that checks the form fields and, when they all pass, posts them as JSON to the
 * registerLocal endpoint off the main thread. A sign-up click first needs a network connection,
 * then checkRegister must accept every field before AsyncTaskRegister starts. A response carrying
 * both a token and an expiry is saved as the session in shared preferences, and the main screen
 * opens in place of this one. Any other response shows the server's text from its email field in a
 * toast.
 */
package com.garvavia.AVC.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONObject;

public class Register extends AppCompatActivity implements View.OnClickListener {

    private TextView tvTitle;
    private EditText edtName,edtPhone,edtEmail, edtPassword, edtConfirmPassword;
    private Button btnBack,btnSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, so no field takes focus with the
        // keyboard up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_register);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getComponents();
    }

    private void getComponents()
    {
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.sign_up));

        edtName = findViewById(R.id.edtName);
        edtPhone = findViewById(R.id.edtPhone);
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        edtConfirmPassword = findViewById(R.id.edtConfirmPassword);

        btnBack = findViewById(R.id.btnBack);
        btnSignUp = findViewById(R.id.btnSignUp);

        // Only these two buttons get this listener, so onClick sees no other views.
        btnSignUp.setOnClickListener(this);

        btnBack.setOnClickListener(this);
    }

    /**
     * onStart, onResume, onPause, onStop, onRestart and onDestroy only call super and add no
     * behaviour.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Back works offline; the connection is checked before any validation, so offline the
        // fields are not validated at all.
        if(v == btnBack)
            onBackPressed();
        else if (Helper.isConnectingToInternet(this))
        {
            // Validation runs on the main thread, and the task starts only when every field
            // passes.
            if(v == btnSignUp)
                if(checkRegister()) new AsyncTaskRegister().execute();
        }else{
            Helper.showToast(this,R.string.check_network);
        }
    }

    /**
     * Checks name, email, phone, password and confirmation in that order and stops at the first
     * failure, setting an error on that field only. Fields before it have their errors cleared,
     * while fields after it keep any error left by an earlier attempt. Returns true only when
     * every check passes.
     */
    private boolean checkRegister()
    {
        boolean result = false;

        // Values are trimmed before checking, so a field holding only spaces counts as empty.
        String sEmail = edtEmail.getText().toString().trim();
        String sPassword = edtPassword.getText().toString().trim();
        String sConfirmPassword = edtConfirmPassword.getText().toString().trim();
        String sName = edtName.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();

        if(sName.length() <= 0)
        {
            edtName.setError(getString(R.string.element_required));
        }else
        {
            edtName.setError(null);
            if(!Helper.isValidFullName(sName))
            {
                edtName.setError(getString(R.string.alphabetic_name));
            }else{
                edtName.setError(null);
                // An empty email goes straight to isValidEmail, and any rejection shows the
                // required-field message rather than a format message.
                if(!Helper.isValidEmail(sEmail))
                {
                    edtEmail.setError(getString(R.string.element_required));
                }else
                {
                    edtEmail.setError(null);
                    if(sPhone.length() <= 0)
                    {
                        edtPhone.setError(getString(R.string.element_required));
                    }else
                    {
                        edtPhone.setError(null);
                        if(!Helper.isValidMobile(sPhone))
                        {
                            edtPhone.setError(getString(R.string.invalid_phone_number));
                        }else
                        {
                            edtPhone.setError(null);
                            if(sPassword.length() <= 0)
                            {
                                edtPassword.setError(getString(R.string.element_required));
                            }else
                            {
                                edtPassword.setError(null);
                                // Fewer than six characters is rejected: "abcde" (5) fails,
                                // "abcdef" (6) passes; the confirmation uses the same limit.
                                if(sPassword.length() <= 5)
                                {
                                    edtPassword.setError(getString(R.string.password_characters_minimum));
                                }else
                                {
                                    edtPassword.setError(null);
                                    if(sConfirmPassword.length() <= 0)
                                    {
                                        edtConfirmPassword.setError(getString(R.string.element_required));
                                    }else
                                    {
                                        edtConfirmPassword.setError(null);
                                        if(sConfirmPassword.length() <= 5)
                                        {
                                            edtConfirmPassword.setError(getString(R.string.password_characters_minimum_confirmation));
                                        }else
                                        {
                                            edtConfirmPassword.setError(null);
                                            // Both are compared after trimming, so "secret1 " and
                                            // "secret1" match.
                                            if(!sConfirmPassword.equals(sPassword))
                                            {
                                                edtConfirmPassword.setError(getString(R.string.password_coincide));
                                            }else
                                            {
                                                edtConfirmPassword.setError(null);
                                                result = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        return result;
    }

    /**
     * Sends the registration and applies the result. The fields below read the form when the task
     * is constructed in onClick on the main thread, so doInBackground never touches views.
     */
    private class AsyncTaskRegister extends AsyncTask<String, Void, JSONObject>
    {
        private String sEmail = edtEmail.getText().toString().trim();
        /**
         * Unlike the other fields and the checks in checkRegister, the password is read untrimmed,
         * so any surrounding spaces are sent.
         */
        private String sPassword = edtPassword.getText().toString();

        private String sName = edtName.getText().toString().trim();
        private String sPhone = edtPhone.getText().toString().trim();

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Register.this);
            // Cancelable, so the back key can close the dialog while the request keeps running.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... param)
        {
            JSONObject result = null;
            try
            {
                JSONObject params = new JSONObject();
                params.put("email", sEmail);
                params.put("password", sPassword);
                params.put("name", sName);
                params.put("phoneNumber", sPhone);

                // Any exception while building or sending leaves result null, which onPostExecute
                // only logs.
                result = Webservice.Post(Constant.registerLocal,params.toString());
            }catch (Exception ex){}

            return result;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            // Closed first on every outcome, failures included.
            if(progressDialog.isShowing()) progressDialog.dismiss();

            if (result != null) {
                // Success needs both a non-empty token and a non-empty expiredAt; anything else is
                // treated as a rejection, and the server's message under email is shown in a
                // toast.
                if(result.optString("token").length() > 0 && result.optString("expiredAt").length() > 0)
                {
                    SharedPref.putKey(Register.this, "TOKEN", result.optString("token"));
                    SharedPref.putKey(Register.this, "EXPIRED_AT", result.optString("expiredAt"));
                    // The email, name and phone saved are the values that were sent, while
                    // PASSWORD is stored blank and TYPE is set to LOCAL.
                    SharedPref.putKey(Register.this, "EMAIL",sEmail);
                    SharedPref.putKey(Register.this, "PASSWORD","");
                    SharedPref.putKey(Register.this, "NAME",sName);
                    SharedPref.putKey(Register.this, "PHONE",sPhone);
                    SharedPref.putKey(Register.this, "TYPE","LOCAL");

                    Intent intent = new Intent();
                    intent.setClass(Register.this, MainActivity.class);
                    // With CLEAR_TOP, any screens above an existing MainActivity in the task are
                    // closed, and finish then removes this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else
                    Helper.showToastMsg(Register.this,result.optString("email"));

            }else
                Log.e("Register-ERROR", getString(R.string.finished_waiting_time));

        }
    }
}

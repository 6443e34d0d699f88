/*
 * Lets the signed-in user edit their own profile and, for local accounts, their password. The
 * profile JSON passed in the launching intent fills the header and the form. Validation gates each
 * save, and each save runs as an AsyncTask that sends a PUT with the stored TOKEN. A successful
 * profile save chains into an avatar upload when a new picture was picked. The isChange flag, set
 * by any successful request, makes the back path return RESULT_OK so the caller can refresh.
 */
package com.garvavia.AVC.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class UpdateProfile extends AppCompatActivity implements View.OnClickListener {

    private RatingBar rtbUser;
    private ImageView ivAvatar, ivFrameAvatar;
    private TextView tvName, tvSubscribed;
    private EditText edtName, edtPaypalID, edtPhone, edtAddress;
    private EditText edtOldPassword, edtNewPassword, edtConfirmPassword;
    private LinearLayout llChangePassword;
    private Button btnSaveInfo, btnSavePassword, btnBack;

    /**
     * Request code for the image picker; onActivityResult only handles results that carry this
     * code.
     */
    private int REQUEST_CODE_AVATAR = 0;

    /**
     * Starts as an empty object so loadData still runs when the intent extra is missing or cannot
     * be parsed; every opt* lookup then falls back to its default.
     */
    private JSONObject jsonProfile = new JSONObject();

    /**
     * Set to true by a successful password change, profile save or avatar upload, and read only by
     * onBackPressed to decide the activity result.
     */
    private boolean isChange;
    /**
     * Picture chosen in the gallery. It is shown as a preview but not sent until a profile save
     * succeeds; null means there is no new avatar to upload.
     */
    private Bitmap bmAvatar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_update_profile);
        // The three calls below must stay in this order, because loadData reads both jsonProfile
        // from getIntentData and the views bound by getComponent.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //ORIENTACION DE LA PANTALLA

        //Get info for Intent
        getIntentData();

        //Get info for XML
        getComponent();

        //Load UserProfile
        loadData();
    }

    private void getComponent() {

        edtName = (EditText) findViewById(R.id.edtName);
        edtPaypalID = (EditText) findViewById(R.id.edtPaypalID);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        edtAddress = (EditText) findViewById(R.id.edtAddress);

        edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        llChangePassword = (LinearLayout) findViewById(R.id.llChangePassword);

        btnSaveInfo = (Button) findViewById(R.id.btnSaveInfo);
        btnSavePassword = (Button) findViewById(R.id.btnSavePassword);
        btnBack = (Button) findViewById(R.id.btnBack);

        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        ivFrameAvatar = (ImageView)findViewById(R.id.ivFrameAvatar);
        tvName = (TextView) findViewById(R.id.tvName);
        tvSubscribed = (TextView) findViewById(R.id.tvSubscribed);
        rtbUser = (RatingBar) findViewById(R.id.rtbUser);

        ivFrameAvatar.setOnClickListener(this);
        btnSaveInfo.setOnClickListener(this);
        btnSavePassword.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    /**
     * Parses the JsonProfile extra. A parse error is only logged and leaves the empty default
     * object in place.
     */
    private void getIntentData() {
        String sJson = getIntent().getStringExtra("JsonProfile");
        try{
            jsonProfile = new JSONObject(sJson);
        }catch(Exception e){
            Log.e("",e.toString());
        }
    }

    /**
     * Fills the header and the form from jsonProfile, except the avatar, which comes from the
     * PICTURE key stored in SharedPref so it reflects the last upload.
     */
    private void loadData() {

        //Object avatar - load by glide.
        String urlImage = SharedPref.getKey(this, "PICTURE");
        // Glide is only called when a picture URL is stored.
        if (!urlImage.equals(""))
            Glide.with(this).load(urlImage).into(ivAvatar);

        //Object name
        tvName.setText(jsonProfile.optString("name"));

        //Object rating
        rtbUser.setRating((float) jsonProfile.optDouble("reviewRateAvg", 0));

        //Object isSubscribing
        Boolean isSubscribing = jsonProfile.optBoolean("isSubscribing",false);
        // The expiry line is shown only for subscribed users; otherwise it is removed from the
        // layout with GONE.
        if(isSubscribing){

            final String inputSubscribe = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            final String outputSubscribe = "MM/dd/yyyy";
            String expires = jsonProfile.optString("subscribeTo");

            // Reformats the server timestamp (year-month-day, then the time with milliseconds and
            // a literal Z) into month/day/year for display.
            expires = Helper.convertStringDateToStringDateNew(expires,inputSubscribe, outputSubscribe);
            tvSubscribed.setText(getString(R.string.subscribe_to) + expires);
            tvSubscribed.setVisibility(View.VISIBLE);
        }else{
            tvSubscribed.setVisibility(View.GONE);
        }


        edtName.setText(jsonProfile.optString("name"));
        edtPaypalID.setText(jsonProfile.optString("paypalId"));
        edtPhone.setText(jsonProfile.optString("phoneNumber"));
        edtAddress.setText(jsonProfile.optString("address"));

        // Only accounts whose stored TYPE is exactly "LOCAL" keep the password section; any other
        // sign-in type hides it.
        if(!SharedPref.getKey(this, "TYPE").equals("LOCAL")){
            llChangePassword.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when every field passes. Checks run in order (name,
     * PayPal ID, phone, address) and stop at the first failure, so at most one field shows an
     * error.
     */
    private boolean checkUpdateProfile() {

        // Stays false unless the innermost branch is reached, so any failed check returns false.
        boolean valid = false;

        // Values are trimmed for validation. AsyncTaskUpdateProfile sends them trimmed too.
        String sPaypalID = edtPaypalID.getText().toString().trim();
        String sName = edtName.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();
        String sAddress = edtAddress.getText().toString().trim();

        if(sName.length() > 0){
            edtName.setError(null);
            if(Helper.isValidFullName(sName)){
                edtName.setError(null);
                // The PayPal ID is optional, but must be a valid e-mail when given
                if(sPaypalID.length() <= 0 || Helper.isValidEmail(sPaypalID)){
                    edtPaypalID.setError(null);
                    if(sPhone.length() > 0){
                        edtPhone.setError(null);
                        if(Helper.isValidMobile(sPhone)){
                            edtPhone.setError(null);
                            if(sAddress.length() > 0){
                                edtAddress.setError(null);
                                valid = true;

                            }else
                                edtAddress.setError(getString(R.string.element_required));
                        }else
                            edtPhone.setError(getString(R.string.invalid_phone_number));
                    }else
                        edtPhone.setError(getString(R.string.element_required));
                }else {
                    edtPaypalID.setError(getString(R.string.invalid_paypal_id));
                }
            }else
                edtName.setError(getString(R.string.alphabetic_name));
        }else
            edtName.setError(getString(R.string.element_required));

        return valid;
    }

    /**
     * Validates the password form in the same nested way, stopping at the first failure: the old
     * password must be present, the new password must have at least six characters after trimming
     * (length > 5), and the confirmation must have at least six characters and equal the new one.
     * For example, a new password "abc12" has length 5, so it gets the minimum-length error before
     * the confirmation is looked at.
     */
    private boolean checkChangePassword() {

        boolean valid = false;

        String sOldPassword = edtOldPassword.getText().toString().trim();
        String sNewPassword = edtNewPassword.getText().toString().trim();
        String sConfirmPassword = edtConfirmPassword.getText().toString().trim();

        if(sOldPassword.length() > 0){
            edtOldPassword.setError(null);
            if(sNewPassword.length() > 0){
                edtNewPassword.setError(null);
                if(sNewPassword.length() > 5){
                    edtNewPassword.setError(null);
                    if(sConfirmPassword.length() > 0){
                        edtConfirmPassword.setError(null);
                        // The confirmation's own length check runs before the comparison, so a
                        // short confirmation reports the minimum-length message rather than a
                        // mismatch.
                        if(sConfirmPassword.length() > 5){
                            edtConfirmPassword.setError(null);
                            if(sConfirmPassword.equals(sNewPassword)){
                                edtConfirmPassword.setError(null);
                                valid = true;

                            }else
                                edtConfirmPassword.setError(getString(R.string.password_coincide));
                        }else
                            edtConfirmPassword.setError(getString(R.string.password_characters_minimum_confirmation));
                    }else
                        edtConfirmPassword.setError(getString(R.string.element_required));
                }else
                    edtNewPassword.setError(getString(R.string.password_characters_minimum));
            }else
                edtNewPassword.setError(getString(R.string.element_required));
        }else
            edtOldPassword.setError(getString(R.string.element_required));

        return valid;
    }

    /**
     * Also reached from btnBack. It returns RESULT_OK only when some save succeeded during this
     * visit; otherwise it finishes with the default result.
     */
    @Override
    public void onBackPressed() {
        if(isChange)
            setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {

        // Every click but the on-screen back button is gated on connectivity.
        if(v == btnBack || Helper.isConnectingToInternet(this)){
            if(v==btnBack){

                onBackPressed();

            }else if(v==ivFrameAvatar){

                // Opens a gallery picker limited to images; the choice arrives in
                // onActivityResult.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, REQUEST_CODE_AVATAR);

            }else if(v == btnSaveInfo){

                // The task is created only after validation passes. Its field initializers copy
                // the form values at this moment, on the UI thread.
                if(checkUpdateProfile())
                    new AsyncTaskUpdateProfile().execute();

            }else if(v == btnSavePassword){

                if(checkChangePassword())
                    new AsyncTaskChangePassword().execute();

            }
        }else{
            Helper.showToast(this, R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a different request code leaves bmAvatar unchanged.
        if (requestCode == REQUEST_CODE_AVATAR && resultCode == Activity.RESULT_OK) {
            try {

                // Any exception here, such as a stream that cannot be opened, is only logged and
                // keeps the previous bitmap. If decodeStream returns null instead, bmAvatar
                // becomes null, the preview is cleared, and no avatar upload follows the next
                // save.
                Uri imageUri = data.getData();
                InputStream imageStream = getContentResolver().openInputStream(imageUri);
                bmAvatar = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                ivAvatar.setImageBitmap(bmAvatar);

            }catch(Exception e){
                Log.e("REQUEST_CODE_AVATAR", e.toString());
            }
        }
    }


    /**
     * Sends the old and new passwords as a JSON PUT to the change-password endpoint, using the
     * stored TOKEN.
     */
    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskChangePassword extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;
        /**
         * Field initializers run when the task is constructed in onClick, on the UI thread, so
         * doInBackground never touches the EditTexts.
         */
        String sOldPassword = edtOldPassword.getText().toString();
        String sNewPassword = edtNewPassword.getText().toString();

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProfile.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            // Stays null if Webservice.Put throws, because the exception is swallowed;
            // onPostExecute handles that the same way as a timeout.
            JSONObject result = null;

            try {

                JSONObject requestBody = new JSONObject();

                requestBody.put("oldPassword", this.sOldPassword);
                requestBody.put("newPassword", this.sNewPassword);

                //------------------------------
                //  Send PUT to webService
                //------------------------------
                result = Webservice.Put(Constant.changePassword, requestBody.toString(), SharedPref.getKey(UpdateProfile.this, "TOKEN"));

            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                // Any non-null response counts as a change, whatever its content, and its msg
                // field is shown as the toast.
                if (result!=null) {
                    Log.i("AsyncTaskChangePassword", result.toString());

                    isChange = true;
                    Helper.showToastMsg(UpdateProfile.this, result.optString("msg"));

                } else {
                    Log.e("ChangePassword-ERROR", "Acabo el tiempo de espera");
                }
            }catch(Exception e){
                Log.e("ChangePassword-ERROR", e.toString());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskUpdateProfile extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        String sName = edtName.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();
        String sPaypalID = edtPaypalID.getText().toString().trim();
        String sAddress = edtAddress.getText().toString().trim();

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProfile.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            JSONObject result = null;

            try {

                JSONObject requestBody = new JSONObject();

                requestBody.put("name", this.sName);
                requestBody.put("phoneNumber", this.sPhone);
                requestBody.put("paypalId", sPaypalID);
                requestBody.put("address", sAddress);

                Log.i("Data MyProfile", requestBody.toString());

                //------------------------------
                //  Send PUT to webService
                //------------------------------
                result = Webservice.Put(Constant.updateCurrentProfile, requestBody.toString(), SharedPref.getKey(UpdateProfile.this, "TOKEN"));

            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result!=null) {
                    Log.i("AsyncTaskUpdateProfile", result.toString());

                    // The response is taken as the updated profile only when it carries both a
                    // non-empty name and a non-empty email; otherwise its message field is shown.
                    if ((result.optString("name").length() > 0) && (result.optString("email").length() > 0)) {

                        SharedPref.putKey(UpdateProfile.this, "NAME", result.optString("name"));
                        // PICTURE is first set from the profile's avatarUrl; a following avatar
                        // upload overwrites it with the new URL.
                        SharedPref.putKey(UpdateProfile.this, "PICTURE", result.optString("avatarUrl"));
                        tvName.setText(result.optString("name"));

                        isChange = true;
                        // With a pending bitmap, the success toast is left to
                        // AsyncTaskUpdateAvatar, so the user sees one message for the whole save.
                        // The upload task opens its own progress dialog after this one has been
                        // dismissed.
                        if(bmAvatar != null){
                            new AsyncTaskUpdateAvatar().execute();
                        }else{
                            Helper.showToastMsg(UpdateProfile.this,getString(R.string.profile_updated_correctly));
                        }

                    } else {
                        Helper.showToastMsg(UpdateProfile.this, result.optString("message"));
                    }

                } else {
                    Log.e("UpdateProfile-ERROR", "Acabo el tiempo de espera");
                }
            }catch(Exception e){
                Log.e("UpdateProfile-ERROR", e.toString());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskUpdateAvatar extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProfile.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            JSONObject result = null;

            try {

                // File for the avatar in the app's files directory
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File dataDirectory = cw.getFilesDir();
                // The same file name is reused, so each upload overwrites the previous temporary
                // image.
                File imageFile = new File(dataDirectory, "imageAvatar");

                // Create foto for upload
                try
                {
                    OutputStream os = new FileOutputStream(imageFile);
                    // Quality 70 is on the 0 to 100 scale that Bitmap.compress uses for JPEG.
                    bmAvatar.compress(Bitmap.CompressFormat.JPEG, 70, os);
                    os.flush();
                    os.close();
                }
                catch (Exception e)
                {
                    Log.e(getClass().getSimpleName(), "Error escribiendo bitmap", e);
                }

                //------------------------------
                //  Send image to webService
                //------------------------------
                result = Webservice.UploadImage(Constant.uploadUserAvatar, imageFile, SharedPref.getKey(UpdateProfile.this, "TOKEN"));

            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result!=null) {
                    Log.i("AsyncTaskUpdateAvatar", result.toString());

                    // Success is judged by a non-empty url field, which becomes the new cached
                    // PICTURE.
                    if (result.optString("url").length() > 0) {

                        isChange = true;
                        SharedPref.putKey(UpdateProfile.this, "PICTURE", result.optString("url"));
                        Helper.showToastMsg(UpdateProfile.this,getString(R.string.profile_updated_correctly));

                    } else {
                        Helper.showToastMsg(UpdateProfile.this, result.optString("msg"));
                    }

                } else {
                    Log.e("UpdateAvatar-ERROR", "Acabo el tiempo de espera");
                }
            }catch(Exception e){
                Log.e("UpdateAvatar-ERROR", e.toString());
            }
        }
    }
}

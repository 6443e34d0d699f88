/*
 * Drives the account tab: it shows either a sign-in form or an account menu, depending on whether
 * an email is stored in SharedPref. Sign-in can go through email and password, Facebook or Google.
 * Each route posts a payload to the server on an AsyncTask and, once a token comes back, stores
 * the token and user fields in SharedPref. It then runs AsyncTaskGetProfile, which caches the
 * profile as JSON_PROFILE and registers the push device. The fields fb_object, gg_object and
 * sSendEmail must be set before the task that reads them is executed. Logout clears the stored
 * user keys, and the device-delete task then clears TOKEN once the server answers.
 */
package com.garvavia.AVC.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.garvavia.AVC.Activity.ComplainTicket;
import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.MyProfile;
import com.garvavia.AVC.Activity.OrderHistory;
import com.garvavia.AVC.Activity.Register;
import com.garvavia.AVC.Activity.SubscriptionList;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as the click listener for every view it wires up. It also receives connection failures from
 * the Google client, which is registered through enableAutoManage in loginGooglePlus.
 */
public class OtherTabs extends Fragment implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Exactly one of these two panels is visible at a time: llSignIn while no user is stored,
     * llOtherTabs after login. Every login, loadData and Logout path sets both.
     */
    private LinearLayout llOtherTabs, llSignIn;
    private TextView tvName, tvOrderHistory, tvSubscription,
            tvComplainTicket, tvChatWithUs, tvSignOut, tvVersion,
            tvForgotPassword, tvSignUp, tvPrivacyPolicy;
    private ImageView ivAvatar;
    private Button btnBack, btnLogin, btnLoginGoogle;
    private EditText edtEmail, edtPassword;
    private LoginButton btnLoginFacebook;

    private GoogleApiClient mGoogleApiClient;
    private CallbackManager callbackManager;

    /**
     * Request codes passed to startActivityForResult. onActivityResult branches only on the
     * Google, profile and subscription codes; all other results go only to the Facebook
     * callbackManager.
     */
    private int REQUEST_CODE_LOGIN_GOOGLE_PLUS = 0;
    private int REQUEST_CODE_SIGN_UP = 1;
    private int REQUEST_CODE_USER_PROFILE = 2;
    private int REQUEST_CODE_ORDER_HISTORY = 3;
    private int REQUEST_CODE_SUBSCRIPTION = 4;

    /**
     * Request payloads built by the Facebook callback and by handleSignInResult. The matching
     * login task reads the field in doInBackground, so it must be assigned before execute is
     * called.
     */
    private JSONObject fb_object, gg_object;
    private JSONObject jsonSystem;
    /**
     * Stays null until a profile is parsed from the JSON_PROFILE cache or fetched from the server,
     * and is reset to null on logout. onClick uses the null case to fetch the profile instead of
     * opening the order history.
     */
    private JSONObject jsonProfile;

    /**
     * Set by the forgot-password dialog's Send button and read by AsyncTaskForgotPassword on its
     * background thread.
     */
    private String sSendEmail;
    /**
     * Empty until it is read from the cached JSON_SYSTEM or from the AsyncTaskSystemsConfigs
     * response. The chat link in onClick appends it to the URI.
     */
    private String fbMessengerId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_tabs, container, false);

        // Keeps the soft keyboard closed when the tab opens, even though the sign-in form contains
        // text fields.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run first, because loadData, loginFacebook and the click handling all use the view
        // fields it assigns.
        getComponents(view);

        loadData();

        // Creates callbackManager. onActivityResult dereferences it for every result, so it must
        // exist before any activity result arrives.
        loginFacebook();

        // Builds the Google client here so that onStart, which runs after onCreateView, finds it
        // non-null and connects it.
        loginGooglePlus();

        return view;
    }

    private void getComponents(View view) {
        // Looked up in the host activity's layout, not this fragment's view. It is hidden while
        // this tab is shown.
        btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);

        llOtherTabs = (LinearLayout) view.findViewById(R.id.llOtherTabs);
        llSignIn = (LinearLayout) view.findViewById(R.id.llSignIn);

        tvName = (TextView) view.findViewById(R.id.tvName);
        ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);

        tvOrderHistory = (TextView) view.findViewById(R.id.tvOrderHistory);
        tvSubscription = (TextView) view.findViewById(R.id.tvSubscription);
        tvComplainTicket = (TextView) view.findViewById(R.id.tvComplainTicket);
        tvChatWithUs = (TextView) view.findViewById(R.id.tvChatWithUs);
        tvSignOut = (TextView) view.findViewById(R.id.tvSignOut);
        tvVersion = (TextView) view.findViewById(R.id.tvVersion);

        edtEmail = (EditText) view.findViewById(R.id.edtEmail);
        edtPassword = (EditText) view.findViewById(R.id.edtPassword);
        tvForgotPassword = (TextView) view.findViewById(R.id.tvForgotPassword);
        tvPrivacyPolicy = (TextView) view.findViewById(R.id.tvPrivacyPolicy);
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        tvSignUp = (TextView) view.findViewById(R.id.tvSignUp);
        btnLoginGoogle = (Button) view.findViewById(R.id.btnLoginGoogle);
        btnLoginFacebook = (LoginButton) view.findViewById(R.id.btnLoginFacebook);

        // Routes the Facebook login result to this fragment's onActivityResult, where
        // callbackManager passes it on to the callback registered in loginFacebook.
        btnLoginFacebook.setFragment(this);

        btnLogin.setOnClickListener(this);
        tvSignUp.setOnClickListener(this);
        btnLoginGoogle.setOnClickListener(this);

        tvName.setOnClickListener(this);
        tvOrderHistory.setOnClickListener(this);
        tvSubscription.setOnClickListener(this);
        tvComplainTicket.setOnClickListener(this);
        tvChatWithUs.setOnClickListener(this);
        tvSignOut.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);
    }

    /**
     * Chooses which panel to show from the stored EMAIL and sets the version label. It loads
     * system config and profile from their SharedPref caches, and starts a network fetch for each
     * cache that is empty.
     */
    private void loadData() {
        // Show the sign-in form when no user is stored
        if (SharedPref.getKey(getActivity(), "EMAIL").equals("")) {
            llOtherTabs.setVisibility(View.GONE);
            llSignIn.setVisibility(View.VISIBLE);
        } else {
            llOtherTabs.setVisibility(View.VISIBLE);
            llSignIn.setVisibility(View.GONE);

            // Name and picture come from SharedPref. They are written by AsyncTaskGetProfile, so
            // they can be stale until the next profile fetch.
            tvName.setText(SharedPref.getKey(getActivity(), "NAME"));
            String urlImage = SharedPref.getKey(getActivity(), "PICTURE");
            if (!urlImage.equals("")) {
                // The avatar is loaded only for a non-empty URL, so an account without a picture
                // keeps the layout's default image.
                Glide.with(this).load(urlImage).into(ivAvatar);
            }

        }

        // If the package lookup throws, versionName stays empty and the label shows only the
        // version prefix.
        String versionName = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Log.e("Get Version", e.toString());
        }
        tvVersion.setText(getString(R.string.version) + versionName);

        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // When the cache holds JSON, no request is made. A cache that fails to parse is ignored
        // and is not refetched, and fbMessengerId keeps its previous value.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);

                fbMessengerId = jsonSystem.optString("fbMessengerId");
            } catch (Exception e) {
            }
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }


        // Load the cached profile
        String profile = SharedPref.getKey(getActivity(), "JSON_PROFILE");
        if (profile.length() > 0) {
            try {
                jsonProfile = new JSONObject(profile);
                // The subscription label is derived here the same way as in
                // AsyncTaskGetProfile.onPostExecute, so a change to one should be mirrored in the
                // other.
                Boolean isSubscribing = jsonProfile.optBoolean("isSubscribing", false);

                if (isSubscribing) {
                    try {
                        String expiryDay = jsonProfile.optString("subscribeTo");
                        Date expiry = Helper.convertStringToDate(expiryDay, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        Date now = new Date();
                        // Whole days left, truncated by integer division over 86,400,000 ms.
                        // Example: an expiry 36 hours ahead gives 129,600,000 / 86,400,000 = 1
                        // day. An expiry 20 hours ahead gives 0 and falls to the plain label. A
                        // past expiry is negative and also shows the plain label.
                        long days = (expiry.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);
                        if (days > 0) {
                            tvSubscription.setText(getString(R.string.end_subscription) + days + getString(R.string.day_S));
                        } else {
                            tvSubscription.setText(getString(R.string.subscriptions));
                        }
                    } catch (Exception e) {
                        tvSubscription.setText(getString(R.string.subscriptions));
                        Log.e("tvSubscription", e.toString());
                    }
                } else {
                    tvSubscription.setText(getString(R.string.subscriptions));
                }
            } catch (Exception e) {
            }
        } else {
            // The profile is fetched only when a token exists, because the request is authorized
            // with TOKEN. A signed-out user with no cache triggers no request.
            if (SharedPref.getKey(getActivity(), "TOKEN").length() > 0) {
                new AsyncTaskGetProfile().execute();
            }
        }

    }

    /**
     * Every click, including ones that only open a local screen, is refused with a network toast
     * while there is no connection.
     */
    @Override
    public void onClick(View v) {
        if (Helper.isConnectingToInternet(getActivity())) {
            Intent intent;
            if (v == btnLogin) {
                // checkLoginLocal marks field errors itself. The login task is started only when
                // both the email and the password pass.
                if (checkLoginLocal()) {
                    new AsyncTaskLoginLocal().execute();
                }
            } else if (v == tvSignUp) {
                intent = new Intent();
                intent.setClass(getActivity(), Register.class);
                startActivityForResult(intent, REQUEST_CODE_SIGN_UP);
            } else if (v == btnLoginGoogle) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, REQUEST_CODE_LOGIN_GOOGLE_PLUS);
            } else if (v == tvName) {
                intent = new Intent();
                intent.setClass(getActivity(), MyProfile.class);
                startActivityForResult(intent, REQUEST_CODE_USER_PROFILE);
            } else if (v == tvOrderHistory && jsonProfile == null) {
                new AsyncTaskGetProfile().execute();
            } else if (v == tvOrderHistory) {
                intent = new Intent();
                // The order-history screen receives the whole cached profile as a JSON string
                // extra.
                intent.putExtra("jsonProfile", jsonProfile.toString());
                intent.setClass(getActivity(), OrderHistory.class);
                startActivityForResult(intent, REQUEST_CODE_ORDER_HISTORY);
            } else if (v == tvSubscription) {
                intent = new Intent();
                intent.setClass(getActivity(), SubscriptionList.class);
                startActivityForResult(intent, REQUEST_CODE_SUBSCRIPTION);
            } else if (v == tvComplainTicket) {
                intent = new Intent();
                intent.setClass(getActivity(),
                        ComplainTicket.class);
                startActivity(intent);
            } else if (v == tvChatWithUs) {
                // If starting the view intent throws, for example when no app can handle the URI,
                // the failure is shown as a toast.
                try {
                    Uri uri = Uri.parse("http://m.me/" + fbMessengerId);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.open_messenger_failed), Toast.LENGTH_SHORT).show();
                }
            } else if (v == tvForgotPassword) {
                // Opens the recovery dialog. The dialog's Send button starts
                // AsyncTaskForgotPassword.
                ForgotPasswordDialog(getActivity());
            } else if (v == tvPrivacyPolicy) {
                Uri uri = Uri.parse("https://sites.google.com/site/example-terms/");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            } else if (v == tvSignOut) {
                Logout();
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to the Facebook callbackManager first, whatever its request
        // code, so the Facebook login button's result reaches its registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN_GOOGLE_PLUS) {
            // Unpacks the Google sign-in outcome. handleSignInResult continues only when it
            // reports success.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == REQUEST_CODE_USER_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                new AsyncTaskGetProfile().execute();
            } else if (resultCode == 1) {
                Logout();
            }
        } else if (requestCode == REQUEST_CODE_SUBSCRIPTION) {
            // Refresh the subscription state
            new AsyncTaskGetProfile().execute();
        }
    }

    /**
     * Signs out of only one provider: Facebook when it holds a current access token, otherwise
     * Google when its client is connected. It then clears the user keys and switches to the
     * sign-in panel. TOKEN is left in place because AsyncTaskDeleteDevice sends it as
     * authorization, and that task clears it once a response arrives.
     */
    private void Logout() {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.logOut();
        } else if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        }
        SharedPref.putKey(getActivity(), "EMAIL", "");
        SharedPref.putKey(getActivity(), "EXPIRED_AT", "");
        SharedPref.putKey(getActivity(), "PASSWORD", "");
        SharedPref.putKey(getActivity(), "NAME", "");
        SharedPref.putKey(getActivity(), "PHONE", "");
        SharedPref.putKey(getActivity(), "PICTURE", "");
        SharedPref.putKey(getActivity(), "TYPE", "");
        // JSON_SYSTEM and FIRE_BASE_ID are not cleared, so system config and the push id survive
        // logout.
        SharedPref.putKey(getActivity(), "JSON_PROFILE", "");
        // Resetting this makes a later order-history tap fetch a fresh profile instead of reusing
        // the previous user's.
        jsonProfile = null;
        edtEmail.setText("");
        edtPassword.setText("");
        llOtherTabs.setVisibility(View.GONE);
        llSignIn.setVisibility(View.VISIBLE);
        // Casts the host to MainActivity, so this fragment must be hosted by that activity.
        logoutMainActivity();
        // Unregister the device and clear the token
        new AsyncTaskDeleteDevice().execute();
    }

    /**
     * Validates the sign-in form and returns true only if both fields pass. Both fields are
     * checked even after the first fails, so both error marks appear at once.
     */
    private boolean checkLoginLocal() {
        boolean flag = true;
        String sEmail = edtEmail.getText().toString().trim();
        String sPassword = edtPassword.getText().toString().trim();

        if (!Helper.isValidEmail(sEmail)) {
            edtEmail.setError(getString(R.string.not_valid_email));
            flag = false;
        } else {
            edtEmail.setError(null);
        }

        // The password is trimmed only for this check, so a password of spaces counts as empty.
        // AsyncTaskLoginLocal sends the untrimmed text.
        if (sPassword.length() <= 0) {
            edtPassword.setError(getString(R.string.element_required));
            flag = false;
        } else {
            edtPassword.setError(null);

        }
        return flag;
    }

    /**
     * Registers the Facebook login callback. On success it requests the user's Graph profile,
     * builds fb_object and starts AsyncTaskLoginFaceBook.
     */
    private void loginFacebook() {
        callbackManager = CallbackManager.Factory.create();

        btnLoginFacebook.setReadPermissions("public_profile email");

        btnLoginFacebook.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Graph request runs only while a current access token exists, and it
                        // is authorized with that same token.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object,
                                                                GraphResponse response) {
                                            Log.d("LoginResult",
                                                    object.toString());

                                            try {
                                                JSONObject obj = new JSONObject();

                                                // getString throws JSONException when a field is
                                                // absent, for example an account that shares no
                                                // email. The catch below then logs it, and no server
                                                // login is started.
                                                String fb_id = object.getString("id");
                                                // The avatar URL is built from the account id rather
                                                // than taken from the returned picture field.
                                                URL fb_profile_image = new URL(
                                                        "https://graph.facebook.com/"
                                                                + fb_id
                                                                + "/picture?type=large");
                                                String profile_img = fb_profile_image
                                                        .toString();

                                                obj.put("id", fb_id);
                                                obj.put("accessToken",
                                                        AccessToken.getCurrentAccessToken().getToken());
                                                obj.put("deviceType", "android");
                                                obj.put("password", "");
                                                obj.put("picture", profile_img);
                                                obj.put("name",
                                                        object.getString("name"));

                                                fb_object = new JSONObject();
                                                fb_object.put("name",
                                                        object.getString("name"));
                                                fb_object.put("phoneNumber", "");
                                                fb_object
                                                        .put("email",
                                                                object.getString("email"));
                                                fb_object.put("provider", "facebook");
                                                // The provider sub-object is nested as a serialized
                                                // string, not as a JSON object, so the server
                                                // receives it as text inside fb_object.
                                                fb_object.put("facebook", obj.toString());

                                                Log.d("fb_object", "provider: facebook, email: "
                                                        + fb_object.optString("email"));
                                                // Log in on the server with the Facebook account
                                                new AsyncTaskLoginFaceBook().execute();
                                            } catch (Exception err) {
                                                Log.e("LoginResult - error",
                                                        err.toString());
                                            }

                                        }
                                    });

                            // The fields parameter limits the Graph response to the listed fields.
                            // id, name and email are the ones read in the callback.
                            Bundle parameters = new Bundle();
                            parameters
                                    .putString("fields",
                                            "id,name,link,email,picture");
                            request.setParameters(parameters);
                            request.executeAsync();

                        }
                    }

                    @Override
                    public void onCancel() {
                        Helper.showToastMsg(getActivity(),
                                getString(R.string.canceled_login_facebook));
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Helper.showToastMsg(getActivity(),
                                getString(R.string.login_facebook_error));

                    }
                });
    }

    /**
     * Asks Google Sign-In for the email, which handleSignInResult reads. enableAutoManage binds
     * the client to the host activity and reports connection failures to onConnectionFailed.
     */
    private void loginGooglePlus() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Failures are only logged. A later Google sign-in tap still builds the sign-in intent
        // from this client.
        Log.d("ConnectionFailed", connectionResult.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects on every start. The client is null only if onCreateView has not run.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            Log.e("OtherTabs-onStart", "mGoogleApiClient.connect()");
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        // stopAutoManage releases the activity registration taken by enableAutoManage before
        // disconnecting. This happens only when the client is connected at stop time.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
            Log.e("OtherTabs-onStop", "mGoogleApiClient.disconnect()");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Turns a successful Google sign-in into gg_object and starts AsyncTaskLoginGooglePlus.
     * Unsuccessful results, including a cancelled chooser, are only logged.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("HandleSignInResult", result.isSuccess() + "");
        if (result.isSuccess()) {
            try {
                GoogleSignInAccount acct = result.getSignInAccount();

                // Null account fields are replaced with empty strings, so the payload always
                // carries string values.
                String id = "";
                String name = "";
                String photoUrl = "";
                String email = "";

                if (acct.getId() != null) {
                    id = acct.getId();
                }
                if (acct.getDisplayName() != null) {
                    name = acct.getDisplayName();
                }
                if (acct.getPhotoUrl() != null) {
                    photoUrl = acct.getPhotoUrl().toString();
                }
                if (acct.getEmail() != null) {
                    email = acct.getEmail();
                }

                Log.d("GoogleSignInAccount", "Name: " + name + ", email: "
                        + email + ", Image: " + photoUrl);

                JSONObject obj = new JSONObject();
                obj.put("id", id);
                // JSONObject.put with a null value removes the key, so accessToken is present only
                // when the account carries an ID token.
                obj.put("accessToken", acct.getIdToken());
                obj.put("deviceType", "android");
                obj.put("password", "");
                obj.put("picture", photoUrl);
                obj.put("name", name);

                gg_object = new JSONObject();
                gg_object.put("name", name);
                gg_object.put("phoneNumber", "");
                gg_object.put("email", email);
                gg_object.put("provider", "google");
                gg_object.put("google", obj.toString());
                Log.d("gg_object", "provider: google, email: " + gg_object.optString("email"));

                // gg_object is assigned above, before execute, because the task reads the field in
                // doInBackground.
                new AsyncTaskLoginGooglePlus().execute();
            } catch (Exception e) {
                Log.e("HandleSignInResult", e.toString());
            }
        }
    }

    /**
     * Builds the password-recovery dialog. Its local btnBack and edtEmail shadow the fragment
     * fields of the same names, so the listener reads the dialog's own email field, not the
     * sign-in form.
     */
    private void ForgotPasswordDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The animation is set on the window attributes before setContentView and show, so it
        // applies when the dialog appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_forgot_password);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.recover_password));
        final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtEmail);
        // Cleared on every open, so a previous dialog's address is not sent again.
        sSendEmail = "";

        View.OnClickListener event = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSend) {
                    // The address is stored in the shared field because AsyncTaskForgotPassword
                    // reads it from there. The dialog stays open while the request runs.
                    sSendEmail = edtEmail.getText().toString();
                    if (sSendEmail.length() > 0 && Helper.isValidEmail(sSendEmail)) {
                        new AsyncTaskForgotPassword().execute();
                    } else {
                        Helper.showToastMsg(context, getString(R.string.not_valid_email));
                    }
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnSend.setOnClickListener(event);
        btnBack.setOnClickListener(event);

        dialog.setOnCancelListener(eventCancel);

        dialog.show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    // Called after the user logs in
    public void loadGroupActivity() {
        ((MainActivity) getActivity()).reloadGroup();
    }

    // Called when the user logs out
    public void logoutMainActivity() {
        ((MainActivity) getActivity()).logout();
    }

    /**
     * Posts fb_object to the social login endpoint. On a token response it stores the session in
     * SharedPref, switches panels, fetches the profile and tells MainActivity to reload.
     */
    public class AsyncTaskLoginFaceBook extends
            AsyncTask<String, Void, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable, so the user can dismiss it while the request is still
            // running.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                // No token is sent, because the user is not logged in yet. Any exception leaves
                // object null, which onPostExecute handles in its null branch.
                object = Webservice.Post(Constant.loginSocial, fb_object.toString());
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("AsyncTaskLoginFaceBook", "expiredAt: " + result.optString("expiredAt"));
                    // A login counts as successful only when both token and expiredAt are
                    // non-empty. Any other response shows the server's message field as a toast.
                    if (result.optString("token").length() > 0
                            && result.optString("expiredAt").length() > 0) {
                        SharedPref.putKey(getActivity(), "TOKEN", result.optString("token"));
                        SharedPref.putKey(getActivity(), "EXPIRED_AT", result.optString("expiredAt"));
                        SharedPref.putKey(getActivity(), "EMAIL", fb_object.optString("email"));
                        // PICTURE is not written here. AsyncTaskGetProfile stores it from the
                        // server profile.
                        SharedPref.putKey(getActivity(), "PASSWORD", "");
                        SharedPref.putKey(getActivity(), "NAME", fb_object.optString("name"));
                        SharedPref.putKey(getActivity(), "PHONE", fb_object.optString("phoneNumber"));
                        SharedPref.putKey(getActivity(), "TYPE", "FACEBOOK");

                        llOtherTabs.setVisibility(View.VISIBLE);
                        llSignIn.setVisibility(View.GONE);

                        // Both calls come after TOKEN is stored, because AsyncTaskGetProfile reads
                        // TOKEN from SharedPref in its background step.
                        new AsyncTaskGetProfile().execute();
                        loadGroupActivity();
                    } else {
                        Helper.showToastMsg(getActivity(), result.optString("message"));
                    }
                } else {
                    Log.e("LoginFaceBook-ERROR",
                            "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("LoginFaceBook-ERROR", e.toString());
            }
        }
    }

    /**
     * Same flow as AsyncTaskLoginFaceBook, but with gg_object and type GOOGLE. A response without
     * a token reopens the Google chooser instead of showing the server message.
     */
    public class AsyncTaskLoginGooglePlus extends
            AsyncTask<String, Void, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                object = Webservice.Post(Constant.loginSocial, gg_object.toString());
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("TaskLoginGooglePlus", "expiredAt: " + result.optString("expiredAt"));

                    if (result.optString("token").length() > 0 &&
                            result.optString("expiredAt").length() > 0) {
                        SharedPref.putKey(getActivity(), "TOKEN", result.optString("token"));
                        SharedPref.putKey(getActivity(), "EXPIRED_AT", result.optString("expiredAt"));
                        SharedPref.putKey(getActivity(), "EMAIL", gg_object.optString("email"));
                        SharedPref.putKey(getActivity(), "PASSWORD", "");
                        SharedPref.putKey(getActivity(), "NAME", gg_object.optString("name"));
                        SharedPref.putKey(getActivity(), "PHONE", gg_object.optString("phoneNumber"));
                        SharedPref.putKey(getActivity(), "TYPE", "GOOGLE");

                        llOtherTabs.setVisibility(View.VISIBLE);
                        llSignIn.setVisibility(View.GONE);

                        new AsyncTaskGetProfile().execute();
                        loadGroupActivity();
                    } else {
                        // Server login failed, restart the Google sign-in
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        // The new result comes back through onActivityResult and
                        // handleSignInResult. Each rejection reopens the chooser until the server
                        // accepts or the user cancels, and a cancelled chooser ends the flow.
                        startActivityForResult(signInIntent, REQUEST_CODE_LOGIN_GOOGLE_PLUS);
                    }
                } else {
                    Log.e("LoginGooglePlus-ERROR",
                            "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("LoginGooglePlus-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches system configuration with whatever TOKEN is stored, which may be empty before login.
     * Any non-null response is cached as JSON_SYSTEM without checking its content, so later
     * loadData calls skip this request.
     */
    public class AsyncTaskSystemsConfigs extends
            AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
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
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("SystemsConfigs", result.toString());
                    jsonSystem = result;
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", result.toString());
                    // Updates the chat link immediately, so the current screen does not need a
                    // reload to use the new id.
                    fbMessengerId = result.optString("fbMessengerId");
                } else {
                    Log.e("SystemsConfigs-ERROR",
                            "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    /**
     * Sends sSendEmail to the password-recovery endpoint. Only an exact success message maps to
     * the localized confirmation, and any other msg value is shown as returned.
     */
    public class AsyncTaskForgotPassword extends
            AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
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
            JSONObject object = null;
            try {
                JSONObject jObjParams = new JSONObject();
                jObjParams.put("email", sSendEmail);
                // The stored TOKEN is sent even though recovery is reached from the signed-out
                // form, where it may be empty.
                object = Webservice.Post(Constant.forgotPassword, jObjParams.toString(),
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("ForgotPassword", result.toString());
                    if (result.optString("msg").equals("Email sent!")) {
                        Helper.showToastMsg(getActivity(), getString(R.string.change_email_password));
                    } else {
                        Helper.showToastMsg(getActivity(), result.optString("msg"));
                    }
                } else {
                    Log.e("ForgotPassword-ERROR",
                            "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("ForgotPassword-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the current profile with TOKEN. It is accepted only when name and email are both
     * non-empty, and then it refreshes jsonProfile, its cache, the stored name, picture and phone,
     * and the header views. Every login path and every profile or subscription return ends here,
     * so device registration follows each of them.
     */
    public class AsyncTaskGetProfile extends
            AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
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
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.getCurrentProfile, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("AsyncTaskGetProfile", result.toString());
                    // Store the profile loaded after login
                    if (result.optString("name").length() > 0 && result.optString("email").length() > 0) {
                        jsonProfile = result;
                        SharedPref.putKey(getActivity(), "JSON_PROFILE", result.toString());

                        SharedPref.putKey(getActivity(), "NAME", result.optString("name"));
                        SharedPref.putKey(getActivity(), "PICTURE", result.optString("avatarUrl"));
                        SharedPref.putKey(getActivity(), "PHONE", result.optString("phoneNumber"));

                        tvName.setText(result.optString("name"));
                        // Read back from the key just written. An empty avatarUrl skips loading
                        // and leaves the previous image in place.
                        String urlImage = SharedPref.getKey(getActivity(), "PICTURE");
                        if (!urlImage.equals("")) {
                            // Uses the activity as the Glide context here, while loadData uses the
                            // fragment.
                            Glide.with(getActivity()).load(urlImage).into(ivAvatar);
                        }

                        Boolean isSubscribing = result.optBoolean("isSubscribing", false);
                        if (isSubscribing) {
                            try {
                                String expiryDay = result.optString("subscribeTo");
                                Date expiry = Helper.convertStringToDate(expiryDay,
                                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                Date now = new Date();
                                // Same truncated whole-day count as in loadData: 36 hours left
                                // gives 1, and 20 hours left gives 0, which shows the plain label.
                                long days = (expiry.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);
                                if (days > 0) {
                                    tvSubscription.setText(getString(R.string.end_subscription) + days + getString(R.string.day_S));
                                } else {
                                    tvSubscription.setText(getString(R.string.subscriptions));
                                }

                            } catch (Exception e) {
                                tvSubscription.setText(getString(R.string.subscriptions));
                                Log.e("tvSubscription", e.toString());
                            }
                        } else {
                            tvSubscription.setText(getString(R.string.subscriptions));
                        }

                        // Register the Firebase device token
                        String firebaseID = SharedPref.getKey(getActivity(), "FIRE_BASE_ID");
                        if (firebaseID.length() > 0) {
                            // The device is registered only when a push id has been stored under
                            // FIRE_BASE_ID.
                            new AsyncTaskAddDevice().execute();
                        }
                    } else {
                        // A response missing name or email is only logged, and the previous
                        // jsonProfile and cache stay as they were.
                        Log.e("GetProfile-ERROR",
                                "Acabo el tiempo de espera");
                    }
                } else {
                    Log.e("GetProfile-ERROR",
                            "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * Registers the stored push id for the logged-in account, authorized with TOKEN. It re-reads
     * FIRE_BASE_ID on the background thread instead of taking it from the caller.
     */
    public class AsyncTaskAddDevice extends
            AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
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
            JSONObject object = null;
            try {
                String firebaseID = SharedPref.getKey(getActivity(), "FIRE_BASE_ID");
                JSONObject jObjParams = new JSONObject();
                jObjParams.put("type", "android");
                jObjParams.put("deviceToken", firebaseID);
                object = Webservice.Post(Constant.addDevice, jObjParams.toString(),
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {
                    // The response is only logged. Nothing is stored and nothing is retried on
                    // failure.
                    Log.i("Add Device", result.toString());
                } else {
                    Log.e("Add Device-ERROR",
                            "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("Add Device - ERROR", e.toString());
            }
        }
    }

    /**
     * Unregisters the device through a DELETE request authorized with the still-stored TOKEN. It
     * clears TOKEN only after a non-null response, so a failed request leaves the token stored.
     */
    public class AsyncTaskDeleteDevice extends
            AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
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
            JSONObject object = null;
            try {
                JSONObject jObjParams = new JSONObject();
                // The body carries an empty token field. The server identifies the session through
                // the authorization token passed separately.
                jObjParams.put("token", "");
                object = Webservice.Delete(Constant.deleteDevice, jObjParams.toString(),
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("Delete Device", result.toString());
                    // Clear the token
                    SharedPref.putKey(getActivity(), "TOKEN", "");
                } else {
                    Log.e("Delete Device-ERROR",
                            "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("Delete Device - ERROR", e.toString());
            }
        }
    }

    /**
     * Logs in with email and password. The field initializers run when the task is constructed on
     * the UI thread, so the inputs are captured before the background step. The email is trimmed,
     * but the password is sent exactly as typed.
     */
    public class AsyncTaskLoginLocal extends
            AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        private String sEmail = edtEmail.getText().toString().trim();
        private String sPassword = edtPassword.getText().toString();

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            JSONObject object = null;
            try {
                JSONObject params = new JSONObject();
                params.put("email", sEmail);
                params.put("password", sPassword);
                Log.i("params", "email: " + sEmail);

                // No token is sent, because the user is not logged in yet. Any exception yields
                // null, which onPostExecute reports as an invalid user or password.
                object = Webservice.Post(Constant.loginLocal, params.toString());
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            // Unlike the other tasks, there is no try block here. A null result, which also covers
            // network exceptions, shows the invalid-credentials toast.
            if (result != null) {
                Log.i("AsyncTaskLoginLocal", "expiredAt: " + result.optString("expiredAt"));

                if (result.optString("token").length() > 0
                        && result.optString("expiredAt").length() > 0) {
                    SharedPref.putKey(getActivity(), "TOKEN", result.optString("token"));
                    SharedPref.putKey(getActivity(), "EXPIRED_AT", result.optString("expiredAt"));
                    // The typed email becomes the stored EMAIL that loadData checks. NAME and
                    // PICTURE stay unset until AsyncTaskGetProfile fills them.
                    SharedPref.putKey(getActivity(), "EMAIL", sEmail);
                    SharedPref.putKey(getActivity(), "PASSWORD", "");
                    SharedPref.putKey(getActivity(), "TYPE", "LOCAL");

                    llOtherTabs.setVisibility(View.VISIBLE);
                    llSignIn.setVisibility(View.GONE);

                    // The profile fetch starts after TOKEN is stored, because it reads TOKEN from
                    // SharedPref for authorization.
                    new AsyncTaskGetProfile().execute();
                    loadGroupActivity();
                } else {
                    Helper.showToastMsg(getActivity(), result.optString("message"));
                }

            } else {
                Helper.showToastMsg(getActivity(), getString(R.string.invalid_user_password));
            }
        }
    }
}

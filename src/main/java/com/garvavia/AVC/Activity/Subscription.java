/*
 * Lists purchasable packages of one type and starts a PayPal payment for the one the user taps.
 * onCreate reads the intent extras, binds the views, then calls loadData. loadData takes the
 * system config and the profile from the SharedPref cache, or fetches them when they are not
 * cached. Once the config and its currency symbol are known, the package list is fetched and shown
 * through AdapterListPackages. Tapping a row stores that row's _id in packageId and posts a
 * subscription request, but only if the profile has a paypalId; the returned paymentLink opens in
 * a WebView dialog. The fields jsonProfile, currency, packageId and paypalError are shared between
 * these callbacks, which run on the UI thread; only doInBackground runs off it.
 */
package com.garvavia.AVC.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subscription extends AppCompatActivity implements View.OnClickListener {

    private TextView tvTitle;
    private ListView lvData;
    private Button btnBack;

    private Dialog dialogPayPal;
    private WebView wvPaypal;
    private JSONObject jsonSystem, jsonProfile;
    /**
     * Appended as-is to the package list URL; getIntentData overwrites this default with the
     * PackageType extra.
     */
    private String packageType = "subscription";
    /**
     * When non-empty, it switches the screen title and is added to the subscription request body.
     */
    private String productId = "";
    /**
     * Prefixed to every amount in the list; replaced by currencySymbol from the system config
     * before the list is fetched.
     */
    private String currency = "$";
    /**
     * Written by a row click just before AsyncTaskCreateSubscription runs, and read in its
     * doInBackground.
     */
    private String packageId = "";
    /**
     * Decides whether cancelling the payment dialog also finishes this activity; reset to false
     * each time the dialog opens.
     */
    private boolean paypalError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_subscription);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Order matters: loadData reads productId, set by getIntentData, and writes tvTitle, bound
        // by getComponents.
        getIntentData();
        getComponents();
        loadData();
    }

    private void getComponents() {

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.subscriptions));
        lvData = (ListView) findViewById(R.id.lvData);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        packageType = intent.getStringExtra("PackageType");
        productId = intent.getStringExtra("ProductID");
    }

    private void loadData() {
        if (productId.length() > 0) {
            tvTitle.setText(getString(R.string.distinguished_products));
        }
        String jsonStrSystem = SharedPref.getKey(this, "JSON_SYSTEM");
        // With a cached config the list is fetched at once; otherwise AsyncTaskSystemsConfigs
        // fetches and caches the config, then starts the list itself. Either way the list only
        // loads after currency is set. A cached string that fails to parse is swallowed, and no
        // list is loaded.
        if (jsonStrSystem.length() > 0) {
            try {
                JSONObject obj = new JSONObject(jsonStrSystem);
                jsonSystem = obj;
                currency = obj.optString("currencySymbol");
                AsyncTaskGetListPackages asyncTaskGetListPackages = new AsyncTaskGetListPackages();
                asyncTaskGetListPackages.execute();
            } catch (Exception e) {
            }
        } else {
            AsyncTaskSystemsConfigs asyncTask = new AsyncTaskSystemsConfigs();
            asyncTask.execute();
        }

        String jsonStrProfile = SharedPref.getKey(this, "JSON_PROFILE");
        // The profile is fetched only when a TOKEN is stored; without one, jsonProfile stays
        // unset.
        if (jsonStrProfile.length() > 0) {
            try {
                JSONObject obj = new JSONObject(jsonStrProfile);
                jsonProfile = obj;
            } catch (Exception e) {
            }
        } else {
            String token = SharedPref.getKey(this, "TOKEN");
            if (token.length() > 0) {
                AsyncTaskGetProfile asyncTaskGetProfile = new AsyncTaskGetProfile();
                asyncTaskGetProfile.execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after the default back handling, so the activity is closed even when it is
        // not the task root.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            onBackPressed();
        }
        // The network check runs for every click, including the back button.
        if (!Helper.isConnectingToInternet(this)) {
            Helper.showToast(this, R.string.check_network);
        }
    }

    /**
     * Fetches the system config with the stored token; on success it caches the config and chains
     * into the package list request.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Subscription.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            // Dismisses the progress bar so a cancelled request does not leave it on screen.
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            // Stays null when the request throws; onPostExecute treats null as a timeout and only
            // logs it.
            JSONObject response = null;
            try {
                String token = SharedPref.getKey(Subscription.this, "TOKEN");
                response = Webservice.Get(Constant.systemsConfigs, token);
            } catch (Exception e) {
            }
            return response;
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
                    // Caching under JSON_SYSTEM lets the next opening of this screen skip this
                    // request and go straight to the package list.
                    SharedPref.putKey(Subscription.this, "JSON_SYSTEM", result.toString());
                    currency = result.optString("currencySymbol");
                    AsyncTaskGetListPackages asyncTaskGetListPackages = new AsyncTaskGetListPackages();
                    asyncTaskGetListPackages.execute();
                } else {
                    Log.e("SystemsConfigs-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the current user's profile, which row clicks later check for a paypalId.
     */
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Subscription.this);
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
            JSONObject response = null;
            try {
                String token = SharedPref.getKey(Subscription.this, "TOKEN");
                response = Webservice.Get(Constant.getCurrentProfile, token);
            } catch (Exception e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("AsyncTaskGetProfile", result.toString());
                    String name = result.optString("name");
                    String email = result.optString("email");
                    // The response is kept only when both name and email are non-empty; otherwise
                    // it is treated as an error and its message field is shown.
                    if (name.length() > 0 && email.length() > 0) {
                        jsonProfile = result;
                        SharedPref.putKey(Subscription.this, "JSON_PROFILE", result.toString());
                    } else {
                        Helper.showToastMsg(Subscription.this, result.optString("message"));
                    }
                } else {
                    Log.e("GetProfile-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    public class AsyncTaskGetListPackages extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Subscription.this);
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
            JSONObject response = null;
            try {
                // The type is concatenated directly: with the default packageType this requests
                // Constant.getListPackages followed by "subscription".
                String sURL = Constant.getListPackages + packageType;
                Log.i("sURL-Packages", sURL);
                String token = SharedPref.getKey(Subscription.this, "TOKEN");
                response = Webservice.Get(sURL, token);
            } catch (Exception e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("GetListPackages", result.toString());
                    // getJSONArray throws when "items" is missing; the catch below logs it and the
                    // list stays empty.
                    AdapterListPackages adapterListPackages = new AdapterListPackages(Subscription.this, result.getJSONArray("items"));
                    lvData.setAdapter(adapterListPackages);
                } else {
                    Log.e("GetListPackages-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("GetListPackages-ERROR", e.toString());
            }
        }
    }

    /**
     * Binds each JSON object of the items array to one row, and handles a tap on that row by
     * starting a subscription.
     */
    public class AdapterListPackages extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterListPackages(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
        }

        @Override
        public int getCount() {
            return dataSet.length();
        }

        @Override
        public Object getItem(int i) {
            // Rows read dataSet by index in getView, so getItem and getItemId are not used to
            // supply data.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int index, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call; the recycled view passed in is ignored.
            view = LayoutInflater.from(context).inflate(R.layout.item_subscription, viewGroup, false);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);

            String name = dataSet.optJSONObject(index).optString("name");
            String amount = dataSet.optJSONObject(index).optString("amount");
            String expiryDay = dataSet.optJSONObject(index).optString("expiryDay");
            String desc = dataSet.optJSONObject(index).optString("description");

            tvName.setText(name);
            // For example, currency "$", amount "10" and expiryDay "30" give "$10", the each
            // string, "30" and the day_S string joined with no added spaces.
            tvAmount.setText(currency + amount + getString(R.string.each) + expiryDay + getString(R.string.day_S));
            tvDescription.setText(desc);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // jsonProfile is read at tap time, so a profile fetched after the list was
                    // shown is still used.
                    String paypalId = jsonProfile.optString("paypalId");
                    if (paypalId.length() > 0) {
                        // The row's index is captured as final, so the tap uses the package of the
                        // row that was tapped.
                        packageId = dataSet.optJSONObject(index).optString("_id");
                        AsyncTaskCreateSubscription task = new AsyncTaskCreateSubscription();
                        task.execute();
                    } else {
                        Helper.showToastMsg(Subscription.this, getString(R.string.update_paypal_id));
                    }
                }
            });
            return view;
        }
    }

    public class AsyncTaskCreateSubscription extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Subscription.this);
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
            JSONObject response = null;
            try {
                // The body looks like {"paymentMethod":"paypal","packageId":"<row _id>"}, plus
                // "productId" only when one was passed in.
                JSONObject object = new JSONObject();
                object.put("paymentMethod", "paypal");
                object.put("packageId", packageId);
                if (productId.length() > 0) {
                    object.put("productId", productId);
                }

                String token = SharedPref.getKey(Subscription.this, "TOKEN");
                response = Webservice.Post(Constant.createSubscription, object.toString(), token);
            } catch (Exception e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {
                    Log.i("CreateSubscription", result.toString());
                    // optString returns an empty string when paymentLink is absent, and the dialog
                    // still opens with that value.
                    String sURL = result.optString("paymentLink");
                    PaypalDialog(Subscription.this, sURL);
                } else {
                    Log.e("CreateSubscription-ER", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("CreateSubscription-ER", e.toString());
            }
        }
    }

    /**
     * Opens a cancelable dialog whose WebView loads the payment page. How the dialog is cancelled
     * decides whether the activity closes.
     */
    private void PaypalDialog(Context context, String paymentLink) {
        // Reset here so a cancel on an earlier payment does not stop this one from finishing the
        // activity.
        paypalError = false;
        dialogPayPal = new Dialog(context, R.style.CustomDialog);
        dialogPayPal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogPayPal.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialogPayPal.setContentView(R.layout.dialog_paypal);
        dialogPayPal.setCancelable(true);

        Button btnBack = (Button) dialogPayPal.findViewById(R.id.btnBack);
        // The dialog's own back button is hidden; it closes only through the back key or a result
        // page.
        btnBack.setVisibility(View.GONE);
        TextView tvTitle = (TextView) dialogPayPal.findViewById(R.id.tvTitle);
        tvTitle.setText("Pago de PayPal");

        wvPaypal = (WebView) dialogPayPal.findViewById(R.id.wvPaypal);
        wvPaypal.setVisibility(View.VISIBLE);
        wvPaypal.getSettings().setJavaScriptEnabled(true);
        wvPaypal.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow redirects itself, so onPageFinished sees
                // each page the payment flow reaches.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("WebView-URL", url);
                // The result is detected by substring in the finished URL. "success" cancels the
                // dialog with paypalError still false, so onCancel finishes the activity. "cancel"
                // sets paypalError first, so the activity stays open for another choice.
                if (url.contains("success")) {
                    Helper.showToastMsg(Subscription.this, getString(R.string.success));
                    dialogPayPal.cancel();
                } else if (url.contains("cancel")) {
                    Helper.showToastMsg(Subscription.this, getString(R.string.canceled_success));
                    paypalError = true;
                    dialogPayPal.cancel();
                }
            }
        });
        wvPaypal.loadUrl(paymentLink);

        // The same listener runs when the user dismisses the dialog with the back key; paypalError
        // is then false, so the activity finishes.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!paypalError) {
                    finish();
                }
            }
        };
        dialogPayPal.setOnCancelListener(eventCancel);
        dialogPayPal.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only delegates to the superclass; none of this activity's fields are saved, so a
        // recreated activity runs onCreate and loads its data again.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}

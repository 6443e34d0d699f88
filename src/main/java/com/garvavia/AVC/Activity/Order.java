/*
 * Activity screen where a user orders one product in a chosen quantity, paying cash on delivery or
 * through PayPal. onCreate reads the product JSON, quantity and currency from the launching Intent
 * and binds the views. It then fills the form from a profile cached in SharedPref or, if none is
 * cached but a token exists, fetches the profile in AsyncTaskGetProfile, caches it and calls
 * loadData. Submitting validates the address and phone, builds the order JSON in createData and
 * posts it in AsyncTaskCreateOrder. A cash order closes the screen on success, while a PayPal
 * order opens a WebView dialog whose final URLs decide whether the activity closes.
 */
package com.garvavia.AVC.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order extends AppCompatActivity implements View.OnClickListener {

    private String TAG = "Order";
    private TextView tvTitle,tvProductName,tvQuantity,tvPrice,tvAmount;
    private RadioButton rbCash,rbPaypal;
    private EditText edtAddress,edtPhone,edtNote;
    private Button btnSubmitOrder,btnBack;
    /**
     * Starts empty and is replaced by the cached or fetched profile before loadData reads address,
     * phoneNumber and paypalId from it.
     */
    private JSONObject jsonObjectProfile = new JSONObject();
    private JSONObject jsonObjectProduct = new JSONObject();
    private String quantity = "";
    private String currency = "";
    /**
     * Set true only when the PayPal page reaches a URL containing "cancel". The dialog's cancel
     * listener reads it to keep the activity open so the user can choose again, and PaypalDialog
     * resets it to false on each opening.
     */
    private boolean paypalError = false;
    private Dialog dialogPayPal;
    private WebView wvPaypal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, even though the form has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_order);
        // Intent data must be read and views bound before loadData, which reads quantity, currency
        // and the product and writes into the views.
        getIntentData();
        getComponents();
        String profile = SharedPref.getKey(this, "JSON_PROFILE");
        // With no cached profile and no token, loadData never runs, so the product, price and
        // contact fields stay unfilled and the PayPal option stays enabled.
        if (profile.length() > 0){
            try {
                jsonObjectProfile  = new JSONObject(profile);
                // A malformed cached profile, or an exception inside loadData such as an
                // unparsable price, is swallowed here and leaves the form partly filled.
                loadData();
            }catch (Exception e){ }

        }else {
            String token = SharedPref.getKey(this,"TOKEN");
            if (token.length() > 0){
                // The fetch runs in the background, and loadData runs later from onPostExecute
                // only if the server returns a profile with a non-empty name.
                new AsyncTaskGetProfile().execute();
            }
        }

    }



    private void getComponents(){
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.send_order));

        tvProductName = (TextView) findViewById(R.id.tvProductName);
        tvQuantity = (TextView) findViewById(R.id.tvQuantity);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvAmount = (TextView) findViewById(R.id.tvAmount);
        rbCash = (RadioButton) findViewById(R.id.rbCash);
        rbPaypal = (RadioButton) findViewById(R.id.rbPaypal);
        edtAddress = (EditText) findViewById(R.id.edtAddress);
        edtPhone = (EditText)findViewById(R.id.edtPhone);
        edtNote = (EditText) findViewById(R.id.edtNote);
        btnSubmitOrder = (Button) findViewById(R.id.btnSubmitOrder);
        btnBack = (Button) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(this);
        btnSubmitOrder.setOnClickListener(this);
    }

    private void getIntentData(){
        try {
            Intent intent = getIntent();
            quantity = intent.getStringExtra("quantity");
            currency = intent.getStringExtra("currency");
            // getStringExtra returns null for a missing extra. Any exception here is only logged
            // and leaves jsonObjectProduct as the empty object.
            jsonObjectProduct = new JSONObject(intent.getStringExtra("jsonObjectProductDetail"));
        }catch (Exception e){
            Log.e("getIntentData",e.toString());
        }


    }

    private void loadData(){

        tvProductName.setText(getString(R.string.product_name)+jsonObjectProduct.optString("name"));
        tvQuantity.setText(getString(R.string.quantity)+quantity);

        // Double.valueOf throws NumberFormatException on a missing price; both callers catch it,
        // and the fields below stay unset.
        double price = Double.valueOf(jsonObjectProduct.optString("price"));
        boolean discount = jsonObjectProduct.optBoolean("discount");
        // With a discount the discountPrice replaces price, e.g. price "20", discountPrice "15",
        // quantity "3" shows 15 per unit and a total of 45.
        if (discount) {
            price = Double.valueOf(jsonObjectProduct.optString("discountPrice"));
        }
        tvPrice.setText("Precio: "+currency+Helper.formatPrice(price));

        // quantity arrives as a String extra and must parse as an integer, otherwise the total and
        // contact fields are never set.
        int qtt = Integer.valueOf(quantity);
        double amount = price*qtt;
        tvAmount.setText("Precio total: "+currency+ Helper.formatPrice(amount));

        edtAddress.setText(jsonObjectProfile.optString("address"));
        edtPhone.setText(jsonObjectProfile.optString("phoneNumber"));

        // optString returns "" for a missing paypalId as well, so PayPal is disabled for any
        // profile without one.
        if (jsonObjectProfile.optString("paypalId").equals("")) {
            rbPaypal.setEnabled(false);
        }
    }

    /**
     * Fields are checked in order: address, phone present, then phone format. Only the first
     * failing field gets an error, and the note is optional. Passing fields have their error
     * cleared.
     */
    private boolean checkSubmit() {
        boolean valid = false;
        String sAddress = edtAddress.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();

        if (sAddress.length() <= 0) {
            edtAddress.setError(getString(R.string.element_required));
        } else {
            edtAddress.setError(null);
            if (sPhone.length() <= 0) {
                edtPhone.setError(getString(R.string.element_required));
            } else {
                edtPhone.setError(null);
                if (!Helper.isValidMobile(sPhone)){
                    edtPhone.setError(getString(R.string.invalid_phone_number));
                }else {
                    edtPhone.setError(null);
                    valid = true;
                }
            }
        }
        return valid;
    }

    private String createData(){
        JSONObject objectOrder = new JSONObject();
        try {
            // Defaults to cash on delivery, so an order with neither radio checked is still sent
            // as "cod".
            String payMethod = "cod";
            if (rbPaypal.isChecked()) {
                payMethod = "paypal";
            }

            // The order always holds a single product item: its _id and the quantity as a String.
            JSONObject productItem = new JSONObject();
            productItem.put("productId",jsonObjectProduct.optString("_id"));
            productItem.put("quantity",quantity);

            JSONArray productArray = new JSONArray();
            productArray.put(productItem);
          // The seller is taken from the product's ownerId.
          objectOrder.put("sellerId",jsonObjectProduct.optString("ownerId"));
          objectOrder.put("paymentMethod",payMethod);
          objectOrder.put("products",productArray);
          // Address and phone are sent as typed, untrimmed, although checkSubmit validated trimmed
          // values.
          objectOrder.put("address",edtAddress.getText().toString());
          objectOrder.put("phoneNumber",edtPhone.getText().toString());
          objectOrder.put("note",edtNote.getText().toString());
            Log.i("ORDER-createData", "" + objectOrder);
        }catch (Exception e){
            Log.e("loadData",e.toString());
        }
        return objectOrder.toString();
    }

    @Override
    public void onClick(View v) {
        // The connectivity check covers both buttons, so when offline Back only shows the toast
        // instead of closing.
        if (Helper.isConnectingToInternet(this)) {
            if (v == btnBack) {
                finish();
            }else if (v == btnSubmitOrder) {
                // createData runs on the UI thread and its JSON string becomes params[0] of the
                // task.
                if (checkSubmit())
                  new AsyncTaskCreateOrder().execute(createData());
            }
        } else {
            Helper.showToast(this, R.string.check_network);
        }
    }


    private void PaypalDialog(Context context, String paymentLink) {
        dialogPayPal = new Dialog(context,R.style.CustomDialog);
        dialogPayPal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogPayPal.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialogPayPal.setContentView(R.layout.dialog_paypal);
        dialogPayPal.setCancelable(true);

        // This local btnBack belongs to the dialog layout and shadows the activity's field; it is
        // hidden so the dialog has no back button of its own.
        Button btnBack = (Button) dialogPayPal.findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);

        TextView tvTitle = (TextView) dialogPayPal.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.paypal_payment));

        paypalError = false;

        wvPaypal = (WebView) dialogPayPal.findViewById(R.id.wvPaypal);
        wvPaypal.setVisibility(View.VISIBLE);
        wvPaypal.getSettings().setJavaScriptEnabled(true);
        wvPaypal.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every redirect inside the WebView, so onPageFinished sees
                // each URL of the payment flow.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("WebView-URL",url);
               // The payment result is read from the redirect URL
               if (url.contains("success")) {
                   Helper.showToastMsg(Order.this,getString(R.string.success));
                   dialogPayPal.cancel();
               }else if (url.contains("cancel")){
                   Helper.showToastMsg(Order.this,getString(R.string.canceled_success));
                   paypalError = true;
                   dialogPayPal.cancel();
               }

            }

        });
        wvPaypal.loadUrl(paymentLink);

        // Fires on every cancel, including the back key since the dialog is cancelable. Only a
        // page-reported "cancel" keeps the order screen open.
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

    /**
     * Loads the current user's profile with the stored token when no profile is cached.
     */
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Order.this);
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
            try{
                // Any exception is swallowed and yields null, which onPostExecute logs as a
                // timeout.
                object = Webservice.Get(Constant.getCurrentProfile,SharedPref.getKey(Order.this,"TOKEN"));
            }catch (Exception e){}
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (object != null) {
                    Log.i("AsyncTaskGetProfile",object.toString());
                    // A non-empty name marks a valid profile. Otherwise the server's message field
                    // is shown as a toast.
                    if (object.optString("name").length() > 0 ){
                        jsonObjectProfile = object;
                        // Caching the profile lets later openings of this screen skip the fetch.
                        SharedPref.putKey(Order.this,"JSON_PROFILE",object.toString());
                        loadData();
                    }else {
                        Helper.showToastMsg(Order.this,object.optString("message"));
                    }

                } else {
                    Log.e("GetProfile-ERROR",getString(R.string.finished_waiting_time));
                }

            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * Posts the order JSON from createData with the stored token and branches on the payment
     * method once the response arrives.
     */
    public class AsyncTaskCreateOrder extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Order.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try{
                object = Webservice.Post(Constant.createOrder,params[0],SharedPref.getKey(Order.this,"TOKEN"));
            }catch (Exception e){}
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (object != null) {
                    Log.i("CreateOrder",object.toString());
                    // Success is judged by the response carrying both a non-empty sellerId and a
                    // non-empty userId.
                    if (object.optString("sellerId").length() > 0  && object.optString("userId").length() > 0)
                    {
                        // The radio state is read when the response arrives, and a PayPal order
                        // stays open until the payment dialog is cancelled.
                        if (rbPaypal.isChecked()) {
                            // optString yields "" when the response has no paymentLink, and that
                            // empty string is passed on to the dialog.
                            String sURL = object.optString("paymentLink");
                            PaypalDialog(Order.this, sURL);

                        } else {
                            Helper.showToastMsg(Order.this,getString(R.string.order_sent_successfully));
                            finish();
                        }

                    }else {
                        Helper.showToastMsg(Order.this,getString(R.string.order_sent_unsuccessfully));
                    }

                }else {
                    // A null result means the request threw or returned nothing, so the user is
                    // told the order failed.
                    Log.e("CreateOrder-ERROR",getString(R.string.finished_waiting_time));
                    Helper.showToastMsg(Order.this,getString(R.string.order_sent_unsuccessfully));
                }
            }catch (Exception e){
                Log.e("CreateOrder-ERROR",e.toString());
            }

        }
    }

    /**
     * Only defers to the base class; no order state is added, and on recreation onCreate reads
     * everything from the Intent again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}

/*
 * Checkout screen for the shared cart: it shows a summary of the items, fills in the delivery
 * address and phone from a cached or fetched profile, checks the form, and posts the order.
 * Depending on the chosen payment option, it then opens a payment page in a web dialog, creates a
 * card token and runs a checkout request, charges a saved card, or simply closes.
 * jsonObjectProfile is filled either in onCreate or by AsyncTaskGetProfile, and loadData and
 * createChargeData read it. The productQuantity and attributes arrays come from intent extras in
 * getIntentData, and loadCart and createData later read them by cart index. The order response
 * from AsyncTaskCreateOrderCart is passed to processCheckout, which uses it to build the charge
 * request.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavia.AVC.Fragment.Public_Cart;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the click listener for both of its buttons. Payment radio buttons are read at
 * submit time and read again in the order callback, so changing them while a request runs changes
 * which payment branch is taken.
 */
public class OrderCart extends AppCompatActivity implements View.OnClickListener {

    private String TAG = "OrderCart";
    private TextView tvAmount, tvPrice, tvQuantity, tvProductName, tvProductAttrib, tvCreditCardInfo, tvTitle;
    private EditText edtAddressStreet, edtAddressNumExt, edtAddressNumInt, edtAddressCol, edtAddressCP, edtPhone;
    private RadioButton rbDeliveryMorning, rbDeliveryAfternoon, rbDeliveryEvening, rbCash, rbPaypal, rbCreditCard, rbSavedCreditCard;
    private Button btnSubmitOrderCart, btnBack;
    /**
     * Both objects start empty so optString returns "" before a profile or product is loaded.
     * createData reassigns jsonObjectProduct on every loop pass, so afterwards it holds the last
     * cart item.
     */
    private JSONObject jsonObjectProfile = new JSONObject(), jsonObjectProduct = new JSONObject();
    /**
     * quantity is appended to by loadCart only. currency is the intent extra and prefixes every
     * displayed price.
     */
    private String quantity = "", currency = "";
    /**
     * Cart size read once in getIntentData; the two arrays below are sized to it and indexed by
     * the same position as Public_Cart.getProducts(i).
     */
    private int quantityProducts;
    String[] productQuantity;
    String[] attributes;
    private CheckBox cbRememberCreditCard;
    private Dialog dialogPayPal;
    private LinearLayout llCreditCardLayout;
    private CardInputWidget mCardInputWidget;
    private WebView wvPaypal;
    /**
     * Set true only when the payment page reaches a URL containing "cancel". The dialog's cancel
     * listener reads it to decide whether the activity closes, and PaypalDialog resets it each
     * time.
     */
    private boolean paypalError = false;

    /**
     * Order matters here: getIntentData fills currency and the arrays, and getComponents binds the
     * views, before loadCart writes the summary into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_order_cart);
        getIntentData();
        getComponents();
        loadCart();

        // A cached profile is used without any network call; if it fails to parse, the address
        // fields stay empty for manual entry.
        String profile = SharedPref.getKey(OrderCart.this, "JSON_PROFILE");

        if (profile.length()>0) {
            try {
                jsonObjectProfile = new JSONObject(profile);
                loadData();
            }catch (Exception e){

            }
        }
        else{
            // The profile is only fetched when a session token is stored; without one the form
            // stays blank.
            String token = SharedPref.getKey(OrderCart.this,"TOKEN");
            if (token.length()>0)
                new AsyncTaskGetProfile().execute();
        }

    }

    /**
     * Only the two buttons get listeners, so the card panel's visibility changes only when onClick
     * runs, not when a payment radio is tapped.
     */
    private void getComponents() {
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.send_order));
        tvProductName = (TextView) findViewById(R.id.tvProductNameCart);
        tvQuantity = (TextView) findViewById(R.id.tvQuantityCart);
        tvPrice = (TextView) findViewById(R.id.tvPriceCart);
        tvAmount = (TextView) findViewById(R.id.tvAmountCart);
        tvProductAttrib = (TextView) findViewById(R.id.tvProductAttribCart);
        rbCash = (RadioButton) findViewById(R.id.rbCash);
        rbPaypal = (RadioButton) findViewById(R.id.rbPaypalCart);
        rbCreditCard = (RadioButton) findViewById(R.id.rbCreditCardCart);
        rbSavedCreditCard = (RadioButton) findViewById(R.id.rbSavedCreditCardCart);
        tvCreditCardInfo = (TextView) findViewById(R.id.textCardInfoCart);
        llCreditCardLayout = (LinearLayout) findViewById(R.id.layoutCardInfoCart);
        mCardInputWidget = (CardInputWidget) findViewById(R.id.card_input_widgetCart);
        cbRememberCreditCard = (CheckBox) findViewById(R.id.cbRememberCreditCardCart);
        edtAddressStreet = (EditText) findViewById(R.id.edtAddressStreetCart);
        edtAddressNumExt = (EditText) findViewById(R.id.edtAddressNumExtCart);
        edtAddressNumInt = (EditText) findViewById(R.id.edtAddressNumIntCart);
        edtAddressCol = (EditText) findViewById(R.id.edtAddressColCart);
        edtAddressCP = (EditText) findViewById(R.id.edtAddressCPCart);
        edtPhone = (EditText) findViewById(R.id.edtPhoneCart);
        rbDeliveryMorning = (RadioButton) findViewById(R.id.rbDeliveryMorningCart);
        rbDeliveryAfternoon = (RadioButton) findViewById(R.id.rbDeliveryAfternoonCart);
        rbDeliveryEvening = (RadioButton) findViewById(R.id.rbDeliveryEveningCart);
        btnSubmitOrderCart = (Button) findViewById(R.id.btnSubmitOrderCart);
        btnBack = (Button) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(this);
        btnSubmitOrderCart.setOnClickListener(this);


    }

    /**
     * For a cart of size 2 it reads extras "elemento 0", "elemento 1", "attribute0" and
     * "attribute1". A missing extra leaves a null in that slot, and an exception is only logged.
     */
    private void getIntentData() {
        try {
            quantityProducts = Public_Cart.getInstance().getSize();
            productQuantity = new String[quantityProducts];
            attributes = new String[quantityProducts];

            Intent intent = getIntent();
            currency = intent.getStringExtra("currency");
            for (int i = 0; i < quantityProducts; i++) {
                productQuantity[i] = intent.getStringExtra("elemento " + i);
                attributes[i] = intent.getStringExtra("attribute" + i);
            }
        }catch (Exception e){
            Log.e("getIntentData",e.toString());
        }
    }


    //----------Private AsyncTask to get the personal information-----------//
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(OrderCart.this);
            // The cancelable progress bar lets the user dismiss the wait; onCancelled then
            // dismisses it as well.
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
            // Stays null if the request throws; onPostExecute logs a null result as a timeout.
            JSONObject object= null;
            try {
                object = Webservice.Get(Constant.getCurrentProfile,SharedPref.getKey(OrderCart.this, "TOKEN"));

            } catch (Exception e) {
                Log.i("Error order", e.toString());
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("AsyncTaskGetProfile", object.toString());

                    // A reply without a name is taken as an error, and its "message" field is
                    // shown instead.
                    if (object.optString("name").length() > 0) {
                        jsonObjectProfile = object;
                        SharedPref.putKey(OrderCart.this, "JSON_PROFILE", object.toString());
                        loadData();
                    } else {
                        Helper.showToastMsg(OrderCart.this,object.optString("message"));
                    }
                } else {
                    Log.e("GetProfile-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }

        }


    }


    //----------Private AsyncTask to send order cart-----------//
    public class AsyncTaskCreateOrderCart extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(OrderCart.this);
            progressBar.setCancelable(true);
            progressBar.show();
            Helper.showToastMsg(OrderCart.this, getString(R.string.placing_order));
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                object = Webservice.Post(Constant.createOrder, params[0], SharedPref.getKey(OrderCart.this, "TOKEN"));

            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(final JSONObject object) {

            try {
                if (object != null) {
                    Log.i("CreateOrderCart",object.toString());

                    // Success means the reply echoes non-empty sellerId and userId. The same
                    // object later supplies paymentLink, currency, totalPrice and _id to the
                    // payment steps.
                    if (object.optString("sellerId").length() > 0 && object.optString("userId").length() > 0) {

                        // Branches are tested in this order, so rbPaypal wins over the card
                        // options; the final else covers cash and no selection at all.
                        if (rbPaypal.isChecked()) {
                            String sURL = object.optString("paymentLink");
                            PaypalDialog(OrderCart.this,sURL);

                        } else if (rbCreditCard.isChecked()) {
                            // The card is read from the widget again even though checkSubmit
                            // already validated it, because the token must be made from the
                            // current input.
                            Card card = mCardInputWidget.getCard();
                            if (card == null) {
                                Helper.showToastMsg(OrderCart.this, getString(R.string.invalid_credit_card));
                            } else {
                                // Token creation runs asynchronously; one of the two callbacks
                                // below runs later on completion.
                                Stripe stripe = new Stripe(OrderCart.this, Constant.stripePublishableKey);
                                stripe.createToken(card, new TokenCallback() {

                                    @Override
                                    public void onSuccess(Token token) {
                                        String cmd = "";

                                        // A checked remember box selects SAVECUSTOMER, which posts
                                        // to the create-customer endpoint; otherwise CHARGE posts
                                        // to the one-off charge endpoint.
                                        if (cbRememberCreditCard.isChecked()) {
                                            cmd = "SAVECUSTOMER";
                                        } else {
                                            cmd = "CHARGE";
                                        }

                                        processCheckout checkout = new processCheckout(cmd,token,object);
                                        checkout.execute();
                                        // The activity closes while the checkout request is still
                                        // running; its outcome is reported later by a toast.
                                        finish();
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        Helper.showToastMsg(OrderCart.this, getString(R.string.errorCreditcard));
                                    }
                                });
                            }
                            // The activity finishes only once a token is made, so after a token
                            // error or a missing card it stays open and the card can be tried again.
                        } else if (rbSavedCreditCard.isChecked()) {
                            // No token is sent for a saved card; the charge request carries only
                            // the user and order details.
                            processCheckout checkout = new processCheckout("CHARGECUSTOMER",null,object);
                            checkout.execute();
                            finish();
                        } else {
                            // Cash needs no further step, so creating the order completes the
                            // purchase.
                            Helper.showToastMsg(OrderCart.this, getString(R.string.order_sent_successfully));
                            finish();
                        }


                    } else {
                        // The activity stays open so the user can submit again.
                        Helper.showToastMsg(OrderCart.this, getString(R.string.order_sent_unsuccessfully));
                    }
                } else {
                    Log.e("CreateOrderCart-ERROR", getString(R.string.finished_waiting_time));
                    Helper.showToastMsg(OrderCart.this, getString(R.string.order_sent_unsuccessfully));
                }
            } catch (Exception e) {
                Log.e("CreateOrderCart-ERROR", e.toString());
            }

            // Runs after every branch and after a caught exception, so the progress bar is always
            // dismissed once a result arrives.
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
        }
    }

    /**
     * Fills the summary from the cart and the extras Cart sends: one entry a product, joined with
     * ", ", and the total in the currency code.
     */
    private void loadCart() {
        String names = "", attribs = "", prices = "";
        for (int i = 0; i < quantityProducts; i++) {
            try {
                JSONObject product = new JSONObject(Public_Cart.getInstance().getProducts(i));
                // The discount flag picks which field is shown. For example, {price:100,
                // discount:true, discountPrice:80} uses 80, while discount false or absent uses
                // 100.
                double price = product.optBoolean("discount") ? product.optDouble("discountPrice") : product.optDouble("price");
                // Only the first item has no separator, so names "A" and "B" become "A, B".
                String separator = i > 0 ? ", " : "";
                names += separator + product.optString("name");
                attribs += separator + attributes[i];
                quantity += separator + productQuantity[i];
                prices += separator + currency + " " + Helper.formatPrice(price);
            } catch (Exception e) {
                Log.e("loadCart", e.toString());
            }
        }
        tvProductName.setText(getString(R.string.product_name) + names);
        tvProductAttrib.setText(attribs);
        tvQuantity.setText(getString(R.string.quantity) + quantity);
        tvPrice.setText("Precio: " + prices);
        // The total comes from the "total" extra, not from a sum of the prices shown, and shows 0
        // when the extra is absent.
        tvAmount.setText("Precio total: " + currency + " " + Helper.formatPrice(getIntent().getDoubleExtra("total", 0)));
    }

    /**
     * A non-empty addressStreet fills all five structured fields; otherwise only the single
     * "address" value goes into the street field. The phone number is always copied.
     */
    private void loadData() {
        String addressDetail = jsonObjectProfile.optString("addressStreet");

        if (addressDetail != null && ! addressDetail.isEmpty()) {
            edtAddressStreet.setText(addressDetail);
            edtAddressNumExt.setText(jsonObjectProfile.optString("addressNumExt"));
            edtAddressNumInt.setText(jsonObjectProfile.optString("addressNumInt"));
            edtAddressCol.setText(jsonObjectProfile.optString("addressCol"));
            edtAddressCP.setText(jsonObjectProfile.optString("addressCP"));
        } else  {
            edtAddressStreet.setText(jsonObjectProfile.optString("address"));
        }

        edtPhone.setText(jsonObjectProfile.optString("phoneNumber"));

        // A profile with no paypalId disables that option; nothing here enables it again.
        if (jsonObjectProfile.optString("paypalId").equals("")) {
            rbPaypal.setEnabled(false);
        }
    }

    /**
     * Every check runs instead of stopping at the first failure, so all field errors appear at
     * once. The interior number field is optional and is not checked.
     */
    private boolean checkSubmit() {
        String sAddressStreet = edtAddressStreet.getText().toString().trim();
        String sAddressNumExt = edtAddressNumExt.getText().toString().trim();
        String sAddressCol = edtAddressCol.getText().toString().trim();
        String sAddressCP = edtAddressCP.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();
        boolean isValid = true;
        if (sAddressStreet.length() <= 0) {
            edtAddressStreet.setError(getString(R.string.element_required));
            isValid = false;
        } else {
            edtAddressStreet.setError(null);
        }

        if (sAddressNumExt.length() <= 0) {
            edtAddressNumExt.setError(getString(R.string.element_required));
            isValid = false;
        } else {
            edtAddressNumExt.setError(null);
        }

        if (sAddressCol.length() <= 0) {
            edtAddressCol.setError(getString(R.string.element_required));
            isValid = false;
        } else {
            edtAddressCol.setError(null);
        }

        if (sAddressCP.length() <= 0) {
            edtAddressCP.setError(getString(R.string.element_required));
            isValid = false;
        } else {
            edtAddressCP.setError(null);
        }

        if (sPhone.length() <= 0) {
            edtPhone.setError(getString(R.string.element_required));
            isValid = false;
        } else {
            edtPhone.setError(null);
        }

        // Runs after the empty check on the same field, so its setError replaces or clears
        // whatever the earlier check set on edtPhone.
        if (!Helper.isValidMobile(sPhone)) {
            edtPhone.setError(getString(R.string.invalid_phone_number));
            isValid = false;
        } else {
            edtPhone.setError(null);
        }

        // The card is checked only for a new card. The result is true only when every field passed
        // and card.validateCard() returns true; validateCard is not called if a field has already
        // failed.
        if (rbCreditCard.isChecked()) {
            Card card = mCardInputWidget.getCard();
            if (card == null) {
                isValid = false;
                Helper.showToastMsg(this, getString(R.string.invalid_credit_card));

            } else {
                if (isValid) {
                    if (card.validateCard()) {
                        isValid = true;

                    } else {
                        isValid = false;
                    }
                } else {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Shows the thanks_buy layout as a long, vertically centered custom toast. It is built with
     * the application context, which outlives this activity, so it can still appear after
     * finish().
     */
    private void MsgThanks() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.thanks_buy,
                (ViewGroup) findViewById(R.id.custom_toast_container));

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Builds the order request body from the cart, the form and the radio buttons. If an exception
     * occurs, whatever was added so far is still returned.
     */
    private String createData() {
        JSONObject objectOrderCart = new JSONObject();
        try {
            // Both card options map to "creditcard". "cod" is also kept when no payment radio is
            // checked.
            String payMethod = "cod";
            if (rbPaypal.isChecked()) {
                payMethod = "paypal";
            } else if (rbCreditCard.isChecked() || rbSavedCreditCard.isChecked()) {
                payMethod = "creditcard";
            } else if (rbCash.isChecked()) {
                payMethod = "cod";
            }

            JSONArray productArray = new JSONArray();
            for (int i = 0; i < Public_Cart.getInstance().getSize(); i++) {
                JSONObject productItem = new JSONObject();
                // Reassigned on every pass, so the sellerId below comes from the last product's
                // ownerId. For an empty cart it stays the initial empty object, giving "".
                jsonObjectProduct = new JSONObject(Public_Cart.getInstance().getProducts(i));

                productItem.put("productId", jsonObjectProduct.optString("_id"));
                productItem.put("quantity", productQuantity[i]);
                productItem.put("attributes", attributes[i]);

                productArray.put(productItem);

            }

            objectOrderCart.put("sellerId", jsonObjectProduct.optString("ownerId"));
            objectOrderCart.put("paymentMethod", payMethod);
            objectOrderCart.put("products", productArray);
            // Street "Main", exterior "12", empty interior, colonia "Centro" and C.P. "06000" give
            // "Main #12 Int.  Col. Centro C.P. 06000"; the "Int." label is kept even when its
            // field is empty.
            String address = edtAddressStreet.getText().toString() + " #" + edtAddressNumExt.getText().toString()
                                + " Int. " + edtAddressNumInt.getText().toString()
                                + " Col. " + edtAddressCol.getText().toString()
                                + " C.P. " + edtAddressCP.getText().toString();
            objectOrderCart.put("address", address);
            objectOrderCart.put("phoneNumber", edtPhone.getText().toString());
            String note = "";
            // Evening is the fallback, so it is also sent when no shift radio is checked.
            if (rbDeliveryMorning.isChecked()) {
                note = getString(R.string.morningShift);
            } else if (rbDeliveryAfternoon.isChecked()) {
                note = getString(R.string.afternoonShift);
            } else {
                note = getString(R.string.eveningShift);
            }
            objectOrderCart.put("note", note);

            Log.i("OrderCart-createData",objectOrderCart.toString());

        } catch (Exception e) {
            Log.e("loadData", e.toString());
        }

        return objectOrderCart.toString();
    }


    /**
     * The card panel visibility is refreshed on every button press, including back. The network
     * check also gates the back button, so offline it only shows a toast.
     */
    @Override
    public void onClick(View v) {
        if (rbCreditCard.isChecked()) {
            tvCreditCardInfo.setVisibility(View.VISIBLE);
            llCreditCardLayout.setVisibility(View.VISIBLE);
        } else {
            tvCreditCardInfo.setVisibility(View.GONE);
            llCreditCardLayout.setVisibility(View.GONE);
        }

        if (Helper.isConnectingToInternet(OrderCart.this))
        {
            if (v == btnBack)
                finish();
            else if (v == btnSubmitOrderCart) {
                if (checkSubmit()) {
                    // createData reads the views on the UI thread before the task starts, so the
                    // body reflects the form at the moment of the tap.
                    new AsyncTaskCreateOrderCart().execute(createData());
                }
            }
        }
        else
            Helper.showToast(this,R.string.check_network);
    }

    /**
     * Opens a cancelable dialog whose WebView loads the payment link from the order reply. The
     * outcome is read only from the URLs the page finishes loading.
     */
    private void PaypalDialog(Context context, String paymentLink) {
        dialogPayPal = new Dialog(context,R.style.CustomDialog);
        dialogPayPal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogPayPal.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;//style id
        dialogPayPal.setContentView(R.layout.dialog_paypal);
        dialogPayPal.setCancelable(true);

        Button btnBack = (Button)dialogPayPal.findViewById(R.id.btnBack);
        // The layout's own back button is hidden; system back cancels the dialog instead, which
        // runs the cancel listener.
        btnBack.setVisibility(View.GONE);
        TextView tvTitle = (TextView)dialogPayPal.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.paypal_payment));

        paypalError = false;
        wvPaypal = (WebView)dialogPayPal.findViewById(R.id.wvPaypal);
        wvPaypal.setVisibility(View.VISIBLE);
        wvPaypal.getSettings().setJavaScriptEnabled(true);

        wvPaypal.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation, including the final redirect, inside
                // this WebView so onPageFinished can inspect it.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("WebView-URL",url);
                // Plain substring tests on the finished URL. "success" is tested first, so a URL
                // containing both words counts as success, and any other URL leaves the dialog
                // open.
                if (url.contains("success")){
                    Helper.showToastMsg(OrderCart.this,getString(R.string.success));
                    dialogPayPal.cancel();
                } else if (url.contains("cancel")) {
                    Helper.showToastMsg(OrderCart.this,getString(R.string.canceled_success));
                    paypalError = true;
                    dialogPayPal.cancel();
                }
            }
        });

        wvPaypal.loadUrl(paymentLink);

        final DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Success and a plain back press both leave paypalError false and close the
                // activity. Only a "cancel" URL keeps it open so another payment option can be
                // chosen.
                if (!paypalError)
                    finish();
            }
        };

        dialogPayPal.setOnCancelListener(eventCancel);
        dialogPayPal.show();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //-------------processCheckout------------------//
    public class processCheckout extends AsyncTask<String, Void, JSONObject> {
        String command = "";
        Token token;
        JSONObject object;

        public processCheckout(String mCommand,Token mToken, JSONObject mObject) {
            command = mCommand;
            token = mToken;
            object = mObject;
        }

        /**
         * The charge body combines profile fields (_id, email) with order fields. For example,
         * order _id "X" gives a description of Constant.baseSocket followed by "|X".
         */
        private String createChargeData() {
            JSONObject objectCharge = new JSONObject();
            try {

                objectCharge.put("userId", jsonObjectProfile.optString("_id"));

                // Left out when there is no token, as for a saved card.
                if (token != null)
                    objectCharge.put("stripeToken", token.getId().toString());

                objectCharge.put("currency", object.optString("currency"));
                objectCharge.put("price", object.optString("totalPrice"));
                objectCharge.put("description", Constant.baseSocket +"|"+ object.optString("_id"));
                objectCharge.put("email", jsonObjectProfile.optString("email"));

                // The card token must not end up in the log
                JSONObject logCharge = new JSONObject(objectCharge.toString());
                logCharge.remove("stripeToken");
                Log.i("Charge-createData",logCharge.toString());
            } catch (Exception e) {
                Log.e("loadChargeData", e.toString());
            }

            return objectCharge.toString();
        }

        @Override
        protected JSONObject  doInBackground(String... strings) {
            JSONObject response = null;
            Log.i("Command ",command);
            // Any other command sends nothing and returns null, which onPostExecute reports as a
            // card error.
            if (command.equals("CHARGE")) {
                try {
                    response = Webservice.Post(Constant.stripeCharge, createChargeData(), SharedPref.getKey(OrderCart.this, "TOKEN"));
                } catch (Exception e) {
                }
            }
            else if (command.equals("SAVECUSTOMER")) {
                try {
                    response = Webservice.Post(Constant.stripeCreateCustomer, createChargeData(), SharedPref.getKey(OrderCart.this, "TOKEN"));
                } catch (Exception e) {
                }
            }
            else if (command.equals("CHARGECUSTOMER")) {
                try {
                    response = Webservice.Post(Constant.stripeChargeCustomer, createChargeData(), SharedPref.getKey(OrderCart.this, "TOKEN"));
                } catch (Exception e) {
                }
            }

            return response;
        }
        @Override
        protected void onPostExecute(final JSONObject res) {


            // A null response means a request failure or an unknown command. It is shown as an
            // error in processing the card, not as a declined card.
            if (res == null )
            {
                Helper.showToastMsg(OrderCart.this, getString(R.string.errorCreditcard));
                Log.e("StripeException", "onPostExecute result: " +   "empty ");
            }
            else{

                try {
                    // optBoolean gives false when "paid" is missing, so any reply without paid set
                    // to true is shown as an invalid card.
                    boolean ispaid = res.optBoolean("paid");
                    if (ispaid)
                        MsgThanks();
                    else {
                        Helper.showToastMsg(OrderCart.this, getString(R.string.invalid_credit_card));
                        Log.e("StripeException", "onPostExecute result: " +   res);
                    }

                }
                catch (Exception e)
                {
                    Helper.showToastMsg(OrderCart.this, getString(R.string.invalid_credit_card));
                    Log.e("StripeException", "onPostExecute result: " +   res);
                }
            }
        }
    }

}

/*
 * Shows the order history of the user whose profile comes in the activity intent as a paged list
 * fetched from the web service with the saved token, and lets that user open an order, see its
 * products and the other party, and change its status. loadData resets the paging state and either
 * reuses the cached system settings for the currency symbol or fetches them first, then starts
 * AsyncTaskOrderHistory. Each accepted reply is appended to the shared jsonOrder array and
 * advances pageCount, and scrolling to the bottom asks for the next page. Tapping a row stores
 * orderId and fetches that order, whose reply builds the detail dialog; from there the status
 * dialog sends the chosen status, and a successful update reloads from page 1 and broadcasts a
 * refresh for the sell history. The click handlers and tasks pass orderId, statusUpdate, idUser
 * and the paging counters through fields rather than parameters, so a background step reads
 * whatever a handler last wrote.
 */
package com.garvavia.AVC.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garvavia.AVC.Activity.UserProfile;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryAll extends Fragment {

    /**
     * currency starts as "$" and is replaced by the system settings' currencySymbol before any
     * page is requested; idUser is the profile opened from the detail dialog's name and is
     * rewritten each time a detail dialog is built.
     */
    private String currency = "$", idUser = "";
    /**
     * orderId is set by a row tap and read later in the background by both the detail and the
     * status-update tasks; statusUpdate carries the radio choice to the update request and is ""
     * until one is picked.
     */
    private String orderId, statusUpdate = "";

    /**
     * jsonProfile's "_id" decides on every row and in the detail dialog whether the viewer bought
     * or sold the order, so the intent extra must parse before the list is drawn.
     */
    private JSONObject jsonProfile, jsonSystem;
    /**
     * sumProduct holds the last "count" the server reported and caps scrolling to sumProduct / 10
     * + 1 pages; pageCount is the 1-based number of the next page not yet appended.
     */
    private int sumProduct, pageCount;
    /**
     * Grows page by page and is shared with the current adapter, so a reload must replace it
     * rather than clear it.
     */
    private JSONArray jsonOrder;

    private TextView tvMessage;
    private ListView lvOrder;

    /**
     * A fresh receiver is made in each onResume and removed in onPause, so it exists only while
     * the fragment is resumed.
     */
    private MyReceiver receiver;

    // ---------------------------------------------------------------------------------------------
    // Refresh Fragment
    // ---------------------------------------------------------------------------------------------

    public void refresh() {
        Log.e("Refresh", "YES");
        // Reloads from page 1, discarding the rows already shown; MyReceiver calls this on a local
        // broadcast.
        loadData();
    }

    // ---------------------------------------------------------------------------------------------
    // EVENTOS DEL FRAGMENT
    // ---------------------------------------------------------------------------------------------
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        // Keeps the soft keyboard hidden on the hosting activity's window while the list is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The profile must be read and the views found before loadData, which attaches a listener
        // to lvOrder and whose tasks write to tvMessage and read jsonProfile.
        getIntentData();
        getComponents(view);

        loadData();


        return view;
    }

    /**
     * Parses the "jsonProfile" extra of the hosting activity's intent; a missing or malformed
     * extra is swallowed and jsonProfile keeps its previous value, which is null on first use.
     */
    private void getIntentData() {

        String data = getActivity().getIntent().getStringExtra("jsonProfile");
        try {
            jsonProfile = new JSONObject(data);
        } catch (Exception ex) {
        }

    }

    /**
     * Binds the list and the empty-list message; the message starts hidden and is shown only when
     * the server reports zero orders.
     */
    private void getComponents(View view) {

        lvOrder = (ListView) view.findViewById(R.id.lvOrder);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);

    }

    // ---------------------------------------------------------------------------------------------
    // EVENTOS AL CARGAR EL LISTVIEW CON SUS VALORES
    // ---------------------------------------------------------------------------------------------

    private void loadData() {

        // Resetting to page 1 with an assumed total of 100 lets the scroll listener ask for up to
        // 11 pages before the first reply sets the real total.
        sumProduct = 100;
        pageCount = 1;

        // A new array rather than a cleared one, so the adapter still attached keeps its old rows
        // until the first new page replaces it.
        jsonOrder = new JSONArray();
        // Reattached on every load; the listener reads the paging fields live, so a reset takes
        // effect at once.
        lvOrder.setOnScrollListener(onScrollListener());

        // Settings cached by AsyncTaskSystemsConfigs are reused here, so the settings request is
        // made only while nothing is stored under "JSON_SYSTEM".
        String data = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        if (data.length() > 0) {
            try {
                jsonSystem = new JSONObject(data);
                currency = jsonSystem.optString("currencySymbol");
                // If the cached text fails to parse, the exception is swallowed and no page is
                // requested on this load.
                new AsyncTaskOrderHistory().execute();
            } catch (Exception ex) {
            }
        } else {
            // With no cached settings the history request waits until the settings reply has set
            // the currency.
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    /**
     * Builds the listener that loads the next page when scrolling stops at the end of the list.
     */
    private AbsListView.OnScrollListener onScrollListener() {

        return new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // With a threshold of 1 the trigger fires once the last visible position reaches
                // count - 1, the final row; with 20 rows that is position 19.
                int threshold = 1;
                int count = lvOrder.getCount();

                // Checking only the idle state means one fling asks at most once, after it
                // settles.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (lvOrder.getLastVisiblePosition() >= count - threshold) {

                        // Integer division bounds the pages: a count of 25 gives 25 / 10 + 1 = 3,
                        // so pages 1 to 3 are requested and the request stops once pageCount
                        // reaches 4. Several requests for one page can start here;
                        // AsyncTaskOrderHistory keeps only the first reply for it.
                        if (((sumProduct / 10 + 1) >= pageCount)) {
                            Log.i("loading more", "Cargando informaci\u00f3n");
                            new AsyncTaskOrderHistory().execute();
                        }
                    }
                }

            }

            // Unused; the decision is made only when scrolling stops.
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
    // DIALOG
    // ---------------------------------------------------------------------------------------------

    private void OrderDetailDialog(final Context context, JSONObject object) {

        // Builds and shows the detail dialog from the order JSON returned by AsyncTaskOrderDetail;
        // it runs inside that task's try block, so a throw here is logged and no dialog appears.
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_order_detail);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.order_detail));

        TextView tvAmount = (TextView) dialog.findViewById(R.id.tvAmount);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tvStatus);
        TextView tvCreatedDate = (TextView) dialog.findViewById(R.id.tvCreatedDate);

        TextView tvUserTitle = (TextView) dialog.findViewById(R.id.tvUserTitle);
        TextView tvUserName = (TextView) dialog.findViewById(R.id.tvUserName);
        ImageView ivUserPhoto = (ImageView) dialog.findViewById(R.id.ivUserPhoto);
        Button btnChangeStatus = (Button) dialog.findViewById(R.id.btnChangeStatus);

        LinearLayout llBuyerInfo = (LinearLayout) dialog.findViewById(R.id.llBuyerInfo);
        TextView tvAddress = (TextView) dialog.findViewById(R.id.tvAddress);
        TextView tvPhone = (TextView) dialog.findViewById(R.id.tvPhone);
        TextView tvNote = (TextView) dialog.findViewById(R.id.tvNote);

        // The parsed time is shifted by the device zone's offset at that instant, so an offset of
        // -5 hours turns 15:00 into 10:00 before it is formatted as MM/dd/yyyy HH:mm.
        Date date = Helper.convertStringToDate(object.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        int offset = TimeZone.getDefault().getOffset(date.getTime());
        long newTime = date.getTime() + offset;
        Date trueTime = new Date(newTime);

        String createdDate = Helper.convertDateToString(trueTime, "MM/dd/yyyy HH:mm");
        String price = Helper.formatPrice(object.optDouble("totalPrice"));

        tvAmount.setText(currency + price);
        tvStatus.setText(object.optString("status"));
        tvCreatedDate.setText(createdDate);

        // A missing "products" array throws here, so the dialog is not shown for such an order.
        int sumProducts = object.optJSONArray("products").length();
        LinearLayout lyProducts = (LinearLayout) dialog.findViewById(R.id.lyProducts);

        // One inflated row per product, added to lyProducts in the order the server lists them.
        for (int index = 0; index < sumProducts; index++) {

            View myView = getLayoutInflater().inflate(R.layout.item_order_detail_product, null);
            TextView tvProductName = (TextView) myView.findViewById(R.id.tvProductName);
            TextView tvQuantity = (TextView) myView.findViewById(R.id.tvQuantity);
            TextView tvPrice = (TextView) myView.findViewById(R.id.tvPrice);
            ImageView ivProductPhoto = (ImageView) myView.findViewById(R.id.ivProductPhoto);

            tvProductName.setText(object.optJSONArray("products").optJSONObject(index).optString("name"));
            tvQuantity.setText("Cantidad : " + object.optJSONArray("products").optJSONObject(index).optString("quantity"));

            String unitPrice = object.optJSONArray("products").optJSONObject(index).optString("unitPrice");
            // The row price is unit price times quantity, both parsed from strings: "2.50" and "3"
            // give 7.5, shown after the currency symbol; a non-numeric value throws and stops the
            // dialog.
            tvPrice.setText(currency + Helper.formatPrice(Double.parseDouble(unitPrice) * Double.parseDouble(object.optJSONArray("products").optJSONObject(index).optString("quantity"))));

            Glide.with(this)
                    .load(object.optJSONArray("products").optJSONObject(index).optString("mainImageUrl"))
                    .into(ivProductPhoto);

            lyProducts.addView(myView);
        }


        // idUser starts as the buyer's id and is switched to the seller's when the viewer is the
        // buyer, so tapping the name always opens the other party.
        idUser = object.optString("userId");
        // The viewer is the buyer when their profile id equals the order's userId; a buyer sees
        // the seller and cannot change the status.
        if (jsonProfile.optString("_id").equals(object.optString("userId"))) {

            btnChangeStatus.setVisibility(View.GONE);
            llBuyerInfo.setVisibility(View.GONE);

            tvUserTitle.setText(getString(R.string.SELLER_INFORMATION));
            tvUserName.setText(object.optJSONObject("seller").optString("name"));

            Glide.with(this)
                    .load(object.optJSONObject("seller").optString("avatarUrl"))
                    .into(ivUserPhoto);

            idUser = object.optString("sellerId");
        } else {
            // The viewer is the seller here, so the buyer's name, photo, address, phone and note
            // are shown together with the status button.
            btnChangeStatus.setVisibility(View.VISIBLE);
            llBuyerInfo.setVisibility(View.VISIBLE);

            tvUserTitle.setText(getString(R.string.BUYER_INFORMATION));
            tvUserName.setText(object.optJSONObject("user").optString("name"));

            Glide.with(this)
                    .load(object.optJSONObject("user").optString("avatarUrl"))
                    .into(ivUserPhoto);

            tvAddress.setText(object.optString("address"));
            tvPhone.setText(object.optString("phoneNumber"));
            tvNote.setText(object.optString("note"));
        }

        // One listener for the three views: back cancels, the status button opens the status
        // dialog tied to this dialog's status text, and the name opens UserProfile with the chosen
        // id and the viewer's profile.
        View.OnClickListener event = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnChangeStatus) {
                    UpdateOrderStatusDialog(context, tvStatus);
                } else if (v == tvUserName) {
                    Intent myIntent = new Intent();
                    myIntent.setClass(getActivity(), UserProfile.class);
                    myIntent.putExtra("SellerID", idUser);
                    myIntent.putExtra("ObjectUser", jsonProfile.toString());
                    startActivity(myIntent);
                }
            }
        };

        // Cancelling, through the back button or outside touch, starts a history request for page
        // pageCount, which appends the next page if the server has one.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                new AsyncTaskOrderHistory().execute();
            }
        };

        btnChangeStatus.setOnClickListener(event);
        tvUserName.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);

        dialog.show();

    }

    /**
     * Opens a radio dialog preset to the status currently shown in the detail dialog; submitting
     * writes the choice back into that TextView and sends it for the order in orderId.
     */
    private void UpdateOrderStatusDialog(final Context context, final TextView tvStatus) {

        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_update_order_status);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.update_order_status));

        final RadioButton rbPending = (RadioButton) dialog.findViewById(R.id.rbPending);
        final RadioButton rbShipping = (RadioButton) dialog.findViewById(R.id.rbShipping);
        final RadioButton rbCancelled = (RadioButton) dialog.findViewById(R.id.rbCancelled);
        final RadioButton rbRefunded = (RadioButton) dialog.findViewById(R.id.rbRefunded);
        final RadioButton rbFinished = (RadioButton) dialog.findViewById(R.id.rbFinished);

        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);

        // Reset so a choice left over from an earlier dialog is never sent; a status text outside
        // the five known values leaves every radio unchecked.
        statusUpdate = "";
        if (tvStatus.getText().toString().equals("pending")) {
            rbPending.setChecked(true);
        } else if (tvStatus.getText().toString().equals("shipping")) {
            rbShipping.setChecked(true);
        } else if (tvStatus.getText().toString().equals("cancelled")) {
            rbCancelled.setChecked(true);
        } else if (tvStatus.getText().toString().equals("refunded")) {
            rbRefunded.setChecked(true);
        } else if (tvStatus.getText().toString().equals("finished")) {
            rbFinished.setChecked(true);
        }

        View.OnClickListener event = new View.OnClickListener() {
            public void onClick(View v) {

                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSubmit) {

                    // If no radio is checked, statusUpdate stays "" and that empty status is shown
                    // and sent.
                    if (rbPending.isChecked()) {
                        statusUpdate = "pending";
                    } else if (rbShipping.isChecked()) {
                        statusUpdate = "shipping";
                    } else if (rbCancelled.isChecked()) {
                        statusUpdate = "cancelled";
                    } else if (rbRefunded.isChecked()) {
                        statusUpdate = "refunded";
                    } else if (rbFinished.isChecked()) {
                        statusUpdate = "finished";
                    }

                    // The detail dialog shows the new status before the server replies, and the
                    // status dialog stays open; only back or a cancel closes it.
                    tvStatus.setText(statusUpdate);
                    new AsyncTaskUpdateOrderStatus().execute();

                }

            }
        };

        // Does nothing, so closing the status dialog changes no state and starts no request.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        };

        btnSubmit.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);

        dialog.show();

    }

    // ---------------------------------------------------------------------------------------------
    // ASYNCTASK
    // ---------------------------------------------------------------------------------------------

    public class AsyncTaskUpdateOrderStatus extends AsyncTask<String, Void, JSONObject> {

        /**
         * The progress dialog is cancelable, so the user can dismiss it while the request is still
         * running.
         */
        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject response = null;

            try {
                JSONObject jsonPost = new JSONObject();
                jsonPost.put("status", statusUpdate);

                // The literal text "orderId" in the endpoint template is replaced by the selected
                // order's id, and the body is {"status": statusUpdate}, sent as a PUT with the
                // saved token.
                String sURL = Constant.updateOrderStatus.replace("orderId", orderId);
                Log.e("URL", sURL);
                response = Webservice.Put(sURL, jsonPost.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }

            return response;
        }

        protected void onPostExecute(JSONObject response) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (response != null) {
                    Log.i("UpdateOrderStatus", response.toString());
                    // A reply with a non-empty "status" counts as success; any other reply, a null
                    // one included, is only logged.
                    if (response.optString("status").length() > 0) {
                        Helper.showToastMsg(getActivity(), getString(R.string.state_order_updated));

                        // Reloads this list from page 1 and then tells the sell-history listener
                        // to refresh too.
                        loadData();

                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
                        Intent intent = new Intent("HISTORY_SELL_REFRESH");
                        lbm.sendBroadcast(intent);

                    } else {
                        Log.e("UpdateOrderStatus-ERROR", "Acabo el tiempo de espera");
                    }
                } else {
                    Log.e("UpdateOrderStatus-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception ex) {
                Log.e("UpdateOrderStatus-ERROR", ex.toString());
            }

        }

    }

    /**
     * Fetches the system settings, stores them under "JSON_SYSTEM" so later loads skip this call,
     * takes the currency symbol, then starts the first history request.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject response = null;

            try {
                response = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }

            return response;
        }

        protected void onPostExecute(JSONObject response) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (response != null) {
                    Log.i("SystemsConfigs", response.toString());

                    // Caching the full reply lets loadData read currencySymbol locally on the next
                    // load.
                    jsonSystem = response;
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", response.toString());

                    currency = response.optString("currencySymbol");
                    new AsyncTaskOrderHistory().execute();

                } else {
                    // On a null reply nothing is cached and no history request is made, so the
                    // list stays empty until the next load.
                    Log.e("SystemsConfigs-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception ex) {
                Log.e("SystemsConfigs-ERROR", ex.toString());
            }

        }

    }

    /**
     * Fetches one order by the id stored in orderId when its row was tapped, then opens the detail
     * dialog with the reply.
     */
    public class AsyncTaskOrderDetail extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject response = null;

            try {
                // The id is appended directly to the detail endpoint.
                String sURL = Constant.getOrderDetail + orderId;
                response = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }

            return response;
        }

        protected void onPostExecute(JSONObject response) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (response != null) {
                    Log.i("OrderDetail", response.toString());
                    OrderDetailDialog(getActivity(), response);
                } else {
                    Log.e("OrderDetail-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception ex) {
                Log.e("OrderDetail-ERROR", ex.toString());
            }

        }

    }

    /**
     * Fetches one page of orders and appends it to jsonOrder; the page number is taken from
     * pageCount when the task is created, not when it runs.
     */
    public class AsyncTaskOrderHistory extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;
        // The page this request asks for, fixed when the request is started.
        private int page = pageCount;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject response = null;

            try {
                // Sends an empty option and take, and the page captured at creation.
                String sURL = Constant.getListOrder + "option=&page=" + page + "&take=";
                Log.i("sURL-OrderList", sURL);
                response = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }

            return response;
        }

        protected void onPostExecute(JSONObject response) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            // A reply for a page that is no longer the next one (appended by an earlier request,
            // or asked for before a reload) is dropped, so no order is listed twice.
            if (page != pageCount) {
                return;
            }

            try {
                if (response != null) {
                    Log.i("History ALL", response.toString());

                    // A missing or non-numeric "count" makes valueOf throw, and the reply is
                    // logged and ignored.
                    int sumRecords = Integer.valueOf(response.optString("count"));

                    // A positive count appends every item to the shared array and rebuilds the
                    // adapter over it; a count of 0 only shows the empty message and leaves
                    // pageCount unchanged.
                    if (sumRecords > 0) {

                        JSONArray arrayTemp = response.optJSONArray("items");
                        for (int index = 0; index < arrayTemp.length(); index++) {
                            jsonOrder.put(arrayTemp.getJSONObject(index));
                        }

                        AdapterOrderHistory adapter = new AdapterOrderHistory(getActivity(), jsonOrder);
                        lvOrder.setAdapter(adapter);

                        // Scrolls to the last row of the previous page, assuming 10 rows per page:
                        // on page 3 that is (3 - 1) * 10 - 1 = 19; on page 1 the value is -1.
                        int gvPosition = ((pageCount - 1) * 10) - 1;
                        lvOrder.setSelection(gvPosition);

                        // The server's total replaces the starting guess of 100, so the scroll
                        // listener's page cap now follows the real count.
                        sumProduct = sumRecords;
                        pageCount++;

                    } else {
                        // Only the view's visibility changes; rows already appended stay in the
                        // list.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("OrderHistory-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception ex) {
                Log.e("OrderHistory-ERROR", ex.toString());
            }

        }

    }

    // ---------------------------------------------------------------------------------------------
    // ADAPTADOR
    // ---------------------------------------------------------------------------------------------

    public class AdapterOrderHistory extends BaseAdapter {

        /**
         * context is used only to inflate rows; dataSet is the fragment's jsonOrder array itself,
         * so pages appended later appear once the list redraws.
         */
        private Context context;
        private JSONArray dataSet;

        public AdapterOrderHistory(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
        }

        public int getCount() {
            return dataSet.length();
        }

        /**
         * Items and ids are not exposed; rows read straight from dataSet by position.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(final int index, View view, ViewGroup viewGroup) {

            // Each call inflates a new row and ignores the recycled view.
            View myView = LayoutInflater.from(context).inflate(R.layout.item_order_history, viewGroup, false);

            TextView tvUserName = (TextView) myView.findViewById(R.id.tvUserName);
            TextView tvProductName = (TextView) myView.findViewById(R.id.tvProductName);
            TextView tvAmount = (TextView) myView.findViewById(R.id.tvAmount);
            TextView tvStatus = (TextView) myView.findViewById(R.id.tvStatus);

            ImageView ivIcon = (ImageView) myView.findViewById(R.id.ivIcon);

            String user_name = "", product_name = "", price = "", status = "";

            // Fields are read in order, so a missing "user" leaves every text empty and a missing
            // "products" keeps only the name; the exception is swallowed.
            try {
                user_name = dataSet.optJSONObject(index).optJSONObject("user").optString("name");

                int sumProducts = dataSet.optJSONObject(index).optJSONArray("products").length();
                for(int i=0;i<sumProducts;i++){
                   // Each product name is followed by a newline, so products "A" and "B" give
                   // "A\nB\n".
                   product_name = product_name + dataSet.optJSONObject(index).optJSONArray("products").getJSONObject(i).optString("name")+"\n";
                }

                price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("totalPrice"));

                status = dataSet.optJSONObject(index).optString("status");
            } catch (Exception e) {
            }

            tvUserName.setText(user_name);
            tvProductName.setText(product_name);
            tvStatus.setText(getString(R.string.status) + status);

            // Orders the viewer bought get the buy icon, red text and a minus sign; all others get
            // the sell icon, the accent color and a plus sign.
            if (jsonProfile.optString("_id").equals(dataSet.optJSONObject(index).optString("userId"))) {
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_buy));

                tvAmount.setTextColor(Color.RED);
                tvAmount.setText(getString(R.string.quantity) + " - " + currency + price);
            } else {
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_sell));

                tvAmount.setTextColor(getResources().getColor(R.color.colorAccent));
                tvAmount.setText(getString(R.string.quantity) + " + " + currency + price);
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                public void onClick(View view) {
                    // The id is stored in the shared field because AsyncTaskOrderDetail takes no
                    // arguments and reads orderId in its background step.
                    orderId = dataSet.optJSONObject(index).optString("_id");
                    new AsyncTaskOrderDetail().execute();
                }
            });

            return myView;
        }

    }

    /**
     * Any broadcast matching the filter registered in onResume reloads the list from page 1.
     */
    private class MyReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            refresh();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver made in the matching onResume, so refreshes requested while
        // paused are not received.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause; a new receiver each time keeps the registered instance equal to the
        // field that onPause removes.
        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("HISTORY_ALL_REFRESH"));
    }

}

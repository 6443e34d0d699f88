/*
 * Shows the seller's order history as a paged list fetched from a web service, and lets the seller
 * open one order's detail and change its status. loadData resets the paging state, then gets the
 * currency symbol from a config cached in SharedPref, or fetches that config first, before
 * starting AsyncTaskOrderHistory. Each reply with a positive count is appended to jsonOrder, the
 * adapter is rebuilt over it, and pageCount advances; the scroll listener asks for more when the
 * list stops at its end. The orderId and statusUpdate fields carry a tapped row's id and the
 * chosen status from the UI thread to the background tasks that read them.
 */
package com.garvavia.AVC.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class HistorySell extends Fragment {
    /**
     * jsonProfile is parsed from the host activity's intent and passed on to the buyer profile
     * screen; jsonSystem holds the parsed system config.
     */
    private JSONObject jsonProfile, jsonSystem;

    private ListView lvOrder;

    /**
     * Accumulates every order loaded since the last loadData, across pages; the adapter reads it
     * directly.
     */
    private JSONArray jsonOrder;
    /**
     * sumProduct is the last count the server reported and limits further page requests; pageCount
     * is the next page to ask for, starting at 1.
     */
    private int sumProduct, pageCount;
    /**
     * currency prefixes every price shown. statusUpdate is set by the status dialog and orderId by
     * a row tap, and both are read later by the background tasks.
     */
    private String currency = "$", statusUpdate = "", orderId;
    private TextView tvMessage;

    /**
     * A new receiver is made on each onResume, and onPause unregisters that same instance.
     */
    private MyReceiver receiver;

    /**
     * Called from the local broadcast receiver; restarts loading from page 1.
     */
    public void refresh() {
        Log.e("Refresh","YES");
        loadData();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Intent data and views must be set before loadData, which uses lvOrder and the list
        // state.
        getIntentData();

        getComponents(view);
        loadData();

        return view;
    }

    private void getIntentData() {
        // Any parse failure is ignored and leaves jsonProfile at its previous value, which is null
        // on first creation.
        String profile  = getActivity().getIntent().getStringExtra("jsonProfile");
        try {
            jsonProfile = new JSONObject(profile);
        } catch (Exception e)  {}

    }

    private void getComponents(View view) {
        lvOrder = (ListView) view.findViewById(R.id.lvOrder);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        // Stays hidden until a page reply reports a count of zero.
        tvMessage.setVisibility(View.GONE);
    }

    private void loadData() {
        // The start value only has to pass the scroll check: (100 / 10) + 1 = 11 >= 1. Each
        // successful page then replaces it with the server's count.
        sumProduct = 100;
        pageCount  = 1;
        // A fresh array, so a reload starts empty instead of appending to the old orders. The list
        // keeps its old adapter until the first page reply arrives.
        jsonOrder  = new JSONArray();

        lvOrder.setOnScrollListener(onScrollListener());

        // The config is cached by AsyncTaskSystemsConfigs. An empty value means nothing is cached,
        // so it is fetched, and that task starts the history request itself on success.
        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                currency   = jsonSystem.optString("currencySymbol");

                // History is only requested once the currency is known, so rows render with the
                // right symbol.
                new AsyncTaskOrderHistory().execute();
            } catch (Exception e)  {}
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // More is loaded only when the last row is visible: with 10 rows, the last visible
                // position 9 >= 10 - 1.
                int threshold = 1;
                int count = lvOrder.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (lvOrder.getLastVisiblePosition() >= count - threshold) {
                        // This limits requests to the pages the reported count needs at ten per
                        // page. With sumProduct 25, (25 / 10) + 1 = 3, so requests continue while
                        // pageCount is at most 3.
                        if ((sumProduct / 10) + 1 >= pageCount) {
                            Log.i("loading more","cargado informaci\u00f3n");
                            // Each task captures pageCount when it is created. If several are
                            // started for the same page, only the first reply to arrive is
                            // appended, because the others fail the page check in onPostExecute.
                            new AsyncTaskOrderHistory().execute();
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    /**
     * Fills a dialog from the detail JSON that AsyncTaskOrderDetail returns. Cancelling the dialog
     * starts another history request for the current pageCount.
     */
    private void OrderDetailDialog(final Context context, final JSONObject jsonOrder) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_order_detail);

        dialog.setCancelable(true);

        final Button btnBack  = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.detail_of_order));

        final TextView tvAmount        = (TextView) dialog.findViewById(R.id.tvAmount);
        final TextView tvStatus        = (TextView) dialog.findViewById(R.id.tvStatus);
        final TextView tvCreatedDate   = (TextView) dialog.findViewById(R.id.tvCreatedDate);

        final TextView tvUserTitle     = (TextView) dialog.findViewById(R.id.tvUserTitle);
        final TextView tvUserName      = (TextView) dialog.findViewById(R.id.tvUserName);
        ImageView ivUserPhoto          = (ImageView) dialog.findViewById(R.id.ivUserPhoto);
        final Button btnChangeStatus   = (Button) dialog.findViewById(R.id.btnChangeStatus);

        final TextView tvAddress       = (TextView) dialog.findViewById(R.id.tvAddress);
        final TextView tvPhone         = (TextView) dialog.findViewById(R.id.tvPhone);
        final TextView tvNote          = (TextView) dialog.findViewById(R.id.tvNote);

        // Date
        Date createDate  = Helper.convertStringToDate(jsonOrder.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The zone's offset at that time, daylight saving included, is added to the parsed
        // instant to shift it to local wall time. Example: an offset of -18,000,000 ms turns
        // 15:00 into 10:00.
        int addTimeZone  = TimeZone.getDefault().getOffset(createDate.getTime());
        long addTime     = createDate.getTime() + addTimeZone;
        Date popDate     = new Date(addTime);
        String sCreateDate = Helper.convertDateToString(popDate, "MM/dd/yyyy HH:mm");

        String totalPrice  = Helper.formatPrice(jsonOrder.optDouble("totalPrice"));
        tvAmount.setText(currency + totalPrice);
        tvStatus.setText(jsonOrder.optString("status"));

        tvCreatedDate.setText(sCreateDate);

        // The products array is expected to be present; one row is inflated and appended to
        // lyProducts for each product.
        int quantity = jsonOrder.optJSONArray("products").length();
        LinearLayout lyProducts = (LinearLayout)dialog.findViewById(R.id.lyProducts);

        for (int i = 0; i < quantity; i++) {
            View view = getLayoutInflater().inflate(R.layout.item_order_detail_product, null);

            TextView tvProductName = (TextView) view.findViewById(R.id.tvProductName);
            TextView tvQuantity = (TextView) view.findViewById(R.id.tvQuantity);
            TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            ImageView ivProductPhoto = (ImageView) view.findViewById(R.id.ivProductPhoto);

            tvProductName.setText(jsonOrder.optJSONArray("products").optJSONObject(i).optString("name"));
            tvQuantity.setText("Cantidad : " + jsonOrder.optJSONArray("products").optJSONObject(i).optString("quantity"));

            String unitPrice = jsonOrder.optJSONArray("products").optJSONObject(i).optString("unitPrice");
            // The line total is unit price times quantity, both parsed from strings. For example,
            // unitPrice "2.50" and quantity "3" give 7.5 before formatting. A non-numeric value
            // throws NumberFormatException.
            tvPrice.setText(currency + Helper.formatPrice(Double.parseDouble(unitPrice) * Double.parseDouble(jsonOrder.optJSONArray("products").optJSONObject(i).optString("quantity"))));

            Glide.with(this).load(jsonOrder.optJSONArray("products").optJSONObject(i).optString("mainImageUrl")).into(ivProductPhoto);

            //  Finally, add the view to the layout:
            lyProducts.addView(view);
        }

        tvUserTitle.setText(getString(R.string.BUYER_INFORMATION));
        // The nested user object supplies the buyer's name, avatar and, on tap, the id used to
        // open their profile.
        tvUserName.setText(jsonOrder.optJSONObject("user").optString("name"));
        Glide.with(this).load(jsonOrder.optJSONObject("user").optString("avatarUrl")).into(ivUserPhoto);

        tvAddress.setText(jsonOrder.optString("address"));
        tvPhone.setText(jsonOrder.optString("phoneNumber"));
        tvNote.setText(jsonOrder.optString("note"));

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves three views and tells them apart by identity.
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnChangeStatus) {
                    // The status dialog receives this dialog's tvStatus, so a submitted status
                    // shows here at once.
                    UpdateOrderStatusDialog(context, tvStatus);
                } else if (v == tvUserName) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserProfile.class);
                    intent.putExtra("SellerID", jsonOrder.optJSONObject("user").optString("_id"));
                    // The current user's profile JSON goes along with the buyer's id as SellerID.
                    intent.putExtra("ObjectUser", jsonProfile.toString());
                    startActivity(intent);
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // This runs on Back, which calls cancel, and on any other cancel, since the dialog
                // is cancelable.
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
     * Lets the seller pick one of five statuses for the order in orderId and submits the choice
     * through AsyncTaskUpdateOrderStatus.
     */
    private void UpdateOrderStatusDialog(final Context context, final TextView tvStatus) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_update_order_status);

        dialog.setCancelable(true);

        final Button btnBack  = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.update_order_status));

        final RadioButton rbPending     = (RadioButton) dialog.findViewById(R.id.rbPending);
        final RadioButton rbShipping    = (RadioButton) dialog.findViewById(R.id.rbShipping);
        final RadioButton rbCancelled   = (RadioButton) dialog.findViewById(R.id.rbCancelled);
        final RadioButton rbRefunded    = (RadioButton) dialog.findViewById(R.id.rbRefunded);
        final RadioButton rbFinished    = (RadioButton) dialog.findViewById(R.id.rbFinished);

        final Button btnSubmit  = (Button) dialog.findViewById(R.id.btnSubmit);

        // Cleared so a value from an earlier submission does not carry over.
        statusUpdate = "";

        // rellenando los estados
        if (tvStatus.getText().toString().equals(getString(R.string.pending))) {
            rbPending.setChecked(true);
        } else if (tvStatus.getText().toString().equals(getString(R.string.sent))) {
            rbShipping.setChecked(true);
        } else if (tvStatus.getText().toString().equals(getString(R.string.canceled))) {
            rbCancelled.setChecked(true);
        } else if (tvStatus.getText().toString().equals(getString(R.string.refunded))) {
            rbRefunded.setChecked(true);
        } else if (tvStatus.getText().toString().equals(getString(R.string.terminated))) {
            rbFinished.setChecked(true);
        }

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSubmit) {

                    // If no radio is checked, statusUpdate stays the empty string set above and is
                    // sent as it is.
                    if (rbPending.isChecked()) {
                        statusUpdate = getString(R.string.pending);
                    } else if (rbShipping.isChecked()) {
                        statusUpdate = getString(R.string.enviado);
                    } else if (rbCancelled.isChecked()) {
                        statusUpdate = getString(R.string.canceled);
                    } else if (rbRefunded.isChecked()) {
                        statusUpdate = getString(R.string.refunded);
                    } else if (rbFinished.isChecked()) {
                        statusUpdate = getString(R.string.terminated);
                    }

                    // The label in the detail dialog changes before the server replies.
                    tvStatus.setText(statusUpdate);

                    // The task reads statusUpdate and the orderId set by the row tap that led
                    // here. Submitting does not close this dialog; only Back or another cancel
                    // does.
                    new AsyncTaskUpdateOrderStatus().execute();
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { }
        };

        btnSubmit.setOnClickListener(event);
        btnBack.setOnClickListener(event);

        dialog.setOnCancelListener(eventCancel);

        dialog.show();
    }

    /**
     * Shows jsonOrder rows by position index. getItem returns null and every id is 0, so nothing
     * here relies on item identity.
     */
    public class AdapterOrderHistory extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterOrderHistory(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
        }

        @Override
        public int getCount() { return dataSet.length(); }
        @Override
        public Object getItem(int i) { return null; }
        @Override
        public long getItemId(int i) { return 0; }

        @Override
        public View getView(final int index, View view, ViewGroup viewGroup) {
            View myView = LayoutInflater.from(context).inflate(R.layout.item_order_history, viewGroup, false);

            TextView tvUserName = (TextView) myView.findViewById(R.id.tvUserName);
            TextView tvProductName = (TextView) myView.findViewById(R.id.tvProductName);
            TextView tvAmount = (TextView) myView.findViewById(R.id.tvAmount);
            TextView tvStatus = (TextView) myView.findViewById(R.id.tvStatus);
            ImageView ivIcon = (ImageView) myView.findViewById(R.id.ivIcon);

            String user_name = "",  product_name  = "", price = "", status  = "";

            // optJSONObject and optJSONArray return null for a missing key, so the next call
            // throws. The catch then leaves the remaining fields blank and the row still renders.
            try {
                user_name = dataSet.optJSONObject(index).optJSONObject("user").optString("name");

                int quantity = dataSet.optJSONObject(index).optJSONArray("products").length();

                for (int i = 0; i < quantity; i++) {
                    // Every product name in the order is listed, each followed by a newline.
                    product_name  += dataSet.optJSONObject(index).optJSONArray("products").getJSONObject(i).optString("name") + "\n";
                }

                price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("totalPrice"));
                status = dataSet.optJSONObject(index).optString("status");
            } catch (Exception e) {}

            tvUserName.setText(user_name);
            tvProductName.setText(product_name);
            // The amount text is the quantity label, then "+ ", the currency and the formatted
            // total.
            tvAmount.setText(getString(R.string.quantity) + "+ " + currency + price);

            ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_sell));
            tvAmount.setTextColor(getResources().getColor(R.color.colorAccent));

            tvStatus.setText(getString(R.string.status) + status);

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("CommitTransaction")
                public void onClick(View view) {
                    // Stores the tapped order's id in the shared field that AsyncTaskOrderDetail
                    // reads on its background thread.
                    orderId = dataSet.optJSONObject(index).optString("_id");
                    new AsyncTaskOrderDetail().execute();
                }
            });
            return myView;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Matches the registration in onResume, so broadcasts refresh the list only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance (getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume(){
        super.onResume();

        receiver = new MyReceiver();
        // Any HISTORY_SELL_REFRESH local broadcast reloads the list from page 1.
        LocalBroadcastManager.getInstance (getActivity()).registerReceiver(receiver, new IntentFilter("HISTORY_SELL_REFRESH"));
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            refresh();
        }
    }

    /******************** Webservice ********************/
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        /**
         * Fetches the system config when none is cached. On success it caches the config, sets the
         * currency and starts the first history request.
         */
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
            // Exceptions are swallowed, so any failure reaches onPostExecute as null.
            JSONObject jsonObjRecv = null;
            try {
                jsonObjRecv = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) { }

            return jsonObjRecv;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The progress bar is dismissed before the result is checked, so it closes in every
            // outcome.
            if (progressBar.isShowing()) { progressBar.dismiss(); }
            try {
                if (jsonObject!= null) {
                    Log.i("SystemsConfigs", jsonObject.toString());

                    jsonSystem = jsonObject;
                    // Caching it lets later loadData calls skip this request.
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", jsonObject.toString());

                    currency = jsonObject.optString("currencySymbol");

                    new AsyncTaskOrderHistory().execute();
                } else {
                    Log.e("SystemsConfigs-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches one page of sell orders and appends it to jsonOrder.
     */
    public class AsyncTaskOrderHistory extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;
        // The page this request asks for, fixed when the request is started.
        private int page = pageCount;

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
            JSONObject jsonObjRecv = null;
            try {
                // The query selects sell orders and the page captured at creation, so a later
                // change to pageCount does not alter this request.
                String sURL = Constant.getListOrder + "option=sell&page=" + page + "&take=";
                Log.i("sURL-OrderList", sURL);
                jsonObjRecv = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) { }

            return jsonObjRecv;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressBar.isShowing()) { progressBar.dismiss(); }
            // A reply for a page that is no longer the next one (appended by an earlier request,
            // or asked for before a reload) is dropped, so no order is listed twice.
            if (page != pageCount) { return; }
            try {
                if (jsonObject!= null) {
                    Log.i("History SELL", jsonObject.toString());
                    // The count arrives as a string. A value that is not numeric throws, and the
                    // outer catch logs it.
                    int count = Integer.valueOf(jsonObject.optString("count"));
                    if (count > 0) {
                        JSONArray arrayTemp = jsonObject.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            // Items are appended, not replaced, so the list grows page by page.
                            jsonOrder.put(arrayTemp.getJSONObject(i));
                        }

                        // A new adapter is built over the same growing array after each page.
                        AdapterOrderHistory adapter = new AdapterOrderHistory(getActivity(), jsonOrder);
                        lvOrder.setAdapter(adapter);

                        // Keeps the view near the earlier rows. After page 3, (3 - 1) * 10 - 1 =
                        // 19, the last row of pages one and two. After page 1 the value is -1.
                        int gvPosition = (pageCount -1) * 10 -1;
                        lvOrder.setSelection(gvPosition);

                        // sumProduct and pageCount change only here, after a page with a positive
                        // count, so they feed the scroll check.
                        sumProduct = count;
                        pageCount += 1;
                    } else {
                        // With a zero count the message is shown and pageCount is not advanced.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("OrderHistory-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("OrderHistory-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the full order for the id last stored in orderId and opens the detail dialog with
     * it.
     */
    public class AsyncTaskOrderDetail extends AsyncTask<String, Void, JSONObject> {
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
            JSONObject jsonObjRecv = null;
            try {
                String sURL = Constant.getOrderDetail + orderId;
                jsonObjRecv = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) { }

            return jsonObjRecv;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressBar.isShowing()) { progressBar.dismiss(); }
            try {
                if (jsonObject!= null) {
                    Log.i("OrderDetail", jsonObject.toString());

                    // The whole reply is passed on, and the dialog reads products, user and
                    // address fields from it.
                    OrderDetailDialog(getActivity(), jsonObject);

                } else {
                    Log.e("OrderDetail-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("OrderDetail-ERROR", e.toString());
            }
        }
    }

    /**
     * Sends the chosen status for orderId as a JSON body {"status": ...} in a PUT request.
     */
    public class AsyncTaskUpdateOrderStatus extends AsyncTask<String, Void, JSONObject> {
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
            JSONObject jsonObjRecv = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", statusUpdate);

                // The literal text orderId in the URL template is replaced with the field's value.
                String sURL = Constant.updateOrderStatus.replace("orderId", orderId);
                Log.e("URL", sURL);

                jsonObjRecv = Webservice.Put(sURL, jsonObject.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) { }

            return jsonObjRecv;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressBar.isShowing()) { progressBar.dismiss(); }
            try {
                if (jsonObject!= null) {
                    Log.i("UpdateOrderStatus", jsonObject.toString());
                    // Success is judged only by a non-empty status field in the reply.
                    if (jsonObject.optString("status").length() > 0) {
                        Helper.showToastMsg(getActivity(), "Pedido actualizado correctamente!");
                        // Reloads this list from page 1 and broadcasts HISTORY_ALL_REFRESH, so
                        // listeners registered elsewhere can refresh as well.
                        loadData();
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
                        Intent intent = new Intent("HISTORY_ALL_REFRESH");
                        lbm.sendBroadcast(intent);
                    } else {
                        Log.e("UpdateOrderStatus-ERROR", "Acabo el tiempo de espera");
                    }
                } else {
                    Log.e("UpdateOrderStatus-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("UpdateOrderStatus-ERROR", e.toString());
            }
        }
    }
}

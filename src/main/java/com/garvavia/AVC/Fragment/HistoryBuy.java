/*
 * Shows the signed-in user's purchase orders as a list that loads more pages as the user scrolls.
 * onCreateView reads the profile from the activity intent and binds the views. loadData then
 * resets the paging state and fetches the first page, first loading the system config (for the
 * currency symbol) if none is cached in SharedPref. Each AsyncTaskOrderHistory appends one page to
 * jsonOrder, rebuilds the adapter and advances pageCount. Tapping a row fetches that order's
 * detail into a dialog. A local "HISTORY_BUY_REFRESH" broadcast, received only while the fragment
 * is resumed, reloads from page one.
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

public class HistoryBuy extends Fragment {

    /**
     * jsonProfile comes from the activity intent and is passed on to UserProfile. jsonSystem holds
     * the system config, from the cache or from the server.
     */
    private JSONObject jsonProfile, jsonSystem;
    /**
     * Set by a row click just before AsyncTaskOrderDetail starts; that task reads it in the
     * background to build the detail URL.
     */
    private String orderId;

    /**
     * Every order loaded so far, across all pages, in server order; the adapter is rebuilt over
     * this same array after each page.
     */
    private JSONArray jsonOrder;

    /**
     * pageCount is the next page to request. sumProduct is the order count last reported by the
     * server, and the scroll check treats it as the total at ten orders per page.
     */
    private int sumProduct,pageCount;

    //View
    private ListView lvOrder;
    /**
     * A new instance is made in each onResume and unregistered in onPause.
     */
    private MyReceiver receiver;

    private TextView tvMessage;
    /**
     * Replaced by the config's currencySymbol before any order is shown; it prefixes every amount
     * in the list and the dialog.
     */
    private String currency = "$";

    /**
     * Called by MyReceiver; it discards the loaded orders and starts again from page one.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // getComponents must run before loadData, because loadData and the tasks it starts use
        // lvOrder and tvMessage.
        getIntentData();
        getComponents(view);
        loadData();
        return view;
    }

    /**
     * A missing or malformed "jsonProfile" extra makes the JSONObject constructor throw; the empty
     * catch leaves jsonProfile as it was.
     */
    private void getIntentData() {
        String profile = getActivity().getIntent().getStringExtra("jsonProfile");
        try {
            jsonProfile = new JSONObject(profile);
        } catch (Exception e) {
        }
    }

    private void getComponents(View view) {
        lvOrder = (ListView) view.findViewById(R.id.lvOrder);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
    }

    /**
     * Resets paging for a full reload. sumProduct starts at 100 so the scroll check passes before
     * the first reply: 100 / 10 + 1 = 11, which is at least pageCount 1.
     */
    private void loadData() {
        sumProduct = 100;
        pageCount = 1;
        jsonOrder = new JSONArray();
        lvOrder.setOnScrollListener(onScrollListener());
        // If the cached config string is not valid JSON, the exception is swallowed and no order
        // request is sent.
        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
                new AsyncTaskOrderHistory().execute();
            } catch (Exception e) {
            }
        } else {
            // With no cached config, that task caches it and then starts the first order-history
            // request itself.
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    /**
     * Asks for the next page once scrolling stops with the last row visible, as long as the
     * server's count allows another page.
     */
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = lvOrder.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (lvOrder.getLastVisiblePosition() >= count - threshold) {
                        // Integer division at ten per page. With sumProduct 25: 25 / 10 + 1 = 3,
                        // so requests go out while pageCount is at most 3. Page 3 is still
                        // requested, and its empty reply shows tvMessage.
                        if (sumProduct / 10 + 1 >= pageCount) {
                            Log.i("loading more", "Cargando información");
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
     * Builds and shows the detail dialog from one order object. The buyer box and status button
     * stay hidden; the dialog shows the amount, status, local creation time, each product line and
     * the seller.
     */
    private void OrderDetailDialog(Context context, final JSONObject jsonOrder) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_order_detail);
        dialog.setCancelable(true);

        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.order_detail));

        TextView tvAmount = (TextView) dialog.findViewById(R.id.tvAmount);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tvStatus);
        TextView tvCreatedDate = (TextView) dialog.findViewById(R.id.tvCreatedDate);
        TextView tvUserTitle = (TextView) dialog.findViewById(R.id.tvUserTitle);
        final TextView tvUserName = (TextView) dialog.findViewById(R.id.tvUserName);
        ImageView ivUserPhoto = (ImageView) dialog.findViewById(R.id.ivUserPhoto);
        Button btnChangeStatus = (Button) dialog.findViewById(R.id.btnChangeStatus);
        btnChangeStatus.setVisibility(View.GONE);

        final LinearLayout llBuyerInfo = (LinearLayout) dialog.findViewById(R.id.llBuyerInfo);
        llBuyerInfo.setVisibility(View.GONE);

        //Datecreated
        Date createDate = Helper.convertStringToDate(jsonOrder.optString("createdAt"),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // getOffset includes daylight saving, so the shown time is local wall time all year.
        int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
        // The offset in milliseconds is added to the parsed instant. In a zone at UTC-5 the offset
        // is -18,000,000, so 15:00 in the string becomes 10:00.
        long tempTime = createDate.getTime();
        tempTime += gmtOffset;
        Date trueDate = new Date(tempTime);
        String sCreateDate = Helper.convertDateToString(trueDate,"MM/dd/yyyy HH:mm");

        String totalPrice = Helper.formatPrice(jsonOrder.optDouble("totalPrice"));

        tvAmount.setText(currency + totalPrice);
        tvStatus.setText(jsonOrder.optString("status"));
        tvCreatedDate.setText(sCreateDate);

        // One inflated row per product, added to lyProducts in array order.
        int quantity = jsonOrder.optJSONArray("products").length();
        LinearLayout lyProducts = (LinearLayout) dialog.findViewById(R.id.lyProducts);

        for(int i=0;i<quantity;i++){
            View view = getLayoutInflater().inflate(R.layout.item_order_detail_product, null);

            TextView tvProductName = (TextView) view.findViewById(R.id.tvProductName);
            TextView tvQuantity = (TextView) view.findViewById(R.id.tvQuantity);
            TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            ImageView ivProductPhoto = (ImageView) view.findViewById(R.id.ivProductPhoto);

            tvProductName.setText(jsonOrder.optJSONArray("products").optJSONObject(i).optString("name"));
            tvQuantity.setText("Cantidad : " + jsonOrder.optJSONArray("products").optJSONObject(i).optString("quantity"));

            String unitPrice = jsonOrder.optJSONArray("products").optJSONObject(i).optString("unitPrice");

            // Line total is unit price times quantity, both parsed from strings: "2.5" and "4"
            // give 10.0 before formatting. A non-numeric value throws out of this method, and
            // AsyncTaskOrderDetail's catch logs it; the dialog is never shown because show() is
            // the last step.
            tvPrice.setText(currency + Helper.formatPrice(Double.parseDouble(unitPrice)*Double.parseDouble(jsonOrder.optJSONArray("products").optJSONObject(i).optString("quantity"))));
            Glide.with(this).load(jsonOrder.optJSONArray("products").optJSONObject(i).optString("mainImageUrl")).into(ivProductPhoto);

            lyProducts.addView(view);
        }

        tvUserTitle.setText(getString(R.string.SELLER_INFORMATION));
        // A missing "seller" object throws a NullPointerException here, which is handled the same
        // way as a bad price.
        tvUserName.setText(jsonOrder.optJSONObject("seller").optString("name"));

        Glide.with(this).load(jsonOrder.optJSONObject("seller").optString("avatarUrl")).into(ivUserPhoto);

        // One listener serves both views. Back cancels the dialog; the seller name opens
        // UserProfile with the seller's id and the buyer's profile JSON.
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == tvUserName) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserProfile.class);
                    intent.putExtra("SellerID",jsonOrder.optJSONObject("seller").optString("_id"));
                    intent.putExtra("ObjectUser",jsonProfile.toString());
                    startActivity(intent);
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        tvUserName.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);

        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so refresh broadcasts are acted on only while
        // the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("HISTORY_BUY_REFRESH"));
    }

    /**
     * Any intent matching "HISTORY_BUY_REFRESH" triggers a full reload; its extras are ignored.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    /**
     * Fetches the system config with the stored token, shows a progress dialog while it runs, and
     * then chains into the first order-history request.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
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
            JSONObject objectResult = null;
            try {
                objectResult = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return objectResult;
        }

        @Override
        protected void onPostExecute(JSONObject objectResult) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (objectResult != null) {
                    Log.i("SystemsConfigs", objectResult.toString());
                    jsonSystem = objectResult;
                    // Caching the config means later loadData calls skip this request and go
                    // straight to the order list.
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", objectResult.toString());
                    currency = objectResult.optString("currencySymbol");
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
     * Fetches one order by the orderId field and passes the reply to OrderDetailDialog on the UI
     * thread.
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
            JSONObject objectResult = null;
            try {
                String sURL = Constant.getOrderDetail + orderId;
                objectResult = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return objectResult;
        }

        @Override
        protected void onPostExecute(JSONObject objectResult) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (objectResult != null) {
                    Log.i("OrderDetail", objectResult.toString());
                    OrderDetailDialog(getActivity(), objectResult);
                } else {
                    Log.e("OrderDetail-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("OrderDetail-ERROR", e.toString());
            }
        }
    }

    /**
     * Renders rows straight from the shared jsonOrder array by position. getItem and getItemId
     * return placeholders because nothing reads them.
     */
    public class AdapterOrderHistory extends BaseAdapter {
        private JSONArray dataSet;
        private Context context;

        public AdapterOrderHistory(Context context, JSONArray data) {
            this.context = context;
            dataSet = data;
        }

        @Override
        public int getCount() {
            return dataSet.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View myView = inflater.inflate(R.layout.item_order_history, viewGroup, false);

            TextView tvUserName = (TextView) myView.findViewById(R.id.tvUserName);
            TextView tvProductName = (TextView) myView.findViewById(R.id.tvProductName);
            TextView tvAmount = (TextView) myView.findViewById(R.id.tvAmount);
            TextView tvStatus = (TextView) myView.findViewById(R.id.tvStatus);
            ImageView ivIcon = (ImageView) myView.findViewById(R.id.ivIcon);

            String user_name = "";
            String product_name = "";
            String price = "";
            String status = "";

            // The first missing field throws and stops the block. Values read before that point
            // are kept; the rest stay empty strings, so the row still shows.
            try {
                user_name = dataSet.optJSONObject(i).optJSONObject("user").optString("name");

                //Concat name product
                int quantity = dataSet.optJSONObject(i).optJSONArray("products").length();
                for(int j=0;j<quantity;j++){
                    // Every product name in the order is listed, one per line, each followed by a
                    // newline.
                    product_name = product_name + dataSet.optJSONObject(i).optJSONArray("products").getJSONObject(j).optString("name") +"\n";
                }

                price = Helper.formatPrice(dataSet.optJSONObject(i).optDouble("totalPrice"));
                status = dataSet.optJSONObject(i).optString("status");

            } catch (Exception e) {
            }

            tvUserName.setText(user_name);
            tvProductName.setText(product_name);
            // Prefixed with the quantity label, even though the value is the order's total price.
            tvAmount.setText(getString(R.string.quantity) + " - " + currency + price);

            ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_buy));
            tvAmount.setTextColor(Color.RED);

            tvStatus.setText(getString(R.string.status) + status);

            myView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View view) {
                    // The row position is captured, so the id is read from dataSet when the row is
                    // tapped, not when it is drawn.
                    orderId = dataSet.optJSONObject(i).optString("_id");
                    new AsyncTaskOrderDetail().execute();
                }
            });

            return myView;
        }
    }

    /**
     * Loads one page of buy orders and appends it. It runs only if the reply is for the page still
     * expected next, which keeps pages in order and free of duplicates.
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
            JSONObject objectResult = null;
            try {
                // "take=" is sent with no value; the page size is left to the server.
                String sURL = Constant.getListOrder +"option=buy&page="+ page + "&take=";
                Log.i("sURL-OrderList",sURL);
                objectResult = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return objectResult;
        }

        @Override
        protected void onPostExecute(JSONObject objectResult) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            // A reply for a page that is no longer the next one (appended by an earlier request,
            // or asked for before a reload) is dropped, so no order is listed twice.
            if (page != pageCount) {
                return;
            }
            try {
                if (objectResult != null) {
                    Log.i("History BUY", objectResult.toString());

                    // A missing or non-numeric count throws NumberFormatException before anything
                    // changes, and the catch below only logs it.
                    int count = Integer.valueOf(objectResult.optString("count"));
                    if (count > 0) {
                        // append this page to the orders already loaded
                        JSONArray arrayTemp = objectResult.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonOrder.put(arrayTemp.getJSONObject(i));
                        }
                        // The adapter is rebuilt over the whole accumulated array, which resets
                        // the scroll position; the setSelection call below puts the view back near
                        // where the user was.
                        AdapterOrderHistory adapter = new AdapterOrderHistory(getActivity(), jsonOrder);
                        lvOrder.setAdapter(adapter);

                        // Computed before pageCount advances. After page 2 arrives (pageCount
                        // still 2) this gives 1 * 10 - 1 = 9, the last row of page one at ten per
                        // page.
                        int gvPosition = ((pageCount - 1) * 10)- 1;
                        lvOrder.setSelection(gvPosition);

                        // The count from this reply replaces the starting value of 100 and decides
                        // how far the scroll check keeps paging.
                        sumProduct = count;
                        pageCount = pageCount + 1;

                    } else {
                        //list empty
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

}

/*
 * Shows the signed-in user's notifications in a paged list and opens a detail view when a row is
 * tapped. onCreateView finds the views, then loadData reads stored preferences and, if an email is
 * stored, starts AsyncTaskNotificationsList; each page it returns is appended to jsonNotification
 * and rebound through AdapterNotifications, and scrolling to the bottom requests the next page. A
 * row tap stores readId, eventName and an order, user or HTML value in fields, then
 * AsyncTaskReadNotification marks the notification read and, on success, branches on eventName to
 * an order dialog, a profile screen or an HTML dialog. These fields are shared state between the
 * click handlers and the tasks started later, so each task reads whatever the most recent tap or
 * dialog stored.
 */
package com.garvavia.AVC.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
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

public class Notification extends Fragment {

    private Button btnBack;
    private ListView lvData;
    private TextView tvMessage;

    /**
     * Parsed system settings from the "JSON_SYSTEM" preference; only its currencySymbol is read.
     */
    private JSONObject jsonSystem;

    /**
     * Raw profile JSON string from preferences, passed unchanged to UserProfile as the
     * "ObjectUser" extra.
     */
    private String jsonObjectProfile = "";
    /**
     * Prefix for every price shown in the order dialogs; stays "$" unless the stored system JSON
     * parses, and becomes "" if that JSON lacks currencySymbol, since optString returns an empty
     * string for a missing key.
     */
    private String currency = "$";
    /**
     * Id of the last tapped notification, written by the row click handlers and read by
     * AsyncTaskReadNotification.
     */
    private String readId = "";
    /**
     * Order id from the last tapped order row; both AsyncTaskOrderDetail and
     * AsyncTaskUpdateOrderStatus read it, so a status change always targets the most recently
     * tapped order.
     */
    private String orderId = "";
    /**
     * Review owner's id from the last tapped NEW_REVIEW row, sent to UserProfile as "SellerID".
     */
    private String userReviewID = "";
    /**
     * HTML body of the last tapped system notification, rendered by NotificationDetailDialog.
     */
    private String systemContent = "";
    /**
     * Event type of the last tapped row; AsyncTaskReadNotification and AsyncTaskOrderDetail branch
     * on it after their requests finish.
     */
    private String eventName = "";
    /**
     * Profile id opened when the name in BuyOrderDetailDialog is tapped; that dialog sets it from
     * the order each time it is built.
     */
    private String idUser = "";

    /**
     * Status string chosen in UpdateOrderStatusDialog and sent as the request body by
     * AsyncTaskUpdateOrderStatus.
     */
    private String statusUpdate = "";

    /**
     * sumProduct holds the total count from the last successful page and pageCount the 1-based
     * page to request next; the scroll listener compares them to decide whether more pages may
     * exist.
     */
    private int sumProduct, pageCount;
    /**
     * All notifications loaded so far, across pages; the adapter is built over this same array.
     */
    private JSONArray jsonNotification;

    //LOAD FRAGMENT

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only delegates; all view setup happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        // Keeps the soft keyboard hidden while the list is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Order matters: getComponents must assign lvData and tvMessage before loadData touches
        // them.
        getComponents(view);
        loadData();

        return view;
    }

    private void getComponents(View view) {
        // Looked up in the activity's view hierarchy, not in this fragment's layout, so the back
        // button belongs to the hosting screen and is hidden while this list shows.
        btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);

        lvData = (ListView) view.findViewById(R.id.lvData);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        // Hidden by default; loadData and the list task decide when the message appears.
        tvMessage.setVisibility(View.GONE);
    }

    private void loadData() {
        // Read now so it can be forwarded to UserProfile later without another preferences lookup.
        jsonObjectProfile = SharedPref.getKey(getActivity(), "JSON_PROFILE");
        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // With no stored system JSON the currency stays "$"; a parse failure is swallowed and also
        // leaves the default.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
            } catch (Exception e) {
            }
        }

        // An empty stored email is treated as signed out: the sign-in prompt shows, the list is
        // cleared and no request is made.
        if (SharedPref.getKey(getActivity(), "EMAIL").equals("")) {
            tvMessage.setText(getString(R.string.inicia_sesion));
            tvMessage.setVisibility(View.VISIBLE);
            lvData.setAdapter(null);

        } else {
            tvMessage.setVisibility(View.GONE);

            // Resets paging. The seed of 100 lets the scroll check pass before any response: (100
            // / 10) + 1 = 11, which is at least pageCount 1.
            sumProduct = 100;
            pageCount = 1;
            // A fresh array so reloads do not append onto a previous session's rows.
            jsonNotification = new JSONArray();
            // Attached before the first request so reaching the bottom of the first page can
            // trigger page 2.
            lvData.setOnScrollListener(onScrollListener());
            new AsyncTaskNotificationsList().execute();
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With threshold 1, the next page is requested only when the last row itself
                // (position count - 1) is visible; with 10 rows that means position 9.
                int threshold = 1;
                int count = lvData.getCount();

                // Checked only when the list comes to rest, so one stop at the bottom starts one
                // request instead of one per scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (lvData.getLastVisiblePosition() >= count - threshold) {
                        // Assumes ten items per page. Example with count 25: after page 1,
                        // pageCount is 2 and 25/10 + 1 = 3 >= 2 loads; after page 2, 3 >= 3 loads;
                        // after page 3, pageCount is 4 and 3 >= 4 stops further requests.
                        if ((sumProduct / 10) + 1 >= pageCount) {
                            Log.i("loading more", "cargando información");
                            // Load the next page of notifications
                            new AsyncTaskNotificationsList().execute();
                        }
                    }
                }

            }

            // Unused; paging is driven only by scroll-state changes.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    //ADAPTER

    public class AdapterNotifications extends BaseAdapter {

        /**
         * Used only to inflate row layouts.
         */
        private Context context;
        /**
         * Receives jsonNotification by reference, so rows appended later show up once the adapter
         * is set again.
         */
        private JSONArray dataSet;

        public AdapterNotifications(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
        }

        @Override
        public int getCount() {
            // Row count is the number of notifications loaded so far, across all pages.
            return dataSet.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows read their data straight from dataSet by position, so getItem and getItemId are
            // not relied on here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            // Obtenemos el View
            View myView = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);

            // Each call inflates a fresh row and ignores convertView, so these lookups run for
            // every row drawn.
            TextView tvSellerName = (TextView) myView.findViewById(R.id.tvSellerName);
            TextView tvEvent = (TextView) myView.findViewById(R.id.tvEvent);
            TextView tvContent = (TextView) myView.findViewById(R.id.tvContent);
            TextView tvDateTime = (TextView) myView.findViewById(R.id.tvDateTime);
            ImageView ivAvatar = (ImageView) myView.findViewById(R.id.ivAvatar);

            //Obtenemos datos
            String sEvent = dataSet.optJSONObject(i).optString("event");
            // optString yields "" for missing keys, so a notification without text or event still
            // renders; an empty event falls through to the system-notification branch.
            String sText = dataSet.optJSONObject(i).optString("text");
            String sUpdate = dataSet.optJSONObject(i).optString("updatedAt");
            // Final so the click listeners created below can capture it.
            final String sNotificationId = dataSet.optJSONObject(i).optString("_id");

            Date currentDate = new Date();
            // Parses the server timestamp as UTC ISO-8601 with milliseconds and a literal Z; the
            // same parse is used for order dates in the dialogs.
            Date createDate = Helper.convertStringToDate(sUpdate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // getOffset is the zone's offset in milliseconds at that time, daylight saving
            // included. For example, a UTC-5 offset gives -18000000, which moves 15:00 back
            // to 10:00.
            int offset = TimeZone.getDefault().getOffset(createDate.getTime());
            // Builds a shifted copy in realDate; createDate itself is not changed.
            long temp_time = createDate.getTime() + offset;
            Date realDate = new Date(temp_time);

            // The full date and time is the default label; the check below shortens it.
            String sRealDate = Helper.convertDateToString(realDate, "MM/dd/yyyy HH:mm");
            // Rows updated today show only HH:mm, and older ones show the full date.
            if (Helper.convertDateToString(realDate, "MM/dd/yyyy").equals(Helper.convertDateToString(currentDate, "MM/dd/yyyy"))) {
                sRealDate = Helper.convertDateToString(realDate, "HH:mm");
            }

            //Seteamos datos
            tvContent.setText(sText);
            tvDateTime.setText(sRealDate);

            // Branches on the event type: NEW_ORDER shows meta.buyer, ORDER_CHANGED_STATUS shows
            // meta.seller, NEW_REVIEW shows meta.review.owner, and any other value is labelled
            // "Admin". Each branch expects its nested objects to be present, because optJSONObject
            // returns null for a missing key and the chained call would then throw.
            if (sEvent.equals("NEW_ORDER")) {
                String sAvatar = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("buyer").optString("avatarUrl");
                String sName = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("buyer").optString("name");

                // Glide loads the avatar asynchronously, scoped to the hosting activity's
                // lifecycle.
                Glide.with(getActivity()).load(sAvatar).into(ivAvatar);
                tvSellerName.setText(sName);
                tvEvent.setText(getString(R.string.new_order));

                // The click only stores values in fields and starts the read request; what opens
                // next is decided in AsyncTaskReadNotification.onPostExecute from eventName.
                myView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readId = sNotificationId;
                        eventName = "NEW_ORDER";
                        // Read at tap time from meta.order._id; AsyncTaskOrderDetail later appends
                        // it to the order-detail URL.
                        orderId = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("order").optString("_id");
                        new AsyncTaskReadNotification().execute();
                    }
                });
            } else {
                if (sEvent.equals("ORDER_CHANGED_STATUS")) {
                    // For status-change notifications the avatar and name come from the seller,
                    // not the buyer.
                    String sAvatar = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("seller").optString("avatarUrl");
                    String sName = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("seller").optString("name");

                    Glide.with(getActivity()).load(sAvatar).into(ivAvatar);
                    tvSellerName.setText(sName);
                    tvEvent.setText(getString(R.string.change_status_order));

                    myView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            readId = sNotificationId;
                            eventName = "ORDER_CHANGED_STATUS";
                            // Same lookup as the NEW_ORDER branch; only eventName differs, which
                            // later selects BuyOrderDetailDialog.
                            orderId = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("order").optString("_id");
                            new AsyncTaskReadNotification().execute();
                        }
                    });
                } else {
                    if (sEvent.equals("NEW_REVIEW")) {
                        // Review notifications show the review author taken from
                        // meta.review.owner.
                        String sAvatar = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("review").optJSONObject("owner").optString("avatarUrl");
                        String sName = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("review").optJSONObject("owner").optString("name");

                        Glide.with(getActivity()).load(sAvatar).into(ivAvatar);
                        tvSellerName.setText(sName);
                        tvEvent.setText(getString(R.string.new_review));

                        myView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                readId = sNotificationId;
                                eventName = "NEW_REVIEW";
                                // The review owner's id becomes the profile to open once the
                                // notification is marked read.
                                userReviewID = dataSet.optJSONObject(i).optJSONObject("meta").optJSONObject("review").optJSONObject("owner").optString("_id");
                                new AsyncTaskReadNotification().execute();
                            }
                        });
                    } else {
                        // Fallback for every event not matched above, including an empty one; no
                        // avatar is loaded, so the row keeps the layout's default image.
                        tvSellerName.setText("Admin");
                        tvEvent.setText(getString(R.string.system_notification));

                        myView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                readId = sNotificationId;
                                eventName = "SYSTEM_NOTIFICATION";
                                // The body is treated as HTML and later shown in a WebView.
                                systemContent = dataSet.optJSONObject(i).optJSONObject("meta").optString("body");
                                new AsyncTaskReadNotification().execute();
                            }
                        });
                    }
                }
            }

            return myView;
        }
    }

    //ASYNCTASK

    public class AsyncTaskNotificationsList extends AsyncTask<String, Void, JSONObject> {

        /**
         * Each task instance creates and dismisses its own progress dialog.
         */
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            //ProgressBar
            progressBar = new CustomProgressBar(getActivity());
            // Cancelable, so the user can dismiss the spinner while the request keeps running;
            // onPostExecute checks isShowing before dismissing.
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
            JSONObject jobject = null;

            try {
                // Appends query parameters to the base list URL: page carries pageCount, which
                // starts at 1 and advances only after a successful page; take is sent with no
                // value.
                String sURL = Constant.getListNotification + "page=" + pageCount + "&take=";

                // Runs off the UI thread with the stored token; any exception is swallowed and
                // leaves jobject null, which onPostExecute logs as a timeout.
                jobject = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (final Exception e) {
            }

            return jobject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (result != null) {
                    Log.i("GetNotification", result.toString());
                    // count is the total reported by the server; optInt returns 0 when it is
                    // missing, which leads to the empty branch.
                    int count = result.optInt("count");
                    if (count > 0) {
                        // New items are appended in order onto the shared array, with no check for
                        // repeats.
                        JSONArray arrayTemp = result.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); i++)
                            jsonNotification.put(arrayTemp.getJSONObject(i));

                        // A new adapter over the whole array is set for each page, which resets
                        // the list to the top; the selection below restores the scroll position.
                        AdapterNotifications adapter = new AdapterNotifications(getActivity(), jsonNotification);
                        lvData.setAdapter(adapter);
                        // Jumps to the last row of the previous page, assuming ten rows per page:
                        // when page 2 arrives pageCount is still 2, so (2 - 1) * 10 - 1 = 9; for
                        // page 1 it gives -1.
                        int position = (pageCount - 1) * 10 - 1;
                        lvData.setSelection(position);

                        // Stored for the scroll listener's next-page check.
                        sumProduct = count;
                        // Advanced only on success, so a failed request is retried for the same
                        // page on the next scroll to the bottom.
                        pageCount++;

                        tvMessage.setText(getString(R.string.inicia_sesion));
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        // Any response with count 0, including one for a later page, clears the
                        // whole list and shows the "no notifications" message.
                        lvData.setAdapter(null);

                        tvMessage.setText(getString(R.string.not_notifications));
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else
                    Log.e("GetNotification-ERROR", getString(R.string.finished_waiting_time));
            } catch (final Exception e) {
                // Parse or view errors are only logged; the list keeps what it already showed.
                Log.e("GetNotification-ERROR", e.toString());
            }
        }
    }

    /**
     * Marks the notification in readId as read with a PUT, then uses eventName to choose what to
     * open next.
     */
    public class AsyncTaskReadNotification extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            //ProgressBar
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
            JSONObject jobject = null;

            try {
                //Put Object
                JSONObject json = new JSONObject();

                // The template holds the literal text "readId", which is replaced with the tapped
                // notification's id.
                String sURL = Constant.readNotification.replace("readId", readId);
                Log.e("URL", sURL);

                // The request body is an empty JSON object.
                jobject = Webservice.Put(sURL, json.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (final Exception e) {
            }

            return jobject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                // Nothing opens when the request fails; only a timeout message is logged.
                if (result != null) {
                    Log.i("Read Notification", result.toString());
                    // Both order events need the full order first, so they go through
                    // AsyncTaskOrderDetail, which checks eventName again to pick the dialog.
                    if (eventName.equals("NEW_ORDER") || eventName.equals("ORDER_CHANGED_STATUS")) {
                        new AsyncTaskOrderDetail().execute();
                    } else {
                        if (eventName.equals("NEW_REVIEW")) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), UserProfile.class);
                            // The review author's id is passed under the "SellerID" key that
                            // UserProfile reads.
                            intent.putExtra("SellerID", userReviewID);
                            intent.putExtra("ObjectUser", jsonObjectProfile);
                            startActivity(intent);
                        } else if (eventName.equals("SYSTEM_NOTIFICATION")) {
                            // Shows systemContent stored by the last tapped system row.
                            NotificationDetailDialog(getActivity());
                        }
                    }

                } else
                    Log.e("Read Notification-ERROR", getString(R.string.finished_waiting_time));
            } catch (final Exception e) {
                Log.e("Read Notification-ERROR", e.toString());
            }
        }
    }

    /**
     * Sends statusUpdate as the new status of the order in orderId; both values come from fields
     * set earlier by a row tap and UpdateOrderStatusDialog.
     */
    public class AsyncTaskUpdateOrderStatus extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            //ProgressBar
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
            JSONObject jobject = null;

            try {
                //Put Object
                JSONObject json = new JSONObject();
                // Body is {"status": <chosen value>}, which may be "" if no radio button was
                // checked.
                json.put("status", statusUpdate);

                // The template holds the literal text "orderId", which is replaced with the
                // current order id.
                String sURL = Constant.updateOrderStatus.replace("orderId", orderId);
                Log.e("URL", sURL);

                jobject = Webservice.Put(sURL, json.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (final Exception e) {
            }

            return jobject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (result != null) {
                    Log.i("UpdateOrderStatus", result.toString());
                    // Success is judged only by a non-empty status in the response; otherwise the
                    // same timeout message is logged.
                    String status = result.optString("status");

                    if (status.length() > 0) {
                        // The dialog's status label was already changed before the request, so
                        // success only adds this toast.
                        Helper.showToastMsg(getActivity(), getString(R.string.state_order_updated));
                    } else
                        Log.e("UpdateOrderStatus-ERROR", getString(R.string.finished_waiting_time));
                } else
                    Log.e("UpdateOrderStatus-ERROR", getString(R.string.finished_waiting_time));
            } catch (final Exception e) {
                Log.e("UpdateOrderStatus-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the full order for orderId and opens the seller-side or buyer-side detail dialog
     * depending on eventName.
     */
    public class AsyncTaskOrderDetail extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            //ProgressBar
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
            JSONObject jobject = null;

            try {
                // The id is appended directly to the base order-detail URL.
                String sURL = Constant.getOrderDetail + orderId;
                jobject = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (final Exception e) {
            }

            return jobject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (result != null) {
                    Log.i("OrderDetail", result.toString());

                    // NEW_ORDER opens the seller-side dialog that shows the buyer; every other
                    // event reaching here (ORDER_CHANGED_STATUS) opens BuyOrderDetailDialog.
                    if (eventName.equals("NEW_ORDER")) {
                        SellOrderDetailDialog(getActivity(), result);
                    } else {
                        BuyOrderDetailDialog(getActivity(), result);
                    }

                } else
                    Log.e("OrderDetail-ERROR", getString(R.string.finished_waiting_time));
            } catch (final Exception e) {
                Log.e("OrderDetail-ERROR", e.toString());
            }
        }
    }

    //DIALOG

    private void NotificationDetailDialog(final Context context) {
        // Full-screen detail for a system notification that renders systemContent as HTML.
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Slide-in animation taken from the RightToCenter style.
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_notification_detail);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.notification_detail));

        WebView webview = (WebView) dialog.findViewById(R.id.wvData);
        // JavaScript stays off, so the body is rendered as static HTML only.
        webview.getSettings().setJavaScriptEnabled(false);
        // Loaded with an empty base URL and UTF-8 HTML; the content is whatever the last tapped
        // system row stored.
        webview.loadDataWithBaseURL("", systemContent, "text/html", "UTF-8", "");

        View.OnClickListener eventOnclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes through cancel(), which also fires the cancel listener set below.
                if (v == btnBack) {
                    dialog.cancel();
                }
            }
        };

        // Empty: cancelling only dismisses the dialog and nothing else needs resetting.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnBack.setOnClickListener(eventOnclick);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    private void BuyOrderDetailDialog(final Context context, final JSONObject jsonOrder) {
        // Order detail for ORDER_CHANGED_STATUS notifications; which party's block and which
        // controls appear depends on whether the signed-in profile placed the order.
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
        final Button btnChangeStatus = (Button) dialog.findViewById(R.id.btnChangeStatus);

        LinearLayout llBuyerInfo = (LinearLayout) dialog.findViewById(R.id.llBuyerInfo);
        // Hidden until the profile comparison below decides what to reveal.
        llBuyerInfo.setVisibility(View.GONE);
        TextView tvAddress = (TextView) dialog.findViewById(R.id.tvAddress);
        TextView tvPhone = (TextView) dialog.findViewById(R.id.tvPhone);
        TextView tvNote = (TextView) dialog.findViewById(R.id.tvNote);

        // Same UTC parse and local-offset shift as the list rows, but always shown with the full
        // date and time.
        Date createDate = Helper.convertStringToDate(jsonOrder.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        int offset = TimeZone.getDefault().getOffset(createDate.getTime());
        long temp_time = createDate.getTime() + offset;
        Date realDate = new Date(temp_time);

        String sCreateDate = Helper.convertDateToString(realDate, "MM/dd/yyyy HH:mm");
        // optDouble returns NaN when totalPrice is missing; the result is formatted by
        // Helper.formatPrice.
        String sTotalPrice = Helper.formatPrice(jsonOrder.optDouble("totalPrice"));
        tvAmount.setText(currency + sTotalPrice);
        tvStatus.setText(jsonOrder.optString("status"));
        tvCreatedDate.setText(sCreateDate);

        // Expects a products array; optJSONArray returns null when it is absent, so length() would
        // throw.
        int count = jsonOrder.optJSONArray("products").length();
        LinearLayout lyProducts = (LinearLayout) dialog.findViewById(R.id.lyProducts);

        // Seller details are shown first and may be replaced with the buyer's after the profile
        // check.
        tvUserTitle.setText(getString(R.string.SELLER_INFORMATION));
        tvUserName.setText(jsonOrder.optJSONObject("seller").optString("name"));
        Glide.with(Notification.this).load(jsonOrder.optJSONObject("seller").optString("avatarUrl")).into(ivUserPhoto);

        for (int i = 0; i < count; i++) {
            // Each product row is inflated without a parent and appended to lyProducts in array
            // order.
            View rowView = getLayoutInflater().inflate(R.layout.item_order_detail_product, null);

            TextView tvProductName = (TextView) rowView.findViewById(R.id.tvProductName);
            TextView tvQuantity = (TextView) rowView.findViewById(R.id.tvQuantity);
            TextView tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
            ImageView ivProductPhoto = (ImageView) rowView.findViewById(R.id.ivProductPhoto);

            tvProductName.setText(jsonOrder.optJSONArray("products").optJSONObject(i).optString("name"));
            tvQuantity.setText("Cantidad : " + jsonOrder.optJSONArray("products").optJSONObject(i).optString("quantity"));

            String sUnitPrice = jsonOrder.optJSONArray("products").optJSONObject(i).optString("unitPrice");
            // The row price is the line total, unitPrice times quantity: "2.5" and "3" give 7.5,
            // then formatted and prefixed with currency. Double.parseDouble throws
            // NumberFormatException on empty or non-numeric text, and nothing in this method
            // catches it.
            tvPrice.setText(currency + Helper.formatPrice(Double.parseDouble(sUnitPrice) * Double.parseDouble(jsonOrder.optJSONArray("products").optJSONObject(i).optString("quantity"))));

            Glide.with(Notification.this).load(jsonOrder.optJSONArray("products").optJSONObject(i).optString("mainImageUrl")).into(ivProductPhoto);
            lyProducts.addView(rowView);
        }

        // Defaults the profile link to the order's userId; it switches to sellerId below when the
        // viewer is that user.
        idUser = jsonOrder.optString("userId");
        String profile = SharedPref.getKey(getActivity(), "JSON_PROFILE");
        try {
            JSONObject jsonProfile = new JSONObject(profile);
            // Compares the stored profile's _id with the order's userId: if they match, the viewer
            // placed the order, so the status button is hidden and the seller is shown; otherwise
            // the buyer is shown and the status button is offered.
            if (jsonProfile.optString("_id").equals(jsonOrder.optString("userId"))) {
                btnChangeStatus.setVisibility(View.GONE);
                llBuyerInfo.setVisibility(View.VISIBLE);

                tvUserTitle.setText(getString(R.string.SELLER_INFORMATION));
                tvUserName.setText(jsonOrder.optJSONObject("seller").optString("name"));
                Glide.with(Notification.this).load(jsonOrder.optJSONObject("seller").optString("avatarUrl")).into(ivUserPhoto);
                tvAddress.setText(jsonOrder.optString("address"));
                tvPhone.setText(jsonOrder.optString("phoneNumber"));
                tvNote.setText(jsonOrder.optString("note"));

                // The viewer placed the order, so tapping the name opens the seller's profile
                // instead.
                idUser = jsonOrder.optString("sellerId");
            } else {
                btnChangeStatus.setVisibility(View.VISIBLE);
                llBuyerInfo.setVisibility(View.VISIBLE);

                tvUserTitle.setText(getString(R.string.BUYER_INFORMATION));
                tvUserName.setText(jsonOrder.optJSONObject("user").optString("name"));
                Glide.with(Notification.this).load(jsonOrder.optJSONObject("user").optString("avatarUrl")).into(ivUserPhoto);
                tvAddress.setText(jsonOrder.optString("address"));
                tvPhone.setText(jsonOrder.optString("phoneNumber"));
                tvNote.setText(jsonOrder.optString("note"));
            }
        } catch (Exception e) {
            // If the stored profile does not parse as JSON, for example when it is empty, both the
            // status button and the details block stay hidden.
            btnChangeStatus.setVisibility(View.GONE);
            llBuyerInfo.setVisibility(View.GONE);
        }

        // One listener serves three views and tells them apart by identity.
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnChangeStatus) {
                    // Passes the status label so the next dialog can preselect the current status
                    // and write the new one back.
                    UpdateOrderStatusDialog(context, tvStatus);
                } else if (v == tvUserName) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserProfile.class);
                    // Tapping the name opens the other party's profile.
                    intent.putExtra("SellerID", idUser);
                    intent.putExtra("ObjectUser", jsonObjectProfile.toString());
                    startActivity(intent);
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnChangeStatus.setOnClickListener(event);
        tvUserName.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    private void SellOrderDetailDialog(final Context context, final JSONObject jsonOrder) {
        // Order detail for NEW_ORDER notifications, always headed with the buyer's name and
        // avatar.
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
        final Button btnChangeStatus = (Button) dialog.findViewById(R.id.btnChangeStatus);

        LinearLayout llBuyerInfo = (LinearLayout) dialog.findViewById(R.id.llBuyerInfo);
        // Unlike BuyOrderDetailDialog, nothing here shows this block again, so address, phone and
        // note stay hidden; btnChangeStatus keeps the visibility set by the layout.
        llBuyerInfo.setVisibility(View.GONE);
        TextView tvAddress = (TextView) dialog.findViewById(R.id.tvAddress);
        TextView tvPhone = (TextView) dialog.findViewById(R.id.tvPhone);
        TextView tvNote = (TextView) dialog.findViewById(R.id.tvNote);

        // Same UTC parse and local-offset shift used for the list rows and the buyer-side dialog.
        Date createDate = Helper.convertStringToDate(jsonOrder.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        int offset = TimeZone.getDefault().getOffset(createDate.getTime());
        long temp_time = createDate.getTime() + offset;
        Date realDate = new Date(temp_time);

        String sCreateDate = Helper.convertDateToString(realDate, "MM/dd/yyyy HH:mm");
        String sTotalPrice = Helper.formatPrice(jsonOrder.optDouble("totalPrice"));
        tvAmount.setText(currency + sTotalPrice);
        tvStatus.setText(jsonOrder.optString("status"));
        tvCreatedDate.setText(sCreateDate);

        int count = jsonOrder.optJSONArray("products").length();
        LinearLayout lyProducts = (LinearLayout) dialog.findViewById(R.id.lyProducts);

        // Seller-side view: the header always shows the buyer, with no profile comparison.
        tvUserTitle.setText(getString(R.string.BUYER_INFORMATION));
        tvUserName.setText(jsonOrder.optJSONObject("user").optString("name"));
        Glide.with(Notification.this).load(jsonOrder.optJSONObject("user").optString("avatarUrl")).into(ivUserPhoto);

        for (int i = 0; i < count; i++) {
            View rowView = getLayoutInflater().inflate(R.layout.item_order_detail_product, null);

            TextView tvProductName = (TextView) rowView.findViewById(R.id.tvProductName);
            TextView tvQuantity = (TextView) rowView.findViewById(R.id.tvQuantity);
            TextView tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
            ImageView ivProductPhoto = (ImageView) rowView.findViewById(R.id.ivProductPhoto);

            tvProductName.setText(jsonOrder.optJSONArray("products").optJSONObject(i).optString("name"));
            tvQuantity.setText("Cantidad : " + jsonOrder.optJSONArray("products").optJSONObject(i).optString("quantity"));

            String sUnitPrice = jsonOrder.optJSONArray("products").optJSONObject(i).optString("unitPrice");
            // Line total is unitPrice times quantity, parsed from strings as in
            // BuyOrderDetailDialog, so non-numeric text throws here too.
            tvPrice.setText(currency + Helper.formatPrice(Double.parseDouble(sUnitPrice) * Double.parseDouble(jsonOrder.optJSONArray("products").optJSONObject(i).optString("quantity"))));

            Glide.with(Notification.this).load(jsonOrder.optJSONArray("products").optJSONObject(i).optString("mainImageUrl")).into(ivProductPhoto);
            lyProducts.addView(rowView);
        }

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnChangeStatus) {
                    // The status update targets orderId, the field set by the most recent
                    // order-row tap.
                    UpdateOrderStatusDialog(context, tvStatus);
                } else if (v == tvUserName) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserProfile.class);
                    // In the seller-side dialog, tapping the name opens the buyer's profile
                    // ("user").
                    intent.putExtra("SellerID", jsonOrder.optJSONObject("user").optString("_id"));
                    intent.putExtra("ObjectUser", jsonObjectProfile.toString());
                    startActivity(intent);
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnChangeStatus.setOnClickListener(event);
        tvUserName.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    private void UpdateOrderStatusDialog(final Context context, final TextView tvStatus) {
        // Lets the user choose one of five statuses and submits it; tvStatus is both read for the
        // preselection and overwritten on submit.
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_update_order_status);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.update_order_status));

        // Each radio button maps to one status string: pending, shipping, cancelled, refunded and
        // finished.
        final RadioButton rbPending = (RadioButton) dialog.findViewById(R.id.rbPending);
        final RadioButton rbShipping = (RadioButton) dialog.findViewById(R.id.rbShipping);
        final RadioButton rbCancelled = (RadioButton) dialog.findViewById(R.id.rbCancelled);
        final RadioButton rbRefunded = (RadioButton) dialog.findViewById(R.id.rbRefunded);
        final RadioButton rbFinished = (RadioButton) dialog.findViewById(R.id.rbFinished);

        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);

        // Cleared on every open so a previous choice cannot leak into this submit.
        statusUpdate = "";

        // Preselects the button whose string equals the current label exactly; any other text
        // leaves every button unchecked.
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
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSubmit) {
                    // With nothing checked, statusUpdate stays "" and that empty value is still
                    // displayed and sent.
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

                    // The label is changed before the request is made and is left as is if the
                    // request fails.
                    tvStatus.setText(statusUpdate);
                    // The dialog stays open after submitting; only back or a cancel closes it.
                    new AsyncTaskUpdateOrderStatus().execute();
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnSubmit.setOnClickListener(event);
        // Submit and back share one listener that compares the clicked view.
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // Only forwards to the base class; visibility changes trigger no reload here.
        super.setUserVisibleHint(visible);
    }

}

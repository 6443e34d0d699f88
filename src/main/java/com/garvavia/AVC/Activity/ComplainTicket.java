/*
 * Shows the signed-in user's complaint tickets in a paged list, lets them open one in a detail
 * dialog, and lets them write a new one in a form dialog. loadData resets the paging state and
 * starts AsyncTaskComplainTicket, which fetches one page with the stored token and appends its
 * items to jsonData. The scroll listener starts the next page's fetch when the user stops at the
 * bottom. The form's submit starts AsyncTaskAddTicket, and a successful reply calls loadData
 * again, so the list is rebuilt from page one. All of these share the fields sumProduct, pageCount
 * and jsonData.
 */
package com.garvavia.AVC.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

public class ComplainTicket extends AppCompatActivity implements View.OnClickListener {
    private TextView tvTitle, tvMessage;
    private Button btnBack, btnWriteTicket;
    private ListView lvData;
    /**
     * sumProduct holds the server's total ticket count from the last page fetched; pageCount is
     * the next page number to request and moves up by one after each non-empty page.
     */
    private int sumProduct, pageCount;

    /**
     * Collects the items of every page loaded so far, in arrival order; loadData replaces it with
     * an empty array, and each new adapter is built on it.
     */
    private JSONArray jsonData;
    /**
     * Holds the subject and body of the ticket being sent; AddTicketDialog and
     * AsyncTaskAddTicket's reply both reset it to null.
     */
    private JSONObject jsonAddTicket = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_complain_ticket);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getComponents();
        loadData();
    }

    private void getComponents() {
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.notify_admin));

        btnBack = findViewById(R.id.btnBack);
        btnWriteTicket = findViewById(R.id.btnWriteTicket);
        tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);

        btnBack.setOnClickListener(this);
        btnWriteTicket.setOnClickListener(this);

        lvData = findViewById(R.id.lvData);
    }

    /**
     * sumProduct starts at 100 so the scroll check allows paging before the first reply has set
     * the real total. Resetting pageCount and jsonData here means a reload after adding a ticket
     * starts from page one, not appended to the old rows.
     */
    private void loadData() {
        sumProduct = 100;
        pageCount = 1;

        jsonData = new JSONArray();
        lvData.setOnScrollListener(onScrollListener());
        new AsyncTaskComplainTicket().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Back works offline; writing a ticket needs a connection, else only a toast appears.
        if (v == btnBack || Helper.isConnectingToInternet(this)) {
            if (v == btnBack) {
                onBackPressed();
            } else if (v == btnWriteTicket) {
                AddTicketDialog(this);
            }
        } else {
            Helper.showToast(this, R.string.check_network);
        }
    }

    /**
     * Fetches the page named by pageCount, shows a progress dialog meanwhile, and on a non-empty
     * reply appends its items and advances the paging state.
     */
    public class AsyncTaskComplainTicket extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ComplainTicket.this);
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
                // Reads pageCount when the task runs, so the page requested is whatever the last
                // successful reply left there.
                String sURL = Constant.getListTickets + "q=&page=" + pageCount + "&take=";
                Log.i("sURL-ComplainTicketList", sURL);
                // Any exception from the request is swallowed and null is returned, which
                // onPostExecute logs as a timeout.
                object = Webservice.Get(sURL, SharedPref.getKey(ComplainTicket.this, "TOKEN"));
            } catch (Exception ignored) {
            }

            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if(object != null){
                    Log.i("ComplainTicket", object.toString());
                    // If "count" is missing or not a number, valueOf throws. The catch below logs
                    // it, and the list and paging state stay unchanged.
                    int count = Integer.valueOf(object.optString("count"));

                    // A count of zero or less shows the empty-list message instead, without
                    // touching jsonData or pageCount.
                    if (count > 0) {
                        JSONArray arrayTemp = object.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonData.put(arrayTemp.getJSONObject(i));
                        }

                        AdapterComplainTicket adapter = new AdapterComplainTicket(ComplainTicket.this, jsonData);
                        lvData.setAdapter(adapter);

                        // This uses pageCount before it is incremented and assumes ten items per
                        // page. After fetching page 2, (2 - 1) * 10 - 1 = 9, the last row of page
                        // one, so the list stays where the user was scrolling instead of jumping
                        // to the top after the adapter is replaced.
                        int gvPosition = ((pageCount - 1) * 10) - 1;
                        lvData.setSelection(gvPosition);
                        sumProduct = count;
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("ComplainTicket-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch(Exception ex){
                Log.e("ComplainTicket-ERROR", ex.toString());
            }
        }
    }

    /**
     * Ignores per-frame scroll events and acts only when scrolling stops.
     */
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = lvData.getCount();
                // This loads more only when scrolling has stopped, the last row is visible, and
                // pages remain. With a total of 35, 35 / 10 + 1 = 4, so pages 1 to 4 are fetched.
                // After page 4, pageCount is 5 and the check fails. Before the first reply, the
                // starting total of 100 allows up to page 11.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lvData.getLastVisiblePosition() >= count - 1 && (sumProduct / 10 + 1) >= pageCount) {
                    Log.i("loading more", getString(R.string.loading_data));
                    new AsyncTaskComplainTicket().execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * Renders each ticket in jsonData as subject, body and local creation time. Tapping a row
     * opens that ticket in TicketDetailDialog.
     */
    public class AdapterComplainTicket extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterComplainTicket(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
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
        public View getView(final int index, View view, ViewGroup viewGroup) {
            // This inflates a fresh row for every call instead of reusing the view passed in, so
            // each row is built from the current JSON entry.
            View myView = LayoutInflater.from(context).inflate(R.layout.item_complain_ticket, viewGroup, false);

            TextView tvSubject = myView.findViewById(R.id.tvSubject);
            TextView tvContent = myView.findViewById(R.id.tvContent);
            TextView tvDateTime = myView.findViewById(R.id.tvDateTime);

            //Create DateTime
            Date createDate = Helper.convertStringToDate(dataSet.optJSONObject(index).optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Shifts the parsed time by the device zone's offset at that time, daylight saving
            // included. With an offset of +3 hours, 10,800,000 ms are added, so 12:00 shows as
            // 15:00.
            int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
            long tempTime = createDate.getTime() + gmtOffset;
            Date trueDate = new Date(tempTime);
            String sCreateDate = Helper.convertDateToString(trueDate, "MM/dd/yyyy HH:mm");

            tvSubject.setText(dataSet.optJSONObject(index).optString("subject"));
            tvContent.setText(dataSet.optJSONObject(index).optString("body"));
            tvDateTime.setText(sCreateDate);

            myView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View view) {
                    // index is final so the listener opens the ticket of the row it was attached
                    // to, read from dataSet when tapped.
                    TicketDetailDialog(ComplainTicket.this, dataSet.optJSONObject(index));
                }
            });

            return myView;
        }
    }

    /**
     * Fills a read-only dialog from one ticket's JSON. The back button cancels it, and so does the
     * back key or a tap outside, because it is cancelable.
     */
    private void TicketDetailDialog(Context context, JSONObject jsonTicket) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Set Entry Animation
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // This changes the dialog window's own attribute object before it is shown, so the dialog
        // enters with the RightToCenter animation.
        lp.windowAnimations = R.style.RightToCenter;

        dialog.setContentView(R.layout.dialog_ticket_detail);
        dialog.setCancelable(true);

        final Button btnBack = dialog.findViewById(R.id.btnBack);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.report_detail));

        TextView tvSubject = dialog.findViewById(R.id.tvSubject);
        TextView tvContent = dialog.findViewById(R.id.tvContent);
        TextView tvDateTime = dialog.findViewById(R.id.tvDateTime);

        //Create DateTime
        Date createDate = Helper.convertStringToDate(jsonTicket.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // This applies the same zone-offset shift as the list rows, so the dialog shows the same
        // time as the row that was tapped.
        int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
        long tempTime = createDate.getTime() + gmtOffset;
        Date trueDate = new Date(tempTime);
        String sCreateDate = Helper.convertDateToString(trueDate, "MM/dd/yyyy HH:mm");

        tvSubject.setText(jsonTicket.optString("subject"));
        tvContent.setText(jsonTicket.optString("body"));
        tvDateTime.setText(sCreateDate);

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Builds the write-ticket form. Submit checks the connection, then both fields, then starts
     * the upload and closes the form.
     */
    private void AddTicketDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Set Entry Animation
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.RightToCenter;

        dialog.setContentView(R.layout.dialog_write_ticket);
        dialog.setCancelable(true);

        final Button btnBack = dialog.findViewById(R.id.btnBack);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.write_report));

        final EditText edtSubject = dialog.findViewById(R.id.edtSubject);
        final EditText edtContent = dialog.findViewById(R.id.edtContent);
        final Button btnSubmit = dialog.findViewById(R.id.btnSubmit);

        // AsyncTaskAddTicket gets the text of this field as its parameter when it is started.
        jsonAddTicket = null;
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSubmit) {
                    if (Helper.isConnectingToInternet(ComplainTicket.this)) {
                        try {
                            // Subject is checked before content, and each failed check returns
                            // early. The form stays open with an error on the first empty field,
                            // so only one error shows at a time.
                            if (edtSubject.getText().toString().length() == 0) {
                                edtSubject.setError(getString(R.string.element_required));
                                return;
                            } else {
                                edtSubject.setError(null);
                            }

                            if (edtContent.getText().toString().length() == 0) {
                                edtContent.setError(getString(R.string.element_required));
                                return;
                            } else {
                                edtContent.setError(null);
                            }

                            // Both fields are non-empty here; their text is sent as the "subject"
                            // and "body" members of the request body.
                            jsonAddTicket = new JSONObject();
                            jsonAddTicket.put("subject", edtSubject.getText().toString());
                            jsonAddTicket.put("body", edtContent.getText().toString());

                            // The JSON is passed as text and becomes params[0] in
                            // AsyncTaskAddTicket.doInBackground.
                            new AsyncTaskAddTicket().execute(jsonAddTicket.toString());
                        } catch (Exception ignored) {

                        }

                        // This runs after the upload starts, and also if building the JSON threw.
                        // A validation failure returns before it, and with no connection only the
                        // toast appears, so the form stays open in both those cases.
                        dialog.cancel();
                    } else {
                        Helper.showToast(ComplainTicket.this, R.string.check_network);
                    }
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {}
        };

        btnBack.setOnClickListener(event);
        btnSubmit.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Posts the ticket JSON text it is given to the create endpoint with the stored token and
     * reports the result with a toast.
     */
    public class AsyncTaskAddTicket extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ComplainTicket.this);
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
            try {
                // Posts the ticket text with the stored token. Any exception becomes a null
                // result, which onPostExecute treats as a send failure.
                object = Webservice.Post(Constant.createTicket, params[0], SharedPref.getKey(ComplainTicket.this, "TOKEN"));
            } catch (Exception ignored) {
            }

            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if(object != null) {
                    // The pending ticket is cleared for any non-null reply, whether or not it
                    // counts as success.
                    jsonAddTicket = null;
                    Log.i("AsyncTaskAddTicket", object.toString());

                    // Success is judged only by the reply echoing a non-empty subject and body.
                    // Any other reply shows the sending-error toast and leaves the list as it is.
                    if(object.optString("subject").length() > 0 && object.optString("body").length() > 0){
                        Helper.showToastMsg(ComplainTicket.this, getString(R.string.success));
                        // This reloads from page one, so the new ticket appears in whatever
                        // position the server returns it.
                        loadData();
                    }else{
                        Helper.showToastMsg(ComplainTicket.this, getString(R.string.sending_error));
                    }
                } else {
                    Log.e("AddTicket-ERROR", getString(R.string.finished_waiting_time));
                    Helper.showToastMsg(ComplainTicket.this, getString(R.string.sending_error));
                }
            } catch (Exception ex){
                Log.e("AddTicket-ERROR", ex.toString());
            }
        }
    }
}

/*
 * Lists the user's subscription purchases, fetched from the server page by page with the stored
 * token. The currency symbol must be known first. It is read from the system configuration kept in
 * shared preferences, or, if none is stored, fetched and saved, and that task then starts the
 * first page request. Each reply's items are appended to jsonSubs and shown through a new adapter
 * over the whole array. Scrolling to the end while idle asks for the next page, and returning from
 * the subscription screen clears the list and reloads page one. pageCount and sumReview are the
 * paging state that the scroll listener and the tasks share.
 */
package com.garvavia.AVC.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.Subscription;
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

public class Subscribe extends Fragment implements View.OnClickListener {
    private ListView lvData;
    private TextView tvMessage;
    private Button btnAdd;

    private JSONArray jsonSubs;
    private JSONObject jsonSystem;
    private int sumReview;
    private int pageCount;
    /**
     * Request code that onActivityResult uses to recognise the subscription screen's result.
     */
    private int REQUEST_CODE_SUBSCRIPTION = 0;
    /**
     * Shown until the configuration supplies currencySymbol.
     */
    private String currency = "$";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getComponents(view);
        loadData();
        return view;
    }

    private void getComponents(View view) {
        lvData = (ListView) view.findViewById(R.id.lvData);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
        btnAdd = (Button) view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
    }

    /**
     * Resets paging before any request. sumReview starts at 100 so the scroll check lets pages
     * load until the first reply sets the real total.
     */
    private void loadData() {
        sumReview = 100;
        pageCount = 1;
        jsonSubs = new JSONArray();
        lvData.setOnScrollListener(onScrollListener());
        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // A stored configuration skips its own request and goes straight to the list. Only a
        // missing one starts AsyncTaskSystemsConfigs, which chains the list request after it
        // finishes.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
                new AsyncTaskGetListHistory().execute();
            } catch (Exception ex) {

            }
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Loads more only once scrolling stops with the last row on screen. With 20 rows
                // and a threshold of 1, the last visible position must be at least 19.
                int threshold = 1;
                int count = lvData.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (lvData.getLastVisiblePosition() >= count
                            - threshold) {

                        // Pages are counted as ten rows. With a total of 23, 23/10+1 = 3, so
                        // requests go out while pageCount is 2 or 3 and stop once it reaches 4.
                        if ((sumReview / 10) + 1 >= pageCount) {
                            Log.i("loading more", "cargando informaci\u00f3n");
                            new AsyncTaskGetListHistory().execute();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (Helper.isConnectingToInternet(getActivity())) {
            // Opens the subscription screen for a new package with an empty ProductID. Its result
            // returns through onActivityResult.
            if (v == btnAdd) {
                Intent intent = new Intent();
                intent.putExtra("PackageType", "subscription");
                intent.putExtra("ProductID", "");
                intent.setClass(getActivity(), Subscription.class);
                startActivityForResult(intent, REQUEST_CODE_SUBSCRIPTION);
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result code, cancel included, clears the rows and paging state and reloads from
        // page one.
        if(requestCode == REQUEST_CODE_SUBSCRIPTION) {
            sumReview = 100;
            pageCount = 1;
            jsonSubs = new JSONArray();
            new AsyncTaskGetListHistory().execute();
        }
    }

    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        /**
         * Dismisses the dialog that onPreExecute showed.
         */
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // A network or parse failure leaves object null, and onPostExecute then only logs a
            // timeout.
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {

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
                    Log.i("SystemsConfigs", object.toString());
                    jsonSystem = object;
                    // Saved so the next load of this or another screen reads it from preferences
                    // instead of requesting it.
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", object.toString());
                    currency = object.optString("currencySymbol");
                    // The list request starts only here, so rows are drawn after currency is set.
                    new AsyncTaskGetListHistory().execute();
                } else {
                    Log.e("SystemsConfigs-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception ex) {
                Log.e("SystemsConfigs-ERROR", ex.toString());
            }
        }
    }

    //region [[ AsyncTaskGetListHistory ]]
    public class AsyncTaskGetListHistory extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                // pageCount is read when the URL is built. It advances only after a reply with
                // rows, so a failed request leaves the same page to be asked for again.
                String sURL = Constant.getListSubscription + "page=" + pageCount + "&take=&type=subscription";
                Log.i("sURL-ListHistory", sURL);
                object = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {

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
                    Log.i("ListHistory", object.toString());
                    // The server's total count. A missing or non-numeric value makes
                    // Integer.valueOf throw, which the catch below logs.
                    int count = Integer.valueOf(object.optString("count"));
                    if (count > 0) {

                        JSONArray arrayTemp = object.optJSONArray("items");
                        // Appends to the rows already held, so earlier pages stay in the list.
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonSubs.put(arrayTemp.getJSONObject(i));
                        }

                        // A fresh adapter over the full array replaces the old one, which moves
                        // the list back to the top. The selection below moves it back to the join
                        // between pages.
                        AdapterListHistory adapter = new AdapterListHistory(getActivity(), jsonSubs);
                        lvData.setAdapter(adapter);

                        // Jumps to the last row of the page before. After page 3 this is
                        // (3-1)*10-1 = 19.
                        int lvPosition = ((pageCount - 1) * 10) - 1;
                        lvData.setSelection(lvPosition);

                        // sumReview takes the real total for the scroll check, and pageCount now
                        // names the next page to request.
                        sumReview = count;
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        // A zero count shows the empty message and leaves any rows already
                        // appended.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("ListHistory-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception ex) {
                Log.e("ListHistory-ERROR", ex.toString());
            }
        }
    }
    //endregion

    //region [[ AdapterListHistory ]]
    public class AdapterListHistory extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterListHistory(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
        }

        @Override
        public int getCount() {
            return dataSet.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and never reuses convertView.
            View view = LayoutInflater.from(context).inflate(R.layout.item_subscription_list, parent, false);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            TextView tvCreatedDate = (TextView) view.findViewById(R.id.tvCreatedDate);
            TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);

            String name = dataSet.optJSONObject(position).optString("packageName");

            // Joins currency, amount, the "each" text, the duration and the day text, for example
            // "$" + "9.99" + each + "30" + days.
            String amount = currency + dataSet.optJSONObject(position).optString("amount") + getString(R.string.each) + dataSet.optJSONObject(position).optString("packageDuration") + getString(R.string.day_S);

            String status = dataSet.optJSONObject(position).optString("status");

            String createdAt = dataSet.optJSONObject(position).optString("createdAt");
            // The pattern treats the trailing Z as a literal character, not as a zone.
            Date createDate = Helper.convertStringToDate(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Adds the device zone's offset at that time to the parsed time; getOffset includes
            // daylight saving. With a -5 hour offset, 15:00 is shown as 10:00.
            int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
            long realDateTime = createDate.getTime() + gmtOffset;
            createDate = new Date(realDateTime);
            String timeData = getString(R.string.bougth_in) + Helper.convertDateToString(createDate, "MM/dd/yyyy HH:mm");

            tvName.setText(name);
            tvAmount.setText(amount);
            tvCreatedDate.setText(timeData);
            tvStatus.setText(status);

            return view;
        }
    }
    //endregion
}

/*
 * Shows one seller's products in a grid. The seller ID comes from the host activity's SellerID
 * extra, and pages come from the product search endpoint with every other filter left blank. The
 * currency symbol is taken first from the system configuration stored in shared preferences, or
 * fetched and saved if none is stored, and only then is page one requested. Scrolling to the end
 * while idle requests later pages, which are appended to jsonProduct and shown through a new
 * adapter over the whole array. Tapping a cell opens rowActivity with the item's JSON, and the
 * add-to-cart button opens the product detail screen with the same data.
 */
package com.garvavia.AVC.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garvavia.AVC.Activity.ProductDetail;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProduct extends Fragment implements View.OnClickListener {
    private GridView gvUserProduct;
    private TextView tvMessage;

    private JSONArray jsonProduct;
    private JSONObject jsonSystem;
    /**
     * Protected so a subclass can fill it in its own getIntentData before the first request reads
     * it.
     */
    protected String userId = "";
    /**
     * Total product count from the last reply. The scroll listener uses it to decide whether
     * another page exists.
     */
    private int sumProduct;
    private int pageCount;
    private String currency = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_product, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before loadData, because the first search request puts userId into its URL.
        getIntentData();
        getComponents(view);
        loadData();
        return view;
    }

    /**
     * Subclasses can override this to take the user ID from somewhere else.
     */
    protected void getIntentData() {
        userId = getActivity().getIntent().getStringExtra("SellerID");
    }

    // Screen a row tap opens with the item as sData.
    protected Class<?> rowActivity() {
        // Subclasses can override this to send cell taps elsewhere. btnAddCart does not use it and
        // always opens ProductDetail.
        return ProductDetail.class;
    }

    private void getComponents(View view) {
        gvUserProduct = (GridView) view.findViewById(R.id.gvUserProduct);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
    }

    private void loadData() {
        tvMessage.setVisibility(View.GONE);
        // Starts at 100 so the scroll check allows loading until the first reply gives the real
        // total. Clearing jsonProduct here drops any rows from an earlier view.
        sumProduct = 100;
        pageCount = 1;
        jsonProduct = new JSONArray();

        gvUserProduct.setOnScrollListener(onScrollListener());
        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // With a stored configuration the search starts at once. Without one,
        // AsyncTaskSystemsConfigs fetches it and starts the search itself.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
                new AsyncTaskUserProductList().execute();
            } catch (Exception ex) {

            }
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (Helper.isConnectingToInternet(getActivity())) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                int threshold = 1;
                int count = gvUserProduct.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    // Asks for more only when scrolling stops with the last cell visible. With 30
                    // cells and a threshold of 1, the last visible position must be at least 29.
                    if (gvUserProduct.getLastVisiblePosition() >= count
                            - threshold) {

                        // Pages are counted as ten items. With a total of 45, 45/10+1 = 5, so
                        // requests continue while pageCount is at most 5 and stop at 6.
                        if ((sumProduct / 10) + 1 >= pageCount) {
                            Log.i("loading more", "cargando informaci\u00f3n");
                            new AsyncTaskUserProductList().execute();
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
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
            // Any failure in the request leaves object null, which onPostExecute logs as a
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
                    // Saved so later loads read the configuration from preferences and skip this
                    // request.
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", object.toString());
                    currency = object.optString("currencySymbol");
                    // The product search starts only after currency is set, so prices are drawn
                    // with the right symbol.
                    new AsyncTaskUserProductList().execute();
                } else {
                    Log.e("SystemsConfigs-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception ex) {
                Log.e("SystemsConfigs-ERROR", ex.toString());
            }
        }
    }

    //region [[ AsyncTaskUserProductList ]]
    public class AsyncTaskUserProductList extends AsyncTask<String, Void, JSONObject> {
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
                String sUrl = Constant.searchProduct;
                // Only userId and page carry values; every other filter and the take size are sent
                // empty. pageCount advances only after a reply with items, so a failed request is
                // retried with the same page.
                sUrl += "userId=" + userId + "&q=&lat=&lng=&city=&country=&zip=&categoryId=&priceFrom=&priceTo=&sort=&sortBy=&page=" + pageCount + "&take=";
                object = Webservice.Get(sUrl, SharedPref.getKey(getActivity(), "TOKEN"));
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
                    Log.i("UserProductList", object.toString());
                    // The server's total count. A missing or non-numeric value throws, and the
                    // catch below logs it.
                    int count = Integer.valueOf(object.optString("count"));
                    if (count > 0) {

                        JSONArray arrayTemp = object.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            // Appends to the products already held, so earlier pages stay in the
                            // grid.
                            jsonProduct.put(arrayTemp.getJSONObject(i));
                        }

                        // Setting a new adapter over the full array resets the grid's scroll
                        // position, which the selection below restores.
                        AdapterUserProducts adtProduct = new AdapterUserProducts(getActivity(), jsonProduct);
                        gvUserProduct.setAdapter(adtProduct);

                        // Moves back near the end of the previous page. After page 2 this is
                        // (2-1)*10-3 = 7, three cells before the join.
                        int gvPosition = ((pageCount - 1) * 10) - 3;
                        gvUserProduct.setSelection(gvPosition);

                        // sumProduct takes the real total, and pageCount now names the next page
                        // to request.
                        sumProduct = count;
                        pageCount++;

                        tvMessage.setVisibility(View.GONE);
                    } else {
                        // A zero count shows the empty message and keeps any cells already
                        // appended.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("UserProductList-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception ex) {
                Log.e("UserProductList-ERROR", ex.toString());
            }
        }
    }
    //endregion

    //region [[ AdapterUserProducts ]]
    public class AdapterUserProducts extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterUserProducts(Context context, JSONArray dataSet) {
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
            // Inflates a new cell on every call and never reuses convertView.
            View view = LayoutInflater.from(context).inflate(R.layout.item_user_product, parent, false);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            TextView tvPriceDiscount = (TextView) view.findViewById(R.id.tvPriceDiscount);
            ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            Button btnAddCart = (Button) view.findViewById(R.id.btnAddCart);

            String name = dataSet.optJSONObject(position).optString("name");
            tvName.setText(name);

            // optDouble gives NaN when price is missing, and Helper.formatPrice receives it as is.
            String price = Helper.formatPrice(dataSet.optJSONObject(position).optDouble("price"));
            tvPrice.setText(currency + price);

            boolean discount = dataSet.optJSONObject(position).optBoolean("discount");
            // On a discounted item the regular price is struck through and the discount price is
            // shown beside it. Otherwise the discount view is hidden.
            if (discount) {
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(position).optDouble("discountPrice"));
                tvPriceDiscount.setText(currency + priceDiscount);
                tvPriceDiscount.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                tvPriceDiscount.setVisibility(View.GONE);
            }

            String urlImage = dataSet.optJSONObject(position).optString("mainImageUrl");
            // optString returns an empty string for a missing key, so an item without an image URL
            // gets the category drawable as background instead of a Glide load.
            if (!urlImage.equals("")) {
                Glide.with(context)
                        .load(urlImage)
                        .into(ivPhoto);
            } else {
                ivPhoto.setBackgroundResource(R.drawable.img_category);
            }

            // A tap anywhere on the cell passes the item's full JSON as sData to the screen that
            // rowActivity returns, and only when the device is online.
            view.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), rowActivity());
                        intent.putExtra("sData", dataSet.optJSONObject(position).toString());
                        startActivity(intent);
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });

            // Also passes the item as sData, but always to ProductDetail, whatever rowActivity
            // returns.
            btnAddCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ProductDetail.class);
                        intent.putExtra("sData", dataSet.optJSONObject(position).toString());
                        startActivity(intent);
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });

            return view;
        }
    }
    //endregion
}

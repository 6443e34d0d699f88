/*
 * Shows the signed-in user's own products in a grid. Products are fetched ten at a time from the
 * product search service, and each page is appended as the user scrolls to the bottom. The cached
 * system configuration supplies the currency symbol; when none is cached, it is fetched and stored
 * first, and that task then starts the first page request. The async tasks and the adapter share
 * the activity's fields: the product array, page counter, total count, currency and the id chosen
 * for deletion. After an edit or a delete, loadData resets everything, so paging starts over from
 * the first page.
 */
package com.garvavia.AVC.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProductActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView tvTitle,tvMessage;
    private GridView gvMyProduct;
    private Button btnBack;

    /**
     * Every product loaded so far, in page order; each page's items are appended here and the
     * adapter is rebuilt over this same array.
     */
    private JSONArray jsonProduct;
    private JSONObject jsonSystem;

    /**
     * sumProduct holds the total reported by the last non-empty page (100 before any reply) and
     * pageCount the next page to request, starting at 1; the scroll listener compares the two to
     * decide whether another page exists.
     */
    private int sumProduct,pageCount;
    // True while a page request is on its way, so an idle scroll does not ask for the same page
    // again.
    private boolean loadingPage = false;
    /**
     * Request code for the product edit screen; any result for it, whatever its result code,
     * triggers a full reload.
     */
    private int REQUEST_UPDATE_PRODUCT = 0;
    /**
     * Id of the product whose delete button was pressed last; read by the delete task when it
     * builds its URL.
     */
    private String productId = "";
    /**
     * Currency symbol from the system configuration, prefixed to every price shown in the grid.
     */
    private String currency = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_my_product);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Views must be bound before loadData, which hides the message view and attaches the
        // scroll listener to the grid.
        getComponents();
        loadData();
    }

    private void getComponents(){
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.my_products));
        gvMyProduct = (GridView)findViewById(R.id.gvMyProduct);

        tvMessage = (TextView)findViewById(R.id.tvMessage);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
    }

    /**
     * Resets paging to the first page and an empty array, then starts the fetch chain; it is also
     * the reload path after an edit or a delete, so old items are dropped instead of appended
     * twice.
     */
    private void loadData(){
        tvMessage.setVisibility(View.GONE);
        // Placeholder total so the scroll test lets page requests through before the server
        // reports the real count: (100 / 10) + 1 = 11 pages.
        sumProduct = 100;
        pageCount = 1;
        jsonProduct = new JSONArray();
        gvMyProduct.setOnScrollListener(onScrollListener());

        // A cached configuration lets the list load at once; an empty value means it was never
        // stored, so the configuration task runs first and starts the list request itself.
        String system = SharedPref.getKey(MyProductActivity.this, "JSON_SYSTEM");
        if(system.length() > 0){
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
                new AsyncTaskMyProductList().execute();

            }catch (Exception e){}
        }else{
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button acts here; it is tested first, so back finishes even without a
        // connection, and the connection check leads to no other action.
        if (v == btnBack || Helper.isConnectingToInternet(this)){
            if(v == btnBack){
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes after the edit screen returns, whether or not the user saved, so the grid is
        // rebuilt from page 1 with any changes.
        if(requestCode == REQUEST_UPDATE_PRODUCT){
            loadData();
        }
    }

    // When last of list item, then add new page to list
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Together with the test below, fires only when scrolling stops with the last item
                // visible, at most one item short of the end.
                int threshold = 1;
                int count = gvMyProduct.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    // Worked example: with a reported total of 25, (25 / 10) + 1 = 3 in integer
                    // division, so pages 1 to 3 are requested; after page 3 pageCount becomes 4
                    // and the test fails, ending paging. loadingPage blocks a second request while
                    // one is still pending.
                    if (gvMyProduct.getLastVisiblePosition() >= count - threshold && (sumProduct / 10) + 1 >= pageCount && !loadingPage) {
                        Log.i("loading more", getString(R.string.loading_data));

                        new AsyncTaskMyProductList().execute();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    /************************** Web Service Proced  **************************/
    ////////////////////////  Async Task systems/configs ///////
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            // A progress dialog covers the screen while the configuration is fetched.
            progressBar =  new CustomProgressBar(MyProductActivity.this);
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
            JSONObject jsonObject = null;
            try {
                // Any exception, including a network failure, leaves the result null, which
                // onPostExecute logs as a timeout.
                jsonObject = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(MyProductActivity.this, "TOKEN"));
            } catch (Exception e) {}
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing())
            {
                progressBar.dismiss();
            }

            try{
                if(result != null){
                    Log.i("SystemsConfigs",result.toString());

                    jsonSystem = result;
                    // Cached under JSON_SYSTEM so later visits skip this request and read the
                    // currency straight from preferences.
                    SharedPref.putKey(MyProductActivity.this,"JSON_SYSTEM",result.toString());
                    currency = result.optString("currencySymbol");

                    // The product list starts only after the configuration arrives, so the
                    // currency symbol is set before any row is drawn; on failure no list request
                    // is made.
                    new AsyncTaskMyProductList().execute();
                }else{
                    Log.e("SystemsConfigs-ERROR", getString(R.string.finished_waiting_time));
                }
            }
            catch (Exception e){
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    ////////////////////////  Async Task Get My Product List ///////
    public class AsyncTaskMyProductList extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            // Set before the request goes out and cleared in onPostExecute, so the scroll listener
            // cannot queue the same page twice.
            loadingPage = true;
            progressBar =  new CustomProgressBar(MyProductActivity.this);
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
            JSONObject jsonObject = null;
            try {
                String sUrl = Constant.searchProduct;
                // The query asks for the current user's products with every filter blank; only the
                // page number changes between calls, taken from pageCount when the task runs.
                sUrl += "userId=me&q=&lat=&lng=&city=&country=&zip=&categoryId=&priceFrom=&priceTo=&sort=&sortBy=&page="+pageCount+"&take=";
                jsonObject = Webservice.Get(sUrl, SharedPref.getKey(MyProductActivity.this, "TOKEN"));

            } catch (Exception e) {}
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Cleared first, so a failed or malformed reply still lets a later scroll retry the
            // same page.
            loadingPage = false;
            if (progressBar.isShowing())
            {
                progressBar.dismiss();
            }

            try{
                if(result != null){
                    Log.i("MyProductList",result.toString());

                    // A missing count gives an empty string from optString, which Integer.valueOf
                    // rejects; the exception falls to the catch below and paging state stays as it
                    // was.
                    int count = Integer.valueOf(result.optString("count"));
                    if(count > 0){
                        JSONArray arrayTemp = result.optJSONArray("items");
                        // Items are appended rather than replacing the array, so the adapter built
                        // next shows every page loaded so far.
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonProduct.put(arrayTemp.getJSONObject(i));
                        }

                        MyProductActivity.AdapterMyProducts adtProduct = new MyProductActivity.AdapterMyProducts(MyProductActivity.this,jsonProduct);
                        gvMyProduct.setAdapter(adtProduct);

                        // Moves the view near the start of the newly added page, three items
                        // before it: after page 2 loads, pageCount is still 2 and the selection is
                        // (2 - 1) * 10 - 3 = 7.
                        int gvPosition = ((pageCount - 1) * 10) - 3;
                        gvMyProduct.setSelection(gvPosition);

                        // The reported total becomes the scroll limit, and pageCount advances only
                        // on a non-empty reply, so a page is never counted as loaded without
                        // items.
                        sumProduct = count;
                        pageCount = pageCount+1;
                        tvMessage.setVisibility(View.GONE);
                    }else{
                        // No products left: the grid is emptied as well.
                        gvMyProduct.setAdapter(new MyProductActivity.AdapterMyProducts(MyProductActivity.this,jsonProduct));
                        // Shows the empty-list message, which loadData hides again on the next
                        // reload.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                }else{
                    Log.e("MyProductList-ERROR", getString(R.string.finished_waiting_time));
                }
            }catch (Exception e){
                Log.e("MyProductList-ERROR", e.toString());
            }
        }
    }

    ////////////////////////  Async Task Delete Product ///////
    public class AsyncTaskDeleteProduct extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar =  new CustomProgressBar(MyProductActivity.this);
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
            JSONObject jsonObject = null;
            try {
                String sURL = Constant.deleteProduct;
                // The product id is substituted into the URL template wherever the literal text
                // productId appears.
                sURL = sURL.replace("productId",productId);
                jsonObject = Webservice.Delete(sURL, SharedPref.getKey(MyProductActivity.this, "TOKEN"));

            } catch (Exception e) {}

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {

                    Log.i("DeleteProduct", result.toString());

                    Helper.showToastMsg(MyProductActivity.this,getString(R.string.product_deleted));
                    // Any non-null reply counts as success regardless of its content; the list is
                    // then rebuilt from page 1 so the deleted product drops out.
                    loadData();
                } else {
                    Log.e("DeleteProduct-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("DeleteProduct-ERROR", e.toString());
            }
        }
    }

    /************************** Adapter Of My Product List **************************/
    public class AdapterMyProducts extends BaseAdapter {

        private Context context;
        /**
         * Positions in the grid are indexes into this array, which getView reads directly.
         */
        private JSONArray dataSet;

        public AdapterMyProducts(Context context, JSONArray jSon) {
            this.context = context;
            this.dataSet = jSon;
        }

        @Override
        public int getCount() {
            return dataSet.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not looked up through getItem or getItemId; getView reads dataSet by index
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup viewGroup) {
            // A fresh row is inflated on every call and convertView is not reused, so no view
            // state from another product carries over.
            View view = LayoutInflater.from(context).inflate(R.layout.item_my_product, viewGroup, false);

            TextView tvName = (TextView)view.findViewById(R.id.tvName);
            TextView tvPrice = (TextView)view.findViewById(R.id.tvPrice);
            TextView tvPriceDiscount = (TextView)view.findViewById(R.id.tvPriceDiscount);
            TextView tvIsFeatured = (TextView)view.findViewById(R.id.tvIsFeatured);
            ImageView ivPhoto = (ImageView)view.findViewById(R.id.ivPhoto);
            Button btnDelete = (Button)view.findViewById(R.id.btnDelete);

            tvName.setText(dataSet.optJSONObject(index).optString("name"));

            String price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("price"));
            tvPrice.setText(currency+price);

            Boolean discount = dataSet.optJSONObject(index).optBoolean("discount");
            // With a discount both prices show: the discount price next to the regular one, which
            // gets a strike-through.
            if(discount){
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("discountPrice"));
                tvPriceDiscount.setText(currency+priceDiscount);
                tvPriceDiscount.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                tvPriceDiscount.setVisibility(View.GONE);
            }

            String urlImage =  dataSet.optJSONObject(index).optString("mainImageUrl");
            // An empty or missing image URL (optString gives an empty string) sets the category
            // drawable as background instead of loading through Glide.
            if(!urlImage.equals("")){
                Glide.with(context).load(urlImage).into(ivPhoto);
            }else{
                ivPhoto.setBackgroundResource(R.drawable.img_category);
            }

            Boolean isFeatured = dataSet.optJSONObject(index).optBoolean("isFeatured");
            if(isFeatured) {
                String expireFeatured = dataSet.optJSONObject(index).optString("featuredTo");
                // The badge shows only while featuredTo lies in the future; the timestamp is
                // parsed with a literal Z and reformatted as month/day/year for display.
                Date expiry = Helper.convertStringToDate(expireFeatured,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Date now = new Date();

                if(expiry.getTime() > now.getTime()) {
                    expireFeatured = Helper.convertStringDateToStringDateNew(expireFeatured, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MM/dd/yyyy");
                    tvIsFeatured.setVisibility(View.VISIBLE);
                    tvIsFeatured.setText("Featured to "+expireFeatured);
                }else{
                    tvIsFeatured.setVisibility(View.GONE);
                    tvIsFeatured.setText("");
                }
            }else{
                tvIsFeatured.setVisibility(View.GONE);
                tvIsFeatured.setText("");
            }

            // Tapping a row opens the edit screen with that product's JSON as the sData extra; its
            // result comes back through onActivityResult, which reloads the list.
            view.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(MyProductActivity.this)){
                        Intent intent = new Intent();
                        intent.setClass(MyProductActivity.this, UpdateProduct.class);
                        intent.putExtra("sData",dataSet.optJSONObject(index).toString());
                        startActivityForResult(intent,REQUEST_UPDATE_PRODUCT);
                    }else{
                        Helper.showToast(MyProductActivity.this,R.string.check_network);
                    }
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(MyProductActivity.this)){
                        // Stored in the shared field before the dialog opens, since the delete
                        // task reads productId when it runs; a later tap on another row's delete
                        // button replaces it.
                        productId = dataSet.optJSONObject(index).optString("_id");

                        AlertDialog.Builder builder = new AlertDialog.Builder(MyProductActivity.this);
                        builder.setTitle("Confirmar");
                        builder.setMessage("¿Estas seguro de continuar?");

                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion starts only from the positive button; the negative
                                // button just closes the dialog.
                                new AsyncTaskDeleteProduct().execute();
                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    }else{
                        Helper.showToast(MyProductActivity.this,R.string.check_network);
                    }
                }
            });


            return view;
        }
    }
}

/*
 * Shows a home screen that steps from top-level categories to subcategories to a paged product
 * grid, filled with JSON that AsyncTasks fetch from web services. The filters (category id, price
 * range, location, radius, search text) live in fields that each product request reads when it
 * builds its URL. loadDefault resets them and loadDataPagging resets paging. Which panel is
 * visible and the title text together form the view state that back() reads to step up a level.
 * The category and price dialogs, the map search and swipe-to-refresh all change the filters or
 * keep them, then call reload for page 1, and a "HOME_REFRESH" broadcast returns the screen to the
 * category level.
 */
package com.garvavia.AVC.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.garvavia.AVC.Activity.ProductDetail;
import com.garvavia.AVC.Activity.PropertyMap;
import com.garvavia.AVC.Activity.SearchMaps;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends Fragment implements View.OnClickListener ,SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code for the SearchMaps activity. onActivityResult reads the picked place only for
     * this code, so it must stay distinct from REQUEST_CODE_CHECK_SETTINGS.
     */
    private int REQUEST_CODE_SEARCH_MAPS = 0;
    /**
     * Passed to startResolutionForResult for the location settings dialog. When onActivityResult
     * receives this code it opens SearchMaps, whatever the result code was.
     */
    public final static int REQUEST_CODE_CHECK_SETTINGS = 1;
    /**
     * btnBack, tvTitle, btnSearch and edtSearch belong to the host activity's layout.
     * getComponents finds them through getActivity(), not through this fragment's view.
     */
    private Button btnBack;
    private RelativeLayout rlCategories, rlPriceRange, rlLocation;
    private TextView tvTitle, tvCategories, tvPriceRange, tvLocation, tvMessage;
    /**
     * Empty until AsyncTaskSystemsConfigs stores the configured symbol. While it is empty,
     * loadData requests the configs again and loadDefault leaves the price label blank.
     */
    private String currency = "";
    private EditText edtSearch;
    private Button btnSearch;
    private Button btnMyLocation;
    private ImageButton btnMapProperty;
    /**
     * jsonCategory holds every category item from the last nonempty categories response, both
     * parents and children. jsonSubCategory holds the children of the last tapped top-level
     * category, and back() checks its length to choose where to go.
     */
    private JSONArray jsonCategory = new JSONArray(), jsonSubCategory = new JSONArray();
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llCategoriesList, llSubCategoriesList, llProductsList;
    private GridView gvCategoriesList, gvSubCategoriesList, gvProducts;

    /**
     * sumProduct is the total count from the last nonempty product response, and loadDataPagging
     * sets it to 100. pageCount is the next page to request, starting at 1.
     */
    private int sumProduct, pageCount;
    /** True while a product request runs, so that the end of the grid asks for no page twice. */
    private boolean loadingProducts = false;
    /**
     * Items from every page loaded so far are appended here. Only loadDataPagging replaces it with
     * an empty array.
     */
    private JSONArray jsonProduct;
    /**
     * The last product search URL, cut off just before the page number, which the map button hands
     * to PropertyMap. It stays null until a product request has built it.
     */
    private String MapProductsLink;

    /**
     * Each value is placed into the product search URL as text. The price defaults here match the
     * ones loadDefault restores.
     */
    private String radius="", cateID="", lat="",lng="", priceFrom = "0", priceTo = "1000000",search = "";
    private MyReceiver receiver;

    /**
     * Runs when MyReceiver gets a broadcast. It returns the screen to the category level and
     * resets every filter through loadData.
     */
    public void refresh(){
        Log.e("Refresh", "YES");
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getComponents must run before loadData, because loadData uses the views it assigns.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getComponents(view);
        loadData();
        return view;
    }

    /**
     * Works out the current level from the title text. On the product title, with subcategories
     * present, it shows the subcategory panel. On the subcategory title, or when no subcategories
     * exist, it returns to the categories and hides back. Any other title, including home, changes
     * no panels.
     */
    public void back() {
        if (!tvTitle.getText().toString().equals(this.getString(R.string.home))) {
            if (!tvTitle.getText().toString().equals(this.getString(R.string.sub_category)) && jsonSubCategory.length() != 0){
                if (tvTitle.getText().toString().equals(this.getString(R.string.product))) {
                    llSubCategoriesList.setVisibility(View.VISIBLE);
                    llCategoriesList.setVisibility(View.GONE);
                    llProductsList.setVisibility(View.GONE);
                    btnSearch.setVisibility(View.GONE);
                    edtSearch.setVisibility(View.GONE);
                    // btnBack stays visible, since the subcategory level still has the category
                    // level above it.
                    tvTitle.setText(this.getString(R.string.sub_category));
                    btnMapProperty.setVisibility(View.GONE);
                }
            }else{
                llSubCategoriesList.setVisibility(View.GONE);
                llCategoriesList.setVisibility(View.VISIBLE);
                llProductsList.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                btnSearch.setVisibility(View.GONE);
                edtSearch.setVisibility(View.GONE);
                tvTitle.setText(this.getString(R.string.home));
                btnMapProperty.setVisibility(View.GONE);
            }
        }
        // Runs on every call, even at the home level. Any back step therefore clears the category,
        // price, radius and search filters, restores the saved coordinates and resets paging.
        loadDefault();
    }

    /**
     * Fragment declares no onBackPressed, so this runs only when other code calls it.
     */
    public void onBackPressed(){
        back();
    }

    private void getComponents(View view) {
        btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        tvTitle = (TextView) getActivity().findViewById(R.id.tvTitle);
        tvTitle.setText(this.getString(R.string.home));
        btnSearch = (Button) getActivity().findViewById(R.id.btnSearch);
        edtSearch = (EditText) getActivity().findViewById(R.id.edtSearch);
        // The search controls start hidden. They appear only when a product list is shown.
        btnSearch.setVisibility(View.GONE);
        edtSearch.setVisibility(View.GONE);
        btnMyLocation = (Button) view.findViewById(R.id.btnMyLocation);
        btnMapProperty = (ImageButton) view.findViewById(R.id.btnMapProperty);
        llCategoriesList = (LinearLayout) view.findViewById(R.id.llCategoriesList);
        llSubCategoriesList = (LinearLayout) view.findViewById(R.id.llSubCategoriesList);
        llProductsList = (LinearLayout) view.findViewById(R.id.llProductsList);
        tvCategories = (TextView) view.findViewById(R.id.tvCategories);
        tvPriceRange = (TextView) view.findViewById(R.id.tvPriceRange);
        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        gvCategoriesList = (GridView) view.findViewById(R.id.gvCategoriesList);
        gvSubCategoriesList = (GridView) view.findViewById(R.id.gvSubCategoriesList);
        gvProducts = (GridView) view.findViewById(R.id.gvProducts);
        rlCategories = (RelativeLayout) view.findViewById(R.id.rlCategories);
        rlPriceRange = (RelativeLayout) view.findViewById(R.id.rlPriceRange);
        rlLocation= (RelativeLayout) view.findViewById(R.id.rlLocation);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        btnBack.setOnClickListener(this);
        rlCategories.setOnClickListener(this);
        rlPriceRange.setOnClickListener(this);
        rlLocation.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnMyLocation.setOnClickListener(this);
        btnMapProperty.setOnClickListener(this);

        // Pressing the keyboard's search key does the same as a second press of btnSearch: it
        // takes the text, resets paging and fetches page 1. Returning false for other actions
        // leaves them to the default handling.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search = edtSearch.getText().toString();
                    loadDataPagging();
                    new AsyncTaskProductList().execute();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Shows the category panel, resets filters and paging through loadDefault, and fetches
     * categories. The system configs are fetched only while no currency is known. Offline, it
     * shows a toast and fetches nothing.
     */
    private void loadData() {
        tvTitle.setText(this.getString(R.string.home));
        btnBack.setVisibility(View.GONE);
        btnSearch.setVisibility(View.GONE);
        edtSearch.setVisibility(View.GONE);
        llCategoriesList.setVisibility(View.VISIBLE);
        llSubCategoriesList.setVisibility(View.GONE);
        llProductsList.setVisibility(View.GONE);
        btnMapProperty.setVisibility(View.GONE);
        loadDefault();
        // setOnScrollListener replaces the listener set before, so repeated loadData calls do not
        // stack listeners.
        gvProducts.setOnScrollListener(onScrollListener());
        if (Helper.isConnectingToInternet(getActivity())) {
            new AsyncTaskCategoriesList().execute();
            if (currency.equals("")) {
                new AsyncTaskSystemsConfigs().execute();
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    /**
     * The swipe gesture fetches page 1 of products with the current filters, whichever panel is
     * showing. AsyncTaskProductList.onPostExecute stops the spinner.
     */
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        Log.e("onRefresh","Actualizar");
        reload();
    }

    /**
     * Keeps every filter and restarts from page 1, so the next response replaces the list instead
     * of adding to it.
     */
    private void reload(){
        loadDataPagging();
        new AsyncTaskProductList().execute();
    }

    /**
     * With sumProduct at 100, the scroll check gives 100 / 10 + 1 = 11 >= 1. The first page may
     * therefore load by scrolling before any real count arrives.
     */
    private void loadDataPagging(){
        sumProduct = 100;
        pageCount = 1;
        // A fresh array makes the next page-1 response the whole list, not an addition to the old
        // one.
        jsonProduct = new JSONArray();
    }

    /**
     * Reads the coordinates saved under "LATITUDE" and "LONGITUDE" and clears the radius, category
     * and search. It puts the price bounds back to "0" and "1000000", restores the labels and
     * resets paging.
     */
    private void loadDefault(){
        lat = SharedPref.getKey(getActivity(), "LATITUDE");
        lng = SharedPref.getKey(getActivity(), "LONGITUDE");
        radius = "";
        cateID = "";
        priceFrom = "0";
        priceTo = "1000000";
        search = "";
        tvCategories.setText(this.getString(R.string.all));
        // With currency "$", the label is "$" + formatPrice(0.0) + " - $" +
        // formatPrice(1000000.0). With no currency known yet, the label is empty.
        tvPriceRange.setText(currency.equals("") ? "" : currency + Helper.formatPrice(Double.valueOf(priceFrom)) + " - " + currency + Helper.formatPrice(Double.valueOf(priceTo)));
        tvLocation.setText(this.getString(R.string.my_location));
        loadDataPagging();
    }

    @Override
    public void onClick(View v) {
        // Every click, back included, is gated on connectivity. Offline, a click only shows the
        // network toast.
        if (Helper.isConnectingToInternet(getActivity())) {
            if (v == btnBack) {
                back();
            } else if (v == btnSearch) {
                // The first press reveals an empty search box. A press while it is visible runs
                // the search with its text.
                if(edtSearch.getVisibility() == View.GONE){
                    edtSearch.setText("");
                    edtSearch.setVisibility(View.VISIBLE);
                }else{
                    search = edtSearch.getText().toString();
                    loadDataPagging();
                    new AsyncTaskProductList().execute();
                }
            } else if (v == rlCategories) {
                CategoryDialog(getActivity());
            } else if (v == rlPriceRange){
                PriceRangeDialog(getActivity());
            } else if (v == rlLocation){
                // Location settings are checked first. SearchMaps opens from that check's
                // callback, not here.
                displayLocationSettingsRequest(getActivity());
            } else if (v == btnMyLocation) {
                tvLocation.setText(this.getString(R.string.my_location));
                lat = SharedPref.getKey(getActivity(), "LATITUDE");
                lng = SharedPref.getKey(getActivity(), "LONGITUDE");
                reload();
            } else if (v == btnMapProperty) {
                if (Helper.isConnectingToInternet(getActivity())) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PropertyMap.class);
                    // Passes the URL of the last product request without its page number, together
                    // with the current coordinates.
                    intent.putExtra("Link", MapProductsLink);
                    intent.putExtra("Lat", lat);
                    intent.putExtra("Lng", lng);
                    startActivity(intent);
                } else {
                    Helper.showToast(getActivity(), R.string.check_network);
                }
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, SearchMaps returns a place name, coordinates and a radius, which replace
        // the location filter before page 1 is reloaded. Any other result leaves the filters as
        // they were.
        if (requestCode == REQUEST_CODE_SEARCH_MAPS) {
            if(resultCode == getActivity().RESULT_OK){
                String name = data.getStringExtra("Name");
                tvLocation.setText(name);
                lat = data.getStringExtra("Lat");
                lng = data.getStringExtra("Lng");
                radius = data.getStringExtra("Radius");
                Log.i("SEARCH_MAPS", name + " - " + name);
                reload();
            }
        } else if (requestCode == REQUEST_CODE_CHECK_SETTINGS) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SearchMaps.class);
            startActivityForResult(intent, REQUEST_CODE_SEARCH_MAPS);
        }
    }

    /**
     * Fires only when scrolling stops with the last item visible. Pages are then requested while
     * sumProduct / 10 + 1 >= pageCount, using integer division. With a count of 25 the limit is 3,
     * so pages 3 and below load, and after page 3 pageCount becomes 4 and loading stops.
     */
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = gvProducts.getCount();
                // Load the next page once scrolling stops at the end of the list, while pages remain
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (gvProducts.getLastVisiblePosition() >= count - threshold) {
                        if (sumProduct / 10 + 1 >= pageCount && !loadingProducts) {
                            Log.i("loading more", "cargando información");
                            new AsyncTaskProductList().execute();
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
     * Lists an "All" entry with id "" first, then every item of jsonCategory, subcategories
     * included. Picking one sets the label and cateID, reloads page 1 and closes the dialog. The
     * check mark follows the category label's text at the moment the dialog opens.
     */
    private void CategoryDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_category);
        dialog.setCancelable(true);
        // This local button shadows the btnBack field. It only closes the dialog.
        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(this.getString(R.string.categories));

        ListView lvCategory = (ListView) dialog.findViewById(R.id.lvCategory);

        JSONArray jsonCate = new JSONArray();
        JSONObject jsonAll = new JSONObject();
        // JSONObject.put declares JSONException, which is why the building is wrapped.
        try {
            jsonAll.put("name", this.getString(R.string.all));
            jsonAll.put("id", "");
            jsonCate.put(jsonAll);
            for (int i = 0; i < jsonCategory.length(); i++) {
                jsonCate.put(jsonCategory.optJSONObject(i));
            }
        } catch (Exception e) {
        }

        final AdapterCategoryDialog adtCate = new AdapterCategoryDialog(getActivity(), jsonCate, tvCategories.getText().toString());
        lvCategory.setAdapter(adtCate);
        lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 holds the category id and index 1 the display name, as getItemSelected
                // builds them.
                ArrayList<String> value = adtCate.getItemSelected(position);
                tvCategories.setText(value.get(1));
                cateID = value.get(0);
                reload();
                dialog.cancel();
            }
        });

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                }
            }
        };
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        };
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Opens with the current bound strings filled in. OK rejects an empty field, a value that does
     * not parse, or a lower bound above the upper one, and each rejection keeps the dialog open.
     * For example, "500" to "100" shows a toast, while equal bounds pass.
     */
    private void PriceRangeDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_price_range);
        dialog.setCancelable(true);
        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        final Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(this.getString(R.string.price_rank));

        final EditText edtPriceFrom = (EditText) dialog.findViewById(R.id.edtPriceFrom);
        final EditText edtPriceTo = (EditText) dialog.findViewById(R.id.edtPriceTo);
        edtPriceFrom.setText(priceFrom);
        edtPriceTo.setText(priceTo);

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does nothing here except reach dialog.cancel below.
                if (v == btnBack) {
                } else if (v == btnOK) {
                    if (edtPriceFrom.getText().toString().trim().equals("")) {
                        edtPriceFrom.setError(getString(R.string.element_required));
                        return;
                    } else {
                        edtPriceFrom.setError(null);
                    }
                    if (edtPriceTo.getText().toString().trim().equals("")) {
                        edtPriceTo.setError(getString(R.string.element_required));
                        return;
                    } else {
                        edtPriceTo.setError(null);
                    }

                    // Text that does not parse, such as "abc", throws and shows the
                    // invalid-information toast.
                    try {
                        double temp1 = Double.parseDouble(edtPriceFrom.getText().toString());
                        double temp2 = Double.parseDouble(edtPriceTo.getText().toString());
                        if(temp1 > temp2 ){
                            Helper.showToastMsg(getContext(), getString(R.string.price_higher_than_minimum));
                            return;
                        }
                    } catch (Exception e) {
                        Helper.showToastMsg(getContext(), getString(R.string.invalid_information));
                        return;
                    }

                    // The bounds are kept as typed text. doInBackground converts only the lower
                    // bound again.
                    priceFrom = edtPriceFrom.getText().toString();
                    priceTo = edtPriceTo.getText().toString();

                    // Built the same way as in loadDefault, so the currency part is blank until
                    // the configs have loaded.
                    tvPriceRange.setText(currency + Helper.formatPrice(Double.valueOf(priceFrom)) + " - " + currency + Helper.formatPrice(Double.valueOf(priceTo)));
                    reload();
                }
                dialog.cancel();
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnBack.setOnClickListener(event);
        btnOK.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts reach this fragment only while it
        // is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume, so onPause always unregisters the instance
        // registered last.
        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("HOME_REFRESH"));
    }

    /**
     * Any local "HOME_REFRESH" broadcast sends the screen back to the category level with default
     * filters.
     */
    private class MyReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    /**
     * Asks Play services whether the device settings allow high-accuracy location, with a 10000 ms
     * interval and a 5000 ms fastest interval. SUCCESS opens SearchMaps with the current
     * coordinates. RESOLUTION_REQUIRED shows the system dialog. SETTINGS_CHANGE_UNAVAILABLE only
     * logs.
     */
    private void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // The client served only this check.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("", "Todas las configuraciondes de localizacion estan cumpletas.");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SearchMaps.class);
                        intent.putExtra("Lat", lat);
                        intent.putExtra("Lng", lng);
                        startActivityForResult(intent, REQUEST_CODE_SEARCH_MAPS);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // The resolution is started on the host activity, so its result goes
                            // to the activity's onActivityResult.
                            status.startResolutionForResult(getActivity(), REQUEST_CODE_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("", "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Fetches the system configs with the saved token while a spinner shows. When the response
     * arrives, the currency symbol is stored and the price label is rebuilt with it. A null
     * response, from a failure or a timeout, is only logged.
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
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                // Any exception is swallowed, and the null result is the only failure signal that
                // reaches onPostExecute.
                object = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            // The spinner is cancelable, so it may already be gone when the result arrives.
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("SystemsConfigs", object.toString());
                    currency = object.optString("currencySymbol");
                    tvPriceRange.setText(currency + Helper.formatPrice(Double.valueOf(priceFrom)) + " - " + currency + Helper.formatPrice(Double.valueOf(priceTo)));
                } else {
                    Log.e("SystemsConfigs-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches all categories with the saved token. The raw response is saved under "CATEGORIES" in
     * shared preferences, and the top-level items fill the main grid. A zero count leaves the grid
     * and jsonCategory as they were.
     */
    public class AsyncTaskCategoriesList extends AsyncTask<String, Void, JSONObject> {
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
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.categoriesList, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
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
                    Log.i("CategoriesList", object.toString());
                    SharedPref.putKey(getActivity(), "CATEGORIES", object.toString());
                    // A missing or non-numeric "count" makes Integer.valueOf throw. The catch
                    // below logs it, and the grid stays unchanged.
                    int count = Integer.valueOf(object.optString("count"));
                    if (count > 0) {

                        jsonCategory = object.optJSONArray("items");
                        JSONArray jsonArray = new JSONArray();
                        // Only top-level categories (no parent) go in the main grid
                        for (int i = 0; i < jsonCategory.length(); i++) {
                            if (!jsonCategory.optJSONObject(i).has("parentId")) {
                                jsonArray.put(jsonCategory.optJSONObject(i));
                            } else if (jsonCategory.optJSONObject(i).optString("parentId").equals("null")) {
                                jsonArray.put(jsonCategory.optJSONObject(i));
                            }
                        }

                        AdapterCategoriesList adapter = new AdapterCategoriesList(getActivity(), jsonArray);
                        gvCategoriesList.setAdapter(adapter);
                    }
                } else {
                    Log.e("CategoriesList-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("CategoriesList-ERROR", e.toString());
            }
        }
    }

    /**
     * Shows top-level categories. getItem and getItemId are not used; each click handler reads
     * dataSet by position.
     */
    public class AdapterCategoriesList extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterCategoriesList(Context context, JSONArray jsonArray) {
            super();
            this.context = context;
            dataSet = jsonArray;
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
        public View getView(final int index, View view, ViewGroup viewGroup) {
            View myView = LayoutInflater.from(this.context).inflate(R.layout.item_categories_list, viewGroup, false);
            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            ImageView ivBackground = (ImageView) myView.findViewById(R.id.ivBackground);
            tvName.setText(dataSet.optJSONObject(index).optString("name"));

            String urlImage = dataSet.optJSONObject(index).optString("mainImageUrl");
            // optString returns "" for a missing key, so an item with no image URL gets the
            // default category picture.
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivBackground);
            } else {
                ivBackground.setBackgroundResource(R.drawable.img_category);
            }

            // Collects the children of the tapped category by matching their parentId text to its
            // id. If there are any, the subcategory grid shows. If there are none, the products of
            // this category are loaded directly.
            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("CommitTransaction")
                public void onClick(View view) {
                    tvMessage.setVisibility(View.GONE);
                    llSubCategoriesList.setVisibility(View.VISIBLE);
                    llCategoriesList.setVisibility(View.GONE);
                    llProductsList.setVisibility(View.GONE);
                    btnBack.setVisibility(View.VISIBLE);
                    tvTitle.setText(Home.this.getString(R.string.sub_category));

                    jsonSubCategory = new JSONArray();
                    for (int j = 0; j < jsonCategory.length(); j++) {
                        if (jsonCategory.optJSONObject(j).has("parentId")) {
                            if (jsonCategory.optJSONObject(j).optString("parentId").equals(dataSet.optJSONObject(index).optString("id"))) {
                                jsonSubCategory.put(jsonCategory.optJSONObject(j));
                            }
                        }
                    }

                    // The subcategory panel is already visible at this point. This branch only
                    // fills its grid.
                    if (jsonSubCategory.length() > 0) {

                        AdapterSubCategoriesList adapter = new AdapterSubCategoriesList(getActivity(), jsonSubCategory);
                        gvSubCategoriesList.setAdapter(adapter);

                    } else {

                        llSubCategoriesList.setVisibility(View.GONE);
                        llCategoriesList.setVisibility(View.GONE);
                        llProductsList.setVisibility(View.VISIBLE);
                        btnSearch.setVisibility(View.VISIBLE);
                        tvTitle.setText(Home.this.getString(R.string.product));

                        final String cateName = dataSet.optJSONObject(index).optString("name");
                        btnMapProperty.setVisibility(View.VISIBLE);
                        tvCategories.setText(cateName);
                        cateID = dataSet.optJSONObject(index).optString("id");

                        // No paging reset happens here. Items are appended to jsonProduct starting
                        // from the current pageCount.
                        new AsyncTaskProductList().execute();
                    }
                }
            });

            return myView;
        }
    }

    /**
     * Shows the children of one category. A tap always opens its product list with the
     * subcategory's id as the filter.
     */
    public class AdapterSubCategoriesList extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterSubCategoriesList(Context context, JSONArray jsonArray) {
            super();
            this.context = context;
            dataSet = jsonArray;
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
        public View getView(final int index, View view, ViewGroup viewGroup) {
            View myView = LayoutInflater.from(this.context).inflate(R.layout.item_categories_list, viewGroup, false);
            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            ImageView ivBackground = (ImageView) myView.findViewById(R.id.ivBackground);
            tvName.setText(dataSet.optJSONObject(index).optString("name"));

            String urlImage = dataSet.optJSONObject(index).optString("mainImageUrl");
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivBackground);
            } else {
                ivBackground.setBackgroundResource(R.drawable.img_category);
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("CommitTransaction")
                public void onClick(View view) {
                    tvMessage.setVisibility(View.GONE);
                    llSubCategoriesList.setVisibility(View.GONE);
                    llCategoriesList.setVisibility(View.GONE);
                    llProductsList.setVisibility(View.VISIBLE);
                    btnBack.setVisibility(View.VISIBLE);
                    btnSearch.setVisibility(View.VISIBLE);
                    tvTitle.setText(Home.this.getString(R.string.product));

                    final String cateName = dataSet.optJSONObject(index).optString("name");
                    btnMapProperty.setVisibility(View.VISIBLE);
                    tvCategories.setText(cateName);
                    cateID = dataSet.optJSONObject(index).optString("id");

                    new AsyncTaskProductList().execute();
                }
            });

            return myView;
        }
    }

    /**
     * cateName is the category label when the dialog opens. Rows are checked by name, so two
     * entries with the same name are both checked.
     */
    public class AdapterCategoryDialog extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;
        private String cateName;

        public AdapterCategoryDialog(Context context, JSONArray jsonArray, String cateName) {
            super();
            this.context = context;
            this.dataSet = jsonArray;
            this.cateName = cateName;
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

        /**
         * Returns [id, name]. An item whose parentId is present and not "null" yields the parent's
         * id, so choosing a subcategory filters by its parent while the label shows the
         * subcategory's name. The "All" entry yields "", which sends an empty categoryId.
         */
        public ArrayList<String> getItemSelected(int index) {
            String name = dataSet.optJSONObject(index).optString("name");
            String cateId = "";
            try {
                if(dataSet.optJSONObject(index).has("parentId") && !dataSet.optJSONObject(index).optString("parentId").equals("null")){
                    cateId = dataSet.optJSONObject(index).optString("parentId");
                } else {
                    cateId = dataSet.optJSONObject(index).optString("id");
                }
            } catch (Exception e) {
                Log.e("Categorie bug",e.toString());
            }
            ArrayList<String> arrData = new ArrayList<String>();
            arrData.add(cateId);
            arrData.add(name);
            return arrData;
        }

        @Override
        public View getView(final int index, View view, ViewGroup viewGroup) {
            View myView = LayoutInflater.from(this.context).inflate(R.layout.item_dialog_category, viewGroup, false);
            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            ImageView ivCheck = (ImageView) myView.findViewById(R.id.ivCheck);
            String name = dataSet.optJSONObject(index).optString("name");
            if (cateName.equals(name)) {
                ivCheck.setVisibility(View.VISIBLE);
            } else {
                ivCheck.setVisibility(View.GONE);
            }

            tvName.setText(name);
            return myView;
        }
    }

    /**
     * Fetches one page of products for the current filters and appends it to the grid.
     * loadingProducts is set before the request and cleared when it ends, which stops the scroll
     * listener from starting a second request.
     */
    public class AsyncTaskProductList extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            loadingProducts = true;
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                // A lower bound of zero is sent as -1
                double dataPriceFrom = Double.valueOf(priceFrom);
                if (dataPriceFrom == 0) {
                    dataPriceFrom = -1;
                }

                String url = Constant.searchProduct;
                // The search text is percent-encoded; the other filter values are inserted as
                // they stand. An empty value sends an empty parameter.
                url = url + "userId=&q="+URLEncoder.encode(search, "UTF-8").replace("+", "%20")+"&lat="+lat+"&lng="+lng;
                url = url +"&distnace="+radius+"&city=&country=&zip=&categoryId="+cateID;
                url = url +"&priceFrom="+dataPriceFrom+"&priceTo="+priceTo+"&sort=&sortBy=&page=";

                // Stored before the page number is appended, so the map screen gets the filters
                // without paging.
                MapProductsLink = url;
                url = url + pageCount + "&take=";

                Log.i("Search Product",url);

                // Any exception, including a priceFrom that does not parse, ends with a null
                // object.
                object = Webservice.Get(url, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            // Cleared before any checks, so the scroll listener can ask again after a failed
            // request too.
            loadingProducts = false;
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            // The swipe spinner stops on every outcome.
            swipeRefreshLayout.setRefreshing(false);
            try {
                if (object != null) {
                    Log.i("ProductList", object.toString());
                    // The total for the whole search, not for this page. It becomes sumProduct and
                    // sets the page limit for the scroll check.
                    int count = Integer.valueOf(object.optString("count"));
                    if (count > 0) {
                        JSONArray arrayTemp;
                        arrayTemp = object.optJSONArray("items");
                        // getJSONObject throws on an entry that is not an object. Items appended
                        // before it stay, but pageCount does not advance.
                        for(int i = 0; i < arrayTemp.length(); i++){
                            jsonProduct.put(arrayTemp.getJSONObject(i));
                        }

                        // A new adapter is built over the full list each time, which puts the grid
                        // back at the top, so the next line scrolls it to the new items.
                        AdapterProducts adtProduct = new AdapterProducts(getActivity(), jsonProduct);
                        gvProducts.setAdapter(adtProduct);

                        // Counts ten items per page and lands three rows before the first new
                        // item. For pageCount 2 this gives 10 - 3 = 7, and for pageCount 3 it
                        // gives 17.
                        int gvPosition = (pageCount - 1) * 10 - 3;
                        gvProducts.setSelection(gvPosition);

                        sumProduct = count;
                        pageCount = pageCount + 1;
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        tvMessage.setVisibility(View.VISIBLE);
                        gvProducts.setAdapter(null);
                    }
                } else {
                    Log.e("ProductList-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("ProductList-ERROR", e.toString());
            }
        }
    }

    /**
     * Draws product cards from the accumulated list. Each card and its cart button open
     * ProductDetail with that item's JSON.
     */
    public class AdapterProducts extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterProducts(Context context, JSONArray jsonArray) {
            super();
            this.context = context;
            dataSet = jsonArray;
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
        public View getView(final int index, View view, ViewGroup viewGroup) {
            View myView = LayoutInflater.from(this.context).inflate(R.layout.item_products_list, viewGroup, false);
            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            TextView tvPrice = (TextView) myView.findViewById(R.id.tvPrice);
            TextView tvPriceDiscount = (TextView) myView.findViewById(R.id.tvPriceDiscount);
            ImageView ivPhoto = (ImageView) myView.findViewById(R.id.ivPhoto);
            Button btnAddCart = (Button) myView.findViewById(R.id.btnAddCart);
            LinearLayout llMainItem = (LinearLayout) myView.findViewById(R.id.llMainItem);

            tvName.setText(dataSet.optJSONObject(index).optString("name"));

            // A missing "price" key makes optDouble return NaN, which is what formatPrice then
            // receives.
            String price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("price"));
            tvPrice.setText((currency + price));

            boolean discount = dataSet.optJSONObject(index).optBoolean("discount");
            if (discount) {
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("discountPrice"));
                tvPriceDiscount.setText((currency + priceDiscount));
                tvPriceDiscount.setVisibility(View.VISIBLE);
                // Strikes through the regular price when a discount price shows. Each row view is
                // newly inflated, so the flag never carries over to another row.
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                tvPriceDiscount.setVisibility(View.GONE);
            }

            String urlImage = dataSet.optJSONObject(index).optString("mainImageUrl");
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivPhoto);
            } else {
                ivPhoto.setBackgroundResource(R.drawable.ic_no_image);
            }

            Boolean isFeatured = dataSet.optJSONObject(index).optBoolean("isFeatured");
            if (isFeatured) {
                // Featured items get the accent background, and all other items the gray one.
                llMainItem.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else {
                llMainItem.setBackgroundColor(getResources().getColor(R.color.colorGrayD));
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("CommitTransaction")
                public void onClick(View view) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ProductDetail.class);
                        // The item is passed as JSON text under "sData".
                        intent.putExtra("sData", dataSet.optJSONObject(index).toString());
                        startActivity(intent);
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });

            // The cart button does the same as tapping the card: it opens ProductDetail for this
            // item.
            btnAddCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ProductDetail.class);
                        intent.putExtra("sData", dataSet.optJSONObject(index).toString());
                        startActivity(intent);
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });

            return myView;
        }
    }
}

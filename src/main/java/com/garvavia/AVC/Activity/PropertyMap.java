/*
 * Shows a portrait map centred on a passed or saved location, and pins each product fetched page
 * by page from a link given in the launching intent. Two tasks start in onCreate: the map fragment
 * loads on its own, and a chain of AsyncTaskProductList requests appends each page to Products.
 * Markers are drawn only once both have finished; whichever finishes last calls InitMarkers, and
 * both callbacks run on the main thread. Each marker's tag is its index in Products, which
 * onInfoWindowClick uses to open that product's detail screen.
 */
package com.garvavia.AVC.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyMap extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnInfoWindowClickListener{
    private GoogleMap mMap;
    private TextView tvTitle;
    private Button btnBack;

    /**
     * Base link for the product list; the 1-based page number is concatenated to its end for each
     * request.
     */
    private String MapProductsLink;
    /**
     * Defaults that getComponents replaces with the intent's Lat and Lng extras, kept as strings
     * until onMapReady parses them.
     */
    private String lat = "0.0";
    private String lng = "0.0";
    private CustomProgressBar progressBar;
    /**
     * True until the first page arrives; while true, a response always requests another page,
     * whatever count the server reports.
     */
    boolean StartGoogleMap = true;
    // Set once every page is in; markers wait for both this and the map
    boolean ProductsLoaded = false;

    /**
     * Number of pages received so far; the next request asks for page Page+1.
     */
    private int Page = 0;
    /**
     * Total reported by the latest response, compared against Page*10 to decide whether more pages
     * remain.
     */
    private int Count = 0;

    /**
     * Products from all received pages in arrival order; a product's position here is the tag of
     * its marker.
     */
    private JSONArray Products = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // getComponents also launches the first product request, so loading runs alongside map
        // setup.
        getComponents();
        initMaps();
    }

    private void getComponents()
    {
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.google_map));

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        try
        {
            Intent intent = getIntent();
            MapProductsLink = intent.getStringExtra("Link");
            lat = intent.getStringExtra("Lat");
            lng = intent.getStringExtra("Lng");

            progressBar = new CustomProgressBar(this);

            // Starts the paged download; each onPostExecute schedules the next page itself until
            // loading ends.
            new AsyncTaskProductList().execute();
        }catch (Exception ex){}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v == btnBack)
            onBackPressed();
    }

    private void initMaps()
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Home sends "" for a location never stored; that counts as 0 too.
        double dlat = lat.isEmpty() ? 0 : Double.parseDouble(lat);
        double dlng = lng.isEmpty() ? 0 : Double.parseDouble(lng);
        // If the passed point is exactly (0, 0), the location saved under LATITUDE and LONGITUDE
        // is used instead, provided a latitude was stored.
        if(dlat == 0 && dlng == 0 && !SharedPref.getKey(this,"LATITUDE").isEmpty())
        {
            dlat = Double.valueOf(SharedPref.getKey(this,"LATITUDE"));
            dlng = Double.valueOf(SharedPref.getKey(this,"LONGITUDE"));
        }

        LatLng locationDefault = new LatLng(dlat, dlng);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(locationDefault)      // Sets the center of the map to location user
                .zoom(12)                   // Sets the zoom
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                .build();                   // Creates a CameraPosition from the builder
        // The null callback means nothing runs when the camera animation ends.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);

        mMap.setOnInfoWindowClickListener(this);
        // The product chain may finish before the map is ready; in that case markers are drawn
        // here, otherwise onPostExecute draws them.
        if (ProductsLoaded)
            InitMarkers();
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Tags are set only by InitMarkers, as the product's index, so an untagged marker opens
        // nothing.
        Integer Tag = (Integer)marker.getTag();
        if(Tag != null)
        {
            if (Helper.isConnectingToInternet(PropertyMap.this)) {
                Intent intent = new Intent();
                intent.setClass(this, ProductDetail.class);
                // The whole product JSON is handed to the detail screen as a string under sData.
                intent.putExtra("sData", Products.optJSONObject(Tag).toString());
                startActivity(intent);
            }else{
                Helper.showToast(PropertyMap.this,R.string.check_network);
            }
        }
    }

    private void InitMarkers()
    {
        try{
            // Any exception, for example a product without a location array, jumps to the catch
            // below and ends the loop, so later products get no marker.
            for (int i = 0; i < Products.length(); i++)
            {
                // "location" holds [longitude, latitude]
                LatLng position = new LatLng(Products.optJSONObject(i).optJSONArray("location").optDouble(1),Products.optJSONObject(i).optJSONArray("location").optDouble(0));
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_house))
                        .snippet(Products.optJSONObject(i).optString("description"))
                        .title(Products.optJSONObject(i).optString("name"))
                );

                // The index lets onInfoWindowClick find the product again in Products.
                marker.setTag(i);
                // Google Maps keeps one info window open at a time, so after the loop only the
                // last marker's window stays visible.
                marker.showInfoWindow();
            }

        }catch (Exception ex){}
    }

    private class AsyncTaskProductList extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute()
        {
            // The same progress bar serves every page of the chain, so it is shown only when not
            // already visible.
            if(!progressBar.isShowing())
            {
                progressBar.setCancelable(true);
                progressBar.show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            JSONObject result = null;
            try{
                // Page+1 makes requests 1-based, so the first call fetches page 1 using the saved
                // TOKEN; any exception returns null, which onPostExecute handles as a timeout.
                result = Webservice.Get(MapProductsLink+(Page+1), SharedPref.getKey(PropertyMap.this,"TOKEN"));
            }catch (Exception ex){}

            return result;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            try{
                if (result != null)
                {
                    // A missing or non-numeric count throws here and lands in the catch, which
                    // hides the progress bar and logs the error.
                    int count = Integer.valueOf(result.optString("count"));
                    if (count > 0)
                    {
                        Count = Integer.valueOf(result.optString("count"));

                        JSONArray arrayTemp = result.optJSONArray("items");

                        for (int i = 0; i < arrayTemp.length(); i++)
                            Products.put(arrayTemp.getJSONObject(i));

                        Page ++;
                        // Pages are taken as ten items each. With Count 25: after page 1 another
                        // page is always requested because StartGoogleMap is still true; page 2
                        // gives 20 < 25 and asks for page 3; page 3 gives 30 >= 25 and ends
                        // loading.
                        if((Page*10) >= Count && !StartGoogleMap)
                        {
                            progressBar.dismiss();
                            ProductsLoaded = true;
                            // If the map is not ready yet, onMapReady draws the markers when it
                            // arrives.
                            if (mMap != null)
                                InitMarkers();
                        }else{
                            StartGoogleMap = false;
                            new AsyncTaskProductList().execute();
                        }
                    }else{
                        // A count of zero ends loading without setting ProductsLoaded, so no
                        // markers are drawn.
                        progressBar.dismiss();
                    }
                }else{
                    // A null result from a failed request stops the chain with only a log entry.
                    progressBar.dismiss();
                    Log.e("PropiertyMap-ERROR","Acabo el tiempo de espera");
                }
            }catch (Exception ex)
            {
                progressBar.dismiss();
                Log.e("PropiertyMap-ERROR", ex.toString());
            }
        }
    }
}

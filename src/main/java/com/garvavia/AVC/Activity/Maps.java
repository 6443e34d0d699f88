/*
 * Shows one place on a Google map. onCreate sets the header and asks the map fragment for its map
 * asynchronously. onMapReady runs once the map is ready: it parses the sLat and sLng extras, adds
 * a marker titled with sAddress and centres the camera on it.
 */
package com.garvavia.AVC.Activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garvavia.AVC.R;

/**
 * A product's address on the map: one marker at the extras sLat/sLng, titled sAddress.
 */
public class Maps extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.google_map));
        findViewById(R.id.btnBack).setOnClickListener(this);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Double.parseDouble throws on a missing or non-numeric extra, and the catch below
            // only logs it, so the map stays at its default view with no marker.
            LatLng latLng = new LatLng(Double.parseDouble(getIntent().getStringExtra("sLat")),
                    Double.parseDouble(getIntent().getStringExtra("sLng")));
            googleMap.addMarker(new MarkerOptions().position(latLng).title(getIntent().getStringExtra("sAddress")));
            // Zoom 15 shows about street level, and moveCamera jumps there without animating.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } catch (Exception e) {
            Log.e("Maps", e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // Only btnBack is registered with this listener, so any click closes the screen.
        finish();
    }
}

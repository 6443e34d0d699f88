/*
 * Lets the user pick a place with the Places place picker and type a radius, then returns both to
 * the caller. Tapping tvPlace starts the picker. Its reply arrives in onActivityResult, which
 * stores the Place and shows its name and address. OK sets RESULT_OK with the extras only after
 * checking that a place is picked and the radius parses as a number. Back finishes without setting
 * any result.
 */
package com.garvavia.AVC.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Helper;

/**
 * Location filter for Home: a place from the place picker and a radius in km, returned as the
 * extras Name, Lat, Lng and Radius.
 */
public class SearchMaps extends AppCompatActivity implements View.OnClickListener {

    /**
     * Matched in onActivityResult to recognise the picker's reply.
     */
    private int REQUEST_CODE_PLACE_PICKER = 0;
    private Button btnBack, btnOK;
    private TextView tvPlace;
    private EditText edtRadius;
    /**
     * Stays null until the picker returns a place, and OK refuses to finish while it is null.
     */
    private Place place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_maps);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.search_location));
        btnBack = (Button) findViewById(R.id.btnBack);
        btnOK = (Button) findViewById(R.id.btnOK);
        tvPlace = (TextView) findViewById(R.id.tvPlace);
        edtRadius = (EditText) findViewById(R.id.edtRadius);
        btnBack.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        tvPlace.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            finish();
        } else if (v == tvPlace) {
            try {
                // Building the picker intent can throw when Google Play services are missing or
                // out of date, so a failure is only logged and the screen stays open.
                startActivityForResult(new PlacePicker.IntentBuilder().build(this), REQUEST_CODE_PLACE_PICKER);
            } catch (Exception e) {
                Log.e("PLACE PICKER ERROR", e.toString());
            }
        } else if (v == btnOK) {
            String radius = edtRadius.getText().toString().trim();
            if (place == null) {
                Helper.showToast(this, R.string.location_required);
            } else if (radius.length() == 0) {
                edtRadius.setError(getString(R.string.element_required));
            } else {
                try {
                    // Parsed only to validate: "2.5" passes, while "2,5" or "abc" shows
                    // invalid_information. The trimmed text, not the parsed number, is what gets
                    // returned.
                    Double.parseDouble(radius);
                } catch (Exception e) {
                    Helper.showToast(this, R.string.invalid_information);
                    return;
                }
                Intent data = new Intent();
                data.putExtra("Name", String.valueOf(place.getName()));
                // Coordinates are sent as strings made with String.valueOf, so a latitude of 40.5
                // becomes "40.5".
                data.putExtra("Lat", String.valueOf(place.getLatLng().latitude));
                data.putExtra("Lng", String.valueOf(place.getLatLng().longitude));
                data.putExtra("Radius", radius);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves any place picked earlier in effect.
        if (requestCode == REQUEST_CODE_PLACE_PICKER && resultCode == RESULT_OK) {
            place = PlacePicker.getPlace(data, this);
            tvPlace.setText(place.getName() + "\n" + place.getAddress());
        }
    }
}

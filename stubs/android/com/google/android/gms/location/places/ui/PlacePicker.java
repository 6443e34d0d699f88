// Stand-in for Google Places' PlacePicker: the stand-in screen asks name, address, latitude and longitude.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.FormActivity;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static Place getPlace(Intent data, Context context) {
        return new Place(data.getStringExtra("name"), data.getStringExtra("address"),
                new LatLng(number(data, "latitude"), number(data, "longitude")));
    }

    private static double number(Intent data, String key) {
        try {
            return Double.parseDouble(data.getStringExtra(key));
        } catch (Exception e) {
            // A missing or unparsable coordinate gives 0.
            return 0;
        }
    }

    public static class IntentBuilder {
        /**
         * Opens a four-field form instead of the Places map picker.
         */
        public Intent build(Activity activity) {
            return new Intent(activity, FormActivity.class)
                    .putExtra("fields", new String[] {"name", "address", "latitude", "longitude"});
        }
    }
}

/*
 * Fragment screen where a logged-in, subscribed user fills in and publishes a product listing. On
 * creation it reads the cached profile and system JSON from SharedPref, fetching them when
 * missing. loadData then decides whether the form or a login/subscription alert is shown, and
 * fills the category and condition dropdowns. Camera or gallery photos are downscaled and added as
 * removable rows in llPhoto, and the place picker supplies address and coordinates. Saving runs
 * checkSubmit, posts the JSON built by getDataSubmit, then uploads each photo one at a time
 * against the returned product id before clearing the form; productId, bmImage, indexImage and
 * maxImage carry state between these chained asynchronous steps.
 */
package com.garvavia.AVC.Fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.garvavia.AVC.Activity.Subscription;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the single onClick below handles every button and field
 * registered in getComponent, telling them apart by reference.
 */
public class AddProduct extends Fragment implements View.OnClickListener {
    private AutoCompleteTextView actvCategory,
            actvCondition;
    private EditText edtName,
            edtPrice,
            edtPhone,
            edtDescription,
            edtPriceDiscount;
    private Button btnBack,
            btnSave,
            btnIncrease,
            btnDecrease,
            btnSubscription;
    private TextView tvLocation,
            tvQuantity,
            tvAlert;
    private ImageView ivAddPhoto;
    private CheckBox cbDiscountPrice;
    private LinearLayout llPhoto,
            llAttribute;

    /**
     * Request codes given to startActivityForResult; onActivityResult compares against them to
     * route each result, so they must stay distinct.
     */
    private int REQUEST_CODE_PLACE_PICKER = 0,
            REQUEST_CODE_GALLERY = 1,
            REQUEST_CODE_CAMERA_CAPTURE_IMAGE = 2,
            REQUEST_CODE_SUBSCRIPTION=3;

    /**
     * Parsed copies of the cached JSON_PROFILE and JSON_SYSTEM entries. jsonSystem stays null
     * until it is read from SharedPref or fetched by AsyncTaskSystemsConfigs, and loadData fetches
     * it when it is still null.
     */
    private JSONObject jsonProfile,
            jsonSystem;

    private ScrollView svData;
    private RelativeLayout rlAlert;
    /**
     * Condition names from the system config's productConditions array; loadData fills it only
     * while it is empty, so repeated loadData calls do not append the options twice.
     */
    private ArrayList<String> lstProductConditions = new ArrayList<>();

    private String jsonCategories = "";
    /**
     * Items of the cached categories JSON, used to look up a category's attributes when one is
     * picked and its id in getDataSubmit; null until loadData or getDataCategory parses a non-zero
     * count.
     */
    private JSONArray category_array = null;

    /**
     * Set from the place picker result; while it is null, getDataSubmit falls back to the text in
     * tvLocation with coordinates 0.0, 0.0.
     */
    private Place place = null;

    /**
     * The bitmap currently being uploaded; it is assigned just before each AsyncTaskUploadImage
     * starts and read in that task's doInBackground.
     */
    private Bitmap bmImage = null;
    /**
     * Server id of the product just created, taken from the create response's _id and substituted
     * into the upload URL.
     */
    private String productId = "";

    /**
     * Upload cursor over the llPhoto children: indexImage is the child being uploaded and maxImage
     * the child count captured when uploading starts.
     */
    private int indexImage = 0,
            maxImage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ln = inflater.inflate(R.layout.fragment_add_product, container, false);
        // The soft keyboard is kept hidden when the screen opens so it does not cover the form.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getComponent(ln);

        // Because we have to check permissions for Android 6.0 or higher versions
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when CAMERA is not yet granted; storage is asked for in the
            // same call because the camera flow writes its photo to external storage.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 0);
        }

        // Get system's configs config
        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // An empty value means no cached config; a malformed one is ignored and jsonSystem stays
        // null, which later makes loadData fetch the config from the server.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
            } catch (Exception ex) {
            }
        }

        // Get profile
        String profile = SharedPref.getKey(getActivity(), "JSON_PROFILE");
        // With a cached profile the form is set up at once; a parse error skips loadData entirely.
        if (profile.length() > 0) {
            try {
                jsonProfile = new JSONObject(profile);
                loadData();
            } catch (Exception ex) {
            }
        } else {
            // Without a cached profile but with a token, the profile is fetched and loadData runs
            // from that task's onPostExecute; with neither, loadData never runs and the layout's
            // default visibility remains.
            String token = SharedPref.getKey(getActivity(), "TOKEN");
            if (token.length() > 0) {
                new AsyncTaskGetProfile().execute();
            }
        }
        return ln;
    }

    private void getComponent(View ln) {
        // btnBack is looked up in the host activity's view hierarchy, not in this fragment's
        // layout, and is hidden while this screen is shown.
        btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);
        actvCategory = (AutoCompleteTextView) ln.findViewById(R.id.actvCategory);
        actvCondition = (AutoCompleteTextView) ln.findViewById(R.id.actvCondition);
        edtName = (EditText) ln.findViewById(R.id.edtName);
        edtPrice = (EditText) ln.findViewById(R.id.edtPrice);
        edtPhone = (EditText) ln.findViewById(R.id.edtPhone);
        edtDescription = (EditText) ln.findViewById(R.id.edtDescription);
        btnSubscription = (Button) ln.findViewById(R.id.btnSubscription);
        // The subscription button stays hidden until loadData finds no active subscription.
        btnSubscription.setVisibility(View.GONE);

        // For add photos of product
        ivAddPhoto = (ImageView) ln.findViewById(R.id.ivAddPhoto);
        tvQuantity = (TextView) ln.findViewById(R.id.tvQuantity);

        btnIncrease = (Button) ln.findViewById(R.id.btnIncrease);
        btnDecrease = (Button) ln.findViewById(R.id.btnDecrease);
        tvLocation = (TextView) ln.findViewById(R.id.tvLocation);
        btnSave = (Button) ln.findViewById(R.id.btnSave);
        cbDiscountPrice = (CheckBox) ln.findViewById(R.id.cbDiscountPrice);
        edtPriceDiscount = (EditText) ln.findViewById(R.id.edtPriceDiscount);
        llPhoto = (LinearLayout) ln.findViewById(R.id.llPhoto);
        llAttribute = (LinearLayout) ln.findViewById(R.id.llAttribute);
        svData = (ScrollView) ln.findViewById(R.id.svData);
        rlAlert = (RelativeLayout) ln.findViewById(R.id.rlAlert);
        tvAlert = (TextView) ln.findViewById(R.id.tvAlert);

        btnIncrease.setOnClickListener(this);
        btnDecrease.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        actvCategory.setOnClickListener(this);
        actvCondition.setOnClickListener(this);
        ivAddPhoto.setOnClickListener(this);
        edtDescription.setOnClickListener(this);
        btnSubscription.setOnClickListener(this);

        // Checking shows an emptied discount field; unchecking only hides it, with INVISIBLE
        // keeping its space, and checkSubmit and getDataSubmit ignore its text while unchecked.
        cbDiscountPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edtPriceDiscount.setText("");
                    edtPriceDiscount.setVisibility(View.VISIBLE);
                } else {
                    edtPriceDiscount.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Decides which panel is visible from the login and subscription state, then fills the
     * category and condition dropdowns. Every failure inside is logged and swallowed, so an
     * exception in an earlier step leaves the later steps undone.
     */
    private void loadData() {
        try {
            cbDiscountPrice.setChecked(false);
            String email = SharedPref.getKey(getActivity(), "EMAIL");

            // If user not login or subscription, don't create product
            boolean isSubscribing = jsonProfile.optBoolean("isSubscribing", false);
            // subscribeTo is parsed with a pattern that expects milliseconds and a literal Z
            // suffix.
            Date expiry = Helper.convertStringToDate(jsonProfile.optString("subscribeTo"),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date now = new Date();
            // No stored email means the user is not logged in, and that takes priority over the
            // subscription state.
            if (email.equals("")) {
                rlAlert.setVisibility(View.VISIBLE);
                svData.setVisibility(View.GONE);
                tvAlert.setText(getString(R.string.inicia_sesion));
            } else if (!isSubscribing || expiry.getTime() < now.getTime()) {
                rlAlert.setVisibility(View.VISIBLE);
                svData.setVisibility(View.GONE);
                tvAlert.setText(getString(R.string.without_subscribe));

                // Show subscription button if user isn't subscription or subscription is expired
                btnSubscription.setVisibility(View.VISIBLE);
            } else {
                rlAlert.setVisibility(View.GONE);
                svData.setVisibility(View.VISIBLE);
            }

            // The categories JSON is expected to be an object with a count and an items array
            // whose entries carry name, id and attributes.
            jsonCategories = SharedPref.getKey(getActivity(), "CATEGORIES");
            JSONObject object = new JSONObject(jsonCategories);
            // count is read as a string and parsed, so a missing count throws and skips the rest
            // of loadData, including the conditions.
            int count = Integer.valueOf(object.optString("count"));
            if (count > 0) {
                final ArrayList<String> lstCategories = new ArrayList<>();
                category_array = object.optJSONArray("items");
                for (int i = 0; i < category_array.length(); i++) {
                    lstCategories.add(category_array.optJSONObject(i).optString("name"));
                }

                ArrayAdapter<String> adtCategory = new ArrayAdapter<>(getActivity(),
                        R.layout.item_drop_down_list, R.id.tvItem, lstCategories);
                actvCategory.setAdapter(adtCategory);
                // The list is opened explicitly with showDropDown from onClick, so it does not
                // depend on typing.
                actvCategory.setThreshold(0);
                // Picking a category rebuilds llAttribute with one dropdown per attribute of that
                // category, so any fields of a previously chosen category are discarded first.
                actvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            String name = lstCategories.get(position);
                            llAttribute.removeAllViews();
                            // The category is looked up again by name; the first entry with a
                            // matching name wins.
                            for (int i = 0; i < category_array.length(); i++) {
                                if (category_array.optJSONObject(i).optString("name").equals(name)) {

                                    // Add category attributes
                                    JSONArray arrAtt = category_array.optJSONObject(i).optJSONArray("attributes");
                                    for (int j = 0; j < arrAtt.length(); j++) {
                                        final View viewAttribute = View.inflate(getActivity(),
                                                R.layout.item_attribute, null);
                                        final AutoCompleteTextView actvATT = (AutoCompleteTextView) viewAttribute.findViewById(R.id.actvData);
                                        ArrayList<String> lstAtt = new ArrayList<>();
                                        actvATT.setHint(arrAtt.optJSONObject(j).optString("name"));
                                        // The attribute key is kept in the view's tag, and
                                        // getDataSubmit reads it back as the JSON key for the
                                        // chosen value, while the hint shows the display name.
                                        actvATT.setTag(arrAtt.optJSONObject(j).optString("key"));

                                        // An attribute without an options array throws here; the
                                        // catch below logs it, and only the attribute rows added
                                        // before it stay on screen.
                                        JSONArray arrOptions = arrAtt.optJSONObject(j).optJSONArray("options");
                                        for (int k = 0; k < arrOptions.length(); k++) {
                                            lstAtt.add(arrOptions.getString(k));
                                        }

                                        ArrayAdapter<String> adtATT = new ArrayAdapter<>(getActivity(),
                                                R.layout.item_drop_down_list, R.id.tvItem, lstAtt);
                                        actvATT.setAdapter(adtATT);
                                        actvATT.setThreshold(0);
                                        actvATT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // Do nothing
                                            }
                                        });
                                        // Clicking the field opens its option list without any
                                        // typing.
                                        actvATT.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                actvATT.showDropDown();
                                            }
                                        });

                                        llAttribute.addView(viewAttribute);
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Category", e.toString());
                        }
                    }
                });
            }

            // Conditions load only once: from the cached config if present, otherwise from the
            // server, whose task fills the list itself when it returns.
            if (lstProductConditions.size() == 0) {
                if (jsonSystem != null) {
                    loadDataConditions();
                } else {
                    new AsyncTaskSystemsConfigs().execute();
                }
            }
        } catch (Exception e) {
            Log.e("Load DATA", e.toString());
        }
    }

    // Load categories into the category dropdown
    private void getDataCategory() {
        // Re-reads the cached categories each time the category field is clicked, replacing the
        // adapter and category_array but keeping the item listener that loadData set.
        try {
            jsonCategories = SharedPref.getKey(getActivity(), "CATEGORIES");
            JSONObject object = new JSONObject(jsonCategories);
            int count = Integer.valueOf(object.optString("count"));
            if (count > 0) {
                final ArrayList<String> lstCategories = new ArrayList<>();
                category_array = object.optJSONArray("items");
                for (int i = 0; i < category_array.length(); i++) {
                    lstCategories.add(category_array.optJSONObject(i).optString("name"));
                }

                ArrayAdapter<String> adtCategory = new ArrayAdapter<>(getActivity(),
                        R.layout.item_drop_down_list, R.id.tvItem, lstCategories);
                actvCategory.setAdapter(adtCategory);
                actvCategory.setThreshold(0);
            }
        } catch (Exception ex) {
            Log.e("getDataCategory", ex.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Resets the form after a successful save. llPhoto is emptied and the add-photo button is put
     * back as its only child. Unchecking the discount box hides its field through the listener,
     * and the quantity returns to 1.
     */
    private void clearFormData() {
        edtName.setText("");
        edtPrice.setText("");
        edtDescription.setText("");
        edtPhone.setText("");
        cbDiscountPrice.setChecked(false);
        actvCategory.setText("");
        actvCondition.setText("");
        tvLocation.setText("");
        llAttribute.removeAllViews();
        llPhoto.removeAllViews();
        llPhoto.addView(ivAddPhoto);
        tvQuantity.setText("1");
        Helper.showToastMsg(getActivity(), getString(R.string.product_updated));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View view) {
        // Every action, even changing the quantity, needs a network connection; otherwise only a
        // toast is shown.
        if (Helper.isConnectingToInternet(getActivity())) {
            if (view == btnIncrease) {
                // The quantity is kept between 0 and 999: at 999 an increase leaves 999, and at 0
                // a decrease leaves 0.
                int number = Integer.valueOf(tvQuantity.getText().toString());
                if (number < 999) {
                    number++;
                }
                tvQuantity.setText("" + number);
            } else if (view == btnDecrease) {
                int number = Integer.valueOf(tvQuantity.getText().toString());
                if (number > 0) {
                    number--;
                }
                tvQuantity.setText("" + number);
            } else if (view == actvCategory) {
                getDataCategory();
                actvCategory.showDropDown();
            } else if (view == actvCondition) {
                // A new adapter over lstProductConditions is set on each click, so conditions that
                // arrived after loadData ran still show.
                ArrayAdapter<String> adtProductConditions = new ArrayAdapter<>(getActivity(),
                        R.layout.item_drop_down_list, R.id.tvItem, lstProductConditions);
                actvCondition.setAdapter(adtProductConditions);
                actvCondition.setThreshold(0);
                actvCondition.showDropDown();
            } else if (view == tvLocation) {
                try {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    // The picked place comes back through onActivityResult under
                    // REQUEST_CODE_PLACE_PICKER.
                    startActivityForResult(builder.build(getActivity()), REQUEST_CODE_PLACE_PICKER);
                } catch (Exception e) {
                    Log.e("PLACE PICKER ERROR", e.toString());
                }
            } else if (view == btnSave) {
                // Only a form that passes every check in checkSubmit is posted.
                if (checkSubmit()) {
                    new AsyncTaskAddProduct().execute();
                }
            } else if (view == ivAddPhoto) {
                // The positive button starts the camera and the negative button opens the gallery
                // picker.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("");
                builder.setMessage(getString(R.string.add_photo));
                builder.setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Allow passing a file:// URI to the camera app on API 24+
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                    m.invoke(null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("METHOD disableFile...", e.toString());
                                }
                            }

                            // The camera writes to this fixed file and onActivityResult reads the
                            // same path back, so each capture overwrites the previous one.
                            File file = new File(Environment.getExternalStorageDirectory() + "/mobigen_product.jpg");
                            Uri uriOutput = Uri.fromFile(file);

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutput);
                            startActivityForResult(intent, REQUEST_CODE_CAMERA_CAPTURE_IMAGE);
                        } catch (Exception e) {
                            Log.e("TAKE PICTURE ERROR", e.toString());
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (view == edtDescription) {
                DescriptionDialog(getActivity(), edtDescription);
            } else if (view == btnSubscription) {
                Intent intent = new Intent();
                // Opened for a result so the profile can be refreshed when the subscription screen
                // returns.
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
        // Each branch needs RESULT_OK except the subscription one, which refetches the profile
        // whatever the outcome so that loadData re-evaluates the subscription.
        if (requestCode == REQUEST_CODE_PLACE_PICKER && resultCode == getActivity().RESULT_OK) {
            // The place is kept for the coordinates in getDataSubmit, and its address also fills
            // tvLocation, which checkSubmit requires to be non-empty.
            place = PlacePicker.getPlace(data, getActivity());
            Log.i("PLACE_PICKER", "Lugar: " + place.getAddress());

            tvLocation.setText(place.getAddress());
        } else if (requestCode == REQUEST_CODE_GALLERY && resultCode == getActivity().RESULT_OK) {
            try {
                final Uri imageUri = data.getData();
                // Gallery images are decoded downsampled like the camera path below: a first pass
                // reads only the dimensions, the second decodes at the sample size for about 960px.
                BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
                sizeOptions.inJustDecodeBounds = true;
                InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                BitmapFactory.decodeStream(imageStream, null, sizeOptions);
                imageStream.close();
                sizeOptions.inJustDecodeBounds = false;
                sizeOptions.inSampleSize = calculateInSampleSize(sizeOptions);
                imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                Bitmap bmPhoto = BitmapFactory.decodeStream(imageStream, null, sizeOptions);
                imageStream.close();

                // Each photo becomes a row inflated from item_add_photo and appended after the
                // existing children; its remove button detaches just that row, which drops the
                // photo from the later uploads.
                final View view = View.inflate(getActivity(), R.layout.item_add_photo, null);
                ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
                Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
                ivAdd.setImageBitmap(bmPhoto);
                llPhoto.addView(view);

                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        llPhoto.removeView(view);
                    }
                });
            } catch (Exception e) {
                Log.e("REQUEST_CODE_GALLERY", e.toString());
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_CAPTURE_IMAGE && resultCode == getActivity().RESULT_OK) {
            try {
                Bitmap imageBitmap = getScaledBitmap(Environment.getExternalStorageDirectory() + "/mobigen_product.jpg");
                // A null bitmap, as decodeFile returns when the file cannot be decoded, adds no
                // row.
                if (imageBitmap != null) {
                    final View view = View.inflate(getActivity(), R.layout.item_add_photo, null);
                    ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
                    Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
                    ivAdd.setImageBitmap(imageBitmap);
                    llPhoto.addView(view);

                    btnRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            llPhoto.removeView(view);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("REQUEST_CODE_CAMERA", e.toString());
            }
        }else if(requestCode==REQUEST_CODE_SUBSCRIPTION){
            new AsyncTaskGetProfile().execute();
        }
    }

    /**
     * Decodes the file twice: first only its bounds, then at the sample size from
     * calculateInSampleSize. On an exception it logs, asks for garbage collection and calls itself
     * again with the same path.
     */
    private Bitmap getScaledBitmap(String picturePath) {
        Bitmap bitmap;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
            sizeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, sizeOptions);

            // Calculate inSampleSize
            int sample = calculateInSampleSize(sizeOptions);

            // Decode bitmap with inSampleSize set
            sizeOptions.inJustDecodeBounds = false;
            sizeOptions.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(picturePath, sizeOptions);
        } catch (Exception e) {
            Log.e("GET PICTURE ERROR", e.toString());
            System.gc();
            bitmap = getScaledBitmap(picturePath);
        }

        return bitmap;
    }

    /**
     * Picks the smaller of the rounded height and width ratios to 960, so neither side is reduced
     * far below 960. Example: 4000x3000 gives round(3.125)=3 and round(4.17)=4, so the sample is
     * 3. Images within 960 on both sides keep 1, and so does 1400x1000, because both of its ratios
     * round to 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight,
                width = options.outWidth,
                reqWidth = 960,
                reqHeight = 960;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight),
                    widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Builds the create-product request body from the form. An exception stops the filling at that
     * point, and the partly filled object is still returned.
     */
    private String getDataSubmit() {
        JSONObject objectData = new JSONObject();
        try {
            // The category id is found by an exact name match with the field's text; a typed name
            // with no match sends an empty categoryId.
            String cateID = "";
            for (int i = 0; i < category_array.length(); i++) {
                if (category_array.optJSONObject(i).optString("name").
                        equals(actvCategory.getText().toString())) {
                    cateID = category_array.optJSONObject(i).optString("id");
                    break;
                }
            }

            // Get attributes
            JSONObject objectATT = new JSONObject();
            AutoCompleteTextView actvAtt;
            int childcount = llAttribute.getChildCount();

            // Each attribute row is expected to be a RelativeLayout whose first child is a
            // RelativeLayout whose first child is the dropdown; attributes left empty are omitted.
            for (int i = 0; i < childcount; i++) {
                actvAtt = (AutoCompleteTextView) ((RelativeLayout) ((RelativeLayout) llAttribute
                        .getChildAt(i)).getChildAt(0)).getChildAt(0);
                if (!actvAtt.getText().toString().equals("")) {
                    String key = actvAtt.getTag().toString();
                    objectATT.put(key, actvAtt.getText().toString());
                }
            }

            objectData.put("attributes", objectATT);
            objectData.put("name", edtName.getText().toString());
            objectData.put("categoryId", cateID);
            objectData.put("description", edtDescription.getText().toString());
            objectData.put("price", edtPrice.getText().toString());
            objectData.put("phoneNumber", edtPhone.getText().toString());
            // The separate address parts are sent empty; the place is carried only by address and
            // location below.
            objectData.put("city", "");
            objectData.put("cityCode", "");
            objectData.put("state", "");
            objectData.put("stateCode", "");
            objectData.put("country", "");
            objectData.put("countryCode", "");
            objectData.put("zipCode", "");
            objectData.put("isActive", true);
            // stockQuantity and price are sent as the text shown on screen, not as numbers.
            objectData.put("stockQuantity", tvQuantity.getText().toString());
            objectData.put("productCondition", actvCondition.getText().toString());
            // Without a picked place the coordinates are 0.0, 0.0 and the address is whatever
            // tvLocation shows.
            if (place == null) {
                JSONArray arrLocation = new JSONArray();
                arrLocation.put(0.0);
                arrLocation.put(0.0);
                objectData.put("address", tvLocation.getText().toString());
                objectData.put("location", arrLocation);
            } else {
                JSONArray arrLocation = new JSONArray();
                // Coordinates are put longitude first, then latitude.
                arrLocation.put(place.getLatLng().longitude);
                arrLocation.put(place.getLatLng().latitude);
                objectData.put("address", place.getAddress());
                objectData.put("location", arrLocation);
            }

            // discount is sent as the string true or false; when unchecked, discountPrice is the
            // fixed string 1.
            if (cbDiscountPrice.isChecked()) {
                objectData.put("discount", "true");
                objectData.put("discountPrice", edtPriceDiscount.getText().toString());
            } else {
                objectData.put("discount", "false");
                objectData.put("discountPrice", "1");
            }

            Log.i("Json AddProduct", objectData.toString());
        } catch (Exception ex) {
            Log.e("getDataSubmit", ex.toString());
        }
        return objectData.toString();
    }

    // Call api uploadImage
    private void uploadImage() {
        // Get max images import to server
        maxImage = llPhoto.getChildCount();
        // The index starts at 1 because child 0 of llPhoto is the add-photo button; with only that
        // child there is nothing to upload and the form is cleared at once.
        indexImage = 1;
        if (indexImage < maxImage) {
            try {
                // Get image
                ImageView ivData = (ImageView) (((RelativeLayout) llPhoto.getChildAt(indexImage)).
                        getChildAt(1));
                // The ImageView is child 1 of each photo row, and its bitmap goes to the task
                // through bmImage. Only the first upload starts here; AsyncTaskUploadImage starts
                // the rest.
                bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();

                new AsyncTaskUploadImage().execute();
            } catch (Exception e) {
                Log.e("upload-image-error", e.toString());
            }
        } else {
            clearFormData();
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first failure, as a field error or a
     * toast. Failed discount checks return false at once, while the others set result and end the
     * nested else chain.
     */
    private boolean checkSubmit() {
        boolean result = true;
        String sName = edtName.getText().toString().trim(),
                sPhone = edtPhone.getText().toString().trim(),
                sPrice = edtPrice.getText().toString().trim(),
                sDesc = edtDescription.getText().toString().trim();
        double dPrice = 0;
        try {
            // An unparseable price leaves dPrice at 0, so it fails the 0.5 minimum below instead
            // of throwing.
            dPrice = Double.valueOf(sPrice);
        } catch (Exception ignored) {
        }

        if (sName.length() <= 0) {
            edtName.setError(getString(R.string.element_required));
            result = false;
        } else {
            edtName.setError(null);
            if (actvCondition.getText().toString().equals("")) {
                Helper.showToastMsg(getActivity(), getString(R.string.product_condition_required));
                result = false;
            } else if (actvCategory.getText().toString().equals("")) {
                Helper.showToastMsg(getActivity(), getString(R.string.category_required));
                result = false;
            } else if (sPrice.length() <= 0) {
                edtPrice.setError(getString(R.string.element_required));
                result = false;
            } else {
                edtPrice.setError(null);
                // Prices below 0.5 are rejected; 0.4 fails and 0.5 passes.
                if (dPrice < 0.5) {
                    edtPrice.setError(getString(R.string.price_product_upto_p5));
                    result = false;
                } else {
                    edtPrice.setError(null);
                    if (cbDiscountPrice.isChecked()) {
                        String sPriceDiscount = edtPriceDiscount.getText().toString();
                        if (sPriceDiscount.length() <= 0) {
                            edtPriceDiscount.setError(getString(R.string.element_required));
                            return false;
                        } else {
                            edtPriceDiscount.setError(null);
                            double dPriceDiscount = 0;
                            try {
                                dPriceDiscount = Double.valueOf(sPriceDiscount);
                            } catch (Exception ignored) {
                            }

                            if (dPriceDiscount < 0.5) {
                                edtPriceDiscount.setError(getString(R.string.price_discount_product_upto_p5));
                                return false;
                            } else {
                                edtPriceDiscount.setError(null);
                                // The discount must be at least 0.5 and strictly below the price:
                                // with a price of 10, a discount of 10 is rejected and 9.99
                                // passes.
                                if (dPrice <= dPriceDiscount) {
                                    edtPriceDiscount.setError(getString(R.string.price_discount_product));
                                    return false;
                                } else {
                                    edtPriceDiscount.setError(null);
                                }
                            }
                        }
                    }

                    if (tvLocation.getText().toString().equals("")) {
                        Helper.showToastMsg(getActivity(), getString(R.string.location_required));
                        result = false;
                    } else if (sPhone.length() <= 0) {
                        edtPhone.setError(getString(R.string.element_required));
                        result = false;
                    } else {
                        edtPhone.setError(null);
                        if (!Helper.isValidMobile(sPhone)) {
                            edtPhone.setError(getString(R.string.invalid_phone_number));
                            result = false;
                        } else {
                            edtPhone.setError(null);
                            if (sDesc.length() <= 0) {
                                edtDescription.setError(getString(R.string.element_required));
                                result = false;
                            } else {
                                edtDescription.setError(null);
                                // At least two children are needed because child 0 is the
                                // add-photo button, so this means at least one photo.
                                if (llPhoto.getChildCount() < 2) {
                                    Helper.showToastMsg(getActivity(), getString(R.string.photo_required));
                                    result = false;
                                } else {
                                    // Login is checked again at save time from the stored email.
                                    if (SharedPref.getKey(getActivity(), "EMAIL").equals("")) {
                                        Helper.showToastMsg(getActivity(), getString(R.string.inicia_sesion));
                                        result = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Appends every productConditions entry to the list and attaches the list to the condition
     * field. It appends without clearing, so it runs only while the list is empty, and a config
     * without that array throws to the caller's catch.
     */
    private void loadDataConditions() {
        JSONArray jsonArray = jsonSystem.optJSONArray("productConditions");
        for (int i = 0; i < jsonArray.length(); i++) {
            lstProductConditions.add(jsonArray.optString(i));
        }

        ArrayAdapter<String> adtProductConditions = new ArrayAdapter<>(getActivity(),
                R.layout.item_drop_down_list, R.id.tvItem, lstProductConditions);
        actvCondition.setAdapter(adtProductConditions);
        actvCondition.setThreshold(0);
    }

    // This function for show dialog description
    private void DescriptionDialog(Context context, final EditText edtInput) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        final EditText edtDescription;

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_description);
        dialog.setCancelable(true);

        // Get component
        Button btnBack = (Button) dialog.findViewById(R.id.btnBack),
                btnOK = (Button) dialog.findViewById(R.id.btnOK);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.description));
        edtDescription = (EditText) dialog.findViewById(R.id.edtDescription);
        // This local edtDescription shadows the fragment field and refers to the dialog's own
        // input.
        edtDescription.setText(edtInput.getText().toString());

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == btnBack) {
                    // Don't anything
                } else if (view == btnOK) {
                    edtInput.setText(edtDescription.getText().toString());
                }
                // Both buttons end by cancelling the dialog; the empty cancel listener adds no
                // behaviour.
                dialog.cancel();
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnBack.setOnClickListener(event);
        btnOK.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);

        dialog.show();
    }

    // AsyncTask to get profile
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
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
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.getCurrentProfile,
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ignored) {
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
                    Log.i("AsyncTaskGetProfile", object.toString());
                    if (object.optString("name").length() > 0 &&
                            object.optString("email").length() > 0) {
                        jsonProfile = object;
                        SharedPref.putKey(getActivity(), "JSON_PROFILE", object.toString());
                        loadData();
                    } else {
                        Helper.showToastMsg(getActivity(), object.optString("message"));
                    }
                } else {
                    Log.e("GetProfile-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    // AsyncTask to get systems configs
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
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.systemsConfigs,
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ignored) {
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
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", object.toString());
                    loadDataConditions();
                } else {
                    Log.e("SystemsConfigs-ERROR", "Acabo el tiempo de espera");
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    // AsyncTask to upload image
    public class AsyncTaskUploadImage extends AsyncTask<String, Void, JSONObject> {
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
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                // Crear un archivo a partir del bitmap para enviarlo con formData
                File filesDir = getActivity().getApplicationContext().getFilesDir();
                // Each upload overwrites this same file in app-private storage with bmImage as
                // JPEG at quality 70; a write failure is logged and the upload still goes ahead
                // with whatever the file holds.
                File imageFile = new File(filesDir, "imageProduct");

                OutputStream os;
                try {
                    os = new FileOutputStream(imageFile);
                    bmImage.compress(Bitmap.CompressFormat.JPEG, 70, os);
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error escribiendo bitmap", e);
                }

                // Call Api Upload
                String sURL = Constant.uploadNewImages.replace("productId", productId);
                object = Webservice.UploadImage(sURL, imageFile,
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ignored) {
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
                    Log.i("UploadImage", object.toString());

                    // Upload next image
                    indexImage++;
                    // Images are uploaded strictly one after another. The next task starts only
                    // after the previous response arrives, because every upload shares bmImage and
                    // the same temporary file. A null response ends the chain here, so the
                    // remaining images are not sent, the form is left as it is and a toast tells
                    // the user.
                    if (indexImage < maxImage) {
                        try {
                            // Get image
                            ImageView ivData = (ImageView) (((RelativeLayout) llPhoto.getChildAt(indexImage)).
                                    getChildAt(1));
                            bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();

                            new AsyncTaskUploadImage().execute();
                        } catch (Exception e) {
                            Log.e("upload-image-error", e.toString());
                        }
                    } else {
                        // Clear form
                        clearFormData();
                    }
                } else {
                    Log.e("UploadImage-ERROR", "Acabo el tiempo de espera");
                    Helper.showToastMsg(getActivity(), getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("UploadImage-ERROR", e.toString());
            }
        }
    }

    // AsyncTask to add product
    public class AsyncTaskAddProduct extends AsyncTask<String, Void, JSONObject> {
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
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                object = Webservice.Post(Constant.createProduct, getDataSubmit(),
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ignored) {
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
                    Log.i("AsyncTaskAddProduct", object.toString());
                    if (object.optString("name").length() > 0) {
                        productId = object.optString("_id");
                        // Upload the product images
                        uploadImage();
                    } else {
                        Helper.showToastMsg(getActivity(), object.optString("msg"));
                    }
                } else {
                    // A null response is only logged; the form keeps its contents, so the user can
                    // save again.
                    Log.e("AddProduct-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("AddProduct-ERROR", e.toString());
            }
        }
    }
}

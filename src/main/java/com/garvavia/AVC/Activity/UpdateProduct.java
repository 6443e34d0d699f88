/*
 * Edits an existing product: the product arrives as JSON in the "sData" extra, the form is filled
 * from it and from category and system lists cached in SharedPref, and the product's current
 * images are fetched from the server and shown as removable rows in llPhoto. Saving runs a
 * strictly sequential chain in which each AsyncTask starts the next from its onPostExecute.
 * checkSubmit validates, AsyncTaskUpdateProduct sends the form with PUT, AsyncTaskDeleteImage
 * removes every image listed in jsonImages one id at a time, AsyncTaskUploadImage sends every
 * photo row one bitmap at a time, and clearFormData closes with RESULT_OK. The index, count,
 * imageId and bmImage fields carry the chain's state between tasks. Child 0 of llPhoto is always
 * the add-photo button, so photo rows start at index 1.
 */
package com.garvavia.AVC.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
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

public class UpdateProduct extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell apart the place picker, gallery, camera and
     * Subscription results; each must stay distinct.
     */
    private int REQUEST_CODE_PLACE_PICKER = 0;
    private int REQUEST_CODE_GALLERY = 1;
    private int REQUEST_CODE_CAMERA_CAPTURE_IMAGE = 2;
    private int REQUEST_CODE_SUBSCRIPTION = 3;
    private Button btnBack;
    private Button btnIncrease;
    private Button btnDecrease;
    private Button btnSave;
    private TextView tvTitle;
    private TextView tvQuantity;
    private TextView tvLocation;
    private TextView tvFeaturedProduct;
    private AutoCompleteTextView actvCategory;
    private AutoCompleteTextView actvCondition;
    private EditText edtName;
    private EditText edtPrice;
    private EditText edtPriceDiscount;
    private EditText edtPhone;
    private EditText edtDescription;
    private ImageView ivAddPhoto;
    private CheckBox cbDiscountPrice;
    private LinearLayout llAttribute;
    private LinearLayout llPhoto;
    /**
     * Condition names from the system config's "productConditions" array, rebuilt by
     * loadDataConditions and used as the adapter for actvCondition on each tap.
     */
    private ArrayList<String> lstProductConditions = new ArrayList<>();
    /**
     * System configuration, parsed from the "JSON_SYSTEM" cache or taken from
     * AsyncTaskSystemsConfigs; loadDataConditions reads it and needs it to be non-null.
     */
    private JSONObject jsonSystem;
    private String jsonCategories = "";
    /**
     * Category objects from the cached "CATEGORIES" JSON. loadAttributes matches them by name to
     * build attribute inputs, and getDataSubmit maps the chosen name back to an id. It stays null
     * until loadData or getDataCategory parses the cache.
     */
    private JSONArray category_array = null;
    /**
     * Set only by a successful place picker result. While it is null, getDataSubmit resends the
     * product's original "location" array.
     */
    private Place place = null;
    /**
     * Bitmap that the next AsyncTaskUploadImage writes and sends; it is assigned just before each
     * upload task is started.
     */
    private Bitmap bmImage = null;
    /**
     * Server id ("_id") of the product, substituted for the "productId" placeholder in every
     * endpoint URL.
     */
    private String productId = "";
    /**
     * Number of server images to delete, taken from jsonImages when the save chain starts.
     */
    private int maxImageDelete;
    /**
     * Position in jsonImages of the image currently being deleted; AsyncTaskDeleteImage advances
     * it after each successful response.
     */
    private int indexImageDelete;
    /**
     * llPhoto child count taken when uploads begin; it includes the add-photo button at index 0.
     */
    private int maxImageNew;
    /**
     * Row currently being uploaded; it starts at 1 to skip the add-photo button and stops once it
     * reaches maxImageNew.
     */
    private int indexImageNew;
    /**
     * Id of the image that the next AsyncTaskDeleteImage removes; it is set from jsonImages before
     * each delete task is started.
     */
    private String imageId = "";
    /**
     * Product as passed in the intent. If the extra cannot be parsed it stays this empty object,
     * and later opt lookups then return empty values or null.
     */
    private JSONObject jsonProduct = new JSONObject();
    /**
     * Product images as last returned by the server. On save every id listed here is deleted
     * before the rows in llPhoto are uploaded again.
     */
    private JSONArray jsonImages = new JSONArray();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before loadData writes into them, and getIntentData has to run first
        // because loadData reads jsonProduct.
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_update_product);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getIntentData();
        getComponent();
        loadData();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void getIntentData() {
        Intent intent = getIntent();
        try {
            // Any exception from a missing or malformed extra is swallowed, so the screen opens
            // with empty product data rather than failing.
            jsonProduct = new JSONObject(intent.getStringExtra("sData"));
        } catch (Exception e) {
        }
    }

    /**
     * Binds the form views and sends all their clicks to onClick; only the discount checkbox gets
     * its own listener.
     */
    private void getComponent() {
        btnBack = (Button) findViewById(R.id.btnBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.update_product));
        actvCategory = (AutoCompleteTextView) findViewById(R.id.actvCategory);
        actvCondition = (AutoCompleteTextView) findViewById(R.id.actvCondition);
        edtName = (EditText) findViewById(R.id.edtName);
        edtPrice = (EditText) findViewById(R.id.edtPrice);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        edtDescription = (EditText) findViewById(R.id.edtDescription);
        ivAddPhoto = (ImageView) findViewById(R.id.ivAddPhoto);
        tvQuantity = (TextView) findViewById(R.id.tvQuantity);
        btnIncrease = (Button) findViewById(R.id.btnIncrease);
        btnDecrease = (Button) findViewById(R.id.btnDecrease);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        btnSave = (Button) findViewById(R.id.btnSave);
        cbDiscountPrice = (CheckBox) findViewById(R.id.cbDiscountPrice);
        edtPriceDiscount = (EditText) findViewById(R.id.edtPriceDiscount);
        llPhoto = (LinearLayout) findViewById(R.id.llPhoto);
        llAttribute = (LinearLayout) findViewById(R.id.llAttribute);
        tvFeaturedProduct = (TextView) findViewById(R.id.tvFeaturedProduct);

        btnBack.setOnClickListener(this);
        btnIncrease.setOnClickListener(this);
        btnDecrease.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        actvCategory.setOnClickListener(this);
        actvCondition.setOnClickListener(this);
        ivAddPhoto.setOnClickListener(this);
        edtDescription.setOnClickListener(this);
        tvFeaturedProduct.setOnClickListener(this);

        // Checking the box clears the discount field, so any discount value has to be written
        // after the box is checked, as loadData does.
        cbDiscountPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    edtPriceDiscount.setText("");
                    edtPriceDiscount.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the field's space in the layout. The old text stays, but
                    // getDataSubmit ignores it while the box is unchecked.
                    edtPriceDiscount.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Fills the whole form. It parses the cached categories, copies the product's fields into the
     * views, shows the featured status, starts the image download and loads the conditions from
     * the cache or the network. Everything sits in one try block, so an exception at any step
     * skips all later steps, including the image fetch. Examples are a "count" that is not a
     * number, or a product with no "category" object.
     */
    private void loadData() {
        String system;
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Permission requests are asynchronous, so loading continues straight away; the
                // camera may still be used before the user answers.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            jsonCategories = SharedPref.getKey(UpdateProduct.this, "CATEGORIES");
            JSONObject object = new JSONObject(jsonCategories);
            // "count" is read as a string and parsed. A missing key gives "" and Integer.valueOf
            // throws, which ends loadData through the outer catch.
            int count = Integer.valueOf(object.optString("count"));

            if (count > 0) {
                final ArrayList<String> lstCategories = new ArrayList<>();
                category_array = object.optJSONArray("items");
                for (int i = 0; i < category_array.length(); i++) {
                    lstCategories.add(category_array.optJSONObject(i).optString("name"));
                }

                ArrayAdapter<String> adtCategory = new ArrayAdapter<String>(UpdateProduct.this, R.layout.item_drop_down_list, R.id.tvItem, lstCategories);
                actvCategory.setAdapter(adtCategory);
                // AutoCompleteTextView treats a threshold of 0 or less as 1; the full list is
                // opened explicitly with showDropDown in onClick.
                actvCategory.setThreshold(0);
                actvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a category replaces the attribute inputs with the ones defined
                        // for that category.
                        String name = lstCategories.get(position);
                        loadAttributes(name);
                    }
                });
            }

            // Throws if the product has no "category" object, because optJSONObject then returns
            // null.
            actvCategory.setText(jsonProduct.optJSONObject("category").optString("name"));
            edtName.setText(jsonProduct.optString("name"));
            edtPrice.setText(jsonProduct.optString("price"));
            tvLocation.setText(jsonProduct.optString("address"));
            edtPhone.setText(jsonProduct.optString("phoneNumber"));
            edtDescription.setText(jsonProduct.optString("description"));
            tvQuantity.setText(jsonProduct.optString("stockQuantity"));
            // Needed by every URL built later, including the image fetch started below.
            productId = jsonProduct.optString("_id");
            // Rebuilds the attribute inputs for the product's category, filled with the product's
            // values. A name that matches no category leaves llAttribute empty.
            loadAttributes(actvCategory.getText().toString());

            // The box is set before the discount text because checking it fires the listener,
            // which clears the discount field.
            if (jsonProduct.optBoolean("discount")) {
                cbDiscountPrice.setChecked(true);
                edtPriceDiscount.setText(jsonProduct.optString("discountPrice"));
            } else {
                cbDiscountPrice.setChecked(false);
            }

            // Days left are whole days truncated toward zero. For example, 3.5 days left is
            // 302,400,000 ms / 86,400,000 = 3. Half a day past expiry also gives 0, so the upgrade
            // prompt appears only once expiry is a full day or more in the past.
            if (Boolean.valueOf(jsonProduct.optBoolean("isFeatured", false))) {
                try {
                    String expiryDay = jsonProduct.optString("featuredTo");
                    // The expected format is an ISO timestamp with milliseconds and a literal Z.
                    // Any exception while parsing or computing falls back to the upgrade prompt.
                    Date expiry = Helper.convertStringToDate(expiryDay, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    Date now = new Date();
                    long days = (expiry.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);
                    tvFeaturedProduct.setText(getString(R.string.top_product_expires) + days + getString(R.string.day_S));
                    if (days < 0) {
                        tvFeaturedProduct.setText(getString(R.string.update_to_top_product));
                    }
                } catch (Exception ex) {
                    tvFeaturedProduct.setText(getString(R.string.update_to_top_product));
                    Log.e("tvFeaturedProduct", ex.toString());
                }
            }

            // Adds one row per server image to llPhoto. After a return from Subscription, llPhoto
            // is cleared first, so the rows are not doubled.
            new AsyncTaskImagesOfProduct().execute();
            // The system config is cached under "JSON_SYSTEM"; when that entry is empty it is
            // fetched, and AsyncTaskSystemsConfigs stores it for next time.
            system = SharedPref.getKey(UpdateProduct.this, "JSON_SYSTEM");
            if (system.length() > 0) {
                try {
                    jsonSystem = new JSONObject(system);
                    loadDataConditions();
                } catch (Exception e) {
                }
            } else {
                new AsyncTaskSystemsConfigs().execute();
            }
        } catch (Exception e) {
            Log.e("Load DATA", e.toString());
        }
    }

    /**
     * Replaces the attribute inputs with one per attribute of the first category whose name
     * matches exactly. Each input gets the attribute name as hint and the attribute key as tag,
     * and getDataSubmit uses that tag as the JSON key. Each input is prefilled from the product's
     * "attributes" object and offers the attribute's "options" as a dropdown. An unknown name,
     * such as empty text, leaves the container empty. An exception stops the build part-way and is
     * logged; a null category_array or a product without "attributes" causes one.
     */
    private void loadAttributes(String categoryName) {
        try {
            llAttribute.removeAllViews();
            for (int i = 0; i < category_array.length(); i++) {
                if (category_array.optJSONObject(i).optString("name").equals(categoryName)) {
                    final JSONArray arrAtt = category_array.optJSONObject(i).optJSONArray("attributes");
                    for (int j = 0; j < arrAtt.length(); j++) {
                        final ArrayList<String> lstAtt = new ArrayList<>();
                        final View viewAttribute = View.inflate(this, R.layout.item_attribute, null);
                        final AutoCompleteTextView actvATT = (AutoCompleteTextView) viewAttribute.findViewById(R.id.actvData);
                        actvATT.setHint(arrAtt.optJSONObject(j).optString("name"));
                        actvATT.setTag(arrAtt.optJSONObject(j).optString("key"));
                        // The false argument sets the text without filtering, so prefilling does
                        // not pop open the dropdown.
                        actvATT.setText(jsonProduct.optJSONObject("attributes").optString(arrAtt.optJSONObject(j).optString("key")), false);

                        JSONArray arrOptions = arrAtt.optJSONObject(j).optJSONArray("options");
                        for (int k = 0; k < arrOptions.length(); k++) {
                            lstAtt.add(arrOptions.getString(k));
                        }

                        ArrayAdapter<String> adtATT = new ArrayAdapter<String>(this, R.layout.item_drop_down_list, R.id.tvItem, lstAtt);
                        actvATT.setAdapter(adtATT);
                        actvATT.setThreshold(0);
                        // No extra handling: picking an option only puts its text in the field,
                        // which getDataSubmit reads back.
                        actvATT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            }
                        });

                        actvATT.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap opens the full option list, because the threshold alone
                                // would wait for typed input.
                                actvATT.showDropDown();
                            }
                        });

                        llAttribute.addView(viewAttribute);
                    }
                    // Only the first category with this name is used.
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Category", e.toString());
        }
    }

    /**
     * Finishes without setting a result, so the system back key leaves the activity's default
     * result of RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Back works offline; every other control first needs a connection and otherwise only
        // shows the network toast, even for the quantity buttons and the description.
        if (v == btnBack) {
            setResult(RESULT_CANCELED);
            onBackPressed();
        } else if (Helper.isConnectingToInternet(this)) {
            if (v == btnIncrease) {
                // Quantity is kept between 0 and 999. At 999 the increase button leaves it at 999,
                // and at 0 the decrease button leaves it at 0.
                int number = Integer.valueOf(tvQuantity.getText().toString());
                if (number < 999) {
                    ++number;
                }
                tvQuantity.setText("" + number);
            } else if (v == btnDecrease) {
                int number = Integer.valueOf(tvQuantity.getText().toString());
                if (number > 0) {
                    --number;
                }
                tvQuantity.setText("" + number);
            } else if (v == tvFeaturedProduct) {
                // Opens Subscription to make this product featured. The REQUEST_CODE_SUBSCRIPTION
                // branch of onActivityResult reloads the form when it returns.
                Intent intent = new Intent();
                intent.putExtra("PackageType", "featuredProduct");
                intent.putExtra("ProductID", productId);
                intent.setClass(this, Subscription.class);
                startActivityForResult(intent, REQUEST_CODE_SUBSCRIPTION);
            } else if (v == actvCategory) {
                // Re-reads the cached categories before showing the list. The item-click listener
                // set in loadData belongs to the view, so it keeps working with the new adapter.
                getDataCategory();
                actvCategory.showDropDown();
            } else if (v == actvCondition) {
                // The adapter is rebuilt on each tap from lstProductConditions, so conditions that
                // load after the screen opens still appear.
                ArrayAdapter<String> adtProductConditions = new ArrayAdapter<String>(this, R.layout.item_drop_down_list, R.id.tvItem, lstProductConditions);
                actvCondition.setAdapter(adtProductConditions);
                actvCondition.setThreshold(0);
                actvCondition.showDropDown();
            } else if (v == tvLocation) {
                try {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    startActivityForResult(builder.build(this), REQUEST_CODE_PLACE_PICKER);
                } catch (Exception e) {
                    Log.e("PLACE PICKER ERROR", e.toString());
                }
            } else if (v == btnSave) {
                // Starts the save chain only after every check passes; the update task, the
                // deletes and the uploads then follow one another.
                if (checkSubmit()) {
                    // update product
                    new AsyncTaskUpdateProduct().execute();
                }
            } else if (v == ivAddPhoto) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("");
                builder.setMessage(getString(R.string.add_photo));
                builder.setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                    m.invoke(null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("METHOD disableFile...", e.toString());
                                }
                            }

                            // The camera writes the full-size photo to this fixed path, and the
                            // camera branch of onActivityResult reads it back. Each capture
                            // overwrites the previous file.
                            File file = new File(Environment.getExternalStorageDirectory() + "/ekardegas_product.jpg");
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
                        // Any image type may be picked; the result is decoded and downsampled in
                        // onActivityResult.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (v == edtDescription) {
                // The description is edited in a full dialog, and only its OK button copies the
                // text back.
                DescriptionDialog(this, edtDescription);
            }
        } else {
            Helper.showToast(this, R.string.check_network);
        }
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored for the picker, gallery and camera, so
        // cancelling leaves the form unchanged.
        if (requestCode == REQUEST_CODE_PLACE_PICKER) {
            if (resultCode == RESULT_OK) {
                // The picked place is kept so getDataSubmit can send its coordinates; the label
                // only shows the address.
                place = PlacePicker.getPlace(data, this);
                Log.i("PLACE_PICKER", String.format("Lugar: %s", place.getAddress()));
                tvLocation.setText(place.getAddress());
            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri imageUri = data.getData();
                    // Decoded downsampled like the camera photo: a first pass reads only the
                    // dimensions, the second decodes at the sample size for about 960px.
                    BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
                    sizeOptions.inJustDecodeBounds = true;
                    InputStream imageStream = getContentResolver().openInputStream(imageUri);
                    BitmapFactory.decodeStream(imageStream, null, sizeOptions);
                    imageStream.close();
                    sizeOptions.inJustDecodeBounds = false;
                    // calculateInSampleSize reads the outHeight and outWidth that the bounds-only
                    // pass filled in.
                    sizeOptions.inSampleSize = calculateInSampleSize(sizeOptions);
                    // The stream is opened again because the first pass has already consumed it.
                    imageStream = getContentResolver().openInputStream(imageUri);
                    Bitmap bmPhoto = BitmapFactory.decodeStream(imageStream, null, sizeOptions);
                    imageStream.close();
                    // Each photo becomes a row with its own remove button. Removing a row takes it
                    // out of what checkSubmit counts and what the save chain uploads.
                    final View view = View.inflate(this, R.layout.item_add_photo, null);
                    ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
                    Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
                    ivAdd.setImageBitmap(bmPhoto);
                    // New rows go after the existing ones, so the add-photo button stays at child
                    // 0.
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
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                try {
                    // Decodes the file the camera wrote to the path given in EXTRA_OUTPUT,
                    // downsampled so a full-resolution photo is not held in memory.
                    Bitmap imageBitmap = getScaledBitmap(Environment.getExternalStorageDirectory() + "/ekardegas_product.jpg");
                    // A null bitmap, from a missing or unreadable file, adds no row.
                    if (imageBitmap != null) {
                        final View view = View.inflate(this, R.layout.item_add_photo, null);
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
            }
        } else if (requestCode == REQUEST_CODE_SUBSCRIPTION) {
            // Reloads the form after returning from Subscription, whatever the result code,
            // starting from the photo rows the screen opens with.
            llPhoto.removeAllViews();
            // The add-photo button goes back as child 0, because checkSubmit and the upload chain
            // skip index 0.
            llPhoto.addView(ivAddPhoto);
            // loadData refills the fields from the jsonProduct read at creation, so unsaved edits
            // are replaced, and it downloads the server images again.
            loadData();
        }
    }

    // Decodes the picture downsampled to a manageable size
    private Bitmap getScaledBitmap(String picturePath) {
        Bitmap bitmap;
        try {
            BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
            sizeOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeFile(picturePath, sizeOptions);

            int inSampleSize = calculateInSampleSize(sizeOptions);
            sizeOptions.inJustDecodeBounds = false;
            sizeOptions.inSampleSize = inSampleSize;
            // decodeFile returns null for a file it cannot decode; the camera branch checks for
            // that.
            bitmap = BitmapFactory.decodeFile(picturePath, sizeOptions);
        } catch (Exception e) {
            Log.e("GET PICTURE ERROR", e.toString());
            // On an exception it requests garbage collection and runs the same decode again.
            System.gc();
            bitmap = getScaledBitmap(picturePath);
        }
        return bitmap;
    }

    //Ini untuk inSampleSize agar gambar tidak terlalu besar saat disimpan
    private int calculateInSampleSize(BitmapFactory.Options options) {
        // Target box for downsampling. Both sides are divided by 960, and the smaller rounded
        // ratio is used, so the shorter-scaled side stays near 960. For example, a 4000x3000 image
        // gives ratios 4 and 3, so 3 is used. BitmapFactory rounds that down to 2 and decodes
        // 2000x1500. Images no larger than 960 on both sides decode at full size.
        int reqHeight = 960;
        int reqWidth = 960;
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Math.round means a side just over the target still rounds to 1; for example,
            // 1000/960 = 1.04 becomes 1.
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            if (heightRatio < widthRatio) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = widthRatio;
            }
        }
        return inSampleSize;
    }

    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskImagesOfProduct extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            // The progress dialog can be dismissed by the user; that only hides it and does not
            // stop the request.
            progressBar.setCancelable(true);
            progressBar.show();
        }

        /**
         * Dismisses the progress dialog when the task is cancelled, because onPostExecute then
         * never runs.
         */
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                String url = Constant.getImagesOfProduct;
                // The endpoint template holds the literal text "productId", which is replaced with
                // this product's id.
                url = url.replace("productId", productId);
                // Any exception leaves object null, which onPostExecute logs as a timeout.
                object = Webservice.Get(url, SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("ImagesOfProduct", object.toString());
                    // A missing or non-numeric "count" throws here and is logged, so no rows are
                    // added.
                    int count = Integer.valueOf(object.optString("count"));
                    if (count > 0) {
                        // Replaces jsonImages with the server list; the save chain later deletes
                        // every id in it.
                        jsonImages = object.optJSONArray("items");
                        if (jsonImages.length() > 0) {
                            for (int i = 0; i < jsonImages.length(); i++) {
                                final View view = View.inflate(UpdateProduct.this, R.layout.item_add_photo, null);
                                final ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
                                Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
                                final String urlImage = jsonImages.optJSONObject(i).optString("url");

                                // Glide's blocking get must not run on the main thread, so each
                                // row downloads in its own background task and sets its image on
                                // the main thread.
                                new AsyncTask<Void, Void, Void>() {
                                    // Each row's task keeps its own bitmap, so one download does
                                    // not show in another row.
                                    private Bitmap theBitmap = null;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            theBitmap = Glide.with(UpdateProduct.this)
                                                    .load(urlImage)
                                                    .asBitmap()
                                                    .into(-1, -1)
                                                    .get();
                                        } catch (final Exception e) {
                                            Log.e("get-bitmap", e.getMessage());
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(final Void dummy) {
                                        // On failure the row keeps no bitmap. checkSubmit then
                                        // refuses to save until the row is removed or reloaded.
                                        if (theBitmap != null) {
                                            ivAdd.setImageBitmap(theBitmap);
                                        }
                                    }
                                }.execute();

                                // Rows are added in the server's list order, whatever order their
                                // downloads finish in.
                                llPhoto.addView(view);

                                btnRemove.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        llPhoto.removeView(view);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    Log.e("ImagesOfProduct-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("ImagesOfProduct-ERROR", e.toString());
            }
        }
    }

    //Ini untuk get Kategori dari SharedPrefrence
    private void getDataCategory() {
        // Reloads the category list and dropdown from the cache. Any error is ignored silently and
        // leaves the current adapter and category_array as they were.
        try {
            jsonCategories = SharedPref.getKey(UpdateProduct.this, "CATEGORIES");
            JSONObject object = new JSONObject(jsonCategories);
            int count = Integer.valueOf(object.optString("count"));
            if (count > 0) {
                final ArrayList<String> lstCategories = new ArrayList<>();
                category_array = object.optJSONArray("items");
                for (int i = 0; i < category_array.length(); i++) {
                    lstCategories.add(category_array.optJSONObject(i).optString("name"));
                }

                ArrayAdapter<String> adtCategory = new ArrayAdapter<String>(UpdateProduct.this, R.layout.item_drop_down_list, R.id.tvItem, lstCategories);
                actvCategory.setAdapter(adtCategory);
                actvCategory.setThreshold(0);
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("SystemsConfigs", object.toString());
                    // jsonSystem must be set before loadDataConditions, which reads it.
                    jsonSystem = object;
                    SharedPref.putKey(UpdateProduct.this, "JSON_SYSTEM", object.toString());
                    loadDataConditions();
                } else {
                    Log.e("SystemsConfigs-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    //Ini untuk check data yang akan di isi
    private boolean checkSubmit() {
        // Checks the fields in a fixed order and stops at the first failure, so only one error is
        // shown at a time. For example, an empty name marks only the name field. Discount failures
        // return at once; the other failures set bResult and skip the remaining checks.
        boolean bResult = true;
        String sName = edtName.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();
        String sPrice = edtPrice.getText().toString().trim();
        String sDesc = edtDescription.getText().toString().trim();
        double dPrice = 0;

        try {
            // A price that does not parse, such as "abc", stays 0 and is then rejected by the 0.5
            // minimum below.
            dPrice = Double.valueOf(sPrice);
        } catch (Exception ignored) {
        }

        if (sName.length() <= 0) {
            edtName.setError(getString(R.string.element_required));
            bResult = false;
        } else {
            edtName.setError(null);
            if (actvCondition.getText().toString().equals("")) {
                Helper.showToastMsg(this, getString(R.string.product_condition_required));
                bResult = false;
            } else if (actvCategory.getText().toString().equals("")) {
                Helper.showToastMsg(this, getString(R.string.category_required));
                bResult = false;
            } else if (sPrice.length() <= 0) {
                edtPrice.setError(getString(R.string.element_required));
                bResult = false;
            } else {
                edtPrice.setError(null);
                // The price must be at least 0.5; for example, 0.49 is rejected.
                if (dPrice < 0.5) {
                    edtPrice.setError(getString(R.string.price_product_upto_p5));
                    bResult = false;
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
                                // The discount must be strictly below the price. With a price of
                                // 10, a discount of 10 fails and 9.99 passes.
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
                        Helper.showToastMsg(this, getString(R.string.location_required));
                        bResult = false;
                    } else if (sPhone.length() <= 0) {
                        edtPhone.setError(getString(R.string.element_required));
                        bResult = false;
                    } else {
                        edtPhone.setError(null);
                        if (!Helper.isValidMobile(sPhone)) {
                            edtPhone.setError(getString(R.string.invalid_phone_number));
                            bResult = false;
                        } else {
                            edtPhone.setError(null);
                            if (sDesc.length() <= 0) {
                                edtDescription.setError(getString(R.string.element_required));
                                bResult = false;
                            } else {
                                edtDescription.setError(null);
                                // A count below 2 means llPhoto holds only the add-photo button,
                                // with no photo rows.
                                if (llPhoto.getChildCount() < 2) {
                                    Helper.showToastMsg(this, getString(R.string.photo_required));
                                    bResult = false;
                                }
                                // A row whose photo is still loading or failed to load has no
                                // bitmap to upload, and the save would stop after deleting the
                                // server images, so it must load or be removed first.
                                for (int i = 1; bResult && i < llPhoto.getChildCount(); i++) {
                                    if (!(((ImageView) llPhoto.getChildAt(i).findViewById(R.id.ivAdd)).getDrawable() instanceof BitmapDrawable)) {
                                        Helper.showToastMsg(this, getString(R.string.photo_required));
                                        bResult = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return bResult;
    }

    //Inin untuk Clear data yang sudah di isi
    private void clearFormData() {
        // Called only at the end of a successful save chain. It resets the form, reports success,
        // returns RESULT_OK and closes the screen.
        edtName.setText("");
        edtPrice.setText("");
        edtDescription.setText("");
        edtPhone.setText("");
        edtPriceDiscount.setText("");
        // Checking the box fires its listener, which clears and shows the discount field again.
        cbDiscountPrice.setChecked(true);
        actvCategory.setText("");
        actvCondition.setText("");
        tvLocation.setText("");
        llAttribute.removeAllViews();

        llPhoto.removeAllViews();
        // Restores the add-photo button as the only child of llPhoto, matching the state the
        // screen opens with.
        llPhoto.addView(ivAddPhoto);
        tvQuantity.setText("1");

        Helper.showToastMsg(UpdateProduct.this, getString(R.string.product_updated));
        setResult(RESULT_OK);
        finish();
    }

    //ini Untuk get data yang di isi pada Form
    private String getDataSubmit() {
        // Builds the PUT body from the form. If an exception occurs it is logged, and the keys
        // added up to that point are still returned.
        JSONObject objectData = new JSONObject();
        try {
            String cateID = "";
            // categoryId is the id of the first category whose name matches the text exactly; if
            // none matches it stays "".
            for (int i = 0; i < category_array.length(); i++) {
                if (category_array.optJSONObject(i).optString("name").equals(actvCategory.getText().toString())) {
                    cateID = category_array.optJSONObject(i).optString("id");
                    break;
                }
            }

            JSONObject objectATT = new JSONObject();
            int childcount = llAttribute.getChildCount();
            for (int i = 0; i < childcount; i++) {
                // Walks row > first child > first child to reach the AutoCompleteTextView inside
                // each item_attribute row. Empty inputs are left out of the attributes object.
                AutoCompleteTextView actvAtt = (AutoCompleteTextView) ((RelativeLayout) ((RelativeLayout) llAttribute
                        .getChildAt(i)).getChildAt(0)).getChildAt(0);
                if (!actvAtt.getText().toString().equals("")) {
                    // The key is the attribute key that loadAttributes stored as the tag.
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
            // City, state, country and zip fields are sent as empty strings; the address text and
            // the coordinates carry the location.
            objectData.put("city", "");
            objectData.put("cityCode", "");
            objectData.put("state", "");
            objectData.put("stateCode", "");
            objectData.put("country", "");
            objectData.put("countryCode", "");
            objectData.put("zipCode", "");
            objectData.put("isActive", true);
            objectData.put("stockQuantity", tvQuantity.getText().toString());
            objectData.put("productCondition", actvCondition.getText().toString());

            // Without a newly picked place, the original "location" array is resent with the
            // current label text.
            if (place == null) {
                JSONArray arrLocation = jsonProduct.optJSONArray("location");
                objectData.put("address", tvLocation.getText().toString());
                objectData.put("location", arrLocation);
            } else {
                // A new place is sent longitude first. For example, latitude 10.5 and longitude
                // -66.9 become [-66.9, 10.5].
                JSONArray arrLocation = new JSONArray();
                arrLocation.put(place.getLatLng().longitude);
                arrLocation.put(place.getLatLng().latitude);
                objectData.put("address", place.getAddress());
                objectData.put("location", arrLocation);
            }

            if (cbDiscountPrice.isChecked()) {
                // The discount flag is sent as the string "true" or "false". Without a discount,
                // discountPrice is sent as "1".
                objectData.put("discount", "true");
                objectData.put("discountPrice", edtPriceDiscount.getText().toString());
            } else {
                objectData.put("discount", "false");
                objectData.put("discountPrice", "1");
            }

            Log.i("Json AddProduct", objectData.toString());
        } catch (Exception e) {
            Log.e("getDataSubmit", e.toString());
        }
        return objectData.toString();
    }

    /**
     * Starts the image part of the save chain after the product update succeeds. Server images are
     * deleted first, and rows are uploaded only after the last delete. For example, with 2 server
     * images and 3 rows, ids 0 and 1 are deleted, maxImageNew becomes 4, and rows 1, 2 and 3 are
     * uploaded before clearFormData.
     */
    private void uploadImage() {
        maxImageDelete = jsonImages.length();
        indexImageDelete = 0;
        // Only the first delete is started here; each AsyncTaskDeleteImage starts the next one.
        if (indexImageDelete < maxImageDelete) {
            imageId = jsonImages.optJSONObject(indexImageDelete).optString("id");
            new AsyncTaskDeleteImage().execute();
        } else {
            // upload image
            maxImageNew = llPhoto.getChildCount();
            indexImageNew = 1;
            if (indexImageNew < maxImageNew) {
                try {
                    RelativeLayout rlData = (RelativeLayout) llPhoto.getChildAt(indexImageNew);
                    // The row's ImageView is taken as child 1 of item_add_photo's root. A cast
                    // failure is ignored, and the chain stops without feedback.
                    ImageView ivData = (ImageView) rlData.getChildAt(1);
                    bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();
                    new AsyncTaskUploadImage().execute();
                } catch (Exception ignored) {
                }
            } else {
                // With nothing to delete and no rows to upload, the save finishes at once.
                clearFormData();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskUpdateProduct extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                String url = Constant.updateProduct.replace("productId", productId);
                // getDataSubmit runs inside doInBackground here, reading the form when the task
                // starts.
                object = Webservice.Put(url, getDataSubmit(), SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("UpdateProduct", object.toString());
                    // Only success continues the chain; on failure the images are left untouched.
                    if (object.optString("name").length() > 0) {
                        uploadImage();
                    } else {
                        Helper.showToastMsg(UpdateProduct.this, object.optString("msg"));
                    }
                } else {
                    Log.e("UpdateProduct-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("UpdateProduct-ERROR", e.toString());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskDeleteImage extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                // Both placeholders in the template are replaced: "productId" with the product's
                // id and "imageId" with the image's id.
                String sURL = Constant.deleteImage.replace("productId", productId).replace("imageId", imageId);
                object = Webservice.Delete(sURL, SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("DeleteImage", object.toString());
                    // The index advances only after a non-null response, so a failed delete is not
                    // skipped over.
                    indexImageDelete++;
                    if (indexImageDelete < maxImageDelete) {
                        imageId = jsonImages.optJSONObject(indexImageDelete).optString("id");
                        new AsyncTaskDeleteImage().execute();
                    } else {
                        // upload image
                        maxImageNew = llPhoto.getChildCount();
                        indexImageNew = 1;
                        if (indexImageNew < maxImageNew) {
                            try {
                                RelativeLayout rlData = (RelativeLayout) llPhoto.getChildAt(indexImageNew);
                                ImageView ivData = (ImageView) rlData.getChildAt(1);
                                bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();
                                new AsyncTaskUploadImage().execute();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else {
                    Log.e("DeleteImage-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("DeleteImage-ERROR", e.toString());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskUploadImage extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                File filesDir = getApplicationContext().getFilesDir();
                // This file in the app's private files directory is overwritten by each upload.
                File imageFile = new File(filesDir, "imageProduct");

                OutputStream os;
                try {
                    os = new FileOutputStream(imageFile);
                    // JPEG at quality 70. A write error is logged, and the upload is still
                    // attempted with whatever the file holds.
                    bmImage.compress(Bitmap.CompressFormat.JPEG, 70, os);
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error escribiendo bitmap", e);
                }

                String sURL = Constant.uploadNewImages.replace("productId", productId);
                // Any exception leaves object null, which stops the chain in onPostExecute.
                object = Webservice.UploadImage(sURL, imageFile, SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("UploadImage", object.toString());

                    // Moves to the next row; after the last row clearFormData closes the screen
                    // with RESULT_OK.
                    indexImageNew++;
                    if (indexImageNew < maxImageNew) {
                        try {
                            RelativeLayout rlData = (RelativeLayout) llPhoto.getChildAt(indexImageNew);
                            ImageView ivData = (ImageView) rlData.getChildAt(1);
                            bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();
                            new AsyncTaskUploadImage().execute();
                        } catch (Exception ignored) {
                        }
                    } else {
                        clearFormData();
                    }
                } else {
                    Log.e("UploadImage-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("UploadImage-ERROR", e.toString());
            }
        }
    }

    /**
     * Needs jsonSystem to be set. A missing "productConditions" array throws here, and both
     * callers catch that. The product's own condition is shown as the field text after the adapter
     * is set.
     */
    private void loadDataConditions() {
        JSONArray jsonArray = jsonSystem.optJSONArray("productConditions");
        lstProductConditions.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            lstProductConditions.add(jsonArray.optString(i));
        }
        ArrayAdapter<String> adtProductConditions = new ArrayAdapter<String>(this, R.layout.item_drop_down_list, R.id.tvItem, lstProductConditions);
        actvCondition.setAdapter(adtProductConditions);
        actvCondition.setThreshold(0);
        actvCondition.setText(jsonProduct.optString("productCondition"));
    }

    /**
     * Edits the text of edtInput in a full dialog. The dialog starts with the current text, OK
     * copies the edited text back, and the back button or cancelling leaves it unchanged. Both
     * buttons close the dialog through cancel, which also runs the empty cancel listener.
     */
    private void DescriptionDialog(Context context, final EditText edtInput) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Uses the RightToCenter style for the dialog's open and close animation.
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_description);
        dialog.setCancelable(true);

        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        final Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.description));

        final EditText edtDescription = (EditText) dialog.findViewById(R.id.edtDescription);
        edtDescription.setText(edtInput.getText().toString());

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True only for btnOK; any other view that shares this listener just closes the
                // dialog.
                if (v != btnBack && v == btnOK) {
                    edtInput.setText(edtDescription.getText().toString());
                }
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
}

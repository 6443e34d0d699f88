/*
 * Shows one product, passed in as JSON through the launching intent, and fills the screen from it.
 * From there the user can pick attribute options, change the quantity, add to the cart, order,
 * chat, call, share, or open the seller's profile or a map. onCreate runs getIntentData,
 * getComponents and loadData in that order, because loadData reads the parsed jsonData and writes
 * into views that getComponents must have bound first. Three AsyncTasks fetch product images,
 * system configuration and related products in the background, then write results into shared
 * fields such as jsonImages, jsonSystem and currency on the UI thread. The related-product fetch
 * starts only once the currency symbol is known, because the grid rows it builds prefix every
 * price with it.
 */
package com.garvavia.AVC.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garvavia.AVC.Fragment.Public_Cart;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity that acts as the single click listener for all of its tappable views and owns the
 * nested tasks and adapters below, which read and write its fields directly.
 */
public class ProductDetail extends AppCompatActivity implements View.OnClickListener {

    private TextView tvTitle, tvProductName, tvCreatedDate, tvUserName, tvAddress, tvQuantity;
    private TextView tvDescription, tvPrice, tvPriceDiscount,tvCondition;
    private Button btnBack, btnDecrease, btnIncrease, btnAddCart, btnAddCartProduct;
    private ImageView ivProduct, ivAvatar, ivChat, ivPhone, ivShare;
    private LinearLayout lnAttribute1, lnAttribute2, lnAttribute3, lnAttribute4;
    private Button btnAttribute1, btnAttribute2, btnAttribute3, btnAttribute4;
    private TextView txtAttribute1, txtAttribute2, txtAttribute3, txtAttribute4;
    private GridView gvRelatedProduct;

    // Set Data
    private String phoneNumber;
    /**
     * Starts as an empty object so optString on it returns an empty string before a cached profile
     * is loaded; jsonSystem stays null until a configuration is parsed.
     */
    private JSONObject jsonObjectProfile = new JSONObject(), jsonSystem;
    /**
     * Stays empty until AsyncTaskImagesOfProduct reports at least one image, and the product image
     * tap checks its length before opening the slider.
     */
    private JSONArray jsonImages = new JSONArray();
    /**
     * Defaults to an empty object so every opt read in loadData returns its default when the
     * intent extra is missing or not valid JSON.
     */
    private JSONObject jsonData = new JSONObject();
    /**
     * Empty until a system configuration supplies currencySymbol; prices on this screen, in the
     * related grid and in Order intents use it as a prefix.
     */
    private String currency = "";
    /**
     * Taken from stockQuantity: -1 means no stock limit, and a missing value reads as 0.
     */
    private int maxQuantity;

    /**
     * Slot i turns true once the user picks a value for attribute i in its dialog; the four slots
     * match the four attribute rows.
     */
    public boolean[] ViewAttribute = {false, false, false, false};
    /**
     * Slot i holds the chosen value as "Name: value", for example "Color: Red", and is copied into
     * the cart entry text.
     */
    public String[] SelectedAttribute = {"", "", "", ""};
    /**
     * One entry per attribute name, in the same order as ContainerAttributes, holding that
     * attribute's options joined by underscores, for example "Red_Blue_".
     */
    public String[] ListAttributes;
    /**
     * Attribute names in order of first appearance among the product's attribute keys, with no
     * duplicates.
     */
    private List<String> ContainerAttributes = new ArrayList<>();

    /**
     * Reset and filled each time the image slider dialog opens; currentPage follows the page the
     * user selects.
     */
    int currentPage = 0, NUM_PAGES = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_product_detail);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /*
         * PERMISSIONS FOR CALL PHONE
         */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Asks once for the call permission with request code 0; the phone tap checks the
            // permission again before dialling.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
        }

        getIntentData();
        getComponents();
        loadData();
    }

    /**
     * Parses the "sData" extra into jsonData; on a missing or invalid extra the exception is
     * ignored and jsonData stays the empty object.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        try {
            String sdata = intent.getStringExtra("sData");
            jsonData = new JSONObject(sdata);
        } catch (Exception e) {
        }
    }

    /**
     * Binds every view and registers this activity as listener for each tappable one; a new
     * tappable view needs both a registration here and a branch in onClick.
     */
    private void getComponents() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.products_detail));

        ivProduct = (ImageView) findViewById(R.id.ivProduct);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        ivChat = (ImageView) findViewById(R.id.ivChat);
        ivPhone = (ImageView) findViewById(R.id.ivPhone);
        ivShare = (ImageView) findViewById(R.id.ivShare);

        tvProductName = (TextView) findViewById(R.id.tvProductName);
        tvCreatedDate = (TextView) findViewById(R.id.tvCreatedDate);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvPriceDiscount = (TextView) findViewById(R.id.tvPriceDiscount);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvQuantity = (TextView) findViewById(R.id.tvQuantity);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvCondition = (TextView) findViewById(R.id.tvCondition);

        btnAddCart = (Button) findViewById(R.id.btnAddCart);
        btnAddCartProduct = (Button) findViewById(R.id.btnAddCart_product);
        btnIncrease = (Button) findViewById(R.id.btnIncrease);
        btnDecrease = (Button) findViewById(R.id.btnDecrease);
        btnBack = (Button) findViewById(R.id.btnBack);

        // Attributes
        lnAttribute1 = (LinearLayout) findViewById(R.id.lyAttribute1);
        lnAttribute2 = (LinearLayout) findViewById(R.id.lyAttribute2);
        lnAttribute3 = (LinearLayout) findViewById(R.id.lyAttribute3);
        lnAttribute4 = (LinearLayout) findViewById(R.id.lyAttribute4);

        btnAttribute1 = (Button) findViewById(R.id.btnAttribute1);
        btnAttribute2 = (Button) findViewById(R.id.btnAttribute2);
        btnAttribute3 = (Button) findViewById(R.id.btnAttribute3);
        btnAttribute4 = (Button) findViewById(R.id.btnAttribute4);
        txtAttribute1 = (TextView) findViewById(R.id.txtAttribute1);
        txtAttribute2 = (TextView) findViewById(R.id.txtAttribute2);
        txtAttribute3 = (TextView) findViewById(R.id.txtAttribute3);
        txtAttribute4 = (TextView) findViewById(R.id.txtAttribute4);

        gvRelatedProduct = (GridView) findViewById(R.id.gvRelatedProduct);

        btnAddCart.setOnClickListener(this);
        btnAddCartProduct.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnIncrease.setOnClickListener(this);
        btnDecrease.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        ivPhone.setOnClickListener(this);
        ivProduct.setOnClickListener(this);
        tvUserName.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        btnAttribute1.setOnClickListener(this);
        btnAttribute2.setOnClickListener(this);
        btnAttribute3.setOnClickListener(this);
        btnAttribute4.setOnClickListener(this);
    }

    /**
     * Sets a fixed grid height so the whole grid shows inside its scrolling parent, using the
     * first item's height times a row count; it does nothing when no adapter is set.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int items = listAdapter.getCount();
        int rows = 0;
        int totalHeight = 0;

        // Measures only item 0 with unspecified size and uses that height for every row, so the
        // adapter must hold at least one item; the only caller runs it after checking that count
        // is positive.
        View listItem = listAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();


        // With no more items than columns the height of a single row is kept.
        if (items > columns) {
            float x = (float) items / columns;
            // Example with 5 items and 2 columns: x is 2.5, its integer part 2 plus 5 % 2 = 1
            // gives 3 rows; with 4 items it gives 2 + 0 = 2 rows.
            rows = (int) x + (items % columns);
            totalHeight = totalHeight * rows;
        }


        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Adds 8 pixels to the computed height before applying it.
        params.height = totalHeight + 8;
        gridView.setLayoutParams(params);
    }

    /**
     * Shows the attribute row at pos; the button first shows the attribute name and the label
     * shows the elije string followed by that name, until a value is picked.
     */
    public void SetView(LinearLayout view, int pos, Button button, TextView textView) {
        view.setVisibility(View.VISIBLE);
        button.setText(ContainerAttributes.get(pos));
        textView.setText(getString(R.string.elije) + " " + ContainerAttributes.get(pos));
    }

    private void loadData() {
        tvProductName.setText(jsonData.optString("name"));

        //load Attributes
        JSONObject attribName = jsonData.optJSONObject("attributes");
        if (attribName != null) {

            JSONArray opt = attribName.names();
            for (int j = 0; opt != null && j < opt.length(); j++) {
                // Example: keys "Color_Red", "Color_Blue" and "Size_M" give the names "Color" and
                // "Size".
                String name = opt.optString(j).split("_")[0];
                // Keys without an underscore add no name, and a name already seen is not added
                // again.
                if (opt.optString(j).contains("_") && !ContainerAttributes.contains(name)) ContainerAttributes.add(name);
            }
            int op = ContainerAttributes.size();
            String[] Values = new String[op];
            // Collects, for each name, the value part of every key whose prefix matches; with the
            // keys above Values becomes {"Red_Blue_", "M_"}.
            for (int i = 0; i < op; i++) {
                Values[i] = "";
                for (int j = 0; j < opt.length(); j++) {
                    String[] comp = opt.optString(j).split("_");
                    if (ContainerAttributes.get(i).equals(comp[0])) {
                        // A key with nothing after its prefix, such as a key equal to the name,
                        // splits to one part and adds no option.
                        if (comp.length != 1)
                            Values[i] += comp[1] + "_";

                    }
                }
                // Only the first four names get a visible row and button; further names still keep
                // an entry in Values.
                switch (i) {
                    case 0:
                        SetView(lnAttribute1, i, btnAttribute1, txtAttribute1);
                        break;
                    case 1:
                        SetView(lnAttribute2, i, btnAttribute2, txtAttribute2);

                        break;
                    case 2:
                        SetView(lnAttribute3, i, btnAttribute3, txtAttribute3);
                        break;
                    case 3:
                        SetView(lnAttribute4, i, btnAttribute4, txtAttribute4);
                        break;
                }
            }
            // Assigned only when the product has an attributes object, so ListAttributes stays
            // null otherwise, which the cart branch in onClick allows for.
            ListAttributes = Values;
        }


        // Set Image, Address and Quantity in stock
        String urlImage = jsonData.optString("mainImageUrl");
        // With no main image URL the image view keeps its layout content.
        if (!urlImage.equals("")) {
            Glide.with(this).load(urlImage).into(ivProduct);
        }

        // Built as "city state, country", for example "Lima Lima, Peru"; missing parts become
        // empty strings but the separators stay.
        String address = jsonData.optString("city") + " " + jsonData.optString("state") + ", " + jsonData.optString("country");
        tvAddress.setText(address);
        maxQuantity = jsonData.optInt("stockQuantity");
        //Descripcion del producto
        tvDescription.setText(jsonData.optString("description"));
        //condicion del producto
        tvCondition.setText(jsonData.optString("productCondition"));
        // Set User Name; without an owner object the name and avatar stay empty
        JSONObject owner = jsonData.optJSONObject("owner") != null ? jsonData.optJSONObject("owner") : new JSONObject();
        String userName = owner.optString("name");
        // Set User Avatar url
        String avtUserName = owner.optString("avatarUrl");
        tvUserName.setText(userName);

        if (!avtUserName.equals("")) {
            Glide.with(this).load(avtUserName).into(ivAvatar);
        }

        phoneNumber = jsonData.optString("phoneNumber");
        // A number made only of spaces also hides the phone icon.
        if (phoneNumber.trim().equals("")) {
            ivPhone.setVisibility(View.GONE);
        }

        String updatedAt = jsonData.optString("updatedAt");
        // Reads updatedAt as a UTC ISO-8601 timestamp with milliseconds and shows it as a relative
        // time.
        Date pastDate = Helper.convertStringToDate(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        tvCreatedDate.setText(Helper.calculatorTimeAgo(pastDate));

        // Get Images of Product
        new AsyncTaskImagesOfProduct().execute();

        // Get Systems Configs
        String system = SharedPref.getKey(this, "JSON_SYSTEM");
        // SharedPref.getKey is used here as returning a non-null string, as its length is read
        // directly.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);

                currency = jsonSystem.optString("currencySymbol");
                String price = Helper.formatPrice(jsonData.optDouble("price"));
                tvPrice.setText(currency + price);

                boolean discount = jsonData.optBoolean("discount");
                if (discount) {
                    String priceDiscount = Helper.formatPrice(jsonData.optDouble("discountPrice"));
                    tvPriceDiscount.setText(currency + priceDiscount);
                    // Strikes through the regular price so the discount price reads as the current
                    // one.
                    tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    tvPriceDiscount.setVisibility(View.GONE);
                }
                // Related products load only after the currency is set, so the grid rows show it.
                new AsyncTaskRelatedProduct().execute();
            } catch (Exception e) {
            }
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }

        // The cached profile supplies the user's own id for the chat and phone checks and is
        // passed on to the profile screen.
        String profile = SharedPref.getKey(this, "JSON_PROFILE");
        if (profile.length() > 0) {
            try {
                jsonObjectProfile = new JSONObject(profile);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shares the product name as subject and its sharedUrl as text through the system chooser.
     */
    private void shareTextUrl() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // Clears the target app's activities from this task when the task is later reset.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        share.putExtra(Intent.EXTRA_SUBJECT, jsonData.optString("name"));
        share.putExtra(Intent.EXTRA_TEXT, jsonData.optString("sharedUrl"));

        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Opens a list dialog for attribute pos and stores the choice. For "Red_Blue_", String.split
     * drops the trailing empty part, so the list shows Red and Blue, and picking Blue sets the
     * button text and stores "Color: Blue".
     */
    public void setAttributes(final int pos, String data, final Button button) {
        final CharSequence[] items = data.split("_");

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
        builder.setTitle(ContainerAttributes.get(pos));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Do something with the selection
                button.setText(items[item]);
                SelectedAttribute[pos] = ContainerAttributes.get(pos) + ": " + button.getText().toString();
                ViewAttribute[pos] = true;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onClick(View v) {

        // Back is handled before the connectivity check, so it works offline.
        if (v == btnBack) {
            onBackPressed();
        }

        // Every other tap, even the local quantity buttons, needs a network connection, otherwise
        // a toast asks the user to check the network.
        if (Helper.isConnectingToInternet(this)) {
            if (v == btnIncrease) {
                // The quantity label must hold a plain integer, since it is parsed on every tap.
                int number = Integer.valueOf(tvQuantity.getText().toString());
                // With no stock limit the quantity keeps rising; with a stock of 3 a quantity of 3
                // stays 3.
                if (maxQuantity == -1) {
                    number++;
                } else {
                    if (number < maxQuantity) {
                        number++;
                    }
                }
                tvQuantity.setText(number + "");
            } else if (v == btnDecrease) {
                int number = Integer.valueOf(tvQuantity.getText().toString());
                // The quantity never drops below 1.
                if (number > 1) {
                    number--;
                }
                tvQuantity.setText(number + "");
            } else if (v == btnAddCart) {
                String email = SharedPref.getKey(this, "EMAIL");
                if (!email.equals("")) {
                    Intent intent = new Intent();
                    intent.putExtra("jsonObjectProductDetail", jsonData.toString());
                    intent.putExtra("quantity", tvQuantity.getText().toString());
                    intent.putExtra("currency", currency);
                    intent.setClass(this, Order.class);
                    startActivity(intent);
                } else {
                    Helper.showToastMsg(this, getString(R.string.inicia_sesion));
                }
            } else if (v == btnAddCartProduct) {
                String email = SharedPref.getKey(this, "EMAIL");
                String attrib = "";

                // Products without attributes leave ListAttributes unset
                int attributeCount = ListAttributes == null ? 0 : ListAttributes.length;
                // At most four attributes are checked, because only four attribute rows exist.
                int ViewAttributeQuantity = attributeCount > 4 ? 4 : attributeCount;
                boolean comp = false;
                boolean flag = false;
                // A product without attributes passes the check with empty attribute text.
                if (ContainerAttributes.size() == 0)
                    comp = true;
                else
                    for (int i = 0; i < ViewAttributeQuantity; i++) {

                        // comp ends holding only the last slot, and flag records any unpicked
                        // slot; with picks {false, true} comp ends true but flag is true, so the
                        // select-all message still shows.
                        comp = ViewAttribute[i];

                        if (comp == false)
                            flag = true;

                        // Builds text such as "\nColor: Red\nSize: M" for the cart entry.
                        attrib += "\n" + SelectedAttribute[i];
                    }


                if (comp == true && flag == false) {
                    if (!email.equals("")) {
                        // A stock of 1 or more, or -1 (no limit), reaches the cart; a stock of 0 or a
                        // missing value (optInt gives 0) shows the out-of-stock message.
                        if (maxQuantity == -1 || maxQuantity > 0) {
                            // The cart receives a two-element array of the attribute text and the
                            // quantity, then the product JSON.
                            String[] atrib = {attrib, tvQuantity.getText().toString()};
                            Public_Cart.getInstance().setAttribute(atrib);
                            Public_Cart.getInstance().setProduct(jsonData.toString());
                            Toast.makeText(ProductDetail.this, getString(R.string.added_cart), Toast.LENGTH_SHORT).show();
                            //Actualiza contador cuando se agrega un producto al carrito
                            MainActivity.UpdateCartRedIcon();
                        } else {
                            Helper.showToastMsg(this, getString(R.string.sin_stock));
                        }
                    } else {
                        Helper.showToastMsg(this, getString(R.string.inicia_sesion));
                    }
                } else if (comp == false || flag == true) {
                    Helper.showToastMsg(this, getString(R.string.select_all_attributes));
                }
            } else if (v == ivShare) {
                shareTextUrl();
            } else if (v == ivChat) {
                String email = SharedPref.getKey(this, "EMAIL");
                if (!email.equals("")) {
                    // Compares the cached profile id with the product owner's id so users cannot
                    // message themselves.
                    String myUserId = jsonObjectProfile.optString("_id");
                    String sellerId = jsonData.optString("ownerId");
                    if (myUserId.equals(sellerId)) {
                        Helper.showToastMsg(this, getString(R.string.message_myself_error));
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("SellerId", jsonData.optString("ownerId"));
                        intent.setClass(this, ChatDetail.class);
                        startActivity(intent);
                    }
                } else {
                    Helper.showToastMsg(this, getString(R.string.inicia_sesion));
                }
            } else if (v == ivPhone) {
                String email = SharedPref.getKey(this, "EMAIL");
                if (!email.equals("")) {
                    String myUserId = jsonObjectProfile.optString("_id");
                    String sellerId = jsonData.optString("ownerId");
                    if (myUserId.equals(sellerId)) {
                        Helper.showToastMsg(this, getString(R.string.call_myself_error));
                    } else {
                        // ACTION_CALL dials at once; without the permission the tap does nothing.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(intent);
                        }
                    }
                } else {
                    Helper.showToastMsg(this, getString(R.string.inicia_sesion));
                }
            } else if (v == ivProduct) {
                // Opens the zoomable slider only after the image task has stored at least one
                // image.
                if (jsonImages.length() > 0) {
                    SliderImagesDialog(this, jsonImages);
                }
            } else if (v == tvUserName) {
                Intent intent = new Intent();
                intent.setClass(this, UserProfile.class);
                intent.putExtra("SellerID", jsonData.optString("ownerId"));
                // Passes the owner id and the viewer's cached profile to the profile screen.
                intent.putExtra("ObjectUser", jsonObjectProfile.toString());
                startActivity(intent);
            } else if (v == tvAddress) {
                Intent intent = new Intent();
                intent.setClass(this, Maps.class);
                // Index 0 of location is sent as longitude and index 1 as latitude; without a
                // location both are sent empty.
                JSONArray location = jsonData.optJSONArray("location") != null ? jsonData.optJSONArray("location") : new JSONArray();
                // Each value is read as a string; a short or absent array yields empty strings.
                intent.putExtra("sLng", location.optString(0));
                intent.putExtra("sLat", location.optString(1));
                intent.putExtra("sAddress", jsonData.optString("address"));
                startActivity(intent);
            } else if (v == btnAttribute1) {
                // Each attribute button is visible only when its attribute exists, so
                // ListAttributes has that index when it is tapped.
                setAttributes(0, ListAttributes[0], btnAttribute1);
            } else if (v == btnAttribute2) {
                setAttributes(1, ListAttributes[1], btnAttribute2);
            } else if (v == btnAttribute3) {
                setAttributes(2, ListAttributes[2], btnAttribute3);
            } else if (v == btnAttribute4) {
                setAttributes(3, ListAttributes[3], btnAttribute4);
            }
        } else {
            Helper.showToast(this, R.string.check_network);
        }
    }

    /**
     * Fetches products related to this one and fills the two-column grid; started only after the
     * currency is set.
     */
    public class AsyncTaskRelatedProduct extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ProductDetail.this);
            // The progress dialog can be dismissed by the user, which does not stop the request.
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            // Closes the progress dialog if the task is cancelled.
            progressBar.dismiss();
            cancel(true);
        }


        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                String sUrl = Constant.relatedProduct;
                // The configured URL holds a "productId" placeholder that is replaced by this
                // product's _id.
                sUrl = sUrl.replace("productId", jsonData.optString("_id"));
                Log.e("URL-RelatedProduct", sUrl);
                // Sends the stored TOKEN; any failure is swallowed and yields null, which
                // onPostExecute logs as a timeout.
                jsonObject = Webservice.Get(sUrl, SharedPref.getKey(ProductDetail.this, "TOKEN"));
            } catch (Exception e) {
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (jsonObject != null) {
                    Log.i("RelatedProduct", jsonObject.toString());
                    // A missing or non-numeric count throws NumberFormatException, which the catch
                    // below logs; a count of 0 leaves the grid empty.
                    int count = Integer.valueOf(jsonObject.optString("count"));
                    if (count > 0) {
                        AdapterRelatedProduct adtProduct = new AdapterRelatedProduct(ProductDetail.this, jsonObject.optJSONArray("items"));
                        gvRelatedProduct.setAdapter(adtProduct);
                        // Runs after the adapter is set, since the height comes from the adapter's
                        // first item.
                        setGridViewHeightBasedOnChildren(gvRelatedProduct, 2);
                    }
                } else {
                    Log.e("RelatedProduct-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("RelatedProduct-ERROR", e.toString());
            }

        }
    }


    /**
     * Fetches the product's gallery images into jsonImages for the slider dialog.
     */
    public class AsyncTaskImagesOfProduct extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ProductDetail.this);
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
                String url = Constant.getImagesOfProduct;
                // Uses the same "productId" placeholder replacement as the related-product
                // request.
                url = url.replace("productId", jsonData.optString("_id"));
                jsonObject = Webservice.Get(url, SharedPref.getKey(ProductDetail.this, "TOKEN"));
            } catch (Exception e) {
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (jsonObject != null) {
                    Log.i("ImagesOfProduct", jsonObject.toString());
                    int count = Integer.valueOf(jsonObject.optString("count"));
                    if (count > 0) {
                        // jsonImages is replaced only when the server reports at least one image.
                        jsonImages = jsonObject.optJSONArray("items");
                    }
                } else {
                    Log.e("ImagesOfProduct-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("ImagesOfProduct-ERROR", e.toString());
            }

        }
    }


    /**
     * Fetches the system configuration when no cached copy exists, then applies the currency and
     * starts the related-product fetch.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ProductDetail.this);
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
                jsonObject = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(ProductDetail.this, "TOKEN"));
            } catch (Exception e) {
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (jsonObject != null) {
                    Log.i("SystemsConfigs", jsonObject.toString());
                    jsonSystem = jsonObject;
                    // Caches the configuration so later openings of this screen skip this request.
                    SharedPref.putKey(ProductDetail.this, "JSON_SYSTEM", jsonObject.toString());

                    currency = jsonObject.optString("currencySymbol");
                    String price = Helper.formatPrice(jsonData.optDouble("price"));
                    tvPrice.setText(currency + price);

                    boolean discount = jsonData.optBoolean("discount");
                    if (discount) {
                        String priceDiscount = Helper.formatPrice(jsonData.optDouble("discountPrice"));
                        tvPriceDiscount.setText(currency + priceDiscount);
                        tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        tvPriceDiscount.setVisibility(View.GONE);
                    }
                    // Started here only on success; a failed config request leaves prices unset
                    // and no related products.
                    new AsyncTaskRelatedProduct().execute();
                } else {
                    Log.e("SystemsConfigs-ERROR", getString(R.string.finished_waiting_time));
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }

        }
    }

    /**
     * Grid adapter for related products; each row shows name, prices and image, opens that product
     * on tap, and its own button orders one unit.
     */
    public class AdapterRelatedProduct extends BaseAdapter {


        private Context context;
        private JSONArray dataSet;

        public AdapterRelatedProduct(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
        }

        @Override
        public int getCount() {
            // One row per JSON object in the items array.
            return dataSet.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override

        public View getView(final int index, View view, ViewGroup viewGroup) {
            // A new row view is inflated on every call; the recycled view argument is not reused.
            View myView = LayoutInflater.from(context).inflate(R.layout.item_user_product, viewGroup, false);
            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            TextView tvPrice = (TextView) myView.findViewById(R.id.tvPrice);
            TextView tvPriceDiscount = (TextView) myView.findViewById(R.id.tvPriceDiscount);
            ImageView ivPhoto = (ImageView) myView.findViewById(R.id.ivPhoto);
            Button btnAddCart = (Button) myView.findViewById(R.id.btnAddCart);

            tvName.setText(dataSet.optJSONObject(index).optString("name"));
            String price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("price"));
            tvPrice.setText(currency + price);
            boolean discount = dataSet.optJSONObject(index).optBoolean("discount");
            if (discount) {
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("discountPrice"));
                tvPriceDiscount.setText(currency + priceDiscount);
                // Set visible explicitly, since discounted and plain rows use the same layout.
                tvPriceDiscount.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                tvPriceDiscount.setVisibility(View.GONE);
            }

            String urlImage = dataSet.optJSONObject(index).optString("mainImageUrl");
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivPhoto);
            } else {
                // Rows without an image URL show the default category image as background.
                ivPhoto.setBackgroundResource(R.drawable.img_category);
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View view) {
                    // Reopens this activity with the tapped row's JSON and finishes the current
                    // one, so back does not return to the previous product.
                    if (Helper.isConnectingToInternet(ProductDetail.this)) {
                        Intent intent = new Intent();
                        intent.setClass(ProductDetail.this, ProductDetail.class);
                        intent.putExtra("sData", dataSet.optJSONObject(index).toString());
                        startActivity(intent);
                        finish();
                    } else {
                        Helper.showToast(ProductDetail.this, R.string.check_network);
                    }
                }
            });

            btnAddCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(ProductDetail.this)) {
                        Intent intent = new Intent();
                        // Orders one of the tapped row's product.
                        intent.putExtra("jsonObjectProductDetail", dataSet.optJSONObject(index).toString());
                        intent.putExtra("quantity", "1");
                        intent.putExtra("currency", currency);
                        intent.setClass(ProductDetail.this, Order.class);
                        startActivity(intent);
                    } else {
                        Helper.showToast(ProductDetail.this, R.string.check_network);
                    }
                }
            });
            return myView;
        }

    }

    /**
     * Shows every product image in a full-screen pager dialog with a circle indicator; it is
     * called only with a non-empty array.
     */
    private void SliderImagesDialog(Context context, JSONArray dataSet) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Applies the RightToCenter animation style to the dialog window.
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_slider_images);
        dialog.setCancelable(true);

        // Reset on each opening so a previous slider's page does not carry over.
        currentPage = 0;
        NUM_PAGES = 0;

        ViewPager mPager = (ViewPager) dialog.findViewById(R.id.pager);
        mPager.setAdapter(new SliderImagesAdapter(this, dataSet));
        CirclePageIndicator indicator = (CirclePageIndicator) dialog.findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        final float density = getResources().getDisplayMetrics().density;

//Set circle indicator radius
        indicator.setRadius(5 * density);

        NUM_PAGES = dataSet.length();

        // Pager listener over indicator
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

            }

            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        dialog.show();
    }

    /**
     * Pager adapter that builds one zoomable page per image object, reading its "url" field.
     */
    private class SliderImagesAdapter extends PagerAdapter {

        private Context context;
        private JSONArray dataset;
        private LayoutInflater inflater;

        public SliderImagesAdapter(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataset = dataSet;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view the pager no longer keeps.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return dataset.length();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, so the pager rebuilds its pages from the data set.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_slider_images, view, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            // Each image object must carry a "url" field; an empty value loads nothing.
            String urlImage = dataset.optJSONObject(position).optString("url");
            Glide.with(context).load(urlImage).into(imageView);

            // PhotoViewAttacher adds pinch-zoom and pan to the image; update refreshes it after
            // the image is set.
            PhotoViewAttacher photo = new PhotoViewAttacher(imageView);
            photo.update();
            // Adds the page at index 0 of the container and returns it as the pager key.
            view.addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself serves as the key object, so plain equality matches the two.
            return view.equals(object);
        }
    }

}

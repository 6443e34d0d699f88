/*
 * Exercises the add-product tab in three states: signed out, signed in without a subscription, and
 * subscribed. openTab must run before the helpers, since they all read the main and form fields it
 * sets. The subscribed test walks the validation one rule at a time, with each save returning the
 * first error. It then adds photos and triggers two server-side failures. Finally it finds the
 * saved product through search and compares the stored fields with what was entered.
 */
package com.garvavia.AVC;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.Subscription;
import com.garvavia.AVC.Fragment.AddProduct;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import server.Billing;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The AddProduct tab: the sign-in and subscription gate, then the form, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AddProductTest {
    private MainActivity main;
    private View form;

    private void openTab() throws Exception {
        main = main();
        form = fragment(main, AddProduct.class).getView();
    }

    /** The text of the view, or "" when it is hidden. */
    private String visible(int id) {
        return shown(form, id) ? text(form, id) : "";
    }

    @Test
    public void signedOutAsksToSignIn() throws Exception {
        openTab();
        assertEquals(main.getString(R.string.inicia_sesion), visible(R.id.tvAlert));
        assertEquals(View.GONE, form.findViewById(R.id.svData).getVisibility());
        // The subscription button is hidden for a signed-out user.
        assertEquals("", visible(R.id.btnSubscription));
    }

    @Test
    public void unsubscribedIsOfferedSubscription() throws Exception {
        signIn(user("Nuevo"));
        openTab();
        assertEquals(main.getString(R.string.without_subscribe), visible(R.id.tvAlert));
        assertEquals(View.GONE, form.findViewById(R.id.svData).getVisibility());
        form.findViewById(R.id.btnSubscription).performClick();
        // The button opens Subscription with the package type "subscription".
        assertEquals("subscription", started(main, Subscription.class).getStringExtra("PackageType"));
    }

    /** Subscribes through createSubscription and the PayPal page, paid only for this call. */
    static void subscribe(JSONObject u) throws Exception {
        // The reply must contain paymentLink; otherwise getString throws before Billing.paid is
        // changed.
        JSONObject purchase = Webservice.Post(Constant.createSubscription,
                "{\"paymentMethod\":\"paypal\",\"packageId\":\"e00000000000000000000001\"}", u.getString("token"));
        Billing.paid = true;
        try {
            follow(purchase.getString("paymentLink"));
        } finally {
            Billing.paid = false;
        }
    }

    /** Taps save; the first field error, else the toast. */
    private String save() throws Exception {
        // Clears earlier toasts so the result is not a message left over from a previous save.
        ShadowToast.reset();
        click(form, R.id.btnSave);
        // The first field with an error wins in this order, so a missing name hides an invalid
        // price.
        for (int id : new int[]{R.id.edtName, R.id.edtPrice, R.id.edtPriceDiscount, R.id.edtPhone, R.id.edtDescription}) {
            CharSequence error = ((EditText) form.findViewById(id)).getError();
            if (error != null) return error.toString();
        }
        return toast();
    }

    /** Taps the field and the value in its full drop-down list, as the list would. */
    private void choose(int id, String value) {
        AutoCompleteTextView field = form.findViewById(id);
        field.performClick();
        // Finds the position of value in the adapter; the value must be in the list, or the loop
        // runs past its end.
        int i = 0;
        while (!field.getAdapter().getItem(i).equals(value)) i++;
        // Passing false sets the text without filtering, so no suggestion list is triggered.
        field.setText(value, false);
        // Parent and view are passed as null and the position doubles as the id, so the listener
        // may rely only on the position.
        if (field.getOnItemClickListener() != null) field.getOnItemClickListener().onItemClick(null, null, i, i);
    }

    private void set(int id, String value) {
        ((TextView) form.findViewById(id)).setText(value);
    }

    private void photo(int button, Intent result) throws Exception {
        form.findViewById(R.id.ivAddPhoto).performClick();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
        Intent asked = shadowOf(main).getNextStartedActivity();
        // With no result intent, the answer is a file: a JPEG is written at the EXTRA_OUTPUT path
        // the app asked for, and the result carries no data.
        if (result == null) jpeg(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, result);
    }

    @Test
    public void subscribedFormValidatesAndSaves() throws Exception {
        JSONObject u = user("Publica");
        subscribe(u);
        signIn(u);
        // cached by Home on an earlier run; AddProduct reads it at once when the profile is cached
        SharedPref.putKey(app(), "CATEGORIES", get("categories", "").toString());
        openTab();
        assertEquals(View.VISIBLE, form.findViewById(R.id.svData).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.rlAlert).getVisibility());
        // nanoTime makes the name unique, so the search at the end finds exactly one product.
        String name = "Sudadera " + System.nanoTime();

        assertEquals(main.getString(R.string.element_required), save());
        set(R.id.edtName, name);
        assertEquals(main.getString(R.string.product_condition_required), save());
        choose(R.id.actvCondition, "Usado");
        assertEquals(main.getString(R.string.category_required), save());
        choose(R.id.actvCategory, "Camisas");
        AutoCompleteTextView size = form.findViewById(R.id.llAttribute).findViewWithTag("Talla");
        size.setText("M");
        ((TextView) form.findViewById(R.id.llAttribute).findViewWithTag("Color")).setText("Azul");
        assertEquals(main.getString(R.string.element_required), save());
        set(R.id.edtPrice, "0.4");
        // A price of 0.4 is refused with price_product_upto_p5; 500 then passes.
        assertEquals(main.getString(R.string.price_product_upto_p5), save());
        set(R.id.edtPrice, "500");
        // Ticking the discount box makes the discount price required.
        form.findViewById(R.id.cbDiscountPrice).performClick();
        assertEquals(main.getString(R.string.element_required), save());
        set(R.id.edtPriceDiscount, "0.2");
        assertEquals(main.getString(R.string.price_discount_product_upto_p5), save());
        set(R.id.edtPriceDiscount, "500");
        // A discount equal to the price (500) is refused, while 450, below the price, passes.
        assertEquals(main.getString(R.string.price_discount_product), save());
        set(R.id.edtPriceDiscount, "450");
        assertEquals(main.getString(R.string.location_required), save());
        form.findViewById(R.id.tvLocation).performClick();
        // The location is given through a form with name, address and coordinates, and the label
        // then shows the address.
        form(main, "name", "Mérida", "address", "Mérida centro", "latitude", "20.97", "longitude", "-89.62");
        assertEquals("Mérida centro", visible(R.id.tvLocation));
        assertEquals(main.getString(R.string.element_required), save());
        set(R.id.edtPhone, "55");
        assertEquals(main.getString(R.string.invalid_phone_number), save());
        set(R.id.edtPhone, "5512345678");
        assertEquals(main.getString(R.string.element_required), save());
        form.findViewById(R.id.edtDescription).performClick();
        Dialog description = ShadowDialog.getLatestDialog();
        ((EditText) description.findViewById(R.id.edtDescription)).setText("Algodón grueso");
        description.findViewById(R.id.btnOK).performClick();
        assertEquals("Algodón grueso", visible(R.id.edtDescription));
        assertEquals(main.getString(R.string.photo_required), save());

        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new FileInputStream(jpeg(new File(main.getCacheDir(), "g.jpg"))));
        // Two photos are added: one through a content Uri registered to return a JPEG, one
        // answered by writing the requested file.
        photo(Dialog.BUTTON_NEGATIVE, new Intent().setData(picked));
        photo(Dialog.BUTTON_POSITIVE, null);
        assertEquals(3, ((ViewGroup) form.findViewById(R.id.llPhoto)).getChildCount());
        // One tap on increase; the saved product later shows stockQuantity 2.
        form.findViewById(R.id.btnIncrease).performClick();

        // a category text that names no category is refused by the server, whose message shows
        set(R.id.actvCategory, "Inexistente");
        assertEquals("Categoría no válida", save());
        set(R.id.actvCategory, "Camisas");
        // an image upload that gets no answer is reported, and the form is kept
        set(R.id.edtName, "Falla");
        String upload = Constant.uploadNewImages;
        // Nothing is expected to answer on port 1 of localhost, so the image upload fails. The
        // finally block restores the URL for the rest of the test.
        Constant.uploadNewImages = "http://localhost:1/productId";
        try {
            assertEquals(main.getString(R.string.finished_waiting_time), save());
        } finally {
            Constant.uploadNewImages = upload;
        }
        assertEquals("Falla", text(form, R.id.edtName));
        set(R.id.edtName, name);
        // A successful save shows product_updated and clears the form.
        assertEquals(main.getString(R.string.product_updated), save());
        assertEquals("", text(form, R.id.edtName));

        // The name contains a space, which Webservice.encode sends as %20.
        JSONObject found = Webservice.Get(Constant.searchProduct + "q=" + name, "");
        assertEquals(1, found.getInt("count"));
        JSONObject p = found.getJSONArray("items").getJSONObject(0);
        // Compares thirteen fields at once as a JSON array. Location is stored longitude first, so
        // -89.62 comes before 20.97, although the form received latitude 20.97 and longitude
        // -89.62.
        assertEquals("[500,450,true,2,\"Usado\",\"Mérida centro\",-89.62,20.97,\"M\",\"Azul\",\"5512345678\",\"Algodón grueso\",\"" + u.getString("_id") + "\"]",
                new JSONArray().put(p.get("price")).put(p.get("discountPrice")).put(p.get("discount")).put(p.get("stockQuantity"))
                        .put(p.get("productCondition")).put(p.get("address")).put(p.getJSONArray("location").get(0)).put(p.getJSONArray("location").get(1))
                        .put(p.getJSONObject("attributes").get("Talla")).put(p.getJSONObject("attributes").get("Color")).put(p.get("phoneNumber"))
                        .put(p.get("description")).put(p.get("ownerId")).toString());
        // One image record per photo added.
        assertEquals(2, get("products/" + p.getString("_id") + "/images", "").getInt("count"));
    }
}

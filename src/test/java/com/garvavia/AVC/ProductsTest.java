package com.garvavia.AVC;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.ChatDetail;
import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.Maps;
import com.garvavia.AVC.Activity.MyProductActivity;
import com.garvavia.AVC.Activity.MyProfile;
import com.garvavia.AVC.Activity.ProductDetail;
import com.garvavia.AVC.Activity.PropertyMap;
import com.garvavia.AVC.Activity.SearchMaps;
import com.garvavia.AVC.Activity.Subscription;
import com.garvavia.AVC.Activity.UpdateProduct;
import com.garvavia.AVC.Activity.UserProfile;
import com.garvavia.AVC.Fragment.Home;
import com.garvavia.AVC.Fragment.MyProduct;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;
import com.google.android.gms.common.FormActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product detail, the location filter, the map of results, my products and updating, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    static final String CAMISAS = "c00000000000000000000005", HOGAR = "c00000000000000000000007";

    @Before
    public void setUp() {
        Harness.server();
    }

    // ---- helpers shared with AddProductTest ----

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh user: {token, _id, email}. */
    static JSONObject user(String name) throws Exception {
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        JSONObject r = Webservice.Post(Constant.registerLocal, new JSONObject().put("email", email)
                .put("password", "secret1").put("name", name).put("phoneNumber", "5511112222").toString());
        return r.put("email", email);
    }

    /** Stores what the login code stores. */
    static void signIn(JSONObject u) throws Exception {
        SharedPref.putKey(app(), "TOKEN", u.getString("token"));
        SharedPref.putKey(app(), "EMAIL", u.getString("email"));
        SharedPref.putKey(app(), "JSON_PROFILE", Webservice.Get(Constant.getCurrentProfile, u.getString("token")).toString());
    }

    static JSONObject product(JSONObject u, String name, String categoryId, String attributes, double lng, double lat) throws Exception {
        return Webservice.Post(Constant.createProduct, new JSONObject().put("name", name).put("categoryId", categoryId)
                .put("price", "300").put("discount", "true").put("discountPrice", "250").put("stockQuantity", "2")
                .put("description", "Hecho a mano").put("productCondition", "Nuevo").put("phoneNumber", "5511112222")
                .put("address", "Calle Hidalgo 5").put("city", "Toluca").put("state", "Edomex").put("country", "México")
                .put("isActive", true).put("attributes", new JSONObject(attributes))
                .put("location", new JSONArray().put(lng).put(lat)).toString(), u.getString("token"));
    }

    static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    static JSONObject image(JSONObject u, JSONObject p) throws Exception {
        return Webservice.UploadImage(Constant.uploadNewImages.replace("productId", p.getString("_id")),
                jpeg(new File(app().getCacheDir(), "t.jpg")), u.getString("token"));
    }

    static JSONObject get(String path, String token) {
        return Webservice.Get(Constant.baseUrl + path, token);
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type + " not shown");
    }

    static List<String> names(GridView gv) {
        List<String> out = new ArrayList<>();
        ListAdapter a = gv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            out.add(((TextView) a.getView(i, null, gv).findViewById(R.id.tvName)).getText().toString());
        return out;
    }

    /** The row of a grid showing that name, built by its adapter as the grid would. */
    static View row(GridView gv, String name) {
        int i = names(gv).indexOf(name);
        if (i < 0) throw new AssertionError(name + " not in " + names(gv));
        return gv.getAdapter().getView(i, null, gv);
    }

    static Intent started(Activity a, Class<?> type) throws Exception {
        Harness.settle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        Harness.settle();
    }

    static String toast() throws Exception {
        Harness.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The place picker stand-in: fills its form and hands its result back to the caller. */
    static void pickPlace(Activity caller, String name, String lat, String lng) throws Exception {
        Intent pick = started(caller, FormActivity.class);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, pick).setup().get();
        View root = form.getWindow().getDecorView();
        String[] values = {name, name + " centro", lat, lng};
        for (int i = 0; i < 4; i++) ((EditText) root.findViewWithTag(new String[]{"name", "address", "latitude", "longitude"}[i])).setText(values[i]);
        root.findViewWithTag("ok").performClick();
        shadowOf(caller).receiveResult(pick, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Harness.settle();
    }

    // ---- jobs ----

    @Test
    public void productDetailFromHome() throws Exception {
        JSONObject owner = user("Dueno"), buyer = user("Comprador");
        String name = "Camisa bordada " + System.nanoTime();
        JSONObject p = product(owner, name, CAMISAS, "{\"Talla_S\":\"S\",\"Talla_M\":\"M\",\"Color_Rojo\":\"Rojo\",\"Color_Azul\":\"Azul\"}", -99.65, 19.29);
        image(owner, p);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        View home = fragment(main, Home.class).getView();
        row((GridView) home.findViewById(R.id.gvCategoriesList), "Ropa").performClick();
        row((GridView) home.findViewById(R.id.gvSubCategoriesList), "Camisas").performClick();
        Harness.settle();
        row((GridView) home.findViewById(R.id.gvProducts), name).performClick();
        Intent open = started(main, ProductDetail.class);
        ProductDetail pd = Robolectric.buildActivity(ProductDetail.class, open).setup().get();
        Harness.settle();
        TextView price = pd.findViewById(R.id.tvPrice);
        assertEquals(Arrays.asList(name, "$300", "$250", "Dueno", "Toluca Edomex, México", "Hecho a mano", "Nuevo"), Arrays.asList(
                text(pd, R.id.tvProductName), price.getText().toString(), text(pd, R.id.tvPriceDiscount), text(pd, R.id.tvUserName),
                text(pd, R.id.tvAddress), text(pd, R.id.tvDescription), text(pd, R.id.tvCondition)));
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(text(pd, R.id.tvCreatedDate).startsWith("Hace"));

        // each attribute is offered and must be chosen before adding to the cart
        click(pd, R.id.btnAddCart_product);
        assertEquals(pd.getString(R.string.select_all_attributes), toast());
        List<String> chosen = new ArrayList<>();
        for (int id : new int[]{R.id.btnAttribute1, R.id.btnAttribute2}) {
            assertEquals(View.VISIBLE, ((View) pd.findViewById(id).getParent()).getVisibility());
            click(pd, id);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            chosen.add(shadowOf(choice).getTitle() + ":" + shadowOf(choice).getItems()[1]);
            shadowOf(choice).clickOnItem(1);
            assertEquals(shadowOf(choice).getItems()[1], text(pd, id));
        }
        Collections.sort(chosen);
        assertEquals(Arrays.asList("Color:Azul", "Talla:M"), chosen);
        assertEquals(View.GONE, pd.findViewById(R.id.lyAttribute3).getVisibility());
        click(pd, R.id.btnAddCart_product);
        assertEquals(pd.getString(R.string.inicia_sesion), toast());

        // quantity within the stock of 2
        for (int i = 0; i < 3; i++) click(pd, R.id.btnIncrease);
        assertEquals("2", text(pd, R.id.tvQuantity));
        for (int i = 0; i < 3; i++) click(pd, R.id.btnDecrease);
        assertEquals("1", text(pd, R.id.tvQuantity));

        click(pd, R.id.ivProduct);
        Dialog slider = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ViewPager) slider.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(slider.findViewById(R.id.indicator).isShown());
        slider.dismiss();

        click(pd, R.id.ivShare);
        Intent share = shadowOf(pd).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/api/products/" + p.getString("_id")));
        click(pd, R.id.tvUserName);
        assertEquals(owner.getString("_id"), started(pd, UserProfile.class).getStringExtra("SellerID"));
        click(pd, R.id.tvAddress);
        Maps map = Robolectric.buildActivity(Maps.class, started(pd, Maps.class)).setup().get();
        Harness.settle();
        assertTrue(Harness.texts(map.getWindow().getDecorView()).contains("Calle Hidalgo 5"));
        click(pd, R.id.ivChat);
        assertEquals(pd.getString(R.string.inicia_sesion), toast());

        // related products open their own detail
        GridView related = pd.findViewById(R.id.gvRelatedProduct);
        String first = names(related).get(0);
        row(related, first).performClick();
        JSONObject opened = new JSONObject(started(pd, ProductDetail.class).getStringExtra("sData"));
        assertEquals(first, opened.getString("name"));
        assertNotEquals(p.getString("_id"), opened.getString("_id"));
        assertTrue(pd.isFinishing());

        // chat and call: refused on one's own product, open for another user
        signIn(owner);
        pd = Robolectric.buildActivity(ProductDetail.class, open).setup().get();
        Harness.settle();
        click(pd, R.id.ivChat);
        assertEquals(pd.getString(R.string.message_myself_error), toast());
        click(pd, R.id.ivPhone);
        assertEquals(pd.getString(R.string.call_myself_error), toast());
        signIn(buyer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        pd = Robolectric.buildActivity(ProductDetail.class, open).setup().get();
        Harness.settle();
        click(pd, R.id.ivChat);
        assertEquals(owner.getString("_id"), started(pd, ChatDetail.class).getStringExtra("SellerId"));
        click(pd, R.id.ivPhone);
        assertEquals("tel:5511112222", shadowOf(pd).getNextStartedActivity().getDataString());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void locationFilterOnHome() throws Exception {
        SharedPref.putKey(app(), "LATITUDE", "20.6597");
        SharedPref.putKey(app(), "LONGITUDE", "-103.3496");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        View home = fragment(main, Home.class).getView();
        GridView products = home.findViewById(R.id.gvProducts);
        row((GridView) home.findViewById(R.id.gvCategoriesList), "Hogar").performClick();
        Harness.settle();
        home.findViewById(R.id.rlCategories).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvCategory)).performItemClick(null, 0, 0);
        Harness.settle();
        assertEquals(main.getString(R.string.all), ((TextView) home.findViewById(R.id.tvCategories)).getText().toString());
        assertFalse(names(products).isEmpty());

        home.findViewById(R.id.rlLocation).performClick();
        Intent search = started(main, SearchMaps.class);
        SearchMaps sm = Robolectric.buildActivity(SearchMaps.class, search).setup().get();
        click(sm, R.id.tvPlace);
        pickPlace(sm, "Puebla", "19.05", "-98.2");
        ((EditText) sm.findViewById(R.id.edtRadius)).setText("50");
        click(sm, R.id.btnOK);
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(sm).getResultIntent());
        Harness.settle();
        assertEquals("Puebla", ((TextView) home.findViewById(R.id.tvLocation)).getText().toString());
        assertTrue(names(products).contains("Zapatos deportivos"));
        assertFalse(names(products).contains("Camisa de algodón"));
        assertFalse(names(products).contains("Teléfono inteligente 64 GB"));

        home.findViewById(R.id.btnMyLocation).performClick();
        Harness.settle();
        assertEquals(main.getString(R.string.my_location), ((TextView) home.findViewById(R.id.tvLocation)).getText().toString());
        assertTrue(names(products).contains("Teléfono inteligente 64 GB"));
        assertFalse(names(products).contains("Zapatos deportivos"));
    }

    @Test
    public void mapShowsEveryPageOfResults() throws Exception {
        JSONObject u = user("Mapa");
        String tag = "mapa" + System.nanoTime();
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            expected.add(product(u, "Lámpara " + tag + " " + i, HOGAR, "{}", -99.1 - i / 100.0, 19.4).getString("name"));
        }
        SharedPref.putKey(app(), "LATITUDE", "19.4");
        SharedPref.putKey(app(), "LONGITUDE", "-99.1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        View home = fragment(main, Home.class).getView();
        row((GridView) home.findViewById(R.id.gvCategoriesList), "Hogar").performClick();
        Harness.settle();
        click(main, R.id.btnSearch);
        ((EditText) main.findViewById(R.id.edtSearch)).setText(tag);
        click(main, R.id.btnSearch);
        assertEquals(10, names((GridView) home.findViewById(R.id.gvProducts)).size());

        home.findViewById(R.id.btnMapProperty).performClick();
        PropertyMap pm = Robolectric.buildActivity(PropertyMap.class, started(main, PropertyMap.class)).setup().get();
        Harness.settle();
        // the stand-in map lists one row per marker
        ViewGroup markers = (ViewGroup) ((ViewGroup) pm.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < markers.getChildCount(); i++) titles.add(((TextView) markers.getChildAt(i)).getText().toString());
        Collections.sort(titles);
        Collections.sort(expected);
        assertEquals(expected, titles);
        for (int i = 0; i < markers.getChildCount(); i++) {
            if (((TextView) markers.getChildAt(i)).getText().toString().endsWith(" 12")) markers.getChildAt(i).performClick();
        }
        assertEquals("Lámpara " + tag + " 12", new JSONObject(started(pm, ProductDetail.class).getStringExtra("sData")).getString("name"));
    }

    @Test
    public void myProductsDeleteAndOpenUpdate() throws Exception {
        JSONObject u = user("Vendedor");
        String n = " " + System.nanoTime();
        JSONObject chair = product(u, "Silla" + n, HOGAR, "{}", 0, 0), table = product(u, "Mesa" + n, HOGAR, "{}", 0, 0);
        signIn(u);
        MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
        Harness.settle();
        GridView tab = fragment(profile, MyProduct.class).getView().findViewById(R.id.gvUserProduct);
        assertEquals(Arrays.asList("Mesa" + n, "Silla" + n), names(tab));
        row(tab, "Mesa" + n).performClick();
        MyProductActivity mine = Robolectric.buildActivity(MyProductActivity.class, started(profile, MyProductActivity.class)).setup().get();
        Harness.settle();
        GridView grid = mine.findViewById(R.id.gvMyProduct);
        assertEquals(Arrays.asList("Mesa" + n, "Silla" + n), names(grid));

        row(grid, "Silla" + n).findViewById(R.id.btnDelete).performClick();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(mine.getString(R.string.product_deleted), toast());
        assertEquals(Collections.singletonList("Mesa" + n), names(grid));
        assertEquals("Product not found", get("products/" + chair.getString("_id"), "").getString("message"));

        row(grid, "Mesa" + n).performClick();
        Intent update = started(mine, UpdateProduct.class);
        assertEquals(table.getString("_id"), new JSONObject(update.getStringExtra("sData")).getString("_id"));
    }

    @Test
    public void updateProductFilledSavedAndListRefreshed() throws Exception {
        JSONObject u = user("Editor");
        String name = "Playera " + System.nanoTime();
        JSONObject p = product(u, name, CAMISAS, "{\"Talla\":\"L\",\"Color\":\"Rojo\"}", -99.1, 19.4);
        String oldImage = image(u, p).getString("id");
        signIn(u);
        SharedPref.putKey(app(), "CATEGORIES", get("categories", "").toString());
        MyProductActivity mine = Robolectric.buildActivity(MyProductActivity.class).setup().get();
        Harness.settle();
        GridView grid = mine.findViewById(R.id.gvMyProduct);
        row(grid, name).performClick();
        Intent open = started(mine, UpdateProduct.class);
        final UpdateProduct up = Robolectric.buildActivity(UpdateProduct.class, open).setup().get();
        Harness.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.ImageView) up.findViewById(R.id.llPhoto).findViewById(R.id.ivAdd)).getDrawable() != null;
            }
        });
        assertEquals(Arrays.asList(name, "300", "Camisas", "Nuevo", "Calle Hidalgo 5", "250"), Arrays.asList(text(up, R.id.edtName),
                text(up, R.id.edtPrice), text(up, R.id.actvCategory), text(up, R.id.actvCondition), text(up, R.id.tvLocation), text(up, R.id.edtPriceDiscount)));
        AutoCompleteTextView size = up.findViewById(R.id.llAttribute).findViewWithTag("Talla");
        assertEquals("L", size.getText().toString());
        assertEquals("Rojo", ((TextView) up.findViewById(R.id.llAttribute).findViewWithTag("Color")).getText().toString());

        click(up, R.id.tvFeaturedProduct);
        Intent featured = started(up, Subscription.class);
        assertEquals("featuredProduct", featured.getStringExtra("PackageType"));
        assertEquals(p.getString("_id"), featured.getStringExtra("ProductID"));

        ((EditText) up.findViewById(R.id.edtName)).setText(name + " nueva");
        size.setText("XL");
        click(up, R.id.btnSave);
        assertEquals(up.getString(R.string.product_updated), toast());
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        JSONObject saved = get("products/" + p.getString("_id"), "");
        assertEquals(name + " nueva", saved.getString("name"));
        JSONObject attributes = saved.getJSONObject("attributes");
        assertEquals(Arrays.asList(2, "XL", "Rojo"), Arrays.asList(attributes.length(), attributes.get("Talla"), attributes.get("Color")));
        JSONArray images = get("products/" + p.getString("_id") + "/images", "").getJSONArray("items");
        assertEquals(1, images.length());
        assertNotEquals(oldImage, images.getJSONObject(0).getString("id"));
        assertEquals(images.getJSONObject(0).getString("url"), saved.getString("mainImageUrl"));

        shadowOf(mine).receiveResult(open, Activity.RESULT_OK, null);
        Harness.settle();
        assertEquals(Collections.singletonList(name + " nueva"), names(grid));
    }
}

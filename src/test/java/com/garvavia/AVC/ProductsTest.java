/*
 * Robolectric tests that drive the product screens (detail, the Home location filter, the results
 * map, the seller's own product list and the update form) and check the views, toasts, started
 * intents and server data they produce. Each test creates users and products through the
 * statically imported Harness helpers, then builds activities from the intents the app records as
 * started, because Robolectric does not launch them on its own. Results that one activity returns
 * to another are delivered by hand with receiveResult or onActivityResult. Both the server data
 * and the SharedPref keys persist across tests, so product names carry a System.nanoTime suffix
 * and rows are found by name. A test signs in before it opens a screen that needs a session.
 */
package com.garvavia.AVC;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.ChatDetail;
import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.Maps;
import com.garvavia.AVC.Activity.MyProductActivity;
import com.garvavia.AVC.Activity.MyProfile;
import com.garvavia.AVC.Activity.Order;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product detail, the location filter, the map of results, my products and updating, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Writes a JPEG into the app cache directory and uploads it as an image of product p with u's
     * token, putting p's id in place of "productId" in the upload URL template; returns the
     * server's JSON reply, whose "id" and "url" later tests read.
     */
    static JSONObject image(JSONObject u, JSONObject p) throws Exception {
        return Webservice.UploadImage(Constant.uploadNewImages.replace("productId", p.getString("_id")),
                jpeg(new File(app().getCacheDir(), "t.jpg")), u.getString("token"));
    }

    /**
     * Typed lookup: findViewById's generic return lets callers get a GridView without a cast.
     */
    static GridView grid(View root, int id) {
        return root.findViewById(id);
    }

    @Test
    public void productDetailFromHome() throws Exception {
        // Two accounts, so the chat and call checks at the end can compare the product's owner
        // with another user.
        JSONObject owner = user("Dueno"), buyer = user("Comprador");
        // The nanoTime suffix keeps the name unique on the shared server, so the row lookup by
        // name finds only this product.
        String name = "Camisa bordada " + System.nanoTime();
        JSONObject p = product(owner, name, CAMISAS, SIZES_COLOURS, 2);
        // Exactly one image, which is why the slider at 121 has a single page.
        image(owner, p);
        MainActivity main = main();
        View home = fragment(main, Home.class).getView();
        row(grid(home, R.id.gvCategoriesList), "Ropa").performClick();
        click(row(grid(home, R.id.gvSubCategoriesList), "Camisas"));
        row(grid(home, R.id.gvProducts), name).performClick();
        // The Home click only records the intent, and open builds ProductDetail from it; the same
        // intent is reused at 151 and 158 to rebuild the screen after each sign-in.
        Intent open = started(main, ProductDetail.class);
        ProductDetail pd = open(ProductDetail.class, open);
        View v = root(pd);
        TextView price = pd.findViewById(R.id.tvPrice);
        // Comparing one list shows every mismatched field in a single failure.
        assertEquals(Arrays.asList(name, "$300", "$250", "Dueno", "Toluca Edomex, México", "Hecho a mano", "Nuevo"), Arrays.asList(
                text(v, R.id.tvProductName), price.getText().toString(), text(v, R.id.tvPriceDiscount), text(v, R.id.tvUserName),
                text(v, R.id.tvAddress), text(v, R.id.tvDescription), text(v, R.id.tvCondition)));
        // The list price carries the strike-through flag because a discount price is shown beside
        // it.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(text(v, R.id.tvCreatedDate).startsWith("Hace"));

        // each attribute is offered and must be chosen before adding to the cart
        click(v, R.id.btnAddCart_product);
        // Adding to the cart before any attribute is picked is refused with select_all_attributes.
        assertEquals(pd.getString(R.string.select_all_attributes), toast());
        List<String> chosen = new ArrayList<>();
        for (int id : new int[]{R.id.btnAttribute1, R.id.btnAttribute2}) {
            assertEquals(View.VISIBLE, ((View) pd.findViewById(id).getParent()).getVisibility());
            click(v, id);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            // Each dialog's title and its item 1 are recorded before the click; the titles can
            // appear in either button, so the list is sorted at 107 before comparing.
            chosen.add(shadowOf(choice).getTitle() + ":" + shadowOf(choice).getItems()[1]);
            shadowOf(choice).clickOnItem(1);
            // After the choice, the button shows the chosen value.
            assertEquals(shadowOf(choice).getItems()[1], text(v, id));
        }
        Collections.sort(chosen);
        assertEquals(Arrays.asList("Color:Azul", "Talla:M"), chosen);
        // The product has two attributes, so the third attribute row stays hidden.
        assertEquals(View.GONE, pd.findViewById(R.id.lyAttribute3).getVisibility());
        click(v, R.id.btnAddCart_product);
        // With every attribute chosen, adding to the cart next fails because no one is signed in.
        assertEquals(pd.getString(R.string.inicia_sesion), toast());

        // quantity within the stock of 2
        for (int i = 0; i < 3; i++) click(v, R.id.btnIncrease);
        // Starting from 1, three increases stop at the stock of 2; three decreases then stop at 1,
        // so the quantity never drops below one.
        assertEquals("2", text(v, R.id.tvQuantity));
        for (int i = 0; i < 3; i++) click(v, R.id.btnDecrease);
        assertEquals("1", text(v, R.id.tvQuantity));

        click(v, R.id.ivProduct);
        Dialog slider = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ViewPager) slider.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(slider.findViewById(R.id.indicator).isShown());
        slider.dismiss();

        click(v, R.id.ivShare);
        // Sharing starts a chooser, and the actual share intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(pd).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/api/products/" + p.getString("_id")));
        click(v, R.id.tvUserName);
        // Tapping the seller's name opens UserProfile with the owner's id in the SellerID extra.
        assertEquals(owner.getString("_id"), started(pd, UserProfile.class).getStringExtra("SellerID"));
        click(v, R.id.tvAddress);
        Maps map = open(Maps.class, started(pd, Maps.class));
        assertTrue(texts(root(map)).contains("Calle Hidalgo 5"));
        click(v, R.id.ivChat);
        assertEquals(pd.getString(R.string.inicia_sesion), toast());

        // related products open their own detail
        GridView related = pd.findViewById(R.id.gvRelatedProduct);
        // The first related product is used both for the cart shortcut and for opening its detail.
        String first = texts(related, R.id.tvName).get(0);
        // The cart button on a related row goes straight to Order with that product's JSON and the
        // "$" currency, so no attribute check applies there.
        click(row(related, first), R.id.btnAddCart);
        Intent order = started(pd, Order.class);
        assertEquals(first, new JSONObject(order.getStringExtra("jsonObjectProductDetail")).getString("name"));
        assertEquals("$", order.getStringExtra("currency"));
        // Tapping a related row opens another ProductDetail for a different id and finishes the
        // current screen.
        row(related, first).performClick();
        JSONObject opened = new JSONObject(started(pd, ProductDetail.class).getStringExtra("sData"));
        assertEquals(first, opened.getString("name"));
        assertNotEquals(p.getString("_id"), opened.getString("_id"));
        assertTrue(pd.isFinishing());

        // chat and call: refused on one's own product, open for another user
        signIn(owner);
        // pd is reassigned because the previous instance is finishing; the rebuilt screen reads
        // the owner's session.
        v = root(pd = open(ProductDetail.class, open));
        click(v, R.id.ivChat);
        // Both chat and call are refused when the viewer owns the product.
        assertEquals(pd.getString(R.string.message_myself_error), toast());
        click(v, R.id.ivPhone);
        assertEquals(pd.getString(R.string.call_myself_error), toast());
        signIn(buyer);
        // CALL_PHONE is granted before rebuilding, so the phone tap can start the tel: intent
        // checked at 162.
        shadowOf(pd.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        v = root(pd = open(ProductDetail.class, open));
        click(v, R.id.ivChat);
        assertEquals(owner.getString("_id"), started(pd, ChatDetail.class).getStringExtra("SellerId"));
        click(v, R.id.ivPhone);
        assertEquals("tel:5511112222", shadowOf(pd).getNextStartedActivity().getDataString());
    }

    /**
     * The product JSON is stripped of owner and location and passed straight in as sData, to check
     * that the detail screen still fills what it can.
     */
    @Test
    public void detailWithoutOwnerLocationOrData() throws Exception {
        JSONObject p = product(user("Anonimo"), "Banco " + System.nanoTime(), HOGAR, "{}", 2);
        p.remove("owner");
        p.remove("location");
        ProductDetail pd = open(ProductDetail.class, new Intent(app(), ProductDetail.class).putExtra("sData", p.toString()));
        assertEquals(p.getString("name"), text(root(pd), R.id.tvProductName));
        click(root(pd), R.id.tvAddress);
        // Without a location, the map is still opened, with an empty sLat extra.
        assertEquals("", started(pd, Maps.class).getStringExtra("sLat"));
        // An intent with no sData at all must still let the activity be created; reaching the end
        // is the check.
        open(ProductDetail.class, new Intent(app(), ProductDetail.class));
    }

    @Test
    public void locationFilterOnHome() throws Exception {
        // The coordinates are stored before main() so Home starts with them as the user's own
        // location.
        SharedPref.putKey(app(), "LATITUDE", "20.6597");
        SharedPref.putKey(app(), "LONGITUDE", "-103.3496");
        MainActivity main = main();
        View home = fragment(main, Home.class).getView();
        GridView products = grid(home, R.id.gvProducts);
        click(row(grid(home, R.id.gvCategoriesList), "Hogar"));
        home.findViewById(R.id.rlCategories).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvCategory)).performItemClick(null, 0, 0);
        // settle lets the pending product load finish before the grid is read.
        settle();
        assertEquals(main.getString(R.string.all), text(home, R.id.tvCategories));
        assertFalse(texts(products, R.id.tvName).isEmpty());

        home.findViewById(R.id.rlLocation).performClick();
        Intent search = started(main, SearchMaps.class);
        SearchMaps sm = open(SearchMaps.class, search);
        click(root(sm), R.id.tvPlace);
        // Fills the chosen place's name, address and coordinates in SearchMaps, then sets a 50
        // radius before confirming.
        form(sm, "name", "Puebla", "address", "Puebla centro", "latitude", "19.05", "longitude", "-98.2");
        type(root(sm), R.id.edtRadius, "50");
        click(root(sm), R.id.btnOK);
        // SearchMaps' result intent is handed back to main as the answer to the search intent it
        // started.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(sm).getResultIntent());
        settle();
        assertEquals("Puebla", text(home, R.id.tvLocation));
        List<String> names = texts(products, R.id.tvName);
        // Only products within the radius of the chosen place remain in the grid.
        assertTrue(names.contains("Zapatos deportivos"));
        assertFalse(names.contains("Camisa de algodón"));
        assertFalse(names.contains("Teléfono inteligente 64 GB"));

        // The my-location button switches back to the stored coordinates, which changes which
        // products are listed.
        click(home, R.id.btnMyLocation);
        assertEquals(main.getString(R.string.my_location), text(home, R.id.tvLocation));
        names = texts(products, R.id.tvName);
        assertTrue(names.contains("Teléfono inteligente 64 GB"));
        assertFalse(names.contains("Zapatos deportivos"));

        // The Puebla result is delivered straight to the fragment again; the back press must then
        // return the label to my_location.
        fragment(main, Home.class).onActivityResult(0, Activity.RESULT_OK, shadowOf(sm).getResultIntent());
        settle();
        main.onBackPressed();
        assertEquals(main.getString(R.string.my_location), text(home, R.id.tvLocation));
    }

    @Test
    public void mapShowsEveryPageOfResults() throws Exception {
        JSONObject u = user("Mapa");
        String tag = "mapa" + System.nanoTime();
        List<String> expected = new ArrayList<>();
        // Twelve matching products, more than the 10 the grid shows at 231, so some results lie
        // beyond the first page.
        for (int i = 1; i <= 12; i++) expected.add(product(u, "Foco " + tag + " " + i, HOGAR, "{}", 2).getString("name"));
        // no stored location: Home hands the map empty coordinates
        MainActivity main = main();
        View home = fragment(main, Home.class).getView();
        click(row(grid(home, R.id.gvCategoriesList), "Hogar"));
        // The first btnSearch click reveals the search field; the second, after typing, submits
        // the tag.
        click(root(main), R.id.btnSearch);
        type(root(main), R.id.edtSearch, tag);
        click(root(main), R.id.btnSearch);
        assertEquals(10, texts(grid(home, R.id.gvProducts), R.id.tvName).size());

        home.findViewById(R.id.btnMapProperty).performClick();
        PropertyMap pm = open(PropertyMap.class, started(main, PropertyMap.class));
        // the stand-in map lists one row per marker
        ViewGroup markers = (ViewGroup) ((ViewGroup) pm.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < markers.getChildCount(); i++) titles.add(((TextView) markers.getChildAt(i)).getText().toString());
        // Product 12 lies beyond the first 10 listed, so opening its marker shows that markers
        // exist for later pages too.
        markers.getChildAt(titles.indexOf("Foco " + tag + " 12")).performClick();
        assertEquals("Foco " + tag + " 12", new JSONObject(started(pm, ProductDetail.class).getStringExtra("sData")).getString("name"));
        // Both lists are sorted the same way, since marker order follows the pages rather than the
        // names.
        Collections.sort(titles);
        Collections.sort(expected);
        assertEquals(expected, titles);
    }

    @Test
    public void mapDrawsResultsThatCameBeforeTheMap() throws Exception {
        String tag = "farol" + System.nanoTime();
        product(user("Tarde"), "Farol " + tag, HOGAR, "{}", 2);
        // The Link ends in "&page=" so the activity can append page numbers; the activity is only
        // created, not started.
        PropertyMap pm = Robolectric.buildActivity(PropertyMap.class, new Intent(app(), PropertyMap.class)
                .putExtra("Link", Constant.searchProduct + "q=" + tag + "&page=").putExtra("Lat", "").putExtra("Lng", "")).create().get();
        // hold the map back until every page is in
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (!String.valueOf(m.getCallback()).contains("SupportMapFragment")) m = ReflectionHelpers.getField(m, "next");
        Runnable mapReady = m.getCallback();
        // Removing that callback keeps the map from becoming ready; settle then lets the product
        // fetch finish, and running the callback afterwards checks that markers are drawn from
        // results that were already loaded.
        m.getTarget().removeCallbacks(mapReady);
        settle();
        mapReady.run();
        ViewGroup markers = (ViewGroup) ((ViewGroup) pm.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
        // Only one product carries this tag, so exactly one marker is expected.
        assertEquals(1, markers.getChildCount());
        assertEquals("Farol " + tag, ((TextView) markers.getChildAt(0)).getText().toString());
    }

    @Test
    public void myProductsDeleteAndOpenUpdate() throws Exception {
        JSONObject u = user("Vendedor");
        String n = " " + System.nanoTime();
        JSONObject chair = product(u, "Silla" + n, HOGAR, "{}", 2), table = product(u, "Mesa" + n, HOGAR, "{}", 2);
        signIn(u);
        // Signing in first makes the profile's MyProduct tab list this user's products.
        MyProfile profile = open(MyProfile.class, null);
        GridView tab = grid(fragment(profile, MyProduct.class).getView(), R.id.gvUserProduct);
        assertEquals(Arrays.asList("Mesa" + n, "Silla" + n), texts(tab, R.id.tvName));
        row(tab, "Mesa" + n).performClick();
        MyProductActivity mine = open(MyProductActivity.class, started(profile, MyProductActivity.class));
        GridView grid = mine.findViewById(R.id.gvMyProduct);
        assertEquals(Arrays.asList("Mesa" + n, "Silla" + n), texts(grid, R.id.tvName));

        row(grid, "Silla" + n).findViewById(R.id.btnDelete).performClick();
        // The confirm dialog is the support-library AlertDialog, so it is cast to that type to
        // reach its positive button.
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(mine.getString(R.string.product_deleted), toast());
        assertEquals(Collections.singletonList("Mesa" + n), texts(grid, R.id.tvName));
        // The server no longer knows the deleted product.
        assertEquals("Producto no encontrado", get("products/" + chair.getString("_id"), "").getString("message"));

        row(grid, "Mesa" + n).performClick();
        Intent update = started(mine, UpdateProduct.class);
        // Tapping a row opens UpdateProduct with that product's JSON as sData.
        assertEquals(table.getString("_id"), new JSONObject(update.getStringExtra("sData")).getString("_id"));

        row(grid, "Mesa" + n).findViewById(R.id.btnDelete).performClick();
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(Collections.emptyList(), texts(grid, R.id.tvName));
        // After the last product is deleted the grid is empty and the tvMessage view is shown.
        assertTrue(shown(root(mine), R.id.tvMessage));
    }

    @Test
    public void updateProductFilledSavedAndListRefreshed() throws Exception {
        JSONObject u = user("Editor");
        String name = "Playera " + System.nanoTime();
        JSONObject p = product(u, name, CAMISAS, "{\"Talla\":\"L\",\"Color\":\"Rojo\"}", 2);
        // The uploaded image's id is kept, to check at 337 that saving replaced it.
        String oldImage = image(u, p).getString("id");
        signIn(u);
        // The server's category list is stored under CATEGORIES before the form opens, which it
        // then reads to fill the category field.
        SharedPref.putKey(app(), "CATEGORIES", get("categories", "").toString());
        MyProductActivity mine = open(MyProductActivity.class, null);
        GridView grid = mine.findViewById(R.id.gvMyProduct);
        row(grid, name).performClick();
        Intent open = started(mine, UpdateProduct.class);
        UpdateProduct up = open(UpdateProduct.class, open);
        View v = root(up);
        // The form loads the photo asynchronously; the field checks wait until its image is drawn.
        waitUntil(() -> ((ImageView) up.findViewById(R.id.llPhoto).findViewById(R.id.ivAdd)).getDrawable() != null);
        // Edit fields hold the bare numbers, without the "$" that the detail screen shows.
        assertEquals(Arrays.asList(name, "300", "Camisas", "Nuevo", "Calle Hidalgo 5", "250"), Arrays.asList(text(v, R.id.edtName),
                text(v, R.id.edtPrice), text(v, R.id.actvCategory), text(v, R.id.actvCondition), text(v, R.id.tvLocation), text(v, R.id.edtPriceDiscount)));

        click(v, R.id.tvFeaturedProduct);
        Intent featured = started(up, Subscription.class);
        assertEquals("featuredProduct", featured.getStringExtra("PackageType"));
        assertEquals(p.getString("_id"), featured.getStringExtra("ProductID"));
        // After the cancelled subscription result, the photo is waited for again before the form
        // is used.
        shadowOf(up).receiveResult(featured, Activity.RESULT_CANCELED, null);
        settle();
        waitUntil(() -> ((ImageView) up.findViewById(R.id.llPhoto).findViewById(R.id.ivAdd)).getDrawable() != null);
        click(v, R.id.actvCondition);
        assertEquals(3, ((AutoCompleteTextView) up.findViewById(R.id.actvCondition)).getAdapter().getCount());
        // Attribute fields are found by the attribute name set as their view tag.
        AutoCompleteTextView size = up.findViewById(R.id.llAttribute).findViewWithTag("Talla");
        assertEquals("L", size.getText().toString());
        assertEquals("Rojo", ((TextView) up.findViewById(R.id.llAttribute).findViewWithTag("Color")).getText().toString());

        type(v, R.id.edtName, name + " nueva");
        size.setText("XL");
        click(v, R.id.btnSave);
        assertEquals(up.getString(R.string.product_updated), toast());
        assertTrue(up.isFinishing());
        // The RESULT_OK result is what makes MyProductActivity reload its list when delivered at
        // 339.
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        JSONObject saved = get("products/" + p.getString("_id"), "");
        assertEquals(name + " nueva", saved.getString("name"));
        JSONObject attributes = saved.getJSONObject("attributes");
        // Exactly two attributes remain: Talla changed to XL and Color kept as Rojo.
        assertEquals(Arrays.asList(2, "XL", "Rojo"), Arrays.asList(attributes.length(), attributes.get("Talla"), attributes.get("Color")));
        JSONArray images = get("products/" + p.getString("_id") + "/images", "").getJSONArray("items");
        assertEquals(1, images.length());
        // A single image with a new id shows that saving uploads the photo again in place of the
        // old one.
        assertNotEquals(oldImage, images.getJSONObject(0).getString("id"));

        shadowOf(mine).receiveResult(open, Activity.RESULT_OK, null);
        settle();
        assertEquals(Collections.singletonList(name + " nueva"), texts(grid, R.id.tvName));
    }

    @Test
    public void updateProductKeepsEachPhotoInItsRow() throws Exception {
        JSONObject u = user("Fotos");
        JSONObject p = product(u, "Lámpara " + System.nanoTime(), HOGAR, "{}", 2);
        image(u, p);
        // The last path segment of the second image's url is its key in the server's uploads
        // store; removing it makes that photo fail to download.
        String gone = image(u, p).getString("url");
        image(u, p);
        // the second photo can no longer be downloaded
        server.Store.uploads.remove(gone.substring(gone.lastIndexOf('/') + 1));
        signIn(u);
        SharedPref.putKey(app(), "CATEGORIES", get("categories", "").toString());
        UpdateProduct up = open(UpdateProduct.class, new Intent().putExtra("sData", p.toString()));
        ViewGroup photos = up.findViewById(R.id.llPhoto);
        // Waits for four rows and a drawable in the last one, so every download has been
        // attempted.
        waitUntil(() -> photos.getChildCount() == 4 && ((ImageView) photos.getChildAt(3).findViewById(R.id.ivAdd)).getDrawable() != null);
        assertTrue(((ImageView) photos.getChildAt(1).findViewById(R.id.ivAdd)).getDrawable() != null);
        // The failed second photo leaves row 2 empty instead of shifting the third photo up into
        // it.
        assertEquals(null, ((ImageView) photos.getChildAt(2).findViewById(R.id.ivAdd)).getDrawable());

        // saving waits until the empty row is removed, and only then replaces the images
        click(root(up), R.id.btnSave);
        // Saving is refused with photo_required while a row has no image, and the server still
        // holds all three images.
        assertEquals(up.getString(R.string.photo_required), toast());
        String images = "products/" + p.getString("_id") + "/images";
        assertEquals(3, get(images, "").getInt("count"));
        // Removing the empty row allows the save, after which the server holds the two remaining
        // photos.
        click(photos.getChildAt(2).findViewById(R.id.btnRemove));
        click(root(up), R.id.btnSave);
        assertEquals(up.getString(R.string.product_updated), toast());
        assertEquals(2, get(images, "").getInt("count"));
    }
}

package com.garvavia.AVC;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavia.AVC.Activity.Cart;
import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.Order;
import com.garvavia.AVC.Activity.OrderCart;
import com.garvavia.AVC.Activity.OrderHistory;
import com.garvavia.AVC.Activity.ProductDetail;
import com.garvavia.AVC.Activity.UserProfile;
import com.garvavia.AVC.Fragment.HistoryAll;
import com.garvavia.AVC.Fragment.HistoryBuy;
import com.garvavia.AVC.Fragment.HistorySell;
import com.garvavia.AVC.Fragment.OtherTabs;
import com.garvavia.AVC.Fragment.Public_Cart;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;
import com.stripe.android.Stripe;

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
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import server.Billing;
import server.Server;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add to cart, the cart tab, buy now, cart checkout with each payment method, and the order history. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    static Context ctx;

    @Before
    public void start() throws Exception {
        Harness.server();
        ctx = RuntimeEnvironment.getApplication();
        Public_Cart c = Public_Cart.getInstance();
        while (c.getSize() > 0) {
            c.deleteElement(c.getProducts(0));
            c.deleteAttrib(0);
        }
    }

    /** A fresh user through the server, with address, phone and PayPal id: its own profile plus its token. */
    static JSONObject user(String name) throws Exception {
        String email = "o" + System.nanoTime() + "@example.com";
        String token = Webservice.Post(Constant.registerLocal, new JSONObject().put("email", email).put("password", "secret1")
                .put("name", name).put("phoneNumber", "5512345678").toString()).optString("token");
        return Webservice.Put(Constant.updateCurrentProfile, new JSONObject().put("name", name).put("paypalId", "pp" + name)
                .put("address", "Calle 5, Centro").put("addressStreet", "Calle 5").put("addressNumExt", "12")
                .put("addressCol", "Centro").put("addressCP", "06000").toString(), token).put("token", token);
    }

    static void signIn(JSONObject u) {
        for (String k : new String[]{"TOKEN", "EMAIL", "NAME"}) SharedPref.putKey(ctx, k, u.optString(k.toLowerCase()));
        SharedPref.putKey(ctx, "TYPE", "LOCAL");
    }

    /** A copy of seeded product 1 (sizes, colours, discount price 299) for the seller, with that stock. */
    static JSONObject product(JSONObject seller, int stock) throws Exception {
        String id = Server.newId();
        synchronized (Store.class) {
            JSONObject p = new JSONObject(Store.products.get("d00000000000000000000001").toString());
            Store.products.put(id, p.put("_id", id).put("ownerId", seller.optString("_id")).put("stockQuantity", stock));
        }
        return Webservice.Get(Constant.baseUrl + "products/" + id, "");
    }

    static JSONObject order(JSONObject buyer, JSONObject p, String quantity) throws Exception {
        return Webservice.Post(Constant.createOrder, new JSONObject().put("sellerId", p.optString("ownerId"))
                .put("paymentMethod", "cod").put("address", "Calle 5").put("phoneNumber", "5512345678").put("note", "")
                .put("products", new JSONArray().put(new JSONObject().put("productId", p.optString("_id")).put("quantity", quantity)))
                .toString(), buyer.optString("token"));
    }

    /** The user's newest purchase as the server lists it. */
    static JSONObject lastBought(JSONObject u) throws Exception {
        return Webservice.Get(Constant.getListOrder + "option=buy&page=1&take=", u.optString("token")).getJSONArray("items").getJSONObject(0);
    }

    static int bought(JSONObject u) throws Exception {
        return Webservice.Get(Constant.getListOrder + "option=buy", u.optString("token")).getInt("count");
    }

    static int stock(JSONObject p) throws Exception {
        return Webservice.Get(Constant.baseUrl + "products/" + p.optString("_id"), "").getInt("stockQuantity");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        Harness.settle();
        return a;
    }

    static ProductDetail detail(JSONObject p) throws Exception {
        return open(ProductDetail.class, new Intent(ctx, ProductDetail.class).putExtra("sData", p.toString()));
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        Harness.settle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String str(int id) {
        return ctx.getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitToast(final int id) throws Exception {
        Harness.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return str(id).equals(toast());
            }
        });
    }

    /** The newest dialog still showing, progress bars left out. */
    static Dialog dialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (!(all.get(i) instanceof CustomProgressBar) && all.get(i).isShowing()) return all.get(i);
        return null;
    }

    static <T> T fragment(android.support.v4.app.FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static MainActivity main() throws Exception {
        return open(MainActivity.class, new Intent(ctx, MainActivity.class));
    }

    /** Selects the cart tab (its view is made again on selection) and returns that view. */
    static View cartTab(MainActivity m) throws Exception {
        ViewPager pager = m.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        Harness.settle();
        return fragment(m, Cart.class).getView();
    }

    static void addToCart(JSONObject p, String attributes, String quantity) {
        Public_Cart.getInstance().setAttribute(new String[]{attributes, quantity});
        Public_Cart.getInstance().setProduct(p.toString());
    }

    /** The buyer's cart holding 2 of the product in size S, checked out from the cart tab. */
    static OrderCart checkout(JSONObject buyer, JSONObject p) throws Exception {
        signIn(buyer);
        addToCart(p, "\nTalla: S", "2");
        MainActivity m = main();
        cartTab(m).findViewById(R.id.cartBtnComprar).performClick();
        return open(OrderCart.class, shadowOf(m).getNextStartedActivity());
    }

    static void card(OrderCart oc, String number) {
        View w = oc.findViewById(R.id.card_input_widgetCart);
        ((EditText) w.findViewWithTag("number")).setText(number);
        ((EditText) w.findViewWithTag("expiry")).setText("12/39");
        ((EditText) w.findViewWithTag("cvc")).setText("123");
    }

    /** Where the server sends a browser that opens the URL. */
    static String follow(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Runs the PayPal dialog's WebView as a browser would: it loads the link and finishes at the redirect. */
    static void payPal(JSONObject order) throws Exception {
        Dialog d = dialog();
        WebView wv = d.findViewById(R.id.wvPaypal);
        assertEquals(order.optString("paymentLink"), shadowOf(wv).getLastLoadedUrl());
        String to = follow(shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, to);
        Harness.settle();
        assertFalse(d.isShowing());
    }

    @Test
    public void addToCartCountsOnTheBadge() throws Exception {
        JSONObject p = product(user("Beto"), 5);
        signIn(user("Ana"));
        TextView badge = main().findViewById(R.id.tvCartBadge);
        assertFalse(badge.isShown());
        ProductDetail d = detail(p);
        click(root(d), R.id.btnAddCart_product);
        assertEquals(str(R.string.select_all_attributes), toast());
        click(root(d), R.id.btnAttribute1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(root(d), R.id.btnAttribute2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(root(d), R.id.btnIncrease);
        click(root(d), R.id.btnAddCart_product);
        assertEquals(str(R.string.added_cart), toast());
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("\nTalla: S\nColor: Azul", Public_Cart.getInstance().getAttributes(0)[0]);
        assertEquals("2", Public_Cart.getInstance().getAttributes(0)[1]);
    }

    @Test
    public void cartTab() throws Exception {
        MainActivity m = main();
        View cart = cartTab(m);
        assertTrue(shown(cart, R.id.lyLogging));
        assertFalse(shown(cart, R.id.lyComprar));
        assertEquals("Inicia sesión para ver tu carrito", text(cart, R.id.textLoging));

        JSONObject seller = user("Eva");
        signIn(user("Fer"));
        m.reloadGroup();
        cart = cartTab(m);
        assertEquals("No hay productos en tu carrito", text(cart, R.id.textLoging));

        JSONObject p = product(seller, 2), q = product(seller, 5);
        addToCart(p, "\nTalla: S", "1");
        addToCart(q, "\nTalla: M", "2");
        cart = cartTab(m);
        assertTrue(shown(cart, R.id.lyComprar));
        LinearLayout rows = cart.findViewById(R.id.scrollCartProduct);
        View row = rows.getChildAt(0), row2 = rows.getChildAt(1);
        assertEquals(2, rows.getChildCount());
        assertEquals(p.optString("name"), text(row, R.id.cartProductName));
        assertEquals("\nTalla: S", text(row, R.id.cartProductColor));
        assertEquals("1", text(row, R.id.tvCartQuantity));
        assertEquals("$299.0", text(row, R.id.cartProductPrice));
        assertEquals("$598.0", text(row2, R.id.cartProductPrice));
        assertEquals("Total: $897.0", text(cart, R.id.cartTotal));

        click(row, R.id.btnCartIncrease);
        click(row, R.id.btnCartIncrease);
        assertEquals(str(R.string.sin_stock), toast());
        click(row2, R.id.btnCartDecrease);
        click(row2, R.id.btnCartDecrease);
        assertEquals("2", text(row, R.id.tvCartQuantity));
        assertEquals("$598.0", text(row, R.id.cartProductPrice));
        assertEquals("1", text(row2, R.id.tvCartQuantity));
        assertEquals("Total: $897.0", text(cart, R.id.cartTotal));

        click(row2, R.id.cartBtnEliminar);
        assertEquals(1, rows.getChildCount());
        assertEquals(1, Public_Cart.getInstance().getSize());
        assertEquals("Total: $598.0", text(cart, R.id.cartTotal));
        assertEquals("1", text(root(m), R.id.tvCartBadge));

        click(cart, R.id.cartBtnComprar);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(OrderCart.class.getName(), i.getComponent().getClassName());
        assertEquals("2", i.getStringExtra("elemento 0"));
        assertEquals("\nTalla: S", i.getStringExtra("attribute0"));
    }

    @Test
    public void buyNowCashThenPaypalUnpaid() throws Exception {
        JSONObject buyer = user("Gil"), p = product(user("Hugo"), 5);
        signIn(buyer);
        ProductDetail d = detail(p);
        click(root(d), R.id.btnIncrease);
        click(root(d), R.id.btnAddCart);
        Intent buyNow = shadowOf(d).getNextStartedActivity();
        Order o = open(Order.class, buyNow);
        View v = root(o);
        assertEquals("Calle 5, Centro", text(v, R.id.edtAddress));
        assertEquals("5512345678", text(v, R.id.edtPhone));
        assertEquals("Precio total: $598", text(v, R.id.tvAmount));
        type(v, R.id.edtAddress, " ");
        click(v, R.id.btnSubmitOrder);
        assertEquals(str(R.string.element_required), ((EditText) v.findViewById(R.id.edtAddress)).getError().toString());
        type(v, R.id.edtAddress, "Calle 9");
        type(v, R.id.edtPhone, "55-12");
        click(v, R.id.btnSubmitOrder);
        assertEquals(str(R.string.invalid_phone_number), ((EditText) v.findViewById(R.id.edtPhone)).getError().toString());
        assertEquals(0, bought(buyer));
        type(v, R.id.edtPhone, "5512345678");
        click(v, R.id.rbCash);
        click(v, R.id.btnSubmitOrder);
        assertEquals(str(R.string.order_sent_successfully), toast());
        assertTrue(o.isFinishing());
        JSONObject sent = lastBought(buyer);
        assertEquals("cod", sent.optString("paymentMethod"));
        assertEquals("Calle 9", sent.optString("address"));
        assertEquals(2, sent.getJSONArray("products").getJSONObject(0).getInt("quantity"));
        assertEquals(598, sent.getInt("totalPrice"));
        assertEquals(3, stock(p));

        o = open(Order.class, buyNow);
        click(root(o), R.id.rbPaypal);
        click(root(o), R.id.btnSubmitOrder);
        JSONObject paypal = lastBought(buyer);
        assertEquals("paypal", paypal.optString("paymentMethod"));
        payPal(paypal);
        assertEquals(str(R.string.canceled_success), toast());
        assertFalse(o.isFinishing());
        assertEquals("cancelled", lastBought(buyer).optString("paymentStatus"));
    }

    @Test
    public void cartCheckoutCash() throws Exception {
        JSONObject buyer = user("Iris"), p = product(user("Juan"), 5);
        OrderCart oc = checkout(buyer, p);
        View v = root(oc);
        assertEquals("Calle 5", text(v, R.id.edtAddressStreetCart));
        assertEquals("12", text(v, R.id.edtAddressNumExtCart));
        assertEquals("Centro", text(v, R.id.edtAddressColCart));
        assertEquals("06000", text(v, R.id.edtAddressCPCart));
        type(v, R.id.edtAddressCPCart, "");
        click(v, R.id.btnSubmitOrderCart);
        assertEquals(str(R.string.element_required), ((EditText) v.findViewById(R.id.edtAddressCPCart)).getError().toString());
        assertEquals(0, bought(buyer));
        type(v, R.id.edtAddressCPCart, "06010");
        click(v, R.id.rbCash);
        click(v, R.id.rbDeliveryMorningCart);
        click(v, R.id.btnSubmitOrderCart);
        assertEquals(str(R.string.order_sent_successfully), toast());
        assertTrue(oc.isFinishing());
        JSONObject sent = lastBought(buyer);
        assertEquals("cod", sent.optString("paymentMethod"));
        assertEquals("Calle 5 #12 Int.  Col. Centro C.P. 06010", sent.optString("address"));
        assertEquals(str(R.string.morningShift), sent.optString("note"));
        JSONObject line = sent.getJSONArray("products").getJSONObject(0);
        assertEquals(2, line.getInt("quantity"));
        assertEquals("\nTalla: S", line.optString("attributes"));
    }

    @Test
    public void cartCheckoutPaypalUnpaid() throws Exception {
        JSONObject buyer = user("Kim");
        OrderCart oc = checkout(buyer, product(user("Luz"), 5));
        click(root(oc), R.id.rbPaypalCart);
        click(root(oc), R.id.btnSubmitOrderCart);
        payPal(lastBought(buyer));
        assertEquals(str(R.string.canceled_success), toast());
        assertFalse(oc.isFinishing());
        assertEquals("cancelled", lastBought(buyer).optString("paymentStatus"));
    }

    @Test
    public void cartCheckoutNewCardRefused() throws Exception {
        JSONObject buyer = user("Mia");
        OrderCart oc = checkout(buyer, product(user("Nico"), 5));
        assertFalse(shown(root(oc), R.id.layoutCardInfoCart));
        click(root(oc), R.id.rbCreditCardCart);
        assertTrue(shown(root(oc), R.id.layoutCardInfoCart));
        card(oc, "4242424242424241");
        click(root(oc), R.id.btnSubmitOrderCart);
        assertEquals(0, bought(buyer));
        card(oc, "4242424242424242");
        click(root(oc), R.id.btnSubmitOrderCart);
        waitToast(R.string.errorCreditcard);
        assertTrue(oc.isFinishing());
        assertEquals("creditcard", lastBought(buyer).optString("paymentMethod"));
        assertEquals("pending", lastBought(buyer).optString("paymentStatus"));
    }

    @Test
    public void cartCheckoutSavedCardRefused() throws Exception {
        JSONObject buyer = user("Olga");
        OrderCart oc = checkout(buyer, product(user("Pepe"), 5));
        click(root(oc), R.id.rbSavedCreditCardCart);
        click(root(oc), R.id.btnSubmitOrderCart);
        waitToast(R.string.invalid_credit_card);
        assertTrue(oc.isFinishing());
        assertEquals("pending", lastBought(buyer).optString("paymentStatus"));
    }

    @Test
    public void cartCheckoutPaidShowsThanks() throws Exception {
        JSONObject buyer = user("Quique");
        OrderCart oc = checkout(buyer, product(user("Rosa"), 5));
        click(root(oc), R.id.rbCreditCardCart);
        card(oc, "4242424242424242");
        Stripe.paid = true;
        Billing.paid = true;
        try {
            click(root(oc), R.id.btnSubmitOrderCart);
            Harness.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    Toast t = ShadowToast.getLatestToast();
                    return t != null && t.getView() != null && t.getView().findViewById(R.id.text) != null;
                }
            });
        } finally {
            Stripe.paid = false;
            Billing.paid = false;
        }
        assertEquals("¡Gracias por tu compra!", text(ShadowToast.getLatestToast().getView(), R.id.text));
        assertEquals("paid", lastBought(buyer).optString("paymentStatus"));
    }

    static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.lvOrder);
    }

    static String row(Fragment f, int index, int id) {
        ListView lv = list(f);
        return text(lv.getAdapter().getView(index, null, lv), id);
    }

    @Test
    public void orderHistoryTabsAndDetail() throws Exception {
        JSONObject buyer = user("Sara"), seller = user("Tito"), p = product(seller, 50);
        for (int i = 0; i < 11; i++) order(buyer, p, "1");
        signIn(buyer);
        MainActivity m = main();
        fragment(m, OtherTabs.class).getView().findViewById(R.id.tvOrderHistory).performClick();
        OrderHistory h = open(OrderHistory.class, shadowOf(m).getNextStartedActivity());
        HistoryAll all = fragment(h, HistoryAll.class);
        assertEquals(10, list(all).getAdapter().getCount());
        assertEquals(10, list(fragment(h, HistoryBuy.class)).getAdapter().getCount());
        assertTrue(shown(fragment(h, HistorySell.class).getView(), R.id.tvMessage));
        assertEquals("Sara", row(all, 0, R.id.tvUserName));
        assertEquals(p.optString("name") + "\n", row(all, 0, R.id.tvProductName));
        assertEquals(str(R.string.status) + "pending", row(all, 0, R.id.tvStatus));
        assertEquals(str(R.string.quantity) + " - $299", row(all, 0, R.id.tvAmount));

        ListView lv = list(all);
        lv.setSelection(9);
        Harness.settle();
        ((android.widget.AbsListView.OnScrollListener) ReflectionHelpers.getField(lv, "mOnScrollListener"))
                .onScrollStateChanged(lv, 0);
        Harness.settle();
        assertEquals(11, lv.getAdapter().getCount());

        lv.getAdapter().getView(0, null, lv).performClick();
        Harness.settle();
        Dialog d = dialog();
        View v = d.getWindow().getDecorView();
        assertEquals(str(R.string.order_detail), text(v, R.id.tvTitle));
        assertEquals("$299", text(v, R.id.tvAmount));
        assertEquals("pending", text(v, R.id.tvStatus));
        assertTrue(text(v, R.id.tvCreatedDate).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals(p.optString("name"), text(v, R.id.tvProductName));
        assertEquals("Cantidad : 1", text(v, R.id.tvQuantity));
        assertEquals(str(R.string.SELLER_INFORMATION), text(v, R.id.tvUserTitle));
        assertFalse(shown(v, R.id.btnChangeStatus));
        assertEquals("Tito", text(v, R.id.tvUserName));
        v.findViewById(R.id.tvUserName).performClick();
        Intent profile = shadowOf(h).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(seller.optString("_id"), profile.getStringExtra("SellerID"));
    }

    @Test
    public void sellerChangesStatusAndTabsRefresh() throws Exception {
        JSONObject buyer = user("Uma"), seller = user("Vito");
        JSONObject sent = order(buyer, product(seller, 5), "3");
        signIn(seller);
        JSONObject me = Webservice.Get(Constant.getCurrentProfile, seller.optString("token"));
        OrderHistory h = open(OrderHistory.class, new Intent(ctx, OrderHistory.class).putExtra("jsonProfile", me.toString()));
        HistoryAll all = fragment(h, HistoryAll.class);
        HistorySell sell = fragment(h, HistorySell.class);
        assertEquals(str(R.string.quantity) + " + $897", row(all, 0, R.id.tvAmount));
        assertEquals(str(R.string.status) + "pending", row(sell, 0, R.id.tvStatus));

        list(all).getAdapter().getView(0, null, list(all)).performClick();
        Harness.settle();
        View v = dialog().getWindow().getDecorView();
        assertEquals(str(R.string.BUYER_INFORMATION), text(v, R.id.tvUserTitle));
        assertEquals("Uma", text(v, R.id.tvUserName));
        assertEquals("Calle 5", text(v, R.id.tvAddress));
        assertEquals("5512345678", text(v, R.id.tvPhone));
        click(v, R.id.btnChangeStatus);
        View s = dialog().getWindow().getDecorView();
        assertTrue(((android.widget.RadioButton) s.findViewById(R.id.rbPending)).isChecked());
        click(s, R.id.rbShipping);
        click(s, R.id.btnSubmit);
        assertEquals(str(R.string.state_order_updated), toast());
        assertEquals("shipping", text(v, R.id.tvStatus));
        assertEquals(str(R.string.status) + "shipping", row(all, 0, R.id.tvStatus));
        assertEquals(str(R.string.status) + "shipping", row(sell, 0, R.id.tvStatus));
        assertEquals("shipping", lastBought(buyer).optString("status"));
        JSONObject note = null;
        synchronized (Store.class) {
            for (JSONObject n : Store.list("notifications"))
                if (n.optString("userId").equals(buyer.optString("_id"))) note = n;
        }
        assertEquals("ORDER_CHANGED_STATUS", note.optString("event"));
        assertEquals(sent.optString("_id"), note.getJSONObject("meta").getJSONObject("order").optString("_id"));
    }

    static void pick(ProductDetail d) throws Exception {
        click(root(d), R.id.btnAttribute1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(root(d), R.id.btnAttribute2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void addToCartRefusalsAndRepeats() throws Exception {
        JSONObject seller = user("Wen"), p = product(seller, 5), last = product(seller, 1);
        ProductDetail d = detail(p);
        pick(d);
        click(root(d), R.id.btnAddCart_product);
        assertEquals(str(R.string.inicia_sesion), toast());
        assertEquals(0, Public_Cart.getInstance().getSize());
        signIn(user("Xavi"));
        click(root(d), R.id.btnAddCart_product);
        click(root(d), R.id.btnAddCart_product);
        assertEquals(1, Public_Cart.getInstance().getSize());
        assertEquals("2", Public_Cart.getInstance().getAttributes(0)[1]);
        d = detail(last);
        pick(d);
        click(root(d), R.id.btnAddCart_product);
        assertEquals(str(R.string.sin_stock), toast());
        assertEquals(1, Public_Cart.getInstance().getSize());
    }

    @Test
    public void buyNowOverStockIsRefused() throws Exception {
        JSONObject buyer = user("Yara"), seller = user("Zoe"), p = product(seller, 3);
        signIn(buyer);
        Order screen = open(Order.class, new Intent(ctx, Order.class).putExtra("jsonObjectProductDetail", p.toString())
                .putExtra("quantity", "4").putExtra("currency", "$"));
        click(root(screen), R.id.btnSubmitOrder);
        assertEquals(str(R.string.order_sent_unsuccessfully), toast());
        assertFalse(screen.isFinishing());
        assertEquals(3, stock(p));
    }
}

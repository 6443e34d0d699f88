/*
 * Covers buying under Robolectric against the Harness server: putting products into the shared
 * Public_Cart from ProductDetail, the cart tab of MainActivity, buying one product at once through
 * Order, checking the cart out through OrderCart, and the OrderHistory tabs with their detail
 * dialog. Sellers, products and orders are made through Webservice, the buyer is signed in, and
 * screens are driven by clicks. Results are checked in the UI and again on the server through
 * lastBought and bought. Payments are steered by the static flags Stripe.paid and Billing.paid,
 * which tests set and then reset in finally. Public_Cart is emptied before each test so each one
 * starts with an empty cart.
 */
package com.garvavia.AVC;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import com.garvavia.AVC.Utils.Webservice;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Billing;
import server.Server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add to cart, the cart tab, buy now, cart checkout with each payment method, and the order history. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Removes product 0 and attribute 0 together until the cart is empty, which keeps the two
     * lists aligned, since a line's product and its attributes share one index.
     */
    @Before
    public void emptyCart() {
        Public_Cart c = Public_Cart.getInstance();
        while (c.getSize() > 0) {
            c.deleteElement(c.getProducts(0));
            c.deleteAttrib(0);
        }
    }

    /** A shirt of the seller (sizes and colours, 250 each) with that stock. */
    static JSONObject shirt(JSONObject seller, int stock) throws Exception {
        // nanoTime makes each name unique, so a test can tell its shirt from others made on the
        // same server.
        return product(seller, "Camisa " + System.nanoTime(), CAMISAS, SIZES_COLOURS, stock);
    }

    /** The user's newest purchase as the server lists it. */
    static JSONObject lastBought(JSONObject u) throws Exception {
        // Tests call this right after an order is made and take the first item of page one as that
        // order.
        return Webservice.Get(Constant.getListOrder + "option=buy&page=1&take=", u.optString("token")).getJSONArray("items").getJSONObject(0);
    }

    static int bought(JSONObject u) throws Exception {
        // The count field covers all purchases, not one page, so 0 shows that validation stopped
        // the order from being sent.
        return Webservice.Get(Constant.getListOrder + "option=buy", u.optString("token")).getInt("count");
    }

    static ProductDetail detail(JSONObject p) throws Exception {
        return open(ProductDetail.class, new Intent(app(), ProductDetail.class).putExtra("sData", p.toString()));
    }

    /** Chooses size S and the colour at that index. */
    static void pick(ProductDetail d, int colour) throws Exception {
        click(root(d), R.id.btnAttribute1);
        // Each attribute button opens a list dialog. Item 0 of the first list is size S, and in
        // the colour list index 1 gives Azul, as addToCartCountsOnTheBadge checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(root(d), R.id.btnAttribute2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(colour);
    }

    static String str(int id) {
        return app().getString(id);
    }

    static void waitToast(int id) throws Exception {
        // The toast can come from a background callback after settle, so this polls until it
        // matches.
        waitUntil(() -> str(id).equals(toast()));
    }

    /** Selects the cart tab (its view is made again on selection) and returns that view. */
    static View cartTab(MainActivity m) throws Exception {
        ViewPager pager = m.findViewById(R.id.viewpager);
        // Going to tab 0 first makes selecting tab 2 a real change, so the cart view is rebuilt
        // and reads Public_Cart afresh.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        settle();
        return fragment(m, Cart.class).getView();
    }

    static void addToCart(JSONObject p, String attributes, String quantity) {
        // The attribute text starts with a newline, the form ProductDetail stores; the pair holds
        // the attributes and the quantity as a string.
        Public_Cart.getInstance().setAttribute(new String[]{attributes, quantity});
        Public_Cart.getInstance().setProduct(p.toString());
    }

    /** The buyer's cart holding 2 of the product in size S, checked out from the cart tab. */
    static OrderCart checkout(JSONObject buyer, JSONObject p) throws Exception {
        signIn(buyer);
        // Two shirts at 250 each make the 500 total that the checkout tests expect.
        addToCart(p, "\nTalla: S", "2");
        MainActivity m = main();
        // performClick is used without settle because started() settles before it reads the
        // launched intent.
        cartTab(m).findViewById(R.id.cartBtnComprar).performClick();
        return open(OrderCart.class, started(m, OrderCart.class));
    }

    static void card(OrderCart oc, String number) {
        // The card widget's fields are found by tag; the expiry and CVC are the same for every
        // card number used.
        View w = oc.findViewById(R.id.card_input_widgetCart);
        ((EditText) w.findViewWithTag("number")).setText(number);
        ((EditText) w.findViewWithTag("expiry")).setText("12/39");
        ((EditText) w.findViewWithTag("cvc")).setText("123");
    }

    /** Runs the PayPal dialog of the order, which the stand-in answers unpaid. */
    static void payPalUnpaid(Activity a, JSONObject order) throws Exception {
        Dialog d = dialog();
        // The link the dialog loaded must be the order's paymentLink; the server then reports the
        // payment as unpaid.
        assertEquals(order.optString("paymentLink"), payPal(d));
        assertFalse(d.isShowing());
        assertEquals(str(R.string.canceled_success), toast());
        // An unpaid PayPal order closes the dialog with the cancelled toast but keeps the screen
        // open for another try.
        assertFalse(a.isFinishing());
    }

    @Test
    public void addToCartCountsOnTheBadge() throws Exception {
        JSONObject p = shirt(user("Beto"), 5);
        signIn(user("Ana"));
        TextView badge = main().findViewById(R.id.tvCartBadge);
        // With an empty cart the badge is hidden.
        assertFalse(badge.isShown());
        ProductDetail d = detail(p);
        click(root(d), R.id.btnAddCart_product);
        // Adding before size and colour are chosen is refused.
        assertEquals(str(R.string.select_all_attributes), toast());
        pick(d, 1);
        click(root(d), R.id.btnIncrease);
        click(root(d), R.id.btnAddCart_product);
        assertEquals(str(R.string.added_cart), toast());
        // The badge counts cart lines, not units: one line of two units shows 1.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("\nTalla: S\nColor: Azul", Public_Cart.getInstance().getAttributes(0)[0]);
        assertEquals("2", Public_Cart.getInstance().getAttributes(0)[1]);
    }

    @Test
    public void cartTab() throws Exception {
        MainActivity m = main();
        View cart = cartTab(m);
        // Signed out, the tab shows the sign-in prompt and hides the buy bar.
        assertTrue(shown(cart, R.id.lyLogging));
        assertFalse(shown(cart, R.id.lyComprar));
        assertEquals("Inicia sesión para ver tu carrito", text(cart, R.id.textLoging));

        JSONObject seller = user("Eva");
        signIn(user("Fer"));
        m.reloadGroup();
        cart = cartTab(m);
        assertEquals("No hay productos en tu carrito", text(cart, R.id.textLoging));

        JSONObject p = shirt(seller, 2);
        addToCart(p, "\nTalla: S", "1");
        // Two lines of the same shirt with stock 2: S×1 at 250 and M×2 at 500, for a total of 750.
        addToCart(p, "\nTalla: M", "2");
        cart = cartTab(m);
        assertTrue(shown(cart, R.id.lyComprar));
        LinearLayout rows = cart.findViewById(R.id.scrollCartProduct);
        View row = rows.getChildAt(0), row2 = rows.getChildAt(1);
        assertEquals(2, rows.getChildCount());
        assertEquals(p.optString("name"), text(row, R.id.cartProductName));
        assertEquals("\nTalla: S", text(row, R.id.cartProductColor));
        assertEquals("1", text(row, R.id.tvCartQuantity));
        assertEquals("$250.0", text(row, R.id.cartProductPrice));
        assertEquals("$500.0", text(row2, R.id.cartProductPrice));
        assertEquals("Total: $750.0", text(cart, R.id.cartTotal));

        click(row, R.id.btnCartIncrease);
        click(row, R.id.btnCartIncrease);
        // The first tap takes row one from 1 to 2. The second tap would pass stock 2, so it brings
        // the out-of-stock toast.
        assertEquals(str(R.string.sin_stock), toast());
        click(row2, R.id.btnCartDecrease);
        click(row2, R.id.btnCartDecrease);
        // The second row drops from 2 to 1 and stays at 1 on the next tap, so it does not go below
        // one here. The total stays 500 + 250 = 750.
        assertEquals("2", text(row, R.id.tvCartQuantity));
        assertEquals("$500.0", text(row, R.id.cartProductPrice));
        assertEquals("1", text(row2, R.id.tvCartQuantity));
        assertEquals("Total: $750.0", text(cart, R.id.cartTotal));

        click(row2, R.id.cartBtnEliminar);
        assertEquals(1, rows.getChildCount());
        // Removing the second row leaves the first row's view in place rather than redrawing the
        // list, and the total falls to 500.
        assertSame(row, rows.getChildAt(0));
        assertEquals(1, Public_Cart.getInstance().getSize());
        assertEquals("Total: $500.0", text(cart, R.id.cartTotal));
        assertEquals("1", text(root(m), R.id.tvCartBadge));

        click(cart, R.id.cartBtnComprar);
        Intent i = started(m, OrderCart.class);
        // OrderCart receives each line by index, with the quantity under elemento 0 and the
        // attributes under attribute0.
        assertEquals("2", i.getStringExtra("elemento 0"));
        assertEquals("\nTalla: S", i.getStringExtra("attribute0"));
    }

    @Test
    public void stockOfOneOrUnlimitedGoesToTheCart() throws Exception {
        signIn(user("Ivan"));
        // Stock 1 and stock -1 both allow adding; the second shirt, the one with -1, lands in row
        // 1.
        for (int stock : new int[]{1, -1}) {
            ProductDetail d = detail(shirt(user("Jose"), stock));
            pick(d, 0);
            click(root(d), R.id.btnAddCart_product);
            assertEquals(str(R.string.added_cart), toast());
        }
        View row = ((LinearLayout) cartTab(main()).findViewById(R.id.scrollCartProduct)).getChildAt(1);
        click(row, R.id.btnCartIncrease);
        // The -1 line goes from 1 to 2, so -1 sets no upper limit.
        assertEquals("2", text(row, R.id.tvCartQuantity));
    }

    @Test
    public void buyNowCashThenPaypalUnpaid() throws Exception {
        JSONObject buyer = customer("Gil"), p = shirt(user("Hugo"), 5);
        signIn(buyer);
        ProductDetail d = detail(p);
        click(root(d), R.id.btnIncrease);
        click(root(d), R.id.btnAddCart);
        Intent buyNow = started(d, Order.class);
        Order o = open(Order.class, buyNow);
        View v = root(o);
        // The address and phone are filled from the customer's profile, and the total is 2 × 250 =
        // 500.
        assertEquals("Calle 5, Centro", text(v, R.id.edtAddress));
        assertEquals("5512345678", text(v, R.id.edtPhone));
        assertEquals("Precio total: $500", text(v, R.id.tvAmount));
        type(v, R.id.edtAddress, " ");
        click(v, R.id.btnSubmitOrder);
        // An address of a single space counts as empty.
        assertEquals(str(R.string.element_required), ((EditText) v.findViewById(R.id.edtAddress)).getError().toString());
        type(v, R.id.edtAddress, "Calle 9");
        type(v, R.id.edtPhone, "55-12");
        click(v, R.id.btnSubmitOrder);
        assertEquals(str(R.string.invalid_phone_number), ((EditText) v.findViewById(R.id.edtPhone)).getError().toString());
        // Neither failed check sent an order.
        assertEquals(0, bought(buyer));
        type(v, R.id.edtPhone, "5512345678");
        click(v, R.id.rbCash);
        click(v, R.id.btnSubmitOrder);
        assertEquals(str(R.string.order_sent_successfully), toast());
        // A cash order succeeds at once and the screen finishes.
        assertTrue(o.isFinishing());
        JSONObject sent = lastBought(buyer);
        assertEquals("cod", sent.optString("paymentMethod"));
        assertEquals("Calle 9", sent.optString("address"));
        assertEquals(2, sent.getJSONArray("products").getJSONObject(0).getInt("quantity"));

        // The same intent reopens the screen for a second attempt, this time with PayPal.
        o = open(Order.class, buyNow);
        click(root(o), R.id.rbPaypal);
        click(root(o), R.id.btnSubmitOrder);
        JSONObject paypal = lastBought(buyer);
        assertEquals("paypal", paypal.optString("paymentMethod"));
        payPalUnpaid(o, paypal);
    }

    @Test
    public void cartCheckoutCash() throws Exception {
        JSONObject buyer = customer("Iris");
        OrderCart oc = checkout(buyer, shirt(user("Juan"), 5));
        View v = root(oc);
        // The cart screen fills the street, number, neighbourhood and postal code from the profile
        // as separate fields.
        assertEquals("Calle 5", text(v, R.id.edtAddressStreetCart));
        assertEquals("12", text(v, R.id.edtAddressNumExtCart));
        assertEquals("Centro", text(v, R.id.edtAddressColCart));
        assertEquals("06000", text(v, R.id.edtAddressCPCart));
        assertEquals("Precio: MXN 250", text(v, R.id.tvPriceCart));
        assertEquals("Precio total: MXN 500", text(v, R.id.tvAmountCart));
        type(v, R.id.edtAddressCPCart, "");
        click(v, R.id.btnSubmitOrderCart);
        assertEquals(str(R.string.element_required), ((EditText) v.findViewById(R.id.edtAddressCPCart)).getError().toString());
        // An empty postal code stops the order before it is sent.
        assertEquals(0, bought(buyer));
        type(v, R.id.edtAddressCPCart, "06010");
        click(v, R.id.rbCash);
        click(v, R.id.rbDeliveryMorningCart);
        click(v, R.id.btnSubmitOrderCart);
        assertEquals(str(R.string.order_sent_successfully), toast());
        assertTrue(oc.isFinishing());
        JSONObject sent = lastBought(buyer);
        assertEquals("cod", sent.optString("paymentMethod"));
        // The address is joined from its parts; the interior number is empty, which leaves the
        // double space.
        assertEquals("Calle 5 #12 Int.  Col. Centro C.P. 06010", sent.optString("address"));
        // The morning delivery choice is sent as the note.
        assertEquals(str(R.string.morningShift), sent.optString("note"));
        JSONObject line = sent.getJSONArray("products").getJSONObject(0);
        assertEquals(2, line.getInt("quantity"));
        assertEquals("\nTalla: S", line.optString("attributes"));
    }

    @Test
    public void cartCheckoutPaypalUnpaid() throws Exception {
        JSONObject buyer = customer("Kim");
        OrderCart oc = checkout(buyer, shirt(user("Luz"), 5));
        click(root(oc), R.id.rbPaypalCart);
        click(root(oc), R.id.btnSubmitOrderCart);
        payPalUnpaid(oc, lastBought(buyer));
    }

    @Test
    public void cartCheckoutNewCardRefused() throws Exception {
        JSONObject buyer = customer("Mia");
        OrderCart oc = checkout(buyer, shirt(user("Nico"), 5));
        assertFalse(shown(root(oc), R.id.layoutCardInfoCart));
        click(root(oc), R.id.rbCreditCardCart);
        assertTrue(shown(root(oc), R.id.layoutCardInfoCart));
        card(oc, "4242424242424241");
        click(root(oc), R.id.btnSubmitOrderCart);
        // The first number is refused before anything is sent.
        assertEquals(0, bought(buyer));
        card(oc, "4242424242424242");
        click(root(oc), R.id.btnSubmitOrderCart);
        // With the second number, the order is made as creditcard, but while Stripe.paid is false
        // the charge fails and the screen stays open.
        waitToast(R.string.errorCreditcard);
        assertFalse(oc.isFinishing());
        assertEquals("creditcard", lastBought(buyer).optString("paymentMethod"));
        // Stripe.paid is static, so finally resets it for later tests; with it set, submitting
        // again finishes the screen.
        Stripe.paid = true;
        try {
            click(root(oc), R.id.btnSubmitOrderCart);
            waitUntil(oc::isFinishing);
        } finally {
            Stripe.paid = false;
        }
    }

    @Test
    public void cartCheckoutSavedCardRefused() throws Exception {
        OrderCart oc = checkout(customer("Olga"), shirt(user("Pepe"), 5));
        click(root(oc), R.id.rbSavedCreditCardCart);
        click(root(oc), R.id.btnSubmitOrderCart);
        // A refused saved card shows the invalid-card toast, yet the screen still closes.
        waitToast(R.string.invalid_credit_card);
        assertTrue(oc.isFinishing());
    }

    @Test
    public void cartCheckoutPaidShowsThanks() throws Exception {
        OrderCart oc = checkout(customer("Quique"), shirt(user("Rosa"), 5));
        click(root(oc), R.id.rbCreditCardCart);
        card(oc, "4242424242424242");
        Stripe.paid = true;
        // With both flags set, the purchase ends in a toast with a custom view, which the wait
        // looks for through R.id.text.
        Billing.paid = true;
        try {
            click(root(oc), R.id.btnSubmitOrderCart);
            waitUntil(() -> {
                Toast t = ShadowToast.getLatestToast();
                return t != null && t.getView() != null && t.getView().findViewById(R.id.text) != null;
            });
        } finally {
            Stripe.paid = false;
            Billing.paid = false;
        }
        assertEquals("¡Gracias por tu compra!", text(ShadowToast.getLatestToast().getView(), R.id.text));
    }

    static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.lvOrder);
    }

    /** The text of that view in the tab's first row. */
    static String first(Fragment f, int id) {
        return text(row(list(f), 0), id);
    }

    @Test
    public void orderHistoryTabsAndDetail() throws Exception {
        JSONObject buyer = user("Sara"), seller = user("Tito"), p = shirt(seller, 50);
        // Eleven single-shirt orders, one more than a page holds.
        for (int i = 0; i < 11; i++) order(buyer, p, "1");
        signIn(buyer);
        MainActivity m = main();
        fragment(m, OtherTabs.class).getView().findViewById(R.id.tvOrderHistory).performClick();
        OrderHistory h = open(OrderHistory.class, started(m, OrderHistory.class));
        HistoryAll all = fragment(h, HistoryAll.class);
        // The All and Buy tabs show the first page of ten; Sell shows its empty message because
        // this user sells nothing.
        assertEquals(10, list(all).getAdapter().getCount());
        assertEquals(10, list(fragment(h, HistoryBuy.class)).getAdapter().getCount());
        assertTrue(shown(fragment(h, HistorySell.class).getView(), R.id.tvMessage));
        assertEquals("Sara", first(all, R.id.tvUserName));
        assertEquals(p.optString("name") + "\n", first(all, R.id.tvProductName));
        assertEquals(str(R.string.status) + "pending", first(all, R.id.tvStatus));
        // A purchase amount carries a minus sign and a sale carries a plus, as the seller test
        // shows.
        assertEquals(str(R.string.quantity) + " - $250", first(all, R.id.tvAmount));

        ListView lv = list(all);
        scrollToEnd(lv);
        // Scrolling to the end loads the eleventh order.
        assertEquals(11, lv.getAdapter().getCount());

        click(row(lv, 0));
        View v = dialog().getWindow().getDecorView();
        assertEquals(str(R.string.order_detail), text(v, R.id.tvTitle));
        assertEquals("$250", text(v, R.id.tvAmount));
        assertEquals("pending", text(v, R.id.tvStatus));
        // The created date shows as MM/dd/yyyy HH:mm.
        assertTrue(text(v, R.id.tvCreatedDate).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals(p.optString("name"), text(v, R.id.tvProductName));
        assertEquals("Cantidad : 1", text(v, R.id.tvQuantity));
        assertEquals(str(R.string.SELLER_INFORMATION), text(v, R.id.tvUserTitle));
        // The buyer sees the seller and no change-status button.
        assertFalse(shown(v, R.id.btnChangeStatus));
        assertEquals("Tito", text(v, R.id.tvUserName));
        v.findViewById(R.id.tvUserName).performClick();
        assertEquals(seller.optString("_id"), started(h, UserProfile.class).getStringExtra("SellerID"));
    }

    @Test
    public void sellerChangesStatusAndTabsRefresh() throws Exception {
        JSONObject buyer = user("Uma"), seller = user("Vito");
        order(buyer, shirt(seller, 5), "3");
        signIn(seller);
        // The profile JSON stored by signIn is passed as the jsonProfile extra.
        OrderHistory h = open(OrderHistory.class, new Intent(app(), OrderHistory.class).putExtra("jsonProfile", pref("JSON_PROFILE")));
        HistoryAll all = fragment(h, HistoryAll.class);
        HistorySell sell = fragment(h, HistorySell.class);
        // Three shirts at 250 each show to the seller as + $750.
        assertEquals(str(R.string.quantity) + " + $750", first(all, R.id.tvAmount));
        assertEquals(str(R.string.status) + "pending", first(sell, R.id.tvStatus));

        click(row(list(all), 0));
        View v = dialog().getWindow().getDecorView();
        assertEquals(str(R.string.BUYER_INFORMATION), text(v, R.id.tvUserTitle));
        assertEquals("Uma", text(v, R.id.tvUserName));
        assertEquals("Calle 5", text(v, R.id.tvAddress));
        assertEquals("5512345678", text(v, R.id.tvPhone));
        click(v, R.id.btnChangeStatus);
        View s = dialog().getWindow().getDecorView();
        // The status dialog starts on the order's current status.
        assertTrue(((RadioButton) s.findViewById(R.id.rbPending)).isChecked());
        click(s, R.id.rbShipping);
        click(s, R.id.btnSubmit);
        assertEquals(str(R.string.state_order_updated), toast());
        // After the update, the dialog, the first row of both tabs and the buyer's order on the
        // server all read shipping.
        assertEquals("shipping", text(v, R.id.tvStatus));
        assertEquals(str(R.string.status) + "shipping", first(all, R.id.tvStatus));
        assertEquals(str(R.string.status) + "shipping", first(sell, R.id.tvStatus));
        assertEquals("shipping", lastBought(buyer).optString("status"));
    }

    @Test
    public void orderDetailTimeInDaylightSaving() throws Exception {
        JSONObject buyer = user("Ada"), o = order(buyer, shirt(user("Blas"), 5), "1");
        TimeZone old = TimeZone.getDefault(), tz = summerZone();
        // The zone is set before the screen opens, so its dates are formatted in that zone;
        // finally restores the default for later tests.
        TimeZone.setDefault(tz);
        try {
            signIn(buyer);
            OrderHistory h = open(OrderHistory.class, new Intent(app(), OrderHistory.class).putExtra("jsonProfile", pref("JSON_PROFILE")));
            click(row(list(fragment(h, HistoryAll.class)), 0));
            // The expected text formats createdAt the same way in the same zone, with the US
            // locale so the digits and layout are fixed.
            SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
            f.setTimeZone(tz);
            assertEquals(f.format(new Date(Server.millis(o.getString("createdAt")))), text(dialog().getWindow().getDecorView(), R.id.tvCreatedDate));
        } finally {
            TimeZone.setDefault(old);
        }
    }

    @Test
    public void addToCartRefusalsAndRepeats() throws Exception {
        JSONObject seller = user("Wen"), p = shirt(seller, 5), last = shirt(seller, 0);
        ProductDetail d = detail(p);
        pick(d, 0);
        click(root(d), R.id.btnAddCart_product);
        // Signed out, adding is refused and the cart stays empty.
        assertEquals(str(R.string.inicia_sesion), toast());
        assertEquals(0, Public_Cart.getInstance().getSize());
        signIn(user("Xavi"));
        // The screen was already open, and these taps add, so the sign-in is read at click time.
        // Adding the same choice twice merges into one line of 2.
        click(root(d), R.id.btnAddCart_product);
        click(root(d), R.id.btnAddCart_product);
        assertEquals(1, Public_Cart.getInstance().getSize());
        assertEquals("2", Public_Cart.getInstance().getAttributes(0)[1]);
        d = detail(last);
        pick(d, 0);
        click(root(d), R.id.btnAddCart_product);
        // A shirt with stock 0 is refused, and the cart keeps its one line.
        assertEquals(str(R.string.sin_stock), toast());
        assertEquals(1, Public_Cart.getInstance().getSize());
    }

    @Test
    public void buyNowOverStockIsRefused() throws Exception {
        JSONObject p = shirt(user("Zoe"), 3);
        signIn(customer("Yara"));
        // Order is opened directly with the product, quantity and currency extras, asking for 4 of
        // a stock of 3.
        Order screen = open(Order.class, new Intent(app(), Order.class).putExtra("jsonObjectProductDetail", p.toString())
                .putExtra("quantity", "4").putExtra("currency", "$"));
        click(root(screen), R.id.btnSubmitOrder);
        // The order fails with the unsuccessful toast and the screen stays open.
        assertEquals(str(R.string.order_sent_unsuccessfully), toast());
        assertFalse(screen.isFinishing());
    }
}

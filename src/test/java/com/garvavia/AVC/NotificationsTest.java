package com.garvavia.AVC;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.UserProfile;
import com.garvavia.AVC.Fragment.Notification;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Server;
import server.Store;

import static com.garvavia.AVC.ChatTest.register;
import static com.garvavia.AVC.ChatTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications tab: sign-in prompt, the four kinds of rows, their targets, marking read and status change. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** A fresh seller, a fresh buyer and an order of the seller's (then deleted) product: {seller, buyer, {orderId}}. */
    static String[][] order() throws Exception {
        String[] s = register("Sara"), b = register("Beto");
        String p = Webservice.Post(Constant.createProduct, new JSONObject().put("name", "Lampara").put("categoryId", "c00000000000000000000001")
                .put("price", "20").put("stockQuantity", "5").put("discountPrice", "1").toString(), s[0]).getString("_id");
        String o = Webservice.Post(Constant.createOrder, new JSONObject().put("sellerId", s[1]).put("paymentMethod", "cod")
                .put("products", new JSONArray().put(new JSONObject().put("productId", p).put("quantity", 2)))
                .put("address", "Calle 1").put("phoneNumber", "555").put("note", "").toString(), b[0]).getString("_id");
        Webservice.Delete(Constant.deleteProduct.replace("productId", p), s[0]);
        return new String[][]{s, b, {o}};
    }

    static void notice(String userId, String event, JSONObject meta) {
        synchronized (Store.class) {
            Store.list("notifications").add(Server.obj("_id", Server.newId(), "userId", userId, "event", event, "text", "Aviso",
                    "meta", meta, "isRead", false, "createdAt", Server.now(), "updatedAt", Server.now()));
        }
    }

    /** The view of MainActivity's tab of that fragment class, once its requests are back. */
    static View tab(MainActivity a, Class<?> type) throws Exception {
        Harness.settle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        return null;
    }

    static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    static Dialog click(View v) throws Exception {
        v.performClick();
        Harness.settle();
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationsOpenTheirTargetsAndAreMarkedRead() throws Exception {
        Harness.server();
        MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView msg = tab(out, Notification.class).findViewById(R.id.tvMessage);
        assertEquals(out.getString(R.string.inicia_sesion), msg.getText().toString());
        assertTrue(msg.isShown());

        String[][] o = order();
        String[] s = o[0], b = o[1];
        Webservice.Put(Constant.updateOrderStatus.replace("orderId", o[2][0]), "{\"status\":\"shipping\"}", s[0]);
        Webservice.Post(Constant.createReview, "{\"userId\":\"" + s[1] + "\",\"rating\":4,\"comment\":\"Bien\"}", b[0]);
        notice(s[1], "PROMO", Server.obj("body", "<p>Hola</p>"));
        signIn(s);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = tab(a, Notification.class).findViewById(R.id.lvData);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Admin", ((TextView) row(lv, 0).findViewById(R.id.tvSellerName)).getText().toString());
        assertEquals(a.getString(R.string.new_review), ((TextView) row(lv, 1).findViewById(R.id.tvEvent)).getText().toString());
        assertEquals(a.getString(R.string.new_order), ((TextView) row(lv, 2).findViewById(R.id.tvEvent)).getText().toString());

        Dialog d = click(row(lv, 2));
        assertEquals(a.getString(R.string.BUYER_INFORMATION), text(d, R.id.tvUserTitle));
        assertEquals("Beto", text(d, R.id.tvUserName));
        d.findViewById(R.id.tvUserName).performClick();
        assertEquals(b[1], shadowOf(a).getNextStartedActivity().getStringExtra("SellerID"));
        Dialog st = click(d.findViewById(R.id.btnChangeStatus));
        st.findViewById(R.id.rbFinished).performClick();
        click(st.findViewById(R.id.btnSubmit));
        assertEquals(a.getString(R.string.state_order_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("finished", Webservice.Get(Constant.getOrderDetail + o[2][0], b[0]).getString("status"));

        click(row(lv, 1));
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(b[1], profile.getStringExtra("SellerID"));

        WebView wv = click(row(lv, 0)).findViewById(R.id.wvData);
        assertEquals("<p>Hola</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        JSONArray items = Webservice.Get(Constant.getListNotification + "page=1&take=", s[0]).getJSONArray("items");
        for (int i = 0; i < 3; i++) assertTrue(items.getJSONObject(i).getBoolean("isRead"));

        signIn(b);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        lv = tab(a, Notification.class).findViewById(R.id.lvData);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Sara", ((TextView) row(lv, 0).findViewById(R.id.tvSellerName)).getText().toString());
        d = click(row(lv, 0));
        assertEquals(a.getString(R.string.SELLER_INFORMATION), text(d, R.id.tvUserTitle));
        assertEquals("Sara", text(d, R.id.tvUserName));
        assertEquals(View.GONE, d.findViewById(R.id.btnChangeStatus).getVisibility());
        assertEquals("finished", text(d, R.id.tvStatus));
        d.findViewById(R.id.tvUserName).performClick();
        assertEquals(s[1], shadowOf(a).getNextStartedActivity().getStringExtra("SellerID"));
    }

    @Test
    public void notificationsLoadTenAPage() throws Exception {
        String[] me = register("Paco");
        for (int i = 0; i < 12; i++) notice(me[1], "PROMO", Server.obj("body", "n" + i));
        signIn(me);
        ListView lv = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), Notification.class).findViewById(R.id.lvData);
        assertEquals(10, lv.getAdapter().getCount());
        ChatTest.scrollToEnd(lv);
        assertEquals(12, lv.getAdapter().getCount());
    }

    @Test
    public void sellerOpeningAStatusChangeSeesAndOpensTheBuyer() throws Exception {
        String[][] o = order();
        notice(o[0][1], "ORDER_CHANGED_STATUS", Server.obj("seller", Server.obj("_id", o[0][1], "name", "Sara", "avatarUrl", ""),
                "order", Server.obj("_id", o[2][0])));
        signIn(o[0]);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = click(row((ListView) tab(a, Notification.class).findViewById(R.id.lvData), 0));
        assertEquals(a.getString(R.string.BUYER_INFORMATION), text(d, R.id.tvUserTitle));
        assertEquals("Beto", text(d, R.id.tvUserName));
        assertTrue(d.findViewById(R.id.btnChangeStatus).isShown());
        d.findViewById(R.id.tvUserName).performClick();
        assertEquals(o[1][1], shadowOf(a).getNextStartedActivity().getStringExtra("SellerID"));
    }
}

/*
 * Checks the notifications tab of MainActivity against the Harness server: the sign-in prompt when
 * signed out, paging, and what each kind of row shows and opens. Notifications come either from
 * real actions sent through Webservice (an order, a status change, a review) or from notice(),
 * which writes rows straight into the server's store. Tapping an order row opens a dialog from
 * which a seller can change the status. The server's own list then confirms that tapped rows were
 * marked read.
 */
package com.garvavia.AVC;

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
import org.robolectric.RobolectricTestRunner;

import server.Server;
import server.Store;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications tab: sign-in prompt, the four kinds of rows, their targets, marking read and status change. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** A fresh seller Sara, a fresh buyer Beto and his order of her product: {seller, buyer, order}. */
    static JSONObject[] sale() throws Exception {
        // The order is for 2 of a product with stock 5, so it goes through.
        JSONObject s = user("Sara"), b = user("Beto");
        return new JSONObject[]{s, b, order(b, product(s, "Bocina", HOGAR, "{}", 5), "2")};
    }

    static void notice(String userId, String event, JSONObject meta) {
        // Writes straight into the server's notifications list and skips any endpoint; the
        // Store.class lock is held while adding because the server serves requests on other
        // threads.
        synchronized (Store.class) {
            Store.list("notifications").add(Server.obj("_id", Server.newId(), "userId", userId, "event", event, "text", "Aviso",
                    "meta", meta, "isRead", false, "createdAt", Server.now(), "updatedAt", Server.now()));
        }
    }

    static ListView list(MainActivity a) {
        // fragment() returns null when no Notification fragment is attached, and this line then
        // throws.
        return fragment(a, Notification.class).getView().findViewById(R.id.lvData);
    }

    /** Taps the row and returns the dialog it opens. */
    static View tap(ListView lv, int i) throws Exception {
        click(row(lv, i));
        // click settles first, so the dialog already holds its data; dialog() skips progress bars.
        return dialog().getWindow().getDecorView();
    }

    @Test
    public void notificationsOpenTheirTargetsAndAreMarkedRead() throws Exception {
        MainActivity out = main();
        TextView msg = fragment(out, Notification.class).getView().findViewById(R.id.tvMessage);
        // Signed out, the tab shows the sign-in prompt in place of a list.
        assertEquals(out.getString(R.string.inicia_sesion), msg.getText().toString());
        assertTrue(msg.isShown());

        JSONObject[] o = sale();
        JSONObject s = o[0], b = o[1];
        String orderId = o[2].getString("_id");
        Webservice.Put(Constant.updateOrderStatus.replace("orderId", orderId), "{\"status\":\"shipping\"}", s.getString("token"));
        Webservice.Post(Constant.createReview, "{\"userId\":\"" + s.getString("_id") + "\",\"rating\":4,\"comment\":\"Bien\"}", b.getString("token"));
        // The seller now has three notices: the new order, the review and this promo. The status
        // change went to the buyer.
        notice(s.getString("_id"), "PROMO", Server.obj("body", "<p>Hola</p>"));
        signIn(s);
        MainActivity a = main();
        ListView lv = list(a);
        assertEquals(3, lv.getAdapter().getCount());
        // Rows run newest first: the promo, whose sender shows as Admin, then the review, then the
        // order.
        assertEquals("Admin", text(row(lv, 0), R.id.tvSellerName));
        assertEquals(a.getString(R.string.new_review), text(row(lv, 1), R.id.tvEvent));
        assertEquals(a.getString(R.string.new_order), text(row(lv, 2), R.id.tvEvent));
        assertEquals("Beto te calificó con 4/5", text(row(lv, 1), R.id.tvContent));
        assertEquals("Beto hizo un pedido nuevo", text(row(lv, 2), R.id.tvContent));

        View d = tap(lv, 2);
        assertEquals(a.getString(R.string.BUYER_INFORMATION), text(d, R.id.tvUserTitle));
        assertEquals("Beto", text(d, R.id.tvUserName));
        d.findViewById(R.id.tvUserName).performClick();
        assertEquals(b.getString("_id"), started(a, UserProfile.class).getStringExtra("SellerID"));
        // The order dialog lets the seller change the status; the new value is checked through the
        // buyer's view of the order.
        click(d, R.id.btnChangeStatus);
        View st = dialog().getWindow().getDecorView();
        st.findViewById(R.id.rbFinished).performClick();
        click(st, R.id.btnSubmit);
        assertEquals(a.getString(R.string.state_order_updated), toast());
        assertEquals("finished", Webservice.Get(Constant.getOrderDetail + orderId, b.getString("token")).getString("status"));

        // A review row opens the reviewer's profile straight away, with no dialog.
        click(row(lv, 1));
        assertEquals(b.getString("_id"), started(a, UserProfile.class).getStringExtra("SellerID"));

        WebView wv = tap(lv, 0).findViewById(R.id.wvData);
        assertEquals("<p>Hola</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        JSONArray items = Webservice.Get(Constant.getListNotification + "page=1&take=", s.getString("token")).getJSONArray("items");
        // After each of the three rows was tapped, the server lists all three as read.
        for (int i = 0; i < 3; i++) assertTrue(items.getJSONObject(i).getBoolean("isRead"));

        signIn(b);
        a = main();
        lv = list(a);
        // The buyer holds the two status changes, shipping and then finished, and sees the newest
        // first, sent by the seller.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Sara", text(row(lv, 0), R.id.tvSellerName));
        assertEquals("Tu pedido ahora está finished", text(row(lv, 0), R.id.tvContent));
        d = tap(lv, 0);
        assertEquals(a.getString(R.string.SELLER_INFORMATION), text(d, R.id.tvUserTitle));
        assertEquals("Sara", text(d, R.id.tvUserName));
        // To the buyer, the dialog shows the seller and the status but no change button.
        assertEquals(View.GONE, d.findViewById(R.id.btnChangeStatus).getVisibility());
        assertEquals("finished", text(d, R.id.tvStatus));
        d.findViewById(R.id.tvUserName).performClick();
        assertEquals(s.getString("_id"), started(a, UserProfile.class).getStringExtra("SellerID"));
    }

    @Test
    public void notificationsLoadTenAPage() throws Exception {
        JSONObject me = user("Paco");
        for (int i = 0; i < 12; i++) notice(me.getString("_id"), "PROMO", Server.obj("body", "n" + i));
        signIn(me);
        ListView lv = list(main());
        // Twelve notices arrive as a first page of ten; scrolling to the end loads the other two.
        assertEquals(10, lv.getAdapter().getCount());
        scrollToEnd(lv);
        assertEquals(12, lv.getAdapter().getCount());
    }

    @Test
    public void sellerOpeningAStatusChangeSeesAndOpensTheBuyer() throws Exception {
        JSONObject[] o = sale();
        String seller = o[0].getString("_id");
        // The notice's meta names the seller themselves, yet the dialog must show the buyer, found
        // through the order, together with the change button.
        notice(seller, "ORDER_CHANGED_STATUS", Server.obj("seller", Server.obj("_id", seller, "name", "Sara", "avatarUrl", ""),
                "order", Server.obj("_id", o[2].getString("_id"))));
        signIn(o[0]);
        MainActivity a = main();
        View d = tap(list(a), 0);
        assertEquals(a.getString(R.string.BUYER_INFORMATION), text(d, R.id.tvUserTitle));
        assertEquals("Beto", text(d, R.id.tvUserName));
        assertTrue(d.findViewById(R.id.btnChangeStatus).isShown());
        d.findViewById(R.id.tvUserName).performClick();
        assertEquals(o[1].getString("_id"), started(a, UserProfile.class).getStringExtra("SellerID"));
    }
}

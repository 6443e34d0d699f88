package com.garvavia.AVC;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.Subscription;
import com.garvavia.AVC.Activity.SubscriptionList;
import com.garvavia.AVC.Fragment.AddProduct;
import com.garvavia.AVC.Fragment.OtherTabs;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.Webservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import server.Billing;

import static com.garvavia.AVC.ChatTest.register;
import static com.garvavia.AVC.ChatTest.signIn;
import static com.garvavia.AVC.NotificationsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subscriptions from the account tab (unpaid, then paid once), and the tab's chat-with-us and privacy links. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    private static Intent toSub;

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens Subscription from the list's add button, taps the first package and finishes the PayPal page as the WebView would. */
    static Subscription buy(SubscriptionList list) throws Exception {
        list.findViewById(R.id.btnAdd).performClick();
        toSub = shadowOf(list).getNextStartedActivity();
        Subscription sub = Robolectric.buildActivity(Subscription.class, toSub).setup().get();
        Harness.settle();
        ListView lv = sub.findViewById(R.id.lvData);
        assertEquals("Plan mensual", text(lv.getAdapter().getView(0, null, lv), R.id.tvName));
        lv.getAdapter().getView(0, null, lv).performClick();
        Harness.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        WebView wv = d.findViewById(R.id.wvPaypal);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(wv).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        String to = c.getHeaderField("Location");
        c.disconnect();
        shadowOf(wv).getWebViewClient().onPageFinished(wv, to);
        Harness.settle();
        return sub;
    }

    @Test
    public void subscriptionUnpaidThenPaid() throws Exception {
        String[] me = register("Susi");
        Webservice.Put(Constant.updateCurrentProfile, "{\"name\":\"Susi\",\"paypalId\":\"susi@example.com\"}", me[0]);
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View account = tab(main, OtherTabs.class);
        assertTrue(tab(main, AddProduct.class).findViewById(R.id.rlAlert).isShown());
        account.findViewById(R.id.tvSubscription).performClick();
        Intent toList = shadowOf(main).getNextStartedActivity();
        SubscriptionList list = Robolectric.buildActivity(SubscriptionList.class, toList).setup().get();
        Harness.settle();
        ListView lv = list.findViewById(R.id.lvData);
        assertTrue(list.findViewById(R.id.tvMessage).isShown());

        Subscription sub = buy(list);
        assertEquals(main.getString(R.string.canceled_success), ShadowToast.getTextOfLatestToast());
        assertFalse(sub.isFinishing());
        shadowOf(list).receiveResult(toSub, Activity.RESULT_CANCELED, null);
        Harness.settle();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("cancelled", text(lv.getAdapter().getView(0, null, lv), R.id.tvStatus));
        assertFalse(list.findViewById(R.id.tvMessage).isShown());

        Billing.paid = true;
        try {
            sub = buy(list);
        } finally {
            Billing.paid = false;
        }
        assertEquals(main.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertTrue(sub.isFinishing());
        shadowOf(list).receiveResult(toSub, Activity.RESULT_CANCELED, null);
        Harness.settle();
        assertEquals("paid", text(lv.getAdapter().getView(0, null, lv), R.id.tvStatus));
        assertTrue(Webservice.Get(Constant.getCurrentProfile, me[0]).getBoolean("isSubscribing"));

        shadowOf(main).receiveResult(toList, Activity.RESULT_CANCELED, null);
        Harness.settle();
        assertEquals(main.getString(R.string.end_subscription) + 29 + main.getString(R.string.day_S),
                text(account, R.id.tvSubscription));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View add = tab(main, AddProduct.class);
        assertTrue(add.findViewById(R.id.svData).isShown());
        assertFalse(add.findViewById(R.id.rlAlert).isShown());
    }

    @Test
    public void noPaypalIdRefusesToBuy() throws Exception {
        String[] me = register("Pablo");
        signIn(me);
        Subscription sub = Robolectric.buildActivity(Subscription.class, new Intent()
                .putExtra("PackageType", "subscription").putExtra("ProductID", "")).setup().get();
        Harness.settle();
        ListView lv = sub.findViewById(R.id.lvData);
        assertEquals(2, lv.getAdapter().getCount());
        lv.getAdapter().getView(1, null, lv).performClick();
        Harness.settle();
        assertEquals(sub.getString(R.string.update_paypal_id), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Webservice.Get(Constant.getListSubscription + "page=1&take=&type=", me[0]).getInt("count"));
    }

    @Test
    public void accountTabOpensChatWithUsAndPrivacy() throws Exception {
        signIn(register("Lia"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View account = tab(main, OtherTabs.class);
        account.findViewById(R.id.tvChatWithUs).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(Uri.parse("http://m.me/tienda.demo.avc"), chat.getData());
        account.findViewById(R.id.tvPrivacyPolicy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());
    }
}

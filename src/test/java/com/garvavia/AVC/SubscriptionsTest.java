/*
 * Robolectric tests of subscriptions from the account tab. Without a subscription AddProduct shows
 * its alert; a PayPal payment that Billing does not mark paid is cancelled and keeps Subscription
 * open, and one marked paid closes it. Results between SubscriptionList, Subscription and
 * MainActivity are delivered by hand, then the list, the days-left label and AddProduct's form are
 * checked. The other tests cover refusing to buy without a PayPal id and the tab's outward links.
 */
package com.garvavia.AVC;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.Subscription;
import com.garvavia.AVC.Activity.SubscriptionList;
import com.garvavia.AVC.Fragment.AddProduct;
import com.garvavia.AVC.Fragment.OtherTabs;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Billing;

import java.util.Arrays;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subscriptions from the account tab (unpaid, then paid once), and the tab's chat-with-us and privacy links. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /** Taps the first package on Subscription and runs its PayPal page. */
    static void pay(Subscription sub) throws Exception {
        ListView lv = sub.findViewById(R.id.lvData);
        // The first package must be the monthly plan; the payment runs in the dialog the tap
        // opens.
        assertEquals("Plan mensual", text(row(lv, 0), R.id.tvName));
        click(row(lv, 0));
        payPal(dialog());
    }

    @Test
    public void subscriptionUnpaidThenPaid() throws Exception {
        signIn(customer("Susi"));
        MainActivity main = main();
        View account = fragment(main, OtherTabs.class).getView();
        assertTrue(fragment(main, AddProduct.class).getView().findViewById(R.id.rlAlert).isShown());
        account.findViewById(R.id.tvSubscription).performClick();
        Intent toList = started(main, SubscriptionList.class);
        SubscriptionList list = open(SubscriptionList.class, toList);
        ListView lv = list.findViewById(R.id.lvData);
        assertTrue(list.findViewById(R.id.tvMessage).isShown());

        list.findViewById(R.id.btnAdd).performClick();
        Intent toSub = started(list, Subscription.class);
        Subscription sub = open(Subscription.class, toSub);
        pay(sub);
        // Billing.paid is still false, so this payment is cancelled and Subscription stays open
        // for a second try.
        assertEquals(main.getString(R.string.canceled_success), toast());
        assertFalse(sub.isFinishing());

        // Billing.paid is static, so finally resets it whether or not the payment fails, keeping
        // it from leaking into other tests.
        Billing.paid = true;
        try {
            pay(sub);
        } finally {
            Billing.paid = false;
        }
        assertEquals(main.getString(R.string.success), toast());
        assertTrue(sub.isFinishing());
        // Delivered as RESULT_CANCELED, so the refreshed list depends on no OK code; both attempts
        // appear, paid above cancelled.
        shadowOf(list).receiveResult(toSub, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(Arrays.asList("paid", "cancelled"), texts(lv, R.id.tvStatus));
        assertFalse(list.findViewById(R.id.tvMessage).isShown());

        shadowOf(main).receiveResult(toList, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(main.getString(R.string.end_subscription) + 29 + main.getString(R.string.day_S), text(account, R.id.tvSubscription));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        // After moving the pager to item 1, AddProduct must show its form instead of the alert.
        View add = fragment(main, AddProduct.class).getView();
        assertTrue(add.findViewById(R.id.svData).isShown());
        assertFalse(add.findViewById(R.id.rlAlert).isShown());
    }

    @Test
    public void noPaypalIdRefusesToBuy() throws Exception {
        JSONObject me = user("Pablo");
        signIn(me);
        // Opened directly with an empty ProductID; two packages are expected, and the second is
        // tapped.
        Subscription sub = open(Subscription.class, new Intent().putExtra("PackageType", "subscription").putExtra("ProductID", ""));
        ListView lv = sub.findViewById(R.id.lvData);
        assertEquals(2, lv.getAdapter().getCount());
        click(row(lv, 1));
        assertEquals(sub.getString(R.string.update_paypal_id), toast());
        // The refusal must record nothing: the list, queried with empty take and type, counts 0.
        assertEquals(0, Webservice.Get(Constant.getListSubscription + "page=1&take=&type=", me.getString("token")).getInt("count"));
    }

    @Test
    public void accountTabOpensChatWithUsAndPrivacy() throws Exception {
        signIn(user("Lia"));
        MainActivity main = main();
        View account = fragment(main, OtherTabs.class).getView();
        account.findViewById(R.id.tvChatWithUs).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        // Chat with us opens a fixed page; the privacy link is only checked to use https.
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(Uri.parse("http://m.me/tienda.demo.avc"), chat.getData());
        account.findViewById(R.id.tvPrivacyPolicy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());
    }
}

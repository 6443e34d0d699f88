package com.garvavia.AVC;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;
import com.google.android.gms.common.FormActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the in-process stand-in server, waiting for the app's background requests, and the steps tests share. */
public final class Harness {
    static final String CAMISAS = "c00000000000000000000005", HOGAR = "c00000000000000000000007";
    static final String SIZES_COLOURS = "{\"Talla_S\":\"S\",\"Talla_M\":\"M\",\"Color_Rojo\":\"Rojo\",\"Color_Azul\":\"Azul\"}";
    private static Server server;

    /** Starts the stand-in server once per test JVM on a free port and points Constant at it. */
    public static Server server() {
        if (server == null) {
            try {
                server = Server.start(0, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Constant.setBase("http://localhost:" + server.port() + "/api/");
            Constant.baseSocket = "http://localhost:" + server.socketPort();
        }
        return server;
    }

    /** Runs the main looper, with short sleeps, until the condition holds (10 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits until no CustomProgressBar shows, i.e. the app's requests have come back. */
    public static void settle() throws Exception {
        Thread.sleep(50);
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof CustomProgressBar && d.isShowing()) return false;
            return true;
        });
    }

    /** The texts of the TextViews under a view that show on screen, in tree order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String email() {
        return "u" + System.nanoTime() + "@example.com";
    }

    /** A fresh local user registered through the server: {token, _id, email, name}. */
    static JSONObject user(String name) throws Exception {
        server();
        String e = email();
        return Webservice.Post(Constant.registerLocal, new JSONObject().put("email", e).put("password", "secret1")
                .put("name", name).put("phoneNumber", "5512345678").toString()).put("email", e).put("name", name);
    }

    /** A fresh user with address, phone and PayPal id in the profile: its own profile plus its token. */
    static JSONObject customer(String name) throws Exception {
        String token = user(name).getString("token");
        return Webservice.Put(Constant.updateCurrentProfile, new JSONObject().put("name", name).put("paypalId", "pp" + name)
                .put("address", "Calle 5, Centro").put("addressStreet", "Calle 5").put("addressNumExt", "12")
                .put("addressCol", "Centro").put("addressCP", "06000").toString(), token).put("token", token);
    }

    /** Stores what the login code stores, the profile included. */
    static void signIn(JSONObject u) {
        for (String k : new String[]{"TOKEN", "EMAIL", "NAME"}) SharedPref.putKey(app(), k, u.optString(k.toLowerCase()));
        SharedPref.putKey(app(), "TYPE", "LOCAL");
        SharedPref.putKey(app(), "JSON_PROFILE", Webservice.Get(Constant.getCurrentProfile, u.optString("token")).toString());
    }

    static String pref(String key) {
        return SharedPref.getKey(app(), key);
    }

    /** A product of the owner made through the server: price 300, discounted to 250. */
    static JSONObject product(JSONObject owner, String name, String categoryId, String attributes, int stock) throws Exception {
        return Webservice.Post(Constant.createProduct, new JSONObject().put("name", name).put("categoryId", categoryId)
                .put("price", "300").put("discount", "true").put("discountPrice", "250").put("stockQuantity", String.valueOf(stock))
                .put("description", "Hecho a mano").put("productCondition", "Nuevo").put("phoneNumber", "5511112222")
                .put("address", "Calle Hidalgo 5").put("city", "Toluca").put("state", "Edomex").put("country", "México")
                .put("isActive", true).put("attributes", new JSONObject(attributes))
                .put("location", new JSONArray().put(-99.65).put(19.29)).toString(), owner.getString("token"));
    }

    /** The buyer's cash order of that quantity of the product. */
    static JSONObject order(JSONObject buyer, JSONObject p, String quantity) throws Exception {
        return Webservice.Post(Constant.createOrder, new JSONObject().put("sellerId", p.optString("ownerId"))
                .put("paymentMethod", "cod").put("address", "Calle 5").put("phoneNumber", "5512345678").put("note", "")
                .put("products", new JSONArray().put(new JSONObject().put("productId", p.optString("_id")).put("quantity", quantity)))
                .toString(), buyer.optString("token"));
    }

    static JSONObject get(String path, String token) {
        return Webservice.Get(Constant.baseUrl + path, token);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        server();
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    static MainActivity main() throws Exception {
        return open(MainActivity.class, null);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static <T> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The next activity the app started, which must be of that class. */
    static Intent started(Activity a, Class<?> type) throws Exception {
        settle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static void click(View v) throws Exception {
        v.performClick();
        settle();
    }

    static void click(View root, int id) throws Exception {
        click(root.findViewById(id));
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

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The newest dialog still showing, progress bars left out. */
    static Dialog dialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (!(all.get(i) instanceof CustomProgressBar) && all.get(i).isShowing()) return all.get(i);
        return null;
    }

    /** Row i of a list or grid, made by its adapter. */
    static View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** The row whose tvName shows that name. */
    static View row(AdapterView<?> list, String name) {
        int i = texts(list, R.id.tvName).indexOf(name);
        if (i < 0) throw new AssertionError(name + " not in " + texts(list, R.id.tvName));
        return row(list, i);
    }

    /** The text of that view in each row of a list or grid. */
    static List<String> texts(AdapterView<?> list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) out.add(text(row(list, i), id));
        return out;
    }

    /** Shows the last row and tells the list's scroll listener that scrolling stopped, as a fling to the end does. */
    static void scrollToEnd(AbsListView lv) throws Exception {
        int last = lv.getAdapter().getCount() - 1;
        lv.setSelection(last);
        waitUntil(() -> lv.getLastVisiblePosition() == last);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(lv, "mOnScrollListener"))
                .onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    /** Where the server sends a browser that opens the URL. */
    static String follow(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    /** Runs the PayPal dialog's WebView as a browser would, to the page the link leads to; returns the link. */
    static String payPal(Dialog d) throws Exception {
        WebView wv = d.findViewById(R.id.wvPaypal);
        String link = shadowOf(wv).getLastLoadedUrl();
        shadowOf(wv).getWebViewClient().onPageFinished(wv, follow(link));
        settle();
        return link;
    }

    static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Fills the form of the sign-in or place-picker stand-in (tag, value, ...) and hands its result to the caller. */
    static void form(Activity caller, String... tagsAndValues) throws Exception {
        Intent asked = started(caller, FormActivity.class);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, asked).setup().get();
        for (int i = 0; i < tagsAndValues.length; i += 2) ((EditText) root(form).findViewWithTag(tagsAndValues[i])).setText(tagsAndValues[i + 1]);
        root(form).findViewWithTag("ok").performClick();
        shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        settle();
    }

    /** A zone that is on daylight saving now: New York's, else Sydney's (one of them always is). */
    static TimeZone summerZone() {
        TimeZone tz = TimeZone.getTimeZone("America/New_York");
        return tz.inDaylightTime(new Date()) ? tz : TimeZone.getTimeZone("Australia/Sydney");
    }
}

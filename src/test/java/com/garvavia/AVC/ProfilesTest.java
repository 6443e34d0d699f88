package com.garvavia.AVC;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavia.AVC.Activity.ChatDetail;
import com.garvavia.AVC.Activity.MyProfile;
import com.garvavia.AVC.Activity.UpdateProfile;
import com.garvavia.AVC.Activity.UserProfile;
import com.garvavia.AVC.Fragment.MyProduct;
import com.garvavia.AVC.Fragment.MyReviews;
import com.garvavia.AVC.Fragment.UserProduct;
import com.garvavia.AVC.Fragment.UserReviews;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import server.Server;
import server.Store;

import static com.garvavia.AVC.AccountsTest.newUser;
import static com.garvavia.AVC.AccountsTest.pref;
import static com.garvavia.AVC.AccountsTest.signIn;
import static com.garvavia.AVC.AccountsTest.text;
import static com.garvavia.AVC.AccountsTest.toast;
import static com.garvavia.AVC.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, updating it, and another user's profile with its products and reviews. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Before
    public void start() throws Exception {
        new AccountsTest().start();
    }

    /** A product of that user, copied from a seeded one. */
    static void product(JSONObject owner, String name) throws Exception {
        synchronized (Store.class) {
            JSONObject p = new JSONObject(Store.products.get("d00000000000000000000001").toString())
                    .put("_id", Server.newId()).put("ownerId", owner.getString("_id")).put("name", name);
            Store.products.put(p.getString("_id"), p);
        }
    }

    static JSONObject review(JSONObject by, JSONObject about, Object rating, String comment) throws Exception {
        return Webservice.Post(Constant.createReview, new JSONObject().put("userId", about.getString("_id"))
                .put("rating", rating).put("comment", comment).toString(), by.getString("token"));
    }

    static <T extends Fragment> T fragment(AppCompatActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.getClass() == type) return type.cast(f);
        return null;
    }

    /** The texts of every row of a list or grid, made by its adapter. */
    static List<String> rows(Fragment f, int id) {
        AdapterView<?> list = (AdapterView<?>) f.getView().findViewById(id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static float rating(Activity a) {
        return ((RatingBar) a.findViewById(R.id.rtbUser)).getRating();
    }

    static MotionEvent lift(int fingers) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
        }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fingers, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void myProfile() throws Exception {
        JSONObject me = newUser("Mara Perfil"), other = newUser("Beto Resena");
        product(me, "Bicicleta de Mara");
        review(other, me, 4, "Excelente trato");
        long to = System.currentTimeMillis() + 10 * 86400000L;
        synchronized (Store.class) {
            Store.users.get(me.getString("_id")).put("subscribeTo", Server.date(to));
        }
        signIn(me);
        MyProfile p = Robolectric.buildActivity(MyProfile.class).setup().get();
        Harness.settle();
        assertEquals("Mara Perfil", text(p.getWindow().getDecorView(), R.id.tvName));
        assertEquals(4f, rating(p), 0.01);
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(p.findViewById(R.id.tvSubscribed).isShown());
        assertEquals("Subscribed to " + day.format(new Date(to)), text(p.getWindow().getDecorView(), R.id.tvSubscribed));
        assertTrue(rows(fragment(p, MyProduct.class), R.id.gvUserProduct).contains("Bicicleta de Mara"));
        List<String> reviews = rows(fragment(p, MyReviews.class), R.id.lvReviews);
        assertTrue(reviews.contains("Excelente trato") && reviews.contains("Beto Resena"));

        View egg = p.findViewById(R.id.easteregg);
        egg.dispatchTouchEvent(lift(3));
        assertNull(ShadowToast.getLatestToast());
        egg.dispatchTouchEvent(lift(4));
        Toast t = ShadowToast.getLatestToast();
        assertEquals(R.drawable.easter_egg, shadowOf(((ImageView) t.getView()).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void updateProfile() throws Exception {
        JSONObject me = newUser("Olga Orig");
        signIn(me);
        MyProfile p = Robolectric.buildActivity(MyProfile.class).setup().get();
        Harness.settle();
        p.findViewById(R.id.ivUpdate).performClick();
        Intent edit = shadowOf(p).getNextStartedActivity();
        UpdateProfile u = Robolectric.buildActivity(UpdateProfile.class, edit).setup().get();
        View root = u.getWindow().getDecorView();
        assertEquals("Olga Orig", text(root, R.id.edtName));
        assertEquals("5512345678", text(root, R.id.edtPhone));

        type(root, R.id.edtPaypalID, "no-es-correo");
        root.findViewById(R.id.btnSaveInfo).performClick();
        assertEquals(u.getString(R.string.invalid_paypal_id), ((EditText) root.findViewById(R.id.edtPaypalID)).getError().toString());
        type(root, R.id.edtName, "Olga Nueva");
        type(root, R.id.edtPaypalID, "olga@pay.com");
        type(root, R.id.edtPhone, "5598765432");
        type(root, R.id.edtAddress, "Calle Uno 1");

        root.findViewById(R.id.ivFrameAvatar).performClick();
        Intent pick = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(u.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(u).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        root.findViewById(R.id.btnSaveInfo).performClick();
        Harness.settle();
        assertEquals(u.getString(R.string.profile_updated_correctly), toast());
        JSONObject saved = Webservice.Get(Constant.getCurrentProfile, me.getString("token"));
        assertEquals("Olga Nueva|olga@pay.com|5598765432|Calle Uno 1", saved.getString("name") + "|"
                + saved.getString("paypalId") + "|" + saved.getString("phoneNumber") + "|" + saved.getString("address"));
        assertTrue(saved.getString("avatarUrl").contains("/api/uploads/"));
        assertEquals(saved.getString("avatarUrl"), pref("PICTURE"));

        assertTrue(root.findViewById(R.id.llChangePassword).isShown());
        type(root, R.id.edtOldPassword, "malpass1");
        type(root, R.id.edtNewPassword, "nuevo123");
        type(root, R.id.edtConfirmPassword, "nuevo123");
        root.findViewById(R.id.btnSavePassword).performClick();
        Harness.settle();
        assertEquals("Old password is incorrect", toast());
        type(root, R.id.edtOldPassword, "secret1");
        root.findViewById(R.id.btnSavePassword).performClick();
        Harness.settle();
        assertEquals("Password changed", toast());
        JSONObject login = new JSONObject().put("email", me.getString("email")).put("password", "nuevo123");
        assertTrue(Webservice.Post(Constant.loginLocal, login.toString()).has("token"));

        u.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        shadowOf(p).receiveResult(edit, Activity.RESULT_OK, null);
        Harness.settle();
        assertEquals("Olga Nueva", text(p.getWindow().getDecorView(), R.id.tvName));
    }

    @Test
    public void otherUsersProfile() throws Exception {
        JSONObject seller = newUser("Pedro Vende"), viewer = newUser("Vera Visita");
        product(seller, "Guitarra de Pedro");
        signIn(viewer);
        String mine = Webservice.Get(Constant.getCurrentProfile, viewer.getString("token")).toString();
        SharedPref.putKey(AccountsTest.ctx, "JSON_PROFILE", mine);
        Intent i = new Intent(AccountsTest.ctx, UserProfile.class).putExtra("SellerID", seller.getString("_id")).putExtra("ObjectUser", mine);
        UserProfile p = Robolectric.buildActivity(UserProfile.class, i).setup().get();
        Harness.settle();
        assertEquals("Pedro Vende", text(p.getWindow().getDecorView(), R.id.tvName));
        assertEquals(0f, rating(p), 0.01);
        assertTrue(rows(fragment(p, UserProduct.class), R.id.gvUserProduct).contains("Guitarra de Pedro"));

        View form = fragment(p, UserReviews.class).getView();
        assertTrue(form.findViewById(R.id.llReviewForm).getVisibility() == View.VISIBLE);
        ((RatingBar) form.findViewById(R.id.rtbReview)).setRating(4);
        type(form, R.id.edtComment, "Buen vendedor");
        form.findViewById(R.id.btnSend).performClick();
        Harness.settle();
        assertEquals(4f, rating(p), 0.01);
        List<String> reviews = rows(fragment(p, UserReviews.class), R.id.lvReviews);
        assertTrue(reviews.contains("Buen vendedor") && reviews.contains("Vera Visita"));
        boolean notified = false;
        synchronized (Store.class) {
            for (JSONObject n : Store.list("notifications"))
                notified |= n.optString("event").equals("NEW_REVIEW") && n.optString("userId").equals(seller.getString("_id"))
                        && n.getJSONObject("meta").getJSONObject("review").getJSONObject("owner").optString("_id").equals(viewer.getString("_id"));
        }
        assertTrue(notified);

        p.findViewById(R.id.ivChat).performClick();
        Intent chat = shadowOf(p).getNextStartedActivity();
        assertEquals(ChatDetail.class.getName(), chat.getComponent().getClassName());
        assertEquals(seller.getString("_id"), chat.getStringExtra("SellerId"));
        shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        p.findViewById(R.id.ivCall).performClick();
        Intent call = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5512345678", call.getDataString());
    }

    @Test
    public void ownProfileRefusesChatCallAndReview() throws Exception {
        JSONObject me = newUser("Ivan Propio");
        signIn(me);
        String mine = Webservice.Get(Constant.getCurrentProfile, me.getString("token")).toString();
        SharedPref.putKey(AccountsTest.ctx, "JSON_PROFILE", mine);
        Intent i = new Intent(AccountsTest.ctx, UserProfile.class).putExtra("SellerID", me.getString("_id")).putExtra("ObjectUser", mine);
        UserProfile p = Robolectric.buildActivity(UserProfile.class, i).setup().get();
        Harness.settle();
        p.findViewById(R.id.ivChat).performClick();
        assertEquals(p.getString(R.string.message_myself_error), toast());
        shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        p.findViewById(R.id.ivCall).performClick();
        assertEquals(p.getString(R.string.call_myself_error), toast());
        assertNull(shadowOf(p).getNextStartedActivity());
        assertEquals(View.GONE, fragment(p, UserReviews.class).getView().findViewById(R.id.llReviewForm).getVisibility());
    }
}

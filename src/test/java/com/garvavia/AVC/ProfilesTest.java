/*
 * Robolectric tests of the own-profile, profile-editing and other-user-profile screens. Each test
 * creates users and data through Webservice or the server's Store, signs one in, opens an activity
 * and checks views, toasts and started intents. Robolectric does not route activity results
 * between activities, so a test keeps the started intent and feeds the result back with
 * receiveResult, then settle.
 */
package com.garvavia.AVC;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import server.Server;
import server.Store;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, updating it, and another user's profile with its products and reviews. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * Reads the rtbUser bar; MyProfile, UserProfile and UpdateProfile all carry it, so each test
     * uses this one helper.
     */
    static float rating(Activity a) {
        return ((RatingBar) a.findViewById(R.id.rtbUser)).getRating();
    }

    /** The first review of a reviews tab: {reviewer, comment}. */
    static String review(UserReviews tab) {
        // Joins row 0's reviewer and comment with a bar, so one assertEquals checks both, as
        // "name|comment".
        View r = row((ListView) tab.getView().findViewById(R.id.lvReviews), 0);
        return text(r, R.id.tvName) + "|" + text(r, R.id.tvComment);
    }

    static UserProfile profileOf(JSONObject seller) throws Exception {
        // SellerID picks whose profile is shown; ownProfileRefusesChatCallAndReview passes the
        // signed-in user's own id here.
        return open(UserProfile.class, new Intent(app(), UserProfile.class).putExtra("SellerID", seller.getString("_id"))
                .putExtra("ObjectUser", pref("JSON_PROFILE")));
    }

    static MotionEvent lift(int fingers) {
        // Gives pointer i the id i, all at coordinate zero. The action is ACTION_POINTER_UP with
        // index 1 in the index bits, so lift(4) reads as the second of four pointers going up;
        // that index exists only when fingers is 2 or more.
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
        JSONObject me = user("Mara Perfil"), other = user("Beto Resena");
        product(me, "Bicicleta de Mara", HOGAR, "{}", 1);
        // Posted with the other user's token, so that user is the reviewer of me.
        Webservice.Post(Constant.createReview, new JSONObject().put("userId", me.getString("_id")).put("rating", 4)
                .put("comment", "Excelente trato").toString(), other.getString("token"));
        // Ten days ahead: 10 × 86,400,000 ms.
        long to = System.currentTimeMillis() + 10 * 86400000L;
        // Writes the subscription end straight into the stored user, under the Store class lock,
        // in Server.date's format.
        synchronized (Store.class) {
            Store.users.get(me.getString("_id")).put("subscribeTo", Server.date(to));
        }
        signIn(me);
        MyProfile p = open(MyProfile.class, null);
        assertEquals("Mara Perfil", text(root(p), R.id.tvName));
        assertEquals(4f, rating(p), 0.01);
        // The expected day is formatted in UTC, so a time near midnight cannot shift to another
        // day with the JVM's zone.
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(p.findViewById(R.id.tvSubscribed).isShown());
        assertEquals("Subscribed to " + day.format(new Date(to)), text(root(p), R.id.tvSubscribed));
        assertTrue(texts(fragment(p, MyProduct.class).getView().findViewById(R.id.gvUserProduct), R.id.tvName).contains("Bicicleta de Mara"));
        assertEquals("Beto Resena|Excelente trato", review(fragment(p, MyReviews.class)));

        // Three pointers are tried first, so a null latest toast shows nothing was toasted up to
        // and including that lift.
        View egg = p.findViewById(R.id.easteregg);
        egg.dispatchTouchEvent(lift(3));
        assertNull(ShadowToast.getLatestToast());
        egg.dispatchTouchEvent(lift(4));
        Toast t = ShadowToast.getLatestToast();
        assertEquals(R.drawable.easter_egg, shadowOf(((ImageView) t.getView()).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void updateProfile() throws Exception {
        JSONObject me = user("Olga Orig");
        signIn(me);
        MyProfile p = open(MyProfile.class, null);
        p.findViewById(R.id.ivUpdate).performClick();
        // Kept because the same intent is handed back with receiveResult at the end.
        Intent edit = started(p, UpdateProfile.class);
        UpdateProfile u = open(UpdateProfile.class, edit);
        View root = root(u);
        assertEquals("Olga Orig", text(root, R.id.edtName));
        assertEquals("5512345678", text(root, R.id.edtPhone));

        // A PayPal id that is not an e-mail must be refused with invalid_paypal_id as the field
        // error.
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
        // The pick is answered by registering an 8×8 PNG under a content URI in the shadow
        // resolver and returning that URI. PNG is lossless, so quality 100 is ignored.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(u.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(u).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        click(root, R.id.btnSaveInfo);
        assertEquals(u.getString(R.string.profile_updated_correctly), toast());
        // Reads the profile back with the user's token, proving the save reached the backend, not
        // just the screen.
        JSONObject saved = Webservice.Get(Constant.getCurrentProfile, me.getString("token"));
        assertEquals("Olga Nueva|olga@pay.com|5598765432|Calle Uno 1", saved.getString("name") + "|"
                + saved.getString("paypalId") + "|" + saved.getString("phoneNumber") + "|" + saved.getString("address"));
        // The avatar must be uploaded and its URL cached in the PICTURE preference.
        assertTrue(saved.getString("avatarUrl").contains("/api/uploads/"));
        assertEquals(saved.getString("avatarUrl"), pref("PICTURE"));

        assertTrue(root.findViewById(R.id.llChangePassword).isShown());
        // A wrong old password comes first; secret1 is the password the test expects the user to
        // have, and logging in with nuevo123 proves the change was stored.
        type(root, R.id.edtOldPassword, "malpass1");
        type(root, R.id.edtNewPassword, "nuevo123");
        type(root, R.id.edtConfirmPassword, "nuevo123");
        click(root, R.id.btnSavePassword);
        assertEquals("La contraseña actual es incorrecta", toast());
        type(root, R.id.edtOldPassword, "secret1");
        click(root, R.id.btnSavePassword);
        assertEquals("Contraseña cambiada", toast());
        JSONObject login = new JSONObject().put("email", me.getString("email")).put("password", "nuevo123");
        assertTrue(Webservice.Post(Constant.loginLocal, login.toString()).has("token"));

        // Back must finish with RESULT_OK; MyProfile only shows the new name after that result is
        // delivered by hand.
        u.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        shadowOf(p).receiveResult(edit, Activity.RESULT_OK, null);
        settle();
        assertEquals("Olga Nueva", text(root(p), R.id.tvName));
    }

    @Test
    public void updateProfileOpensBlankWithoutAProfile() throws Exception {
        // Both an empty object and text that is not JSON must leave the form blank with a zero
        // rating.
        for (String json : new String[]{"{}", "no es json"}) {
            UpdateProfile u = open(UpdateProfile.class, new Intent(app(), UpdateProfile.class).putExtra("JsonProfile", json));
            assertEquals("", text(root(u), R.id.edtName));
            assertEquals(0f, rating(u), 0.01);
        }
    }

    @Test
    public void otherUsersProfile() throws Exception {
        JSONObject seller = user("Pedro Vende"), viewer = user("Vera Visita");
        product(seller, "Guitarra de Pedro", HOGAR, "{}", 1);
        signIn(viewer);
        UserProfile p = profileOf(seller);
        assertEquals("Pedro Vende", text(root(p), R.id.tvName));
        // No reviews yet, so the rating is 0.
        assertEquals(0f, rating(p), 0.01);
        assertTrue(texts(fragment(p, UserProduct.class).getView().findViewById(R.id.gvUserProduct), R.id.tvName).contains("Guitarra de Pedro"));

        View form = fragment(p, UserReviews.class).getView();
        assertTrue(shown(form, R.id.llReviewForm));
        ((RatingBar) form.findViewById(R.id.rtbReview)).setRating(4);
        type(form, R.id.edtComment, "Buen vendedor");
        click(form, R.id.btnSend);
        // Sending 4 stars must update the header rating and put the viewer's review first.
        assertEquals(4f, rating(p), 0.01);
        assertEquals("Vera Visita|Buen vendedor", review(fragment(p, UserReviews.class)));

        p.findViewById(R.id.ivChat).performClick();
        assertEquals(seller.getString("_id"), started(p, ChatDetail.class).getStringExtra("SellerId"));
        shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        p.findViewById(R.id.ivCall).performClick();
        Intent call = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5512345678", call.getDataString());
    }

    @Test
    public void ownProfileRefusesChatCallAndReview() throws Exception {
        JSONObject me = user("Ivan Propio");
        signIn(me);
        UserProfile p = profileOf(me);
        p.findViewById(R.id.ivChat).performClick();
        assertEquals(p.getString(R.string.message_myself_error), toast());
        // Permission is granted so the refusal comes from the own-profile check, not a missing
        // permission.
        shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        p.findViewById(R.id.ivCall).performClick();
        assertEquals(p.getString(R.string.call_myself_error), toast());
        assertNull(shadowOf(p).getNextStartedActivity());
        assertEquals(View.GONE, fragment(p, UserReviews.class).getView().findViewById(R.id.llReviewForm).getVisibility());
    }
}

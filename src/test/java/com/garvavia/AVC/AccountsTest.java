/*
 * Drives the account screens under Robolectric and checks three things: what the UI shows, what
 * ends up in preferences, and what the server recorded, read directly from server.Store. Helper
 * methods fill the sign-up or sign-in fields and tap the button. Results that arrive later are
 * awaited with waitUntil, or settle() is called, before the assertions.
 */
package com.garvavia.AVC;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.OrderHistory;
import com.garvavia.AVC.Activity.Register;
import com.garvavia.AVC.Fragment.Notification;
import com.garvavia.AVC.Fragment.OtherTabs;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.Store;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Sign up, sign in (local, Facebook, Google), forgot password and sign out from the account tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Order matters: register fills these fields by position, and
     * registerChecksOneFieldAtATimeInOrder uses an entry's index as the field that should carry
     * the error.
     */
    static final int[] FIELDS = {R.id.edtName, R.id.edtEmail, R.id.edtPhone, R.id.edtPassword, R.id.edtConfirmPassword};

    /**
     * Needs at least five values (name, email, phone, password, confirmation); fewer throws
     * ArrayIndexOutOfBoundsException. The button is clicked directly, so a caller that needs the
     * server's answer must wait for it, as signUp does with waitUntil.
     */
    static void register(View root, String... values) {
        for (int i = 0; i < 5; i++) type(root, FIELDS[i], values[i]);
        root.findViewById(R.id.btnSignUp).performClick();
    }

    /**
     * Fills email and password on the account tab's sign-in panel and taps login through the click
     * helper.
     */
    static void login(View root, String email, String password) throws Exception {
        type(root, R.id.edtEmail, email);
        type(root, R.id.edtPassword, password);
        click(root, R.id.btnLogin);
    }

    /**
     * True only if some device record pairs this install's FIRE_BASE_ID token with the given user
     * id. Holding the Store class lock keeps the scan from overlapping other code that
     * synchronizes on it.
     */
    static boolean hasDevice(String userId) throws Exception {
        synchronized (Store.class) {
            for (JSONObject d : Store.list("devices"))
                if (d.optString("deviceToken").equals(pref("FIRE_BASE_ID")) && d.optString("userId").equals(userId)) return true;
        }
        return false;
    }

    @Test
    public void signUp() throws Exception {
        String e = email();
        Register r = open(Register.class, null);
        register(root(r), "Ana Prueba", e, "5512345678", "secret1", "secret1");
        // The test waits for the activity to finish before it reads the started intent and the
        // stored values.
        waitUntil(r::isFinishing);
        Intent next = started(r, MainActivity.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(e, pref("EMAIL"));
        assertEquals("LOCAL", pref("TYPE"));
        // The password must not stay on the device after sign-up.
        assertEquals("", pref("PASSWORD"));
        assertEquals("Ana Prueba", Store.userByEmail(e).optString("name"));
        // The saved token must work for an authenticated call: the current profile fetched with it
        // carries the same email.
        assertEquals(e, Webservice.Get(Constant.getCurrentProfile, pref("TOKEN")).optString("email"));

        Register again = open(Register.class, null);
        // The same address in upper case must count as taken, so the server's message is toasted
        // and the activity stays open.
        register(root(again), "Ana Otra", e.toUpperCase(), "5512345678", "secret2", "secret2");
        waitUntil(() -> "El correo ya está registrado".equals(toast()));
        assertTrue(!again.isFinishing());
    }

    @Test
    public void registerChecksOneFieldAtATimeInOrder() throws Exception {
        Register r = open(Register.class, null);
        View root = root(r);
        // each step fixes the field before and leaves the error on the next one only
        Object[][] steps = {
                {"", "", "", "", "", 0, R.string.element_required},
                {"Ana 2", "", "", "", "", 0, R.string.alphabetic_name},
                {"Ana", "ana@", "", "", "", 1, null},
                {"Ana", "ana@example.com", "", "", "", 2, R.string.element_required},
                {"Ana", "ana@example.com", "12345", "", "", 2, R.string.invalid_phone_number},
                {"Ana", "ana@example.com", "5512345678", "", "", 3, R.string.element_required},
                {"Ana", "ana@example.com", "5512345678", "12345", "", 3, R.string.password_characters_minimum},
                {"Ana", "ana@example.com", "5512345678", "123456", "", 4, R.string.element_required},
                {"Ana", "ana@example.com", "5512345678", "123456", "12345", 4, R.string.password_characters_minimum_confirmation},
                {"Ana", "ana@example.com", "5512345678", "123456", "123457", 4, R.string.password_coincide}};
        // Each row holds the five typed values, the FIELDS index expected to show the error, and
        // the expected message resource. For example, password 12345 is refused and 123456 passes,
        // so the minimum is six characters.
        for (Object[] s : steps) {
            register(root, (String) s[0], (String) s[1], (String) s[2], (String) s[3], (String) s[4]);
            // Every field except the expected one must have no error. A null in the last column
            // accepts any error text; it is used for the malformed email ana@.
            for (int i = 0; i < 5; i++) {
                CharSequence err = ((EditText) root.findViewById(FIELDS[i])).getError();
                if (i != (Integer) s[5]) assertNull(err);
                else if (s[6] == null) assertTrue(err != null);
                else assertEquals(r.getString((Integer) s[6]), err.toString());
            }
        }
        // None of the invalid submissions may open a dialog or create the account.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(Store.userByEmail("ana@example.com"));
    }

    @Test
    public void localSignIn() throws Exception {
        JSONObject u = user("Luis Local");
        // Gives the account an avatar before signing in, so the PICTURE preference can be compared
        // with the URL the upload returned.
        String url = Webservice.UploadImage(Constant.uploadUserAvatar, jpeg(new File(app().getCacheDir(), "a.jpg")), u.getString("token")).getString("url");
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        View group = fragment(a, Notification.class).getView();
        assertTrue(shown(root, R.id.llSignIn));

        // Both errors appear on a single attempt, and an empty email gets not_valid_email rather
        // than element_required.
        login(root, "", "");
        assertEquals(a.getString(R.string.not_valid_email), ((EditText) root.findViewById(R.id.edtEmail)).getError().toString());
        assertEquals(a.getString(R.string.element_required), ((EditText) root.findViewById(R.id.edtPassword)).getError().toString());

        // A wrong password shows the server's message and leaves the sign-in panel in place.
        login(root, u.getString("email"), "wrong1");
        assertEquals("Correo o contraseña incorrectos", toast());
        assertTrue(shown(root, R.id.llSignIn));

        login(root, u.getString("email"), "secret1");
        assertTrue(shown(root, R.id.llOtherTabs));
        assertEquals("Luis Local", text(root, R.id.tvName));
        assertEquals(a.getString(R.string.subscriptions), text(root, R.id.tvSubscription));
        assertEquals(url, pref("PICTURE"));
        assertEquals("LOCAL", pref("TYPE"));
        assertEquals("", pref("PASSWORD"));
        // Signing in must rebuild the Notification tab, so its view is a different object from the
        // one captured before.
        assertNotSame(group, fragment(a, Notification.class).getView());
        // The install's push token must be non-empty and registered on the server for this user.
        assertTrue(!pref("FIRE_BASE_ID").isEmpty() && hasDevice(u.getString("_id")));
    }

    @Test
    public void emailIsSentAndStoredTrimmed() throws Exception {
        JSONObject u = user("Tere Trim");
        // The email is given a trailing space; the login still succeeds and the address is stored
        // without it.
        login(fragment(main(), OtherTabs.class).getView(), u.getString("email") + " ", "secret1");
        assertEquals(u.getString("email"), pref("EMAIL"));
        String e = email();
        Register r = open(Register.class, null);
        // Name, email and phone each carry a trailing space, and all three must be stored trimmed.
        register(root(r), "Ana Prueba ", e + " ", "5512345678 ", "secret1", "secret1");
        waitUntil(r::isFinishing);
        assertEquals(e + "|Ana Prueba|5512345678", pref("EMAIL") + "|" + pref("NAME") + "|" + pref("PHONE"));
    }

    @Test
    public void orderHistoryWithoutProfileFetchesItFirst() throws Exception {
        JSONObject u = user("Olga Orden");
        signIn(u);
        // Stores an unparsable cached profile, so the profile cannot come from the cache.
        SharedPref.putKey(app(), "JSON_PROFILE", "{roto");
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        // Two taps are made, and the started OrderHistory intent is read only after the second. It
        // must still carry a parsable profile with this user's _id.
        click(root, R.id.tvOrderHistory);
        click(root, R.id.tvOrderHistory);
        assertEquals(u.getString("_id"), new JSONObject(started(a, OrderHistory.class).getStringExtra("jsonProfile")).getString("_id"));
    }

    @Test
    public void facebookSignIn() throws Exception {
        String e = email();
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        try {
            root.findViewById(R.id.btnLoginFacebook).performClick();
            // The latest alert dialog holds name and email fields found by tag, and its positive
            // button submits them.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.getWindow().getDecorView().findViewWithTag("name")).setText("Fabio Face");
            ((EditText) d.getWindow().getDecorView().findViewWithTag("email")).setText(e);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> e.equals(pref("EMAIL")));
            settle();
        } finally {
            // Logging out in finally keeps a Facebook session from this test out of later tests,
            // even when a step above fails.
            LoginManager.getInstance().logOut();
        }
        assertEquals("FACEBOOK", pref("TYPE"));
        assertTrue(shown(root, R.id.llOtherTabs));
        assertEquals("Fabio Face", text(root, R.id.tvName));
        JSONObject user = Store.userByEmail(e);
        // The server records which provider created the account.
        assertEquals("facebook", user.optString("provider"));
        assertTrue(hasDevice(user.optString("_id")));
    }

    @Test
    public void googleSignIn() throws Exception {
        String e = email();
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        root.findViewById(R.id.btnLoginGoogle).performClick();
        form(a, "name", "Gina Google", "email", e);
        waitUntil(() -> e.equals(pref("EMAIL")));
        settle();
        assertEquals("GOOGLE", pref("TYPE"));
        assertTrue(shown(root, R.id.llOtherTabs));
        assertEquals("Gina Google", text(root, R.id.tvName));
        assertEquals("google", Store.userByEmail(e).optString("provider"));
    }

    @Test
    public void forgotPassword() throws Exception {
        MainActivity a = main();
        fragment(a, OtherTabs.class).getView().findViewById(R.id.tvForgotPassword).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View send = d.findViewById(R.id.btnSend);
        // An empty address and one without a domain are both refused locally. Each gives exactly
        // one toast, not_valid_email, and no new dialog replaces this one.
        for (String bad : new String[]{"", "nadie@"}) {
            int n = ShadowToast.shownToastCount();
            ((EditText) d.findViewById(R.id.edtEmail)).setText(bad);
            send.performClick();
            assertEquals(n + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.not_valid_email), toast());
            assertSame(d, ShadowDialog.getLatestDialog());
        }
        ((EditText) d.findViewById(R.id.edtEmail)).setText(email());
        // A well-formed but unknown address gets the server's not-found message.
        click(send);
        assertEquals("Correo no encontrado", toast());
        ((EditText) d.findViewById(R.id.edtEmail)).setText("seller@example.com");
        // An address that has an account gets the confirmation toast, and the dialog stays open.
        click(send);
        assertEquals(a.getString(R.string.change_email_password), toast());
        assertTrue(d.isShowing());
    }

    @Test
    public void signOut() throws Exception {
        JSONObject u = user("Sara Salida");
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        login(root, u.getString("email"), "secret1");
        assertTrue(hasDevice(u.getString("_id")));
        assertNotEquals("", pref("JSON_PROFILE"));
        View group = fragment(a, Notification.class).getView();

        click(root, R.id.tvSignOut);
        // Every one of these keys must be emptied; passing k as the message names any key that was
        // not.
        for (String k : new String[]{"EMAIL", "NAME", "PICTURE", "PHONE", "TYPE", "JSON_PROFILE", "TOKEN"}) assertEquals(k, "", pref(k));
        assertTrue(shown(root, R.id.llSignIn));
        assertEquals("", text(root, R.id.edtEmail));
        // Signing out rebuilds the Notification tab as signing in does, and this user's device
        // record is removed.
        assertNotSame(group, fragment(a, Notification.class).getView());
        assertTrue(!hasDevice(u.getString("_id")));
    }
}

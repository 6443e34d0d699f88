package com.garvavia.AVC;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.Register;
import com.garvavia.AVC.Fragment.Notification;
import com.garvavia.AVC.Fragment.OtherTabs;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.FormActivity;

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

import java.io.File;
import java.nio.file.Files;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, sign in (local, Facebook, Google), forgot password and sign out from the account tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    static Context ctx;

    @Before
    public void start() throws Exception {
        Harness.server();
        ctx = RuntimeEnvironment.getApplication();
    }

    static String email() {
        return "u" + System.nanoTime() + "@example.com";
    }

    /** A fresh local user registered through the server: {token, _id, email, name}. */
    static JSONObject newUser(String name) throws Exception {
        String e = email();
        JSONObject r = Webservice.Post(Constant.registerLocal, new JSONObject().put("email", e).put("password", "secret1")
                .put("name", name).put("phoneNumber", "5512345678").toString());
        return r.put("email", e).put("name", name);
    }

    /** Stores the prefs the login code stores. */
    static void signIn(JSONObject u) {
        for (String k : new String[]{"TOKEN", "EMAIL", "NAME"}) SharedPref.putKey(ctx, k, u.optString(k.toLowerCase()));
        SharedPref.putKey(ctx, "TYPE", "LOCAL");
    }

    static String pref(String key) {
        return SharedPref.getKey(ctx, key);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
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

    static <T> T fragment(MainActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static MainActivity main() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        return a;
    }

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
        Register r = Robolectric.buildActivity(Register.class).setup().get();
        View root = r.getWindow().getDecorView();
        type(root, R.id.edtName, "Ana Prueba");
        type(root, R.id.edtEmail, e);
        type(root, R.id.edtPhone, "5512345678");
        type(root, R.id.edtPassword, "secret1");
        type(root, R.id.edtConfirmPassword, "secret1");
        root.findViewById(R.id.btnSignUp).performClick();
        Harness.waitUntil(r::isFinishing);
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(e, pref("EMAIL"));
        assertEquals("LOCAL", pref("TYPE"));
        assertEquals("Ana Prueba", Store.userByEmail(e).optString("name"));
        assertEquals(e, Webservice.Get(Constant.getCurrentProfile, pref("TOKEN")).optString("email"));

        Register again = Robolectric.buildActivity(Register.class).setup().get();
        root = again.getWindow().getDecorView();
        type(root, R.id.edtName, "Ana Otra");
        type(root, R.id.edtEmail, e.toUpperCase());
        type(root, R.id.edtPhone, "5512345678");
        type(root, R.id.edtPassword, "secret2");
        type(root, R.id.edtConfirmPassword, "secret2");
        root.findViewById(R.id.btnSignUp).performClick();
        Harness.waitUntil(() -> "Email already registered".equals(toast()));
        assertTrue(!again.isFinishing());
    }

    @Test
    public void registerChecksOneFieldAtATimeInOrder() throws Exception {
        Register r = Robolectric.buildActivity(Register.class).setup().get();
        View root = r.getWindow().getDecorView();
        int[] ids = {R.id.edtName, R.id.edtEmail, R.id.edtPhone, R.id.edtPassword, R.id.edtConfirmPassword};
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
        for (Object[] s : steps) {
            for (int i = 0; i < 5; i++) type(root, ids[i], (String) s[i]);
            root.findViewById(R.id.btnSignUp).performClick();
            for (int i = 0; i < 5; i++) {
                CharSequence err = ((EditText) root.findViewById(ids[i])).getError();
                if (i != (Integer) s[5]) assertNull(err);
                else if (s[6] == null) assertTrue(err != null);
                else assertEquals(r.getString((Integer) s[6]), err.toString());
            }
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(Store.userByEmail("ana@example.com"));
    }

    @Test
    public void localSignIn() throws Exception {
        JSONObject u = newUser("Luis Local");
        File f = new File(ctx.getFilesDir(), "imageAvatar");
        Files.write(f.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        String url = Webservice.UploadImage(Constant.uploadUserAvatar, f, u.getString("token")).getString("url");
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        View group = fragment(a, Notification.class).getView();
        assertTrue(shown(root, R.id.llSignIn));

        type(root, R.id.edtEmail, "");
        type(root, R.id.edtPassword, "");
        root.findViewById(R.id.btnLogin).performClick();
        assertEquals(a.getString(R.string.not_valid_email), ((EditText) root.findViewById(R.id.edtEmail)).getError().toString());
        assertEquals(a.getString(R.string.element_required), ((EditText) root.findViewById(R.id.edtPassword)).getError().toString());

        type(root, R.id.edtEmail, u.getString("email"));
        type(root, R.id.edtPassword, "wrong1");
        root.findViewById(R.id.btnLogin).performClick();
        Harness.settle();
        assertEquals("Invalid email or password", toast());
        assertTrue(shown(root, R.id.llSignIn));

        type(root, R.id.edtPassword, "secret1");
        root.findViewById(R.id.btnLogin).performClick();
        Harness.settle();
        assertTrue(shown(root, R.id.llOtherTabs));
        assertEquals("Luis Local", text(root, R.id.tvName));
        assertEquals(a.getString(R.string.subscriptions), text(root, R.id.tvSubscription));
        assertEquals(url, pref("PICTURE"));
        assertEquals("LOCAL", pref("TYPE"));
        assertNotSame(group, fragment(a, Notification.class).getView());
        assertTrue(!pref("FIRE_BASE_ID").isEmpty() && hasDevice(u.getString("_id")));
    }

    @Test
    public void facebookSignIn() throws Exception {
        String e = email();
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        try {
            root.findViewById(R.id.btnLoginFacebook).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.getWindow().getDecorView().findViewWithTag("name")).setText("Fabio Face");
            ((EditText) d.getWindow().getDecorView().findViewWithTag("email")).setText(e);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.waitUntil(() -> e.equals(pref("EMAIL")));
            Harness.settle();
        } finally {
            LoginManager.getInstance().logOut();
        }
        assertEquals("FACEBOOK", pref("TYPE"));
        assertTrue(shown(root, R.id.llOtherTabs));
        assertEquals("Fabio Face", text(root, R.id.tvName));
        JSONObject user = Store.userByEmail(e);
        assertEquals("facebook", user.optString("provider"));
        assertTrue(hasDevice(user.optString("_id")));
    }

    @Test
    public void googleSignIn() throws Exception {
        String e = email();
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        root.findViewById(R.id.btnLoginGoogle).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        FormActivity form = Robolectric.buildActivity(FormActivity.class, i).setup().get();
        View fr = form.getWindow().getDecorView();
        ((EditText) fr.findViewWithTag("name")).setText("Gina Google");
        ((EditText) fr.findViewWithTag("email")).setText(e);
        fr.findViewWithTag("ok").performClick();
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Harness.waitUntil(() -> e.equals(pref("EMAIL")));
        Harness.settle();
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
        for (String bad : new String[]{"", "nadie@"}) {
            int n = ShadowToast.shownToastCount();
            ((EditText) d.findViewById(R.id.edtEmail)).setText(bad);
            send.performClick();
            assertEquals(n + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.not_valid_email), toast());
            assertSame(d, ShadowDialog.getLatestDialog());
        }
        ((EditText) d.findViewById(R.id.edtEmail)).setText(email());
        send.performClick();
        Harness.settle();
        assertEquals("Email not found", toast());
        ((EditText) d.findViewById(R.id.edtEmail)).setText("seller@example.com");
        send.performClick();
        Harness.settle();
        assertEquals(a.getString(R.string.change_email_password), toast());
        assertTrue(d.isShowing());
    }

    @Test
    public void signOut() throws Exception {
        JSONObject u = newUser("Sara Salida");
        signIn(u);
        MainActivity a = main();
        View root = fragment(a, OtherTabs.class).getView();
        assertTrue(shown(root, R.id.llOtherTabs));
        assertTrue(hasDevice(u.getString("_id")));
        assertNotEquals("", pref("JSON_PROFILE"));
        View group = fragment(a, Notification.class).getView();

        root.findViewById(R.id.tvSignOut).performClick();
        Harness.settle();
        for (String k : new String[]{"EMAIL", "NAME", "PICTURE", "PHONE", "TYPE", "JSON_PROFILE", "TOKEN"}) assertEquals(k, "", pref(k));
        assertTrue(shown(root, R.id.llSignIn));
        assertEquals("", text(root, R.id.edtEmail));
        assertNotSame(group, fragment(a, Notification.class).getView());
        assertTrue(!hasDevice(u.getString("_id")));
    }
}

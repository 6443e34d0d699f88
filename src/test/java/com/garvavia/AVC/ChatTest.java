package com.garvavia.AVC;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.ChatDetail;
import com.garvavia.AVC.Activity.ComplainTicket;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import server.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Chat (pages, pull for older, sending, a message arriving through the socket) and complaint tickets. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Registers a fresh user through the server: {token, _id, name, email}. */
    static String[] register(String name) throws Exception {
        Harness.server();
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        JSONObject r = Webservice.Post(Constant.registerLocal, new JSONObject().put("email", email)
                .put("password", "secret1").put("name", name).put("phoneNumber", "5550000").toString());
        return new String[]{r.getString("token"), r.getString("_id"), name, email};
    }

    /** Stores the prefs the login code stores (the profile is fetched afresh). */
    static void signIn(String[] user) {
        Context c = RuntimeEnvironment.getApplication();
        SharedPref.putKey(c, "JSON_PROFILE", "");
        SharedPref.putKey(c, "TOKEN", user[0]);
        SharedPref.putKey(c, "EMAIL", user[3]);
        SharedPref.putKey(c, "NAME", user[2]);
    }

    /** Shows the last row and tells the list's scroll listener that scrolling stopped, as a fling to the end does. */
    static void scrollToEnd(ListView lv) throws Exception {
        lv.setSelection(lv.getAdapter().getCount() - 1);
        Harness.settle();
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Harness.settle();
    }

    /** Fills and submits the write-ticket dialog; returns it. */
    private static Dialog write(ComplainTicket a, String subject, String body) throws Exception {
        a.findViewById(R.id.btnWriteTicket).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edtSubject)).setText(subject);
        ((EditText) d.findViewById(R.id.edtContent)).setText(body);
        d.findViewById(R.id.btnSubmit).performClick();
        Harness.settle();
        return d;
    }

    private static void ticket(String[] user, String subject) throws Exception {
        Webservice.Post(Constant.createTicket, new JSONObject().put("subject", subject).put("body", "x").toString(), user[0]);
    }

    private static void send(String[] from, String group, String content) throws Exception {
        Webservice.Post(Constant.sendMessage, new JSONObject().put("messageGroupId", group).put("content", content).toString(), from[0]);
    }

    private static String row(ListView lv, int i) {
        TextView tv = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvMessage);
        return tv.getText().toString();
    }

    private static String last(ListView lv) {
        return row(lv, lv.getAdapter().getCount() - 1);
    }

    @Test
    public void chatPagesSendsAndReceivesLive() throws Exception {
        final String[] me = register("Ana"), other = register("Beto");
        String group = Webservice.Post(Constant.createGroup, "{\"recipientId\":\"" + other[1] + "\"}", me[0]).getString("_id");
        for (int i = 1; i <= 12; i++) send(i % 2 == 0 ? me : other, group, "m" + i);
        signIn(me);

        ChatDetail chat = Robolectric.buildActivity(ChatDetail.class, new Intent().putExtra("SellerId", other[1])).setup().get();
        Harness.settle();
        assertEquals(chat.getString(R.string.chat_with) + "Beto", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
        final ListView lv = chat.findViewById(R.id.lvData);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("m3", row(lv, 0));
        assertEquals("m12", last(lv));

        chat.onRefresh();
        Harness.settle();
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("m1", row(lv, 0));

        ((TextView) chat.findViewById(R.id.edtTextMessage)).setText("hola");
        chat.findViewById(R.id.btnSend).performClick();
        Harness.settle();
        assertEquals("hola", last(lv));
        assertEquals("", ((TextView) chat.findViewById(R.id.edtTextMessage)).getText().toString());

        Harness.waitUntil(() -> !Chat.io.getRoomOperations(me[1]).getClients().isEmpty());
        send(other, group, "en vivo");
        Harness.waitUntil(() -> last(lv).equals("en vivo"));
    }

    @Test
    public void ticketsListWriteAndDetail() throws Exception {
        String[] me = register("Tere");
        signIn(me);
        ComplainTicket a = Robolectric.buildActivity(ComplainTicket.class).setup().get();
        Harness.settle();
        TextView empty = a.findViewById(R.id.tvMessage);
        ListView lv = a.findViewById(R.id.lvData);
        assertTrue(empty.isShown());

        Dialog d = write(a, "", "Sin asunto");
        assertEquals(a.getString(R.string.element_required), ((EditText) d.findViewById(R.id.edtSubject)).getError().toString());
        ((EditText) d.findViewById(R.id.edtSubject)).setText("Pedido");
        ((EditText) d.findViewById(R.id.edtContent)).setText("");
        d.findViewById(R.id.btnSubmit).performClick();
        assertEquals(a.getString(R.string.element_required), ((EditText) d.findViewById(R.id.edtContent)).getError().toString());
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.edtContent)).setText("No ha llegado");
        d.findViewById(R.id.btnSubmit).performClick();
        Harness.settle();
        assertFalse(d.isShowing());
        assertEquals(a.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, lv.getAdapter().getCount());
        assertFalse(empty.isShown());

        for (int i = 0; i < 10; i++) ticket(me, "t" + i);
        write(a, "Otro", "Texto");
        assertEquals(10, lv.getAdapter().getCount());
        scrollToEnd(lv);
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("Pedido", ((TextView) lv.getAdapter().getView(11, null, lv).findViewById(R.id.tvSubject)).getText().toString());

        lv.getAdapter().getView(0, null, lv).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("Otro", ((TextView) d.findViewById(R.id.tvSubject)).getText().toString());
        assertEquals("Texto", ((TextView) d.findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void ticketTheServerRefusesShowsSendingError() throws Exception {
        signIn(register("Rita"));
        ComplainTicket a = Robolectric.buildActivity(ComplainTicket.class).setup().get();
        Harness.settle();
        write(a, "  ", "Solo espacios en el asunto");
        assertEquals(a.getString(R.string.sending_error), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.tvMessage).isShown());
    }
}

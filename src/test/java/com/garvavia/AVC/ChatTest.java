/*
 * Drives the chat and complaint-ticket screens under Robolectric against the server Harness
 * starts. Each test registers fresh users, seeds messages or tickets straight through Webservice,
 * stores a sign-in, then opens the activity and checks its lists, dialogs and toasts. The chat
 * tests cover paging, loading older messages, sending, a socket push and local time. The ticket
 * tests cover field errors, paging, the detail dialog and failed sends.
 */
package com.garvavia.AVC;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.ChatDetail;
import com.garvavia.AVC.Activity.ComplainTicket;
import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Activity.UserProfile;
import com.garvavia.AVC.Fragment.OtherTabs;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import server.Chat;
import server.Server;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Chat (pages, pull for older, sending, a message arriving through the socket) and complaint tickets. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Posts as that user outside the UI; only the token is sent, so the token alone names the
     * sender.
     */
    static void send(JSONObject from, String group, String content) throws Exception {
        Webservice.Post(Constant.sendMessage, new JSONObject().put("messageGroupId", group).put("content", content).toString(), from.getString("token"));
    }

    /**
     * Every row is built through the adapter, visible or not, so this is the newest message; an
     * empty list throws IndexOutOfBoundsException.
     */
    static String last(ListView lv) {
        List<String> messages = texts(lv, R.id.tvMessage);
        return messages.get(messages.size() - 1);
    }

    /** Fills and submits the write-ticket dialog. */
    static void fill(Dialog d, String subject, String body) throws Exception {
        View v = d.getWindow().getDecorView();
        type(v, R.id.edtSubject, subject);
        type(v, R.id.edtContent, body);
        // click settles, so when fill returns the request has come back and the dialog, list and
        // toast show its outcome.
        click(v, R.id.btnSubmit);
    }

    static Dialog write(ComplainTicket a, String subject, String body) throws Exception {
        a.findViewById(R.id.btnWriteTicket).performClick();
        Dialog d = dialog();
        fill(d, subject, body);
        return d;
    }

    @Test
    public void chatPagesSendsAndReceivesLive() throws Exception {
        JSONObject me = user("Ana"), other = user("Beto");
        String group = Webservice.Post(Constant.createGroup, "{\"recipientId\":\"" + other.getString("_id") + "\"}", me.getString("token")).getString("_id");
        // Odd-numbered messages come from the other user and even-numbered ones from me, so m12 is
        // the newest.
        for (int i = 1; i <= 12; i++) send(i % 2 == 0 ? me : other, group, "m" + i);
        signIn(me);

        UserProfile profile = open(UserProfile.class, new Intent().putExtra("SellerID", other.getString("_id")));
        click(root(profile), R.id.ivChat);
        ChatDetail chat = open(ChatDetail.class, started(profile, ChatDetail.class));
        assertEquals(chat.getString(R.string.chat_with) + "Beto", text(root(chat), R.id.tvTitle));
        ListView lv = chat.findViewById(R.id.lvData);
        // The first page holds the ten newest of twelve, so m1 and m2 are left out and m3 comes
        // first.
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("m3", texts(lv, R.id.tvMessage).get(0));
        assertEquals("m12", last(lv));

        // onRefresh, the pull-to-refresh callback, loads the older page and puts m1 and m2 on top,
        // giving 12 rows.
        chat.onRefresh();
        settle();
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("m1", texts(lv, R.id.tvMessage).get(0));

        type(root(chat), R.id.edtTextMessage, "hola");
        click(root(chat), R.id.btnSend);
        assertEquals("hola", last(lv));
        assertEquals("", text(root(chat), R.id.edtTextMessage));

        // Until the app's socket has joined the room named by my id, a push would reach no one and
        // the next wait would time out.
        waitUntil(() -> !Chat.io.getRoomOperations(me.getString("_id")).getClients().isEmpty());
        send(other, group, "en vivo");
        waitUntil(() -> last(lv).equals("en vivo"));
    }

    @Test
    public void chatTimesAreLocalInSummerTime() throws Exception {
        JSONObject me = user("Ada"), other = user("Bea");
        send(other, Webservice.Post(Constant.createGroup, "{\"recipientId\":\"" + me.getString("_id") + "\"}", other.getString("token")).getString("_id"), "hola");
        signIn(me);
        ListView lv = open(ChatDetail.class, new Intent().putExtra("SellerId", other.getString("_id"))).findViewById(R.id.lvData);
        // The raw createdAt of the only message, read from the adapter's private dataSet field, is
        // the baseline for the expected time.
        String createdAt = ((JSONArray) ReflectionHelpers.getField(lv.getAdapter(), "dataSet")).getJSONObject(0).getString("createdAt");
        TimeZone old = TimeZone.getDefault();
        try {
            TimeZone.setDefault(summerZone());
            String shown = text(row(lv, 0), R.id.tvDateTime);
            // With New York on daylight time (UTC-4), 12:00 UTC must show 08:00, not the 07:00
            // that a standard-time offset gives; endsWith allows a date before the time.
            assertTrue(shown, shown.endsWith(new SimpleDateFormat("HH:mm").format(new Date(Server.millis(createdAt)))));
        } finally {
            // Restored in finally so that later tests in the same JVM keep the usual zone.
            TimeZone.setDefault(old);
        }
    }

    @Test
    public void ticketsListWriteAndDetail() throws Exception {
        JSONObject me = user("Tere");
        signIn(me);
        MainActivity main = main();
        click(fragment(main, OtherTabs.class).getView(), R.id.tvComplainTicket);
        ComplainTicket a = open(ComplainTicket.class, started(main, ComplainTicket.class));
        TextView empty = a.findViewById(R.id.tvMessage);
        ListView lv = a.findViewById(R.id.lvData);
        // With no tickets yet, the empty message shows instead of rows.
        assertTrue(empty.isShown());

        Dialog d = write(a, "", "Sin asunto");
        assertEquals(a.getString(R.string.element_required), ((EditText) d.findViewById(R.id.edtSubject)).getError().toString());
        // The same dialog is filled again because it stayed open after the subject error.
        fill(d, "Pedido", "");
        assertEquals(a.getString(R.string.element_required), ((EditText) d.findViewById(R.id.edtContent)).getError().toString());
        assertTrue(d.isShowing());
        fill(d, "Pedido", "No ha llegado");
        assertFalse(d.isShowing());
        assertEquals(a.getString(R.string.success), toast());
        assertEquals(1, lv.getAdapter().getCount());
        assertFalse(empty.isShown());

        // Ten tickets made outside the UI plus the next one make twelve, but the list reloads only
        // the first page of ten.
        for (int i = 0; i < 10; i++) Webservice.Post(Constant.createTicket, new JSONObject().put("subject", "t" + i).put("body", "x").toString(), me.getString("token"));
        write(a, "Otro", "Texto");
        assertEquals(10, lv.getAdapter().getCount());
        scrollToEnd(lv);
        assertEquals(12, lv.getAdapter().getCount());
        // The list runs newest first, so the first ticket is last and row 0 is the one just
        // written.
        assertEquals("Pedido", text(row(lv, 11), R.id.tvSubject));

        row(lv, 0).performClick();
        View detail = dialog().getWindow().getDecorView();
        assertEquals("Otro", text(detail, R.id.tvSubject));
        assertEquals("Texto", text(detail, R.id.tvContent));
    }

    @Test
    public void ticketTheServerRefusesShowsSendingError() throws Exception {
        signIn(user("Rita"));
        ComplainTicket a = open(ComplainTicket.class, null);
        // A subject of only spaces gets the sending-error toast rather than a field error, and the
        // empty message stays.
        write(a, "  ", "Solo espacios en el asunto");
        assertEquals(a.getString(R.string.sending_error), toast());
        assertTrue(a.findViewById(R.id.tvMessage).isShown());
    }

    @Test
    public void ticketLostOnTheWayShowsSendingError() throws Exception {
        signIn(user("Olga"));
        ComplainTicket a = open(ComplainTicket.class, null);
        String url = Constant.createTicket;
        // Nothing is expected to listen on port 1, so the request fails to connect; Constant is
        // static, so finally restores it for the tests that follow.
        Constant.createTicket = "http://localhost:1/api/tickets";
        try {
            write(a, "Pedido", "No ha llegado");
        } finally {
            Constant.createTicket = url;
        }
        assertEquals(a.getString(R.string.sending_error), toast());
    }
}

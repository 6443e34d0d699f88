package com.garvavia.AVC;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.ChatDetail;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Chat;

import static org.junit.Assert.assertEquals;

/** Chat between two fresh users: pages, pull for older, sending, and a message arriving through the socket. */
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

    /** Stores the prefs the login code stores. */
    static void signIn(String[] user) {
        Context c = RuntimeEnvironment.getApplication();
        SharedPref.putKey(c, "TOKEN", user[0]);
        SharedPref.putKey(c, "EMAIL", user[3]);
        SharedPref.putKey(c, "NAME", user[2]);
    }

    static String text(Context c, int id) {
        return c.getString(id);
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
}

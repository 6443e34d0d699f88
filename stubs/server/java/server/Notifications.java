// Stand-in server for the app's REST backend: the user's notifications.
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Notifications {

    static void routes(Server s) {
        s.route("GET /notifications", Notifications::list);
        s.route("PUT /notifications/:id/read", Notifications::read);
    }

    static void notice(String userId, String event, String text, JSONObject meta) {
        String now = Server.now();
        Store.list("notifications").add(Server.obj("_id", Server.newId(), "userId", userId, "event", event, "text", text,
                "meta", meta, "isRead", false, "createdAt", now, "updatedAt", now));
    }

    /** The caller's own notifications, newest first. */
    static JSONObject list(Req r) throws Exception {
        String me = r.user().optString("_id");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : Store.newest("notifications", x -> x.optString("userId").equals(me))) mine.add(shape(r, n));
        return Server.page(r, mine);
    }

    static JSONObject read(Req r) throws Exception {
        JSONObject n = Store.find("notifications", "_id", r.param("id"));
        if (n == null || !n.optString("userId").equals(r.user().optString("_id")))
            throw Server.fail(404, "Notificación no encontrada");
        n.put("isRead", true);
        n.put("readAt", Server.now());
        return shape(r, n);
    }

    /** A copy whose users in meta (buyer, seller, review owner) are summaries as they are now. */
    static JSONObject shape(Req r, JSONObject n) throws Exception {
        JSONObject s = new JSONObject(n.toString()), m = s.getJSONObject("meta");
        if (m.has("review")) m = m.getJSONObject("review");
        for (String k : new String[]{"buyer", "seller", "owner"})
            if (m.has(k)) m.put(k, Shapes.summary(r, m.getJSONObject(k).optString("_id")));
        return s;
    }
}

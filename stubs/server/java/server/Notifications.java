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

    /** The caller's own notifications, newest first. */
    static JSONObject list(Req r) {
        String me = r.user().optString("_id");
        List<JSONObject> all = Store.list("notifications"), mine = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).optString("userId").equals(me)) mine.add(all.get(i));
        return Server.page(r, mine);
    }

    static JSONObject read(Req r) throws Exception {
        JSONObject n = Store.find("notifications", r.param("id"));
        if (n == null || !n.optString("userId").equals(r.user().optString("_id")))
            throw Server.fail(404, "Notification not found");
        n.put("isRead", true);
        n.put("readAt", Server.now());
        return n;
    }
}

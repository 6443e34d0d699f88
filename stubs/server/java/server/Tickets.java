// Stand-in server for the app's REST backend: complaint tickets to the admin.
package server;

import org.json.JSONObject;

import java.util.Locale;

public class Tickets {

    static void routes(Server s) {
        s.route("GET /tickets", Tickets::list);
        s.route("POST /tickets", Tickets::create);
    }

    /** The caller's tickets, newest first, q matching subject or body. */
    static JSONObject list(Req r) {
        String me = r.user().optString("_id"), q = r.q("q").toLowerCase(Locale.ROOT);
        return Server.page(r, Store.newest("tickets", t -> t.optString("userId").equals(me)
                && (t.optString("subject") + "\n" + t.optString("body")).toLowerCase(Locale.ROOT).contains(q)));
    }

    static JSONObject create(Req r) throws Exception {
        JSONObject me = r.user(), b = r.body();
        if (b.optString("subject").trim().isEmpty() || b.optString("body").trim().isEmpty())
            throw Server.fail(400, "El asunto y el mensaje son obligatorios");
        String now = Server.now();
        JSONObject t = Server.obj("_id", Server.newId(), "userId", me.optString("_id"), "subject", b.optString("subject"),
                "body", b.optString("body"), "status", "open", "createdAt", now, "updatedAt", now);
        Store.list("tickets").add(t);
        return t;
    }
}

// Stand-in server for the app's REST backend: packages and their purchase records (paid on the PayPal pages).
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Subscriptions {

    static void routes(Server s) {
        s.route("GET /packages", Subscriptions::packages);
        s.route("POST /subscriptions", Subscriptions::create);
        s.route("GET /subscriptions", Subscriptions::list);
    }

    static JSONObject packages(Req r) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : Store.packages.values())
            if (r.q("type").isEmpty() || r.q("type").equals(p.optString("type"))) found.add(p);
        return Server.obj("count", found.size(), "items", new JSONArray(found));
    }

    static JSONObject create(Req r) throws Exception {
        JSONObject me = r.user(), b = r.body();
        if (!b.optString("paymentMethod").equals("paypal")) throw Server.fail(400, "Solo se acepta PayPal");
        JSONObject p = Store.packages.get(b.optString("packageId"));
        if (p == null) throw Server.fail(404, "Paquete no encontrado");
        String productId = null;
        if (p.optString("type").equals("featuredProduct")) {
            productId = b.optString("productId");
            if (productId.isEmpty()) throw Server.fail(400, "productId es obligatorio");
            if (!Catalog.product(productId).optString("ownerId").equals(me.optString("_id")))
                throw Server.fail(403, "El producto no es tuyo");
        }
        String now = Server.now();
        JSONObject o = Server.obj("_id", Server.newId(), "userId", me.optString("_id"), "packageId", p.optString("_id"),
                "packageName", p.optString("name"), "type", p.optString("type"),
                "amount", Server.round(p.optDouble("amount", 0), 2), "packageDuration", p.optInt("expiryDay"),
                "currency", Store.config.optString("defaultCurrency"), "productId", productId, "paymentMethod", "paypal",
                "status", "pending", "paymentLink", Orders.PAY + Server.newId(),
                "createdAt", now, "updatedAt", now);
        Store.list("purchases").add(o);
        return Orders.linked(r, o);
    }

    /** The caller's purchase records of the type (empty = all), newest first. */
    static JSONObject list(Req r) throws Exception {
        String me = r.user().optString("_id"), type = r.q("type");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : Store.newest("purchases", x -> x.optString("userId").equals(me)
                && (type.isEmpty() || type.equals(x.optString("type"))))) mine.add(Orders.linked(r, o));
        return Server.page(r, mine);
    }
}

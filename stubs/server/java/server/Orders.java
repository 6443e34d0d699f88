// Stand-in server for the app's REST backend: orders, card charges and the PayPal pages.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Orders {
    static final String PAY = "/api/paypal/pay/";
    static final List<String> STATUSES = Arrays.asList("pending", "shipping", "cancelled", "refunded", "finished");

    static void routes(Server s) {
        s.route("POST /orders", Orders::create);
        s.route("GET /orders", Orders::list);
        s.route("GET /orders/:id", r -> shape(r, mine(r, false)));
        s.route("PUT /orders/:id/status", Orders::status);
        s.route("POST /payments/stripe/charge", Orders::charge);
        s.route("POST /payments/stripe/customers", Orders::charge);
        s.route("POST /payments/stripe/customers/charge", Orders::charge);
        s.route("GET /paypal/pay/:id", Orders::pay);
        s.route("GET /paypal/success", r -> page(r, "Pago completado"));
        s.route("GET /paypal/cancel", r -> page(r, "Pago cancelado"));
    }

    static JSONObject create(Req r) throws Exception {
        String me = r.user().optString("_id");
        JSONObject b = r.body();
        String sellerId = b.optString("sellerId");
        String method = b.optString("paymentMethod");
        JSONArray lines = b.optJSONArray("products");
        if (!Store.users.containsKey(sellerId) || sellerId.equals(me)) throw Server.fail(400, "Vendedor no válido");
        if (!Arrays.asList("cod", "paypal", "creditcard").contains(method)) throw Server.fail(400, "Método de pago no válido");
        if (lines == null || lines.length() == 0) throw Server.fail(400, "Sin productos");
        Map<String, Integer> wanted = new HashMap<>();
        JSONArray products = new JSONArray();
        double total = 0;
        for (JSONObject l : Store.each(lines)) {
            JSONObject p = Store.products.get(l.optString("productId"));
            if (p == null || Server.bool(p.opt("isActive")) != Boolean.TRUE)
                throw Server.fail(400, "Producto no disponible: " + l.optString("productId"));
            Integer q = l.has("quantity") ? Server.integer(l.opt("quantity")) : Integer.valueOf(1);
            if (q == null || q < 1) throw Server.fail(400, "Cantidad no válida");
            String id = p.optString("_id");
            int sum = q + (wanted.containsKey(id) ? wanted.get(id) : 0);
            if (p.optInt("stockQuantity") >= 0 && sum > p.optInt("stockQuantity")) throw Server.fail(400, "No hay existencias suficientes");
            wanted.put(id, sum);
            double unit = Shapes.unitPrice(p);
            total += unit * q;
            products.put(Server.obj("productId", id, "name", p.optString("name"), "quantity", q,
                    "unitPrice", Server.round(unit, 2), "mainImageUrl", p.optString("mainImageUrl"),
                    "attributes", l.has("attributes") ? l.optString("attributes") : null));
        }
        for (Map.Entry<String, Integer> e : wanted.entrySet()) {
            JSONObject p = Store.products.get(e.getKey());
            if (p.optInt("stockQuantity") >= 0) p.put("stockQuantity", p.optInt("stockQuantity") - e.getValue());
        }
        String now = Server.now();
        JSONObject o = Server.obj("_id", Server.newId(), "userId", me, "sellerId", sellerId, "products", products,
                "totalPrice", Server.round(total, 2), "currency", Store.config.optString("defaultCurrency"),
                "status", "pending", "paymentMethod", method, "paymentStatus", "pending",
                "paymentLink", method.equals("paypal") ? PAY + Server.newId() : null,
                "address", b.optString("address"), "phoneNumber", b.optString("phoneNumber"), "note", b.optString("note"),
                "createdAt", now, "updatedAt", now);
        Store.list("orders").add(o);
        Notifications.notice(sellerId, "NEW_ORDER", Store.users.get(me).optString("name") + " hizo un pedido nuevo",
                Server.obj("buyer", Shapes.summary(r, me), "order", brief(o)));
        return shape(r, o);
    }

    static JSONObject list(Req r) throws Exception {
        String me = r.user().optString("_id"), option = r.q("option");
        if (!Arrays.asList("", "buy", "sell").contains(option)) throw Server.fail(400, "Opción no válida");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : Store.newest("orders", x -> {
            boolean buy = x.optString("userId").equals(me), sell = x.optString("sellerId").equals(me);
            return option.equals("buy") ? buy : option.equals("sell") ? sell : buy || sell;
        })) found.add(shape(r, o));
        return Server.page(r, found);
    }

    /** The order of the path id, for its buyer or (sellerOnly) its seller; else 404/403. */
    static JSONObject mine(Req r, boolean sellerOnly) {
        String me = r.user().optString("_id");
        JSONObject o = Store.find("orders", "_id", r.param("id"));
        if (o == null) throw Server.fail(404, "Pedido no encontrado");
        if (!o.optString("sellerId").equals(me) && (sellerOnly || !o.optString("userId").equals(me)))
            throw Server.fail(403, "No permitido");
        return o;
    }

    static JSONObject status(Req r) throws Exception {
        JSONObject o = mine(r, true);
        String status = r.body().optString("status");
        if (!STATUSES.contains(status)) throw Server.fail(400, "Estado no válido");
        o.put("status", status);
        o.put("updatedAt", Server.now());
        Notifications.notice(o.optString("userId"), "ORDER_CHANGED_STATUS", "Tu pedido ahora está " + status,
                Server.obj("seller", Shapes.summary(r, o.optString("sellerId")), "order", brief(o)));
        return shape(r, o);
    }

    static JSONObject charge(Req r) throws Exception {
        String me = r.user().optString("_id");
        if (!Billing.paid) return Server.obj("paid", false);
        String d = r.body().optString("description");
        JSONObject o = Store.find("orders", "_id", d.substring(d.lastIndexOf('|') + 1));
        if (o != null && o.optString("userId").equals(me)) o.put("paymentStatus", "paid");
        return Server.obj("paid", true);
    }

    static JSONObject pay(Req r) throws Exception {
        String id = r.param("id");
        JSONObject x = Store.find("orders", "paymentLink", PAY + id);
        String key = x == null ? "status" : "paymentStatus";
        if (x == null) x = Store.find("purchases", "paymentLink", PAY + id);
        if (x == null) throw Server.fail(404, "Pago no encontrado");
        boolean done = x.optString(key).equals("paid");
        if (!done) {
            x.put(key, Billing.paid ? "paid" : "cancelled");
            x.put("updatedAt", Server.now());
            if (Billing.paid && key.equals("status")) activate(x);
        }
        r.redirect(r.abs("/api/paypal/" + (done || Billing.paid ? "success" : "cancel") + "?paymentId=" + id));
        return null;
    }

    /** Adds packageDuration days to max(now, current end) of the buyer's subscription or the product's feature. */
    static void activate(JSONObject p) throws Exception {
        boolean sub = p.optString("type").equals("subscription");
        JSONObject target = sub ? Store.users.get(p.optString("userId")) : Store.products.get(p.optString("productId"));
        if (target == null) return;
        String key = sub ? "subscribeTo" : "featuredTo";
        long from = Math.max(System.currentTimeMillis(), target.has(key) ? Server.millis(target.getString(key)) : 0);
        target.put(key, Server.date(from + p.optInt("packageDuration") * Store.DAY));
    }

    static JSONObject page(Req r, String text) throws Exception {
        r.send(200, "text/html; charset=utf-8", ("<html><body><h3>" + text + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
        return null;
    }

    static JSONObject brief(JSONObject o) {
        return Server.obj("_id", o.optString("_id"), "status", o.optString("status"), "totalPrice", o.opt("totalPrice"));
    }

    /** A copy with the absolute paymentLink, if any, for this request's host. */
    static JSONObject linked(Req r, JSONObject o) throws Exception {
        JSONObject s = new JSONObject(o.toString());
        if (o.has("paymentLink")) s.put("paymentLink", r.abs(o.optString("paymentLink")));
        return s;
    }

    /** The order with buyer and seller summaries and absolute URLs. */
    static JSONObject shape(Req r, JSONObject o) throws Exception {
        JSONObject s = linked(r, o);
        s.put("user", Shapes.summary(r, o.optString("userId")));
        s.put("seller", Shapes.summary(r, o.optString("sellerId")));
        for (JSONObject l : Store.each(s.getJSONArray("products"))) l.put("mainImageUrl", r.abs(l.optString("mainImageUrl")));
        return s;
    }
}

// Stand-in server for the app's REST backend: system config, categories, product search and uploaded files.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Catalog {

    static void routes(Server s) {
        s.route("GET /system/configs", r -> Store.config);
        s.route("GET /categories", r -> Server.obj("count", Store.categories.size(),
                "items", new JSONArray(Store.categories.values())));
        s.route("GET /products/search", Catalog::search);
        s.route("GET /products/:id", r -> Shapes.product(r, product(r.param("id"))));
        s.route("GET /uploads/:name", Catalog::file);
    }

    /** The stored product, else 404. */
    public static JSONObject product(String id) {
        JSONObject p = Store.products.get(id);
        if (p == null) throw Server.fail(404, "Producto no encontrado");
        return p;
    }

    /** True when the category is the ancestor or the category itself. */
    public static boolean descends(String categoryId, String ancestor) {
        for (int n = 0; n < 100 && !categoryId.isEmpty(); n++) {
            if (categoryId.equals(ancestor)) return true;
            JSONObject c = Store.categories.get(categoryId);
            categoryId = c == null ? "" : c.optString("parentId");
        }
        return false;
    }

    static JSONObject search(Req r) throws Exception {
        String userId = r.q("userId");
        boolean mine = userId.equals("me");
        if (mine) userId = r.user().optString("_id");
        String q = r.q("q").trim().toLowerCase(Locale.ROOT);
        Double from = Server.num(r.q("priceFrom")), to = Server.num(r.q("priceTo"));
        Double lat = Server.num(r.q("lat")), lng = Server.num(r.q("lng"));
        Double km = Server.num(r.q("distnace").isEmpty() ? r.q("distance") : r.q("distnace"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : Store.products.values()) {
            double price = Shapes.unitPrice(p);
            JSONArray loc = p.optJSONArray("location");
            if (!mine && !Boolean.TRUE.equals(Server.bool(p.opt("isActive")))
                    || !userId.isEmpty() && !userId.equals(p.optString("ownerId"))
                    || !q.isEmpty() && !(p.optString("name") + "\n" + p.optString("description")).toLowerCase(Locale.ROOT).contains(q)
                    || !r.q("categoryId").isEmpty() && !descends(p.optString("categoryId"), r.q("categoryId"))
                    || from != null && from >= 0 && price < from
                    || to != null && price > to
                    || km != null && lat != null && lng != null
                    && km < distance(lat, lng, loc.optDouble(1, 0), loc.optDouble(0, 0))
                    || !same(r.q("city"), p.optString("city"))
                    || !same(r.q("country"), p.optString("country"))
                    || !same(r.q("zip"), p.optString("zipCode"))) continue;
            found.add(p);
        }
        final String by = r.q("sortBy");
        final int dir = r.q("sort").equalsIgnoreCase("desc") || r.q("sort").isEmpty() && by.equals("createdAt") ? -1 : 1;
        Comparator<JSONObject> created = Comparator.comparing(p -> p.optString("createdAt"));
        if (by.equals("createdAt")) Collections.sort(found, (a, b) -> dir * created.compare(a, b));
        else if (by.equals("price")) Collections.sort(found, (a, b) -> dir * Double.compare(Shapes.unitPrice(a), Shapes.unitPrice(b)));
        else if (by.equals("name")) Collections.sort(found, (a, b) -> dir * a.optString("name").compareToIgnoreCase(b.optString("name")));
        else Collections.sort(found, Comparator.comparing((JSONObject p) -> !Shapes.isFuture(p.optString("featuredTo")))
                .thenComparing(created.reversed()));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject p : found) items.add(Shapes.product(r, p));
        return Server.page(r, items);
    }

    static boolean same(String filter, String value) {
        return filter.trim().isEmpty() || filter.trim().equalsIgnoreCase(value.trim());
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static JSONObject file(Req r) throws Exception {
        Object[] f = Store.uploads.get(r.param("name"));
        if (f == null) throw Server.fail(404, "Archivo no encontrado");
        r.send(200, (String) f[0], (byte[]) f[1]);
        return null;
    }
}

// Stand-in server for the app's REST backend: related products, creating, updating and deleting products, and their images.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Products {

    static void routes(Server s) {
        s.route("GET /products/:id/related", Products::related);
        s.route("GET /products/:id/images", Products::images);
        s.route("POST /products", r -> save(r, null));
        s.route("PUT /products/:id", r -> save(r, own(r)));
        s.route("DELETE /products/:id", Products::delete);
        s.route("POST /products/:id/images", Products::upload);
        s.route("DELETE /products/:id/images/:imageId", Products::deleteImage);
    }

    /** The caller's product of the path, else 401/404/403. */
    static JSONObject own(Req r) {
        String me = r.user().optString("_id");
        JSONObject p = Catalog.product(r.param("id"));
        if (!p.optString("ownerId").equals(me)) throw Server.fail(403, "No eres el dueño");
        return p;
    }

    static JSONObject related(Req r) throws Exception {
        JSONObject p = Catalog.product(r.param("id"));
        String top = p.optString("categoryId");
        for (int n = 0; n < 100 && Store.categories.containsKey(top) && Store.categories.get(top).has("parentId"); n++)
            top = Store.categories.get(top).optString("parentId");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : Store.products.values())
            if (o != p && Server.bool(o.opt("isActive")) == Boolean.TRUE && Catalog.descends(o.optString("categoryId"), top)) found.add(o);
        found.sort(Comparator.comparing((JSONObject o) -> o.optString("createdAt")).reversed());
        JSONArray items = new JSONArray();
        for (JSONObject o : found.subList(0, Math.min(10, found.size()))) items.put(Shapes.product(r, o));
        return Server.obj("count", items.length(), "items", items);
    }

    static JSONObject images(Req r) {
        JSONArray items = new JSONArray();
        for (JSONObject i : Store.each(Catalog.product(r.param("id")).optJSONArray("images")))
            items.put(Server.obj("id", i.optString("id"), "url", r.abs(i.optString("url"))));
        return Server.obj("count", items.length(), "items", items);
    }

    /** Creates (p null) or updates a product from the body: present keys replace, then all is checked. */
    static JSONObject save(Req r, JSONObject p) throws Exception {
        String me = r.user().optString("_id");
        JSONObject b = r.body();
        JSONObject n = p == null ? Store.fill(new JSONObject(), Store.PRODUCT_TEXTS) : new JSONObject(p.toString());
        for (String k : Store.PRODUCT_TEXTS)
            if (b.has(k) && !k.equals("ownerId") && !k.equals("mainImageUrl")) n.put(k, b.optString(k));
        for (String k : new String[]{"price", "discountPrice", "stockQuantity", "discount", "isActive", "location", "attributes"})
            if (b.has(k)) n.put(k, b.get(k));
        Double price = Server.num(n.opt("price")), discountPrice = Server.num(n.opt("discountPrice"));
        Integer stock = n.optString("stockQuantity").trim().isEmpty() ? Integer.valueOf(1) : Server.integer(n.opt("stockQuantity"));
        String error = n.optString("name").trim().isEmpty() ? "El nombre es obligatorio"
                : !Store.categories.containsKey(n.optString("categoryId")) ? "Categoría no válida"
                : price == null || price < 0 ? "Precio no válido"
                : stock == null || stock < -1 ? "Existencias no válidas"
                : discountPrice == null ? "Precio de descuento no válido" : null;
        if (error != null) throw Server.fail(400, error);
        JSONArray loc = n.optJSONArray("location");
        boolean lngLat = loc != null && loc.length() == 2 && Server.num(loc.opt(0)) != null && Server.num(loc.opt(1)) != null;
        n.put("location", lngLat ? new JSONArray().put(Server.num(loc.opt(0))).put(Server.num(loc.opt(1))) : new JSONArray("[0,0]"));
        if (n.optJSONObject("attributes") == null) n.put("attributes", new JSONObject());
        n.put("price", price).put("discountPrice", discountPrice).put("stockQuantity", stock);
        n.put("discount", Server.bool(n.opt("discount")) == Boolean.TRUE);
        n.put("isActive", Server.bool(n.opt("isActive")) != Boolean.FALSE);
        String now = Server.now();
        if (p == null) n.put("_id", Server.newId()).put("ownerId", me).put("images", new JSONArray()).put("createdAt", now);
        n.put("updatedAt", now);
        Store.products.put(n.getString("_id"), n);
        return Shapes.product(r, n);
    }

    static JSONObject delete(Req r) {
        String id = own(r).optString("_id");
        Store.products.remove(id);
        return Server.obj("_id", id, "deleted", true);
    }

    static JSONObject upload(Req r) throws Exception {
        JSONObject p = own(r);
        JSONObject image = Server.obj("id", Server.newId(), "url", r.upload());
        p.getJSONArray("images").put(image);
        if (p.optString("mainImageUrl").isEmpty()) p.put("mainImageUrl", image.getString("url"));
        return Server.obj("id", image.getString("id"), "url", r.abs(image.getString("url")));
    }

    static JSONObject deleteImage(Req r) throws Exception {
        JSONObject p = own(r);
        JSONArray images = p.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            if (!images.getJSONObject(i).optString("id").equals(r.param("imageId"))) continue;
            images.remove(i);
            p.put("mainImageUrl", images.length() > 0 ? images.getJSONObject(0).getString("url") : "");
            return Server.obj("id", r.param("imageId"), "deleted", true);
        }
        throw Server.fail(404, "Imagen no encontrada");
    }
}

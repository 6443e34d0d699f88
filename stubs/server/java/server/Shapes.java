// Stand-in server for the app's REST backend: the reply shapes of users and products.
package server;

import org.json.JSONObject;

public class Shapes {

    /** True when the date is present and later than now. */
    public static boolean isFuture(String date) {
        return !date.isEmpty() && Server.millis(date) > System.currentTimeMillis();
    }

    static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws Exception {
        for (String k : keys) if (from.has(k)) to.put(k, from.get(k));
        return to;
    }

    /** {_id, name, avatarUrl} of a user, current values. */
    public static JSONObject summary(Req r, String userId) {
        JSONObject u = Store.users.get(userId);
        return Server.obj("_id", userId, "name", u == null ? "" : u.optString("name"),
                "avatarUrl", u == null ? "" : r.abs(u.optString("avatarUrl")));
    }

    public static JSONObject publicProfile(Req r, JSONObject u) throws Exception {
        return copy(u, Server.obj("_id", u.optString("_id"), "name", u.optString("name"),
                "avatarUrl", r.abs(u.optString("avatarUrl")), "phoneNumber", u.optString("phoneNumber"),
                "reviewRateAvg", Server.round(u.optDouble("reviewRateAvg", 0), 1),
                "isSubscribing", isFuture(u.optString("subscribeTo"))), "subscribeTo", "createdAt");
    }

    public static JSONObject ownProfile(Req r, JSONObject u) throws Exception {
        return copy(u, publicProfile(r, u), "email", "address", "addressStreet", "addressNumExt", "addressNumInt",
                "addressCol", "addressCP", "paypalId", "provider", "updatedAt");
    }

    /** discountPrice when discount is on, else price. */
    public static double unitPrice(JSONObject p) {
        return Server.bool(p.opt("discount")) == Boolean.TRUE ? p.optDouble("discountPrice", 0) : p.optDouble("price", 0);
    }

    public static JSONObject product(Req r, JSONObject p) throws Exception {
        JSONObject o = new JSONObject(p.toString());
        o.remove("images");
        JSONObject c = Store.categories.get(p.optString("categoryId"));
        o.put("category", Server.obj("id", p.optString("categoryId"), "name", c == null ? "" : c.optString("name")));
        o.put("price", Server.round(p.optDouble("price", 0), 2));
        o.put("discountPrice", Server.round(p.optDouble("discountPrice", 0), 2));
        o.put("mainImageUrl", r.abs(p.optString("mainImageUrl")));
        o.put("isFeatured", isFuture(p.optString("featuredTo")));
        o.put("owner", summary(r, p.optString("ownerId")));
        o.put("sharedUrl", r.abs("/api/products/" + p.optString("_id")));
        return o;
    }
}

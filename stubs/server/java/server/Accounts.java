// Stand-in server for the app's REST backend: social login, password reset, profiles, devices and reviews.
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Accounts {

    static void routes(Server s) {
        s.route("POST /auth/social", Accounts::social);
        s.route("POST /auth/forgot-password", Accounts::forgot);
        s.route("GET /users/:id", r -> r.param("id").equals("me") ? Shapes.ownProfile(r, r.user())
                : Shapes.publicProfile(r, user(r.param("id"))));
        s.route("PUT /users/me", Accounts::update);
        s.route("PUT /users/me/password", Accounts::password);
        s.route("POST /users/me/avatar", Accounts::avatar);
        s.route("POST /devices", Accounts::addDevice);
        s.route("DELETE /devices", Accounts::deleteDevice);
        s.route("GET /reviews/:id", Accounts::reviews);
        s.route("POST /reviews", Accounts::review);
    }

    /** The user with that _id, else 404. */
    static JSONObject user(String id) {
        JSONObject u = Store.users.get(id);
        if (u == null) throw Server.fail(404, "Usuario no encontrado");
        return u;
    }

    static JSONObject social(Req r) throws Exception {
        JSONObject b = r.body();
        String provider = b.optString("provider");
        Object inner = b.opt(provider);
        JSONObject acc = inner instanceof JSONObject ? (JSONObject) inner : new JSONObject();
        if (inner instanceof String) try {
            acc = new JSONObject((String) inner);
        } catch (Exception ignored) {
        }
        String id = acc.optString("id"), email = b.optString("email").trim(), link = provider + "Id";
        if (!provider.matches("facebook|google") || id.isEmpty()) throw Server.fail(400, "Cuenta social no válida");
        JSONObject u = null;
        for (JSONObject x : Store.users.values()) if (id.equals(x.optString(link))) u = x;
        if (u == null && !email.isEmpty()) u = Store.userByEmail(email);
        if (u == null) {
            if (email.isEmpty()) throw Server.fail(400, "El correo es obligatorio");
            String name = b.optString("name").trim();
            u = Store.addUser(email, name.isEmpty() ? acc.optString("name") : name, "", provider);
        }
        u.put(link, id);
        if (u.optString("avatarUrl").isEmpty()) u.put("avatarUrl", acc.optString("picture"));
        return Store.issueToken(u);
    }

    static JSONObject forgot(Req r) throws Exception {
        String email = r.body().optString("email").trim();
        if (email.isEmpty()) throw Server.fail(400, "El correo es obligatorio");
        if (Store.userByEmail(email) == null) throw Server.fail(404, "Correo no encontrado");
        return Server.obj("msg", "Email sent!");
    }

    static JSONObject update(Req r) throws Exception {
        JSONObject u = r.user(), b = r.body();
        if (b.has("name") && b.optString("name").trim().isEmpty()) throw Server.fail(400, "El nombre es obligatorio");
        for (String k : new String[]{"name", "phoneNumber", "paypalId", "address", "addressStreet", "addressNumExt",
                "addressNumInt", "addressCol", "addressCP"}) if (b.has(k)) u.put(k, b.optString(k));
        u.put("updatedAt", Server.now());
        return Shapes.ownProfile(r, u);
    }

    static JSONObject password(Req r) throws Exception {
        JSONObject u = r.user(), b = r.body();
        if (!u.has("passwordHash")) throw Server.fail(400, "La cuenta no tiene contraseña local");
        if (!Store.checkPassword(u, b.optString("oldPassword"))) throw Server.fail(400, "La contraseña actual es incorrecta");
        if (b.optString("newPassword").length() < 6) throw Server.fail(400, "La contraseña debe tener al menos 6 caracteres");
        Store.setPassword(u, b.optString("newPassword"));
        return Server.obj("msg", "Contraseña cambiada", "message", "Contraseña cambiada");
    }

    static JSONObject avatar(Req r) throws Exception {
        JSONObject u = r.user();
        String url = r.upload();
        u.put("avatarUrl", url);
        u.put("updatedAt", Server.now());
        return Server.obj("url", r.abs(url), "avatarUrl", r.abs(url));
    }

    static JSONObject addDevice(Req r) throws Exception {
        JSONObject u = r.user(), b = r.body();
        String token = b.optString("deviceToken");
        if (token.isEmpty()) throw Server.fail(400, "deviceToken es obligatorio");
        JSONObject d = Store.find("devices", "deviceToken", token);
        if (d == null) Store.list("devices").add(d = Server.obj("_id", Server.newId(), "deviceToken", token, "createdAt", Server.now()));
        d.put("userId", u.optString("_id"));
        d.put("type", b.optString("type"));
        return d;
    }

    static JSONObject deleteDevice(Req r) throws Exception {
        String me = r.user().optString("_id"), b = r.body().optString("deviceToken", r.body().optString("token"));
        List<JSONObject> all = Store.list("devices");
        int n = all.size();
        all.removeIf(d -> d.optString("userId").equals(me) && (b.isEmpty() || b.equals(d.optString("deviceToken"))));
        return Server.obj("deleted", n - all.size());
    }

    static JSONObject reviews(Req r) throws Exception {
        String id = r.param("id").equals("me") ? r.user().optString("_id") : user(r.param("id")).optString("_id");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject v : Store.newest("reviews", x -> x.optString("userId").equals(id))) all.add(shape(r, v));
        return Server.page(r, all);
    }

    static JSONObject shape(Req r, JSONObject v) throws Exception {
        return new JSONObject(v.toString()).put("owner", Shapes.summary(r, v.optString("ownerId")));
    }

    static JSONObject review(Req r) throws Exception {
        JSONObject me = r.user(), b = r.body(), u = user(b.optString("userId"));
        Integer rating = Server.integer(b.opt("rating"));
        String comment = b.optString("comment");
        if (u.optString("_id").equals(me.optString("_id"))) throw Server.fail(400, "No puedes calificarte a ti mismo");
        if (rating == null || rating < 1 || rating > 5) throw Server.fail(400, "La calificación debe ser de 1 a 5");
        if (comment.trim().isEmpty() || comment.length() > 1000) throw Server.fail(400, "El comentario es obligatorio, 1000 caracteres como máximo");
        String now = Server.now();
        JSONObject v = Server.obj("_id", Server.newId(), "userId", u.optString("_id"), "ownerId", me.optString("_id"),
                "rating", rating, "comment", comment, "createdAt", now, "updatedAt", now);
        Store.list("reviews").add(v);
        double sum = 0;
        int n = 0;
        for (JSONObject x : Store.list("reviews"))
            if (x.optString("userId").equals(u.optString("_id"))) {
                sum += x.optInt("rating");
                n++;
            }
        u.put("reviewRateAvg", Server.round(sum / n, 1));
        JSONObject shaped = shape(r, v);
        Notifications.notice(u.optString("_id"), "NEW_REVIEW", me.optString("name") + " te calificó con " + rating + "/5",
                Server.obj("review", shaped));
        return shaped;
    }
}

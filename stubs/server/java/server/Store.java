// Stand-in server for the app's REST backend: in-memory state, loaded from the seed file at each start.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Predicate;

/** Every request handler runs holding the lock of Store.class, so handlers need no locking of their own. */
public class Store {
    public static final String[] USER_TEXTS = {"email", "name", "phoneNumber", "address", "addressStreet",
            "addressNumExt", "addressNumInt", "addressCol", "addressCP", "avatarUrl", "paypalId"};
    public static final String[] PRODUCT_TEXTS = {"name", "description", "productCondition", "phoneNumber",
            "address", "categoryId", "ownerId", "city", "cityCode", "state", "stateCode", "country",
            "countryCode", "zipCode", "mainImageUrl"};
    static final long DAY = 24L * 3600 * 1000;

    public static JSONObject config;
    public static final Map<String, JSONObject> users = new LinkedHashMap<>();
    public static final Map<String, JSONObject> products = new LinkedHashMap<>();
    public static final Map<String, JSONObject> categories = new LinkedHashMap<>();
    public static final Map<String, JSONObject> packages = new LinkedHashMap<>();
    /** token -> {userId, expiredAt} */
    public static final Map<String, JSONObject> tokens = new HashMap<>();
    /** Named lists for the other modules: orders, notifications, groups, messages, tickets, purchases, reviews, devices... */
    public static final Map<String, List<JSONObject>> lists = new HashMap<>();
    /** file name -> {type, bytes} */
    public static final Map<String, Object[]> uploads = new HashMap<>();

    static synchronized void load() throws Exception {
        String file = System.getProperty("avc.seed");
        InputStream in = file != null && !file.isEmpty() ? new FileInputStream(file) : Store.class.getResourceAsStream("/seed.json");
        JSONObject seed = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        for (Map<String, JSONObject> m : Arrays.asList(users, products, categories, packages)) m.clear();
        tokens.clear();
        lists.clear();
        uploads.clear();
        long start = System.currentTimeMillis();
        config = seed.getJSONObject("config");
        for (JSONObject c : each(seed.getJSONArray("categories"))) categories.put(c.getString("id"), c);
        for (JSONObject p : each(seed.getJSONArray("packages"))) packages.put(p.getString("_id"), p);
        for (JSONObject u : each(seed.getJSONArray("users"))) {
            String pw = u.optString("password");
            u.remove("password");
            u.remove("subscribeTo"); // a subscription is only ever bought, never seeded
            u.put("createdAt", Server.date(start - DAY));
            u.put("updatedAt", Server.date(start - DAY));
            users.put(u.getString("_id"), fill(u, USER_TEXTS));
            if (!pw.isEmpty()) setPassword(u, pw);
        }
        List<JSONObject> ps = each(seed.getJSONArray("products"));
        for (int i = 0; i < ps.size(); i++) {
            JSONObject p = fill(ps.get(i), PRODUCT_TEXTS);
            String created = Server.date(start - (i + 1) * 5 * 60000L);
            p.put("createdAt", created);
            p.put("updatedAt", created);
            if (p.has("featuredDays")) p.put("featuredTo", Server.date(start + p.getInt("featuredDays") * DAY));
            p.remove("featuredDays");
            if (!p.has("location")) p.put("location", new JSONArray("[0,0]"));
            if (!p.has("attributes")) p.put("attributes", new JSONObject());
            p.put("images", new JSONArray());
            products.put(p.getString("_id"), p);
        }
    }

    static JSONObject fill(JSONObject o, String[] texts) throws Exception {
        for (String k : texts) if (!o.has(k)) o.put(k, "");
        return o;
    }

    public static List<JSONObject> each(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    public static List<JSONObject> list(String name) {
        List<JSONObject> l = lists.get(name);
        if (l == null) lists.put(name, l = new ArrayList<>());
        return l;
    }

    /** The item of a named list whose key has that value, or null. */
    public static JSONObject find(String list, String key, String value) {
        for (JSONObject o : list(list)) if (o.optString(key).equals(value)) return o;
        return null;
    }

    /** The items of a named list that pass the test, newest first. */
    public static List<JSONObject> newest(String list, Predicate<JSONObject> keep) {
        List<JSONObject> all = list(list), found = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (keep.test(all.get(i))) found.add(all.get(i));
        return found;
    }

    public static JSONObject userByEmail(String email) {
        for (JSONObject u : users.values()) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** A new user with the default fields of an own profile. */
    public static JSONObject addUser(String email, String name, String phoneNumber, String provider) throws Exception {
        String now = Server.now();
        JSONObject u = fill(Server.obj("_id", Server.newId(), "email", email, "name", name, "phoneNumber", phoneNumber,
                "reviewRateAvg", 0, "provider", provider, "createdAt", now, "updatedAt", now), USER_TEXTS);
        users.put(u.getString("_id"), u);
        return u;
    }

    static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static void setPassword(JSONObject user, String password) throws Exception {
        String salt = Server.hex(16);
        user.put("salt", salt);
        user.put("passwordHash", sha256(salt + password));
    }

    /** False also when the user has no local password. */
    public static boolean checkPassword(JSONObject user, String password) throws Exception {
        return user.has("passwordHash") && user.getString("passwordHash").equals(sha256(user.getString("salt") + password));
    }

    /** Issues a new 30-day token; returns the login reply {token, expiredAt, _id}. */
    public static JSONObject issueToken(JSONObject user) {
        String token = Server.hex(48);
        String expiredAt = Server.date(System.currentTimeMillis() + 30 * DAY);
        tokens.put(token, Server.obj("userId", user.optString("_id"), "expiredAt", expiredAt));
        return Server.obj("token", token, "expiredAt", expiredAt, "_id", user.optString("_id"));
    }

    public static synchronized JSONObject userOfToken(String token) {
        JSONObject t = tokens.get(token);
        if (t == null || Server.millis(t.optString("expiredAt")) <= System.currentTimeMillis()) return null;
        return users.get(t.optString("userId"));
    }

    /** Keeps an uploaded file; returns its relative URL. */
    public static String saveUpload(byte[] data, String type) {
        String name = Server.newId() + ".jpg";
        uploads.put(name, new Object[]{type, data});
        return "/api/uploads/" + name;
    }
}

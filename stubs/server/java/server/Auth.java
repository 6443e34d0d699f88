// Stand-in server for the app's REST backend: local registration and login.
package server;

import org.json.JSONObject;

public class Auth {

    static void routes(Server s) {
        s.route("POST /auth/register", Auth::register);
        s.route("POST /auth/login", Auth::login);
    }

    static JSONObject register(Req r) throws Exception {
        JSONObject b = r.body();
        String email = b.optString("email").trim(), name = b.optString("name").trim();
        String error = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Invalid email"
                : b.optString("password").length() < 6 ? "Password must have at least 6 characters"
                : name.isEmpty() ? "Name is required"
                : Store.userByEmail(email) != null ? "Email already registered" : null;
        if (error != null) {
            Server.Fail f = Server.fail(error.startsWith("Email") ? 409 : 400, error);
            f.body.put("email", error);
            throw f;
        }
        JSONObject u = Store.addUser(email, name, b.optString("phoneNumber").trim(), "local");
        Store.setPassword(u, b.optString("password"));
        return Store.issueToken(u);
    }

    static JSONObject login(Req r) throws Exception {
        JSONObject b = r.body();
        JSONObject u = Store.userByEmail(b.optString("email"));
        if (u == null || !Store.checkPassword(u, b.optString("password")))
            throw Server.fail(401, "Invalid email or password");
        return Store.issueToken(u);
    }
}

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
        String error = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Correo no válido"
                : b.optString("password").length() < 6 ? "La contraseña debe tener al menos 6 caracteres"
                : name.isEmpty() ? "El nombre es obligatorio"
                : Store.userByEmail(email) != null ? "El correo ya está registrado" : null;
        if (error != null) {
            Server.Fail f = Server.fail(error.startsWith("El correo") ? 409 : 400, error);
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
            throw Server.fail(401, "Correo o contraseña incorrectos");
        return Store.issueToken(u);
    }
}

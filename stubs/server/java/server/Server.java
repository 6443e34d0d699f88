// Stand-in server for the app's REST backend: HTTP core, route table and shared helpers.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class Server {

    public interface Handler {
        JSONObject handle(Req r) throws Exception;
    }

    public static class Fail extends RuntimeException {
        public final int status;
        public final JSONObject body;

        Fail(int status, String message) {
            super(message);
            this.status = status;
            body = obj("message", message, "msg", message);
        }
    }

    private static class Route {
        String method;
        String[] parts;
        Handler handler;
        int params;
    }

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    public static Server start(int apiPort, int socketPort) throws Exception {
        Store.load();
        Server s = new Server();
        Catalog.routes(s);
        Auth.routes(s);
        Notifications.routes(s);
        Chat.routes(s);
        Tickets.routes(s);
        Subscriptions.routes(s);
        Orders.routes(s);
        Products.routes(s);
        Accounts.routes(s);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), apiPort), 0);
        s.http.createContext("/", s::serve);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        Chat.listen(socketPort);
        return s;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("avc.port", 3000);
        Server s = start(port, args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("avc.socketPort", 3001));
        System.out.println("API on port " + s.port() + ", socket.io on port " + s.socketPort());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return Chat.io.getConfiguration().getPort();
    }

    /** Adds a route such as "GET /products/:id/images" (path below /api). */
    public void route(String spec, Handler handler) {
        Route r = new Route();
        String[] mp = spec.split(" ", 2);
        r.method = mp[0];
        r.parts = mp[1].substring(1).split("/", -1);
        r.handler = handler;
        for (String p : r.parts) if (p.startsWith(":")) r.params++;
        routes.add(r);
    }

    private void serve(HttpExchange ex) {
        Req req = new Req(ex, port());
        try {
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith("/api/")) throw fail(404, "No encontrado");
            String[] parts = path.substring(5).split("/", -1);
            Route best = null;
            boolean known = false;
            for (Route r : routes) {
                if (!matches(r.parts, parts)) continue;
                known = true;
                if (r.method.equals(ex.getRequestMethod()) && (best == null || r.params < best.params)) best = r;
            }
            if (best == null) throw fail(known ? 405 : 404, known ? "Método no permitido" : "No encontrado");
            for (int i = 0; i < parts.length; i++)
                if (best.parts[i].startsWith(":")) req.params.put(best.parts[i].substring(1), Req.decode(parts[i]));
            synchronized (Store.class) {
                JSONObject reply = best.handler.handle(req);
                if (reply != null) req.json(200, reply);
            }
        } catch (Fail f) {
            req.json(f.status, f.body);
        } catch (Exception e) {
            e.printStackTrace();
            req.json(500, obj("message", String.valueOf(e), "msg", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static boolean matches(String[] pattern, String[] parts) {
        if (pattern.length != parts.length) return false;
        for (int i = 0; i < parts.length; i++) {
            if (pattern[i].startsWith(":") ? parts[i].isEmpty() : !pattern[i].equals(parts[i])) return false;
        }
        return true;
    }

    public static Fail fail(int status, String message) {
        return new Fail(status, message);
    }

    /** Builds an object from key/value pairs; null values are left out. */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    public static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    public static String now() {
        return date(System.currentTimeMillis());
    }

    public static long millis(String date) {
        return Instant.parse(date).toEpochMilli();
    }

    public static String hex(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        return sb.toString();
    }

    public static String newId() {
        return hex(24);
    }

    /** A number, or a numeric string; else null. */
    public static Double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            double d = Double.parseDouble(String.valueOf(v).trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A whole number, or a string of one; else null. */
    public static Integer integer(Object v) {
        Double d = num(v);
        return d == null || d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE ? null : d.intValue();
    }

    /** A boolean, or "true"/"false"; else null. */
    public static Boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        String s = String.valueOf(v);
        return s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null;
    }

    /** A JSON number in plain notation with at most the given decimals (2 for money). */
    public static Number round(double v, int decimals) {
        BigDecimal b = BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.scale() <= 0 ? (Number) b.longValue() : b;
    }

    /** {count, items} of the requested page (page 1-based, take 10 by default, at most 100). */
    public static JSONObject page(Req r, List<JSONObject> all) {
        Integer page = integer(r.q("page"));
        Integer take = integer(r.q("take"));
        int p = page == null || page < 1 ? 1 : page;
        int t = take == null || take < 1 ? 10 : Math.min(take, 100);
        long from = (long) (p - 1) * t;
        List<JSONObject> items = from >= all.size() ? new ArrayList<JSONObject>()
                : all.subList((int) from, (int) Math.min(all.size(), from + t));
        return obj("count", all.size(), "items", new JSONArray(items));
    }
}

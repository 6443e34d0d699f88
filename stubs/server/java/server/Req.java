// Stand-in server for the app's REST backend: one request, with its parameters, body, caller and reply.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Req {
    public final HttpExchange ex;
    final Map<String, String> params = new HashMap<>();
    private final Map<String, String> query = new HashMap<>();
    private final String host;
    private byte[] raw;
    private JSONObject body;

    Req(HttpExchange ex, int port) {
        this.ex = ex;
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null || h.isEmpty() ? "localhost:" + port : h;
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = decode(i < 0 ? kv : kv.substring(0, i));
            if (!query.containsKey(k)) query.put(k, i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Path parameter, e.g. "id" of "/products/:id". */
    public String param(String name) {
        return params.get(name);
    }

    /** Query parameter, "" when absent. */
    public String q(String name) {
        String v = query.get(name);
        return v == null ? "" : v;
    }

    public byte[] raw() throws Exception {
        if (raw == null) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            raw = out.toByteArray();
        }
        return raw;
    }

    /** The JSON body whatever its Content-Type; empty = {}; not an object = 400. */
    public JSONObject body() throws Exception {
        if (body == null) {
            String s = new String(raw(), StandardCharsets.UTF_8).trim();
            try {
                body = s.isEmpty() ? new JSONObject() : new JSONObject(s);
            } catch (Exception e) {
                throw Server.fail(400, "Cuerpo JSON no válido");
            }
        }
        return body;
    }

    /** The caller by Bearer token, else 401. */
    public JSONObject user() {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject u = a == null || !a.startsWith("Bearer ") ? null : Store.userOfToken(a.substring(7).trim());
        if (u == null) throw Server.fail(401, "No autorizado");
        return u;
    }

    /** Absolute URL for a stored one: "/api/..." gets http://Host; others stay. */
    public String abs(String url) {
        return url.startsWith("/") ? "http://" + host + url : url;
    }

    /** Stores the multipart part "file" (400 missing, 413 over 10 MB) and returns its relative URL. */
    public String upload() throws Exception {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b >= 0) {
            String boundary = "--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
            String all = new String(raw(), StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || !part.substring(0, h).matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) continue;
                String data = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                if (data.length() > 10 * 1024 * 1024) throw Server.fail(413, "Archivo demasiado grande");
                Matcher m = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(part.substring(0, h));
                return Store.saveUpload(data.getBytes(StandardCharsets.ISO_8859_1), m.find() ? m.group(1).trim() : "image/jpeg");
            }
        }
        throw Server.fail(400, "Falta el archivo");
    }

    public void send(int status, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    public void json(int status, JSONObject o) {
        try {
            send(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    public void redirect(String location) throws Exception {
        ex.getResponseHeaders().set("Location", location);
        send(302, "text/html; charset=utf-8", new byte[0]);
    }
}

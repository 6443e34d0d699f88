/*
 * Sends requests to the server over HttpURLConnection and parses the reply body as a JSON object.
 * Each public method fixes the HTTP verb and passes to request. request percent-encodes the URL,
 * adds a Bearer token when one is given, writes either a JSON body or one multipart image part,
 * and reads the answer. Error replies (status 400 and above) are parsed like successful ones, so
 * callers see the server's error object. Any failure, including unparsable text, yields null.
 */
package com.garvavia.AVC.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Webservice {

    public static JSONObject Get(String url, String token) {
        return request("GET", url, null, token, null);
    }

    public static JSONObject Post(String url, String body) {
        return request("POST", url, body, null, null);
    }

    public static JSONObject Post(String url, String body, String token) {
        return request("POST", url, body, token, null);
    }

    public static JSONObject Put(String url, String body, String token) {
        return request("PUT", url, body, token, null);
    }

    public static JSONObject Delete(String url, String token) {
        return request("DELETE", url, null, token, null);
    }

    public static JSONObject Delete(String url, String body, String token) {
        return request("DELETE", url, body, token, null);
    }

    public static JSONObject UploadImage(String url, File file, String token) {
        return request("POST", url, null, token, file);
    }

    private static JSONObject request(String method, String url, String body, String token, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(encode(url)).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            // Image uploads get a 60 s read timeout and other requests 30 s; connecting is capped
            // at 15 s for all of them.
            conn.setReadTimeout(file == null ? 30000 : 60000);
            conn.setRequestProperty("Accept", "application/json");
            // A null or empty token sends no Authorization header, so Post(url, body) and calls
            // given "" go out without one.
            if (token != null && token.length() > 0)
                conn.setRequestProperty("Authorization", "Bearer " + token);
            // A body takes precedence over a file: if both were passed, only the JSON body would
            // be sent.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            } else if (file != null) {
                String boundary = "AVC" + System.currentTimeMillis();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = conn.getOutputStream();
                // The part is always named "file" and typed image/jpeg, whatever the file holds.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                copy(new FileInputStream(file), out);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits for the status. For 400 and above the
            // body is on the error stream, which may be null; then null is returned.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return null;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            copy(in, reply);
            // A reply that is not a JSON object, such as an array or empty text, throws
            // JSONException, and the catch turns it into null.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Copies in 8 KB chunks until read reports the end, then closes only the input. The output
     * stays open so the multipart code can still write the closing boundary.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
    }

    // Percent-encodes what may not stand in a URL (spaces, non-ASCII, "<>\^`{|}), keeping % ? & = / as they are
    private static String encode(String url) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes, so é (C3 A9) becomes %C3%A9 and a space becomes %20. An existing
        // %41 is left as it is, so an already encoded URL is not encoded twice.
        for (byte b : url.getBytes("UTF-8")) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) sb.append(String.format("%%%02X", c));
            else sb.append((char) c);
        }
        return sb.toString();
    }
}

// Stand-in server for the app's REST backend: message groups, messages and the socket.io server that pushes them.
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

public class Chat {
    public static SocketIOServer io;

    static void routes(Server s) {
        s.route("POST /messages/groups", Chat::group);
        s.route("GET /messages/groups/:id", Chat::messages);
        s.route("POST /messages", Chat::send);
    }

    /** Starts the socket.io server (port 0 = a free one); each socket joins the room of its token's user. */
    static void listen(int port) throws Exception {
        InetAddress host = InetAddress.getLoopbackAddress();
        if (port == 0) try (ServerSocket free = new ServerSocket(0, 0, host)) {
            port = free.getLocalPort();
        }
        Configuration c = new Configuration();
        c.setHostname(host.getHostAddress());
        c.setPort(port);
        c.setAuthorizationListener(data -> Store.userOfToken(data.getSingleUrlParam("token")) != null);
        io = new SocketIOServer(c);
        io.addConnectListener(client -> client.joinRoom(Store.userOfToken(
                client.getHandshakeData().getSingleUrlParam("token")).optString("_id")));
        io.addEventListener("context", String.class, (client, data, ack) -> {
        });
        io.start();
    }

    /** The group by id, else 404; the caller must be a member, else 403. */
    static JSONObject member(String userId, String groupId) {
        JSONObject g = Store.find("groups", "_id", groupId);
        if (g == null) throw Server.fail(404, "Grupo no encontrado");
        if (!has(g, userId)) throw Server.fail(403, "No eres miembro del grupo");
        return g;
    }

    static boolean has(JSONObject group, String userId) {
        return group.optJSONArray("members").toString().contains("\"" + userId + "\"");
    }

    static JSONObject group(Req r) throws Exception {
        String me = r.user().optString("_id"), to = Accounts.user(r.body().optString("recipientId")).optString("_id");
        if (to.equals(me)) throw Server.fail(400, "No puedes chatear contigo mismo");
        for (JSONObject g : Store.list("groups")) if (has(g, me) && has(g, to)) return g;
        String now = Server.now();
        JSONObject g = Server.obj("_id", Server.newId(), "members", new JSONArray().put(me).put(to),
                "createdAt", now, "updatedAt", now);
        Store.list("groups").add(g);
        return g;
    }

    /** The group's messages, newest first. */
    static JSONObject messages(Req r) {
        String id = member(r.user().optString("_id"), r.param("id")).optString("_id");
        return Server.page(r, Store.newest("messages", m -> m.optString("messageGroupId").equals(id)));
    }

    static JSONObject send(Req r) throws Exception {
        String me = r.user().optString("_id"), content = r.body().optString("content"), now = Server.now();
        JSONObject g = member(me, r.body().optString("messageGroupId"));
        if (content.trim().isEmpty()) throw Server.fail(400, "El contenido es obligatorio");
        JSONObject m = Server.obj("_id", Server.newId(), "messageGroupId", g.optString("_id"), "senderId", me,
                "content", content, "createdAt", now);
        Store.list("messages").add(m);
        g.put("updatedAt", now);
        JSONArray members = g.getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (!members.getString(i).equals(me))
                io.getRoomOperations(members.getString(i)).sendEvent("NEW_MESSAGE", new ObjectMapper().readValue(m.toString(), Map.class));
        return m;
    }
}

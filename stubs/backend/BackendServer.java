// Replacement for the app's own backend at SERVER_URL (its real server is not in the tree): a small HTTP
// server on 127.0.0.1:8765 that serves the app's three requests and sends their pushes through the
// Cloud Messaging replacement (FirebaseMessaging.sendToDevice) to the token's device.
package backend;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackendServer {
    public static final int PORT = 8765;
    private static HttpServer server;
    /** call sessions by "<channel>/<calldate>" */
    private static final Map<String, String> sessions = new HashMap<>();

    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/msg", handler(BackendServer::msg));
        server.createContext("/call/", handler(BackendServer::call));
        server.createContext("/message/", handler(BackendServer::message));
        server.start();
    }

    interface Route {
        String answer(HttpExchange exchange, String[] path) throws Exception;
    }

    private static HttpHandler handler(Route route) {
        return exchange -> {
            int code = 200;
            String body;
            try {
                // the path parts after the route's own part
                String[] path = exchange.getRequestURI().getPath().replaceFirst("^/[^/]*/?", "").split("/");
                body = route.answer(exchange, path);
            } catch (Exception e) {
                code = 400;
                body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** POST msg, body chatMsg{user2token, senderUID, senderName, receiverUID, channel, message}: a chat push to user2token. */
    private static String msg(HttpExchange exchange, String[] path) throws Exception {
        JSONObject msg = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return chatPush(msg.getString("user2token"), msg.optString("senderUID"), msg.optString("senderName"),
                msg.optString("receiverUID"), msg.optString("channel"), msg.optString("message"));
    }

    /** GET message/<token>/<sender>/<asker>/<channel>: the "your question was answered" push, in the chat of <channel>. */
    private static String message(HttpExchange exchange, String[] path) throws Exception {
        return chatPush(path[0], path[1], path[1], path[2], path[3], "your question has been answered");
    }

    /** GET call/<caller>/<channel>/<calleeToken>/<calldate>: opens a session, pushes the incoming call once, answers {sessionId, token}. */
    private static String call(HttpExchange exchange, String[] path) throws Exception {
        String key = path[1] + "/" + path[3], session;
        synchronized (sessions) {
            session = sessions.get(key);
            if (session == null) {
                sessions.put(key, session = "session-" + UUID.randomUUID());
                Map<String, String> data = new HashMap<>();
                data.put("opentokseesion", session);
                data.put("opentoktoken", "token-" + UUID.randomUUID());
                data.put("caller", path[0]);
                data.put("channel", path[1]);
                data.put("date", path[3]);
                FirebaseMessaging.sendToDevice(path[2], data);
            }
        }
        return new JSONObject().put("sessionId", session).put("token", "token-" + UUID.randomUUID()).toString();
    }

    /** Sends the push the app's messaging service shows as a chat message; answers a notificationResponse. */
    private static String chatPush(String token, String senderUID, String senderName, String receiverUID, String channel, String text) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("user2token", token);
        data.put("senderUID", senderUID);
        data.put("senderName", senderName);
        data.put("receiverUID", receiverUID);
        data.put("channel", channel);
        data.put("messages", text);
        String id = FirebaseMessaging.sendToDevice(token, data);
        JSONObject result = id != null ? new JSONObject().put("message_id", id) : new JSONObject().put("error", "NotRegistered");
        return new JSONObject().put("response", new JSONObject().put("multicast_id", System.currentTimeMillis())
                .put("success", id != null ? 1 : 0).put("failure", id != null ? 0 : 1)
                .put("results", new JSONArray().put(result))).toString();
    }
}

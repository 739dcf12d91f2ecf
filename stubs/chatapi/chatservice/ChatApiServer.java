package chatservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the DaftChat API server (https://api.chatservice.example/), which can't be had here.
 * A small working server on the JDK's com.sun.net.httpserver, listening on a free loopback port:
 * users and comments are kept in memory, and GET /DAFTCHAT/{method}/?... is answered with one JSON
 * object as NNDAPI reads it (checkUser, registerUser, getLastComments, postComment, rankUser).
 */
public class ChatApiServer {

    private static class User {
        int id;
        String name;
        int rank;
    }

    private static class Comment {
        int id;
        User author;
        String text;
    }

    private final HttpServer server;
    private final Map<String, User> usersByDevice = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();

    public ChatApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/DAFTCHAT/", this::handle);
        server.start();
    }

    /** The apiUrl for NNDAPI (the system property daftchat.apiUrl). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = answer(path.length > 2 ? path[2] : "", query(exchange.getRequestURI().getRawQuery()))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private String answer(String method, Map<String, String> p) {
        List<String> needed = switch (method) {
            case "checkUser" -> List.of("deviceId");
            case "registerUser" -> List.of("deviceId", "name");
            case "getLastComments" -> List.of("deviceId", "lastComment");
            case "postComment" -> List.of("deviceId", "lastComment", "comment");
            case "rankUser" -> List.of("deviceId", "toUserId", "rank");
            default -> null;
        };
        if (needed == null || !p.keySet().containsAll(needed)) {
            return error("101", "Missing parameter");
        }
        if (method.equals("registerUser")) {
            return register(p.get("deviceId"), p.get("name"));
        }
        User user = usersByDevice.get(p.get("deviceId"));
        if (user == null) {
            return error("102", "Unknown user");
        }
        try {
            switch (method) {
                case "checkUser":
                    return userAnswer(user);
                case "rankUser":
                    User to = userById(Integer.parseInt(p.get("toUserId")));
                    if (to == null) {
                        return error("102", "Unknown user");
                    }
                    to.rank += Integer.parseInt(p.get("rank"));
                    return "{\"status\":\"OK\"}";
                case "postComment":
                    Comment comment = new Comment();
                    comment.id = comments.size() + 1;
                    comment.author = user;
                    comment.text = p.get("comment");
                    comments.add(comment);
                    // then answers as getLastComments
                default:
                    return commentsAfter(Integer.parseInt(p.get("lastComment")));
            }
        } catch (NumberFormatException e) {
            return error("101", "Bad parameter");
        }
    }

    private String register(String deviceId, String name) {
        if (name.length() < 4) {
            return error("103", "Name is too short");
        }
        for (Map.Entry<String, User> entry : usersByDevice.entrySet()) {
            if (entry.getValue().name.equals(name) && !entry.getKey().equals(deviceId)) {
                return error("110", "Name is taken");
            }
        }
        if (usersByDevice.containsKey(deviceId)) {
            return error("111", "Device already has a user");
        }
        User user = new User();
        user.id = usersByDevice.size() + 1;
        user.name = name;
        usersByDevice.put(deviceId, user);
        return userAnswer(user);
    }

    private User userById(int id) {
        for (User user : usersByDevice.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private String commentsAfter(int lastComment) {
        StringBuilder frame = new StringBuilder();
        for (Comment c : comments) {
            if (c.id > lastComment) {
                frame.append(frame.length() == 0 ? "" : ",")
                        .append("{\"id\":").append(c.id)
                        .append(",\"userId\":").append(c.author.id)
                        .append(",\"userRank\":").append(c.author.rank)
                        .append(",\"comment\":").append(quote(c.text)).append('}');
            }
        }
        return "{\"status\":\"OK\",\"commentsFrame\":[" + frame + "]}";
    }

    private static String userAnswer(User user) {
        return "{\"status\":\"OK\",\"userId\":" + user.id + ",\"userName\":" + quote(user.name)
                + ",\"userRank\":" + user.rank + "}";
    }

    private static String error(String code, String description) {
        return "{\"status\":\"Error\",\"ErrorCode\":\"" + code + "\",\"ErrorDescription\":" + quote(description) + "}";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }
}

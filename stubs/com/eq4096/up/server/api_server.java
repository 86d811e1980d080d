/*
 * Stand-in for the SDK's server behind config.api_url, which this project can't have: a plain HTTP server on a
 * free port of this machine's loopback. For op huawei_login it keeps an id for each player it is sent and answers
 * {"ret":0,"data":{id, uid, playerId, displayName}}; a post with no player gets a non-zero ret and an error.
 */
package com.eq4096.up.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class api_server {
    HttpServer server;
    final Map<String, Integer> ids = new HashMap<String, Integer>();

    public api_server() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                try {
                    answer = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"))).toString();
                } catch (Exception e) {
                    answer = "{\"ret\":1,\"error\":{\"msg\":" + JSONObject.quote(e.toString()) + "}}";
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject answer(JSONObject post) throws Exception {
        JSONObject player = post.optJSONObject("data");
        String player_id = player == null ? "" : player.optString("playerId", "");
        if (!"huawei_login".equals(post.optString("op")) || player_id.isEmpty()) {
            return new JSONObject().put("ret", 1).put("error", new JSONObject().put("msg", "no player in the post"));
        }
        int id;
        synchronized (ids) {
            if (!ids.containsKey(player_id)) {
                ids.put(player_id, ids.size() + 1);
            }
            id = ids.get(player_id);
        }
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("uid", "u" + id);
        data.put("playerId", player_id);
        data.put("displayName", player.optString("displayName"));
        return new JSONObject().put("ret", 0).put("data", data);
    }
}

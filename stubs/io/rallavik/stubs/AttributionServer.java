/*
 * Stand-in for the SDK's attribution server: an in-process HTTP server on loopback that serves
 * POST /api/appinit and POST /api/event, the two endpoints that ApiClient calls. Point the SDK at
 * it with the rallavik.url system property.
 */
package io.rallavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionServer {
  /** One request that reached the server: its path and its JSON body. */
  public static final class Request {
    public final String path;
    public final JSONObject body;

    Request(String path, JSONObject body) {
      this.path = path;
      this.body = body;
    }
  }

  public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
  private final HttpServer server;

  public AttributionServer() throws IOException {
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.createContext("/api/appinit", exchange -> answer(exchange, this::appInit));
    this.server.createContext("/api/event", exchange -> answer(exchange, body -> new JSONObject()));
    this.server.start();
  }

  /** The base address to set as rallavik.url. */
  public String url() {
    return "http://127.0.0.1:" + this.server.getAddress().getPort();
  }

  public void stop() {
    this.server.stop(0);
  }

  /** Answers with the caller's uid, or a new one, and data holding the referral code if any. */
  private JSONObject appInit(JSONObject body) {
    try {
      JSONObject data = new JSONObject();
      if (!body.isNull("rallavikId")) {
        data.put("rallavikId", body.get("rallavikId"));
      }
      String uid = body.isNull("uid") ? UUID.randomUUID().toString() : body.getString("uid");
      return new JSONObject().put("uid", uid).put("data", data);
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }

  private void answer(HttpExchange exchange, Function<JSONObject, JSONObject> handler)
      throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      JSONObject body = new JSONObject(
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      this.requests.add(new Request(path, body));
      System.out.println("attribution server: " + path + " name=" + body.opt("name")
          + " rallavikId=" + body.opt("rallavikId") + " app_key=" + body.opt("app_key"));
      byte[] response = handler.apply(body).toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, response.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(response);
      }
    } catch (JSONException exception) {
      exchange.sendResponseHeaders(400, -1);
    } finally {
      exchange.close();
    }
  }
}

package stubserver;

// Stand-in for the app's own REST server and its asset host, which can't be had here. It keeps
// real state in memory; its content (sites, channels, videos, subtitles, dictionary entries,
// products, configuration, banners) comes from the seed file (stubs/server/seed.json).

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

  static final String DB_EXCEPTION = "org.springframework.dao.RecoverableDataAccessException";
  static final Gson GSON = new GsonBuilder().create();

  final JsonObject seed;
  final List<Route> routes = new ArrayList<>();

  // state
  final Map<Long, JsonObject> users = new LinkedHashMap<>();
  final Map<String, String> passwords = new HashMap<>();      // username -> password
  final Map<String, Token> accessTokens = new HashMap<>();
  final Map<String, Token> refreshTokens = new HashMap<>();
  final List<JsonObject> userVideos = new ArrayList<>();
  final List<JsonObject> subscriptions = new ArrayList<>();
  final Map<Long, JsonObject> bookmarks = new LinkedHashMap<>();
  final Map<Long, JsonObject> folders = new LinkedHashMap<>();
  final List<JsonObject> purchases = new ArrayList<>();
  final Map<Long, JsonObject> vocabulary = new LinkedHashMap<>();
  final Map<String, Upload> uploads = new HashMap<>();
  long sequence = 1;
  boolean databaseUp = true;

  static class Token {
    String access, refresh, clientId, username;
    long expiresAt;
  }

  static class Upload {
    String contentType;
    byte[] bytes;
  }

  interface Handler {
    Object handle(Req r) throws Exception;
  }

  static class Route {
    final String method;
    final Pattern pattern;
    final boolean open;
    final Handler handler;

    Route(String method, String regex, boolean open, Handler handler) {
      this.method = method;
      this.pattern = Pattern.compile(regex);
      this.open = open;
      this.handler = handler;
    }
  }

  /** A finished answer: status, content type and bytes. */
  static class Reply {
    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  static class HttpError extends RuntimeException {
    final int status;
    final JsonObject body = new JsonObject();

    HttpError(int status, String error, String description) {
      super(description);
      this.status = status;
      body.addProperty("error", error);
      body.addProperty("error_description", description);
    }
  }

  static class Req {
    HttpExchange ex;
    Matcher path;
    Map<String, List<String>> params = new HashMap<>();
    byte[] raw;
    Token token;

    String param(String key) {
      List<String> values = params.get(key);
      return values == null || values.isEmpty() ? null : values.get(0);
    }

    List<String> params(String key) {
      List<String> values = params.get(key);
      return values == null ? Collections.<String>emptyList() : values;
    }

    Long longParam(String key) {
      String value = param(key);
      return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    int intParam(String key, int defaultValue) {
      String value = param(key);
      return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    String text() {
      return new String(raw, StandardCharsets.UTF_8);
    }

    JsonElement json() {
      return new JsonParser().parse(text());
    }

    JsonObject object() {
      return json().getAsJsonObject();
    }
  }

  public static void main(String[] args) throws Exception {
    String seedPath = System.getProperty("stubserver.seed", "stubs/server/seed.json");
    StubServer server = new StubServer(
        new JsonParser().parse(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject());
    server.listen(Integer.getInteger("stubserver.apiPort", 9190), true);
    server.listen(Integer.getInteger("stubserver.assetsPort", 80), false);
    System.out.println("stub server: API on 127.0.0.1:9190, assets on 127.0.0.1:80");
  }

  StubServer(JsonObject seed) {
    this.seed = seed;
    addRoutes();
  }

  void listen(int port, final boolean api) throws IOException {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
    http.createContext("/", ex -> {
      Reply reply;
      try {
        reply = api ? dispatch(ex) : asset(ex.getRequestURI().getPath());
      } catch (HttpError e) {
        reply = json(e.status, e.body);
      } catch (Exception e) {
        e.printStackTrace();
        JsonObject body = new JsonObject();
        body.addProperty("error", "Internal Server Error");
        body.addProperty("exception", e.getClass().getName());
        body.addProperty("message", String.valueOf(e.getMessage()));
        reply = json(500, body);
      }
      ex.getResponseHeaders().set("Content-Type", reply.type);
      ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(reply.body);
      }
    });
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
  }

  // ---------------------------------------------------------------------------------------------
  // dispatching

  Reply dispatch(HttpExchange ex) throws Exception {
    Req r = new Req();
    r.ex = ex;
    r.raw = readAll(ex.getRequestBody());
    parseParams(ex.getRequestURI().getRawQuery(), r.params);
    String contentType = ex.getRequestHeaders().getFirst("Content-Type");
    if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
      parseParams(r.text(), r.params);
    }
    String path = ex.getRequestURI().getPath();
    boolean pathFound = false;
    for (Route route : routes) {
      Matcher m = route.pattern.matcher(path);
      if (!m.matches()) continue;
      pathFound = true;
      if (!route.method.equals(ex.getRequestMethod())) continue;
      r.path = m;
      Object result;
      synchronized (this) {
        if (!route.open) {
          r.token = bearer(ex.getRequestHeaders().getFirst("Authorization"));
        }
        if (!route.open && !databaseUp) {
          throw new HttpError(500, "Internal Server Error",
              DB_EXCEPTION + ": Could not open JDBC Connection for transaction");
        }
        result = route.handler.handle(r);
      }
      if (result instanceof Reply) return (Reply) result;
      if (result instanceof String || result instanceof Number || result instanceof Boolean) {
        return new Reply(200, "text/plain; charset=UTF-8", String.valueOf(result).getBytes(StandardCharsets.UTF_8));
      }
      return json(200, result == null ? JsonNull.INSTANCE : GSON.toJsonTree(result));
    }
    throw new HttpError(pathFound ? 405 : 404, pathFound ? "method_not_allowed" : "not_found", path);
  }

  Token bearer(String header) {
    if (header == null || !header.startsWith("Bearer ")) {
      throw new HttpError(401, "unauthorized", "Full authentication is required to access this resource");
    }
    Token token = accessTokens.get(header.substring(7).trim());
    if (token == null || token.expiresAt < System.currentTimeMillis()) {
      throw new HttpError(401, "invalid_token", "unauthorized: invalid or expired access token");
    }
    return token;
  }

  static Reply json(int status, JsonElement body) {
    return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  static void parseParams(String text, Map<String, List<String>> params) throws IOException {
    if (text == null || text.isEmpty()) return;
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
      params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }
  }

  void get(String regex, Handler h) { routes.add(new Route("GET", regex, false, h)); }
  void post(String regex, Handler h) { routes.add(new Route("POST", regex, false, h)); }
  void put(String regex, Handler h) { routes.add(new Route("PUT", regex, false, h)); }
  void delete(String regex, Handler h) { routes.add(new Route("DELETE", regex, false, h)); }
  void open(String method, String regex, Handler h) { routes.add(new Route(method, regex, true, h)); }

  // ---------------------------------------------------------------------------------------------
  // routes

  void addRoutes() {
    open("POST", "/oauth/token", this::token);
    open("GET", "/files/(.+)", r -> {
      Upload upload = uploads.get(r.path.group(1));
      if (upload == null) throw new HttpError(404, "not_found", r.path.group(1));
      return new Reply(200, upload.contentType, upload.bytes);
    });
    // Test control: with available=false every API call fails as if the database were down.
    open("POST", "/stub/database", r -> {
      databaseUp = Boolean.parseBoolean(r.param("available"));
      return "success";
    });

    // users
    post("/v1/users/signin", this::signIn);
    post("/v1/users/signout", r -> {
      revokeTokens(usernameOf(r.longParam("userId")));
      return "success";
    });
    post("/v1/users/signup", r -> {
      JsonObject body = r.object();
      String username = str(body, "username");
      if (username == null || findUser(username) != null) {
        throw new HttpError(409, "conflict", "username already exists: " + username);
      }
      return createUser(body).get("id").getAsLong();
    });
    post("/v1/users/simpleSignin", r -> {
      JsonObject body = r.object();
      JsonObject user = findUser(str(body, "username"));
      if (user == null) {
        user = createUser(body);
      } else {
        passwords.put(str(user, "username"), str(body, "password"));
      }
      return user;
    });
    get("/v1/users/existByUsername", r -> String.valueOf(findUser(r.param("username")) != null));
    get("/v1/users/findByUsername", r -> {
      JsonObject user = findUser(r.param("username"));
      if (user == null) throw new HttpError(404, "not_found", "username_not_found");
      me(r, user.get("id").getAsLong());
      return user;
    });
    put("/v1/users/requestPasswordReset", r -> {
      JsonObject user = findUser(r.param("username"));
      if (user == null) return "username_not_found";
      user.addProperty("passwordResetRequestedAt", System.currentTimeMillis());
      return "success";
    });
    post("/v1/users/(\\d+)/profile", r -> {
      JsonObject user = users.get(me(r, Long.valueOf(r.path.group(1))));
      JsonObject body = r.object();
      for (String key : new String[] {"fullName", "nickname", "email", "gender", "birthDate", "profileImageUrl"}) {
        if (body.has(key)) user.add(key, body.get(key));
      }
      user.addProperty("updatedAt", System.currentTimeMillis());
      return "success";
    });
    post("/v1/users/(\\d+)/access", r -> {
      JsonObject user = users.get(me(r, Long.valueOf(r.path.group(1))));
      JsonObject body = r.object();
      if (body.has("userDevice")) user.add("userDevice", body.get("userDevice"));
      return "success";
    });
    post("/v1/users/(\\d+)/language", r -> {
      JsonObject user = users.get(me(r, Long.valueOf(r.path.group(1))));
      user.addProperty("language", r.param("language"));
      return "success";
    });
    delete("/v1/users/delete", r -> {
      long userId = me(r, r.longParam("userId"));
      String username = usernameOf(userId);
      users.remove(userId);
      passwords.remove(username);
      revokeTokens(username);
      removeOf(userVideos, userId);
      removeOf(subscriptions, userId);
      removeOf(purchases, userId);
      removeOf(bookmarks.values(), userId);
      removeOf(folders.values(), userId);
      removeOf(vocabulary.values(), userId);
      return "success";
    });

    // sites and channels
    get("/v1/sites", r -> page(withSubscribed(list("sites"), r.longParam("userId")), r));
    get("/v1/sites/findByCategoryId", r -> {
      long categoryId = r.longParam("categoryId");
      List<JsonObject> sites = new ArrayList<>();
      for (JsonObject site : list("sites")) {
        if (site.get("categoryId").getAsLong() == categoryId) sites.add(site);
      }
      return page(withSubscribed(sites, r.longParam("userId")), r);
    });
    get("/v1/sites/(\\d+)", r -> {
      JsonObject site = byId(list("sites"), Long.valueOf(r.path.group(1)));
      if (site == null) throw new HttpError(404, "not_found", "site " + r.path.group(1));
      return site;
    });
    get("/v1/channels", r -> {
      List<JsonObject> channels = new ArrayList<>();
      for (JsonObject channel : list("channels")) {
        if (ofType(r.param("channelType"), channel.get("channelType").getAsInt())) channels.add(channel);
      }
      List<JsonObject> content = page(withSubscribed(channels, r.longParam("userId")), r);
      JsonObject resources = new JsonObject();
      resources.add("content", GSON.toJsonTree(content));
      JsonObject metadata = new JsonObject();
      metadata.addProperty("nextOffset", r.intParam("offset", 0) + content.size());
      resources.add("metadata", metadata);
      return resources;
    });
    get("/v1/channels/videos", r -> {
      long channelId = r.longParam("channelId");
      List<JsonObject> videos = new ArrayList<>();
      for (JsonObject video : list("videos")) {
        if (video.get("channelId").getAsLong() == channelId) videos.add(video);
      }
      videos.sort(Comparator.comparing((JsonObject v) -> v.get("publishedAt").getAsLong()).reversed());
      return page(videos, r);
    });

    // the user's playlist
    get("/v1/users/videos", r -> {
      long userId = me(r, r.longParam("userId"));
      List<JsonObject> videos = new ArrayList<>();
      for (int i = userVideos.size() - 1; i >= 0; i--) {
        JsonObject entry = userVideos.get(i);
        if (entry.get("userId").getAsLong() != userId) continue;
        JsonObject video = videoById(str(entry, "videoId"));
        if (video != null && ofType(r.param("channelType"), video.get("channelType").getAsInt())) videos.add(video);
      }
      return page(videos, r);
    });
    post("/v1/users/videos", r -> {
      long userId = me(r, r.longParam("userId"));
      JsonObject body = r.object();
      String videoId = str(body, "videoId");
      if (videoById(videoId) == null) throw new HttpError(404, "not_found", "video " + videoId);
      removeIf(userVideos, userId, "videoId", videoId);
      JsonObject entry = new JsonObject();
      entry.addProperty("userId", userId);
      entry.addProperty("videoId", videoId);
      entry.addProperty("createdAt", System.currentTimeMillis());
      userVideos.add(entry);
      return "success";
    });
    delete("/v1/users/videos", r -> {
      removeIf(userVideos, me(r, r.longParam("userId")), "videoId", r.param("videoId"));
      return "success";
    });

    // subscriptions
    get("/v1/users/channels", r -> subscribed(me(r, r.longParam("userId")), r.param("channelType"), "channels"));
    get("/v1/users/sites", r -> subscribed(me(r, r.longParam("userId")), "site", "sites"));
    post("/v1/users/channels", r -> {
      long userId = me(r, r.longParam("userId"));
      JsonObject body = r.object();
      long channelId = body.get("channelId").getAsLong();
      int channelType = body.get("channelType").getAsInt();
      if (byId(list(channelType == 1 ? "sites" : "channels"), channelId) == null) {
        throw new HttpError(404, "not_found", "channel " + channelId);
      }
      if (subscription(userId, channelId) == null) {
        JsonObject entry = new JsonObject();
        entry.addProperty("userId", userId);
        entry.addProperty("channelId", channelId);
        entry.addProperty("channelType", channelType);
        subscriptions.add(entry);
      }
      return "success";
    });
    put("/v1/users/channels/reorder", r -> {
      long userId = me(r, r.longParam("userId"));
      List<JsonObject> reordered = new ArrayList<>();
      for (JsonElement id : r.json().getAsJsonArray()) {
        JsonObject entry = subscription(userId, id.getAsLong());
        if (entry != null && ofType(r.param("channelType"), entry.get("channelType").getAsInt())) reordered.add(entry);
      }
      // the listed entries take, in the new order, the places they held before
      List<Integer> places = new ArrayList<>();
      for (int i = 0; i < subscriptions.size(); i++) {
        if (reordered.contains(subscriptions.get(i))) places.add(i);
      }
      for (int i = 0; i < places.size(); i++) subscriptions.set(places.get(i), reordered.get(i));
      return "success";
    });
    delete("/v1/users/channels", r -> {
      removeIf(subscriptions, me(r, r.longParam("userId")), "channelId", r.param("channelId"));
      return "success";
    });

    // bookmarks
    get("/v1/users/bookmarks", r -> {
      long userId = me(r, r.longParam("userId"));
      Long folderId = r.longParam("folderId");
      boolean noFolder = "no_fold".equals(r.param("searchOption"));
      List<JsonObject> result = new ArrayList<>();
      for (JsonObject bookmark : bookmarks.values()) {
        if (bookmark.get("userId").getAsLong() != userId) continue;
        Long bookmarkFolder = longOf(bookmark, "folderId");
        if (folderId != null ? folderId.equals(bookmarkFolder) : !noFolder || bookmarkFolder == null) result.add(bookmark);
      }
      Collections.reverse(result);
      return page(result, r);
    });
    get("/v1/users/bookmarks/findByUrl", r -> {
      long userId = me(r, r.longParam("userId"));
      for (JsonObject bookmark : bookmarks.values()) {
        if (bookmark.get("userId").getAsLong() == userId && r.param("url").equals(str(bookmark, "url"))) return bookmark;
      }
      return null;
    });
    post("/v1/users/bookmarks", r -> {
      long userId = me(r, r.longParam("userId"));
      JsonObject bookmark = r.object();
      long id = sequence++;
      bookmark.addProperty("id", id);
      bookmark.addProperty("userId", userId);
      bookmark.addProperty("createdAt", System.currentTimeMillis());
      bookmarks.put(id, bookmark);
      return id;
    });
    put("/v1/users/bookmarks", r -> {
      JsonObject body = r.object();
      JsonObject bookmark = owned(bookmarks, longOf(body, "id"), me(r, r.longParam("userId")));
      for (Map.Entry<String, JsonElement> e : body.entrySet()) {
        if (!e.getKey().equals("id") && !e.getKey().equals("userId") && !e.getKey().equals("createdAt")) bookmark.add(e.getKey(), e.getValue());
      }
      if (!body.has("folderId")) bookmark.remove("folderId");
      bookmark.addProperty("updatedAt", System.currentTimeMillis());
      return "success";
    });
    delete("/v1/users/bookmarks", r -> {
      owned(bookmarks, r.longParam("bookmarkId"), me(r, r.longParam("userId")));
      bookmarks.remove(r.longParam("bookmarkId"));
      return "success";
    });

    // folders
    get("/v1/folders", r -> {
      long userId = me(r, r.longParam("userId"));
      Long groupId = r.longParam("groupId");
      List<JsonObject> result = new ArrayList<>();
      for (JsonObject folder : folders.values()) {
        if (folder.get("userId").getAsLong() == userId && (groupId == null || groupId.equals(longOf(folder, "groupId")))
            && sameParent(folder, r.longParam("parentId"))) result.add(folder);
      }
      return result;
    });
    get("/v1/folders/exists", r -> {
      long userId = me(r, r.longParam("userId"));
      for (JsonObject folder : folders.values()) {
        if (folder.get("userId").getAsLong() == userId && sameParent(folder, r.longParam("parentId"))
            && r.param("name").equals(str(folder, "name"))) return folder.get("id").getAsLong();
      }
      return 0L;
    });
    get("/v1/folders/hasChildrenVideos", r -> {
      long userId = me(r, r.longParam("userId"));
      return String.valueOf(anyIn(userVideos, userId, "folderId", r.longParam("folderId")));
    });
    get("/v1/folders/hasChildrenBookmarks", r -> {
      long userId = me(r, r.longParam("userId"));
      return String.valueOf(anyIn(bookmarks.values(), userId, "folderId", r.longParam("folderId")));
    });
    post("/v1/folders", r -> {
      long userId = me(r, r.longParam("userId"));
      JsonObject folder = r.object();
      long id = sequence++;
      folder.addProperty("id", id);
      folder.addProperty("userId", userId);
      folders.put(id, folder);
      return id;
    });
    put("/v1/folders", r -> {
      JsonObject body = r.object();
      JsonObject folder = owned(folders, longOf(body, "id"), me(r, r.longParam("userId")));
      for (String key : new String[] {"name", "depth", "parentId", "groupId"}) {
        if (body.has(key)) folder.add(key, body.get(key));
      }
      return "success";
    });
    delete("/v1/folders", r -> {
      owned(folders, r.longParam("folderId"), me(r, r.longParam("userId")));
      folders.remove(r.longParam("folderId"));
      return "success";
    });

    // purchases
    get("/v1/users/purchases", r -> {
      List<JsonObject> result = ownedBy(purchases, me(r, r.longParam("userId")));
      result.sort(Comparator.comparing((JsonObject p) -> p.get("purchaseDate").getAsLong()).reversed());
      return result;
    });
    post("/v1/users/purchases", r -> {
      long userId = me(r, r.longParam("userId"));
      JsonObject purchase = r.object();
      String sku = str(purchase, "sku");
      JsonObject product = seed.getAsJsonObject("products").getAsJsonObject(sku);
      if (product == null) throw new HttpError(400, "bad_request", "unknown sku: " + sku);
      if (!purchase.has("product")) purchase.add("product", product);
      if (!purchase.has("purchaseDate")) purchase.addProperty("purchaseDate", System.currentTimeMillis());
      long start = purchase.get("purchaseDate").getAsLong();
      // the SKU ends with the number of days it is valid: 030, 090, 365
      long days = Long.parseLong(sku.substring(sku.lastIndexOf('_') + 1));
      purchase.addProperty("userId", userId);
      purchase.addProperty("productStartDate", start);
      purchase.addProperty("productExpireDate", start + days * 24 * 60 * 60 * 1000);
      removeIf(purchases, userId, "orderId", str(purchase, "orderId"));
      purchases.add(purchase);
      return "success";
    });
    get("/v1/users/purchases/findByOrderId", r -> {
      for (JsonObject purchase : ownedBy(purchases, me(r, r.longParam("userId")))) {
        if (r.param("orderId").equals(str(purchase, "orderId"))) return purchase;
      }
      return null;
    });
    get("/v1/users/purchases/findByOrderIds", r -> {
      List<JsonObject> result = new ArrayList<>();
      for (JsonObject purchase : ownedBy(purchases, me(r, r.longParam("userId")))) {
        if (r.params("orderIdList").contains(str(purchase, "orderId"))) result.add(purchase);
      }
      return result;
    });
    get("/v1/users/purchases/findAvailableListBySkus", r -> {
      List<JsonObject> result = new ArrayList<>();
      for (JsonObject purchase : ownedBy(purchases, me(r, r.longParam("userId")))) {
        if (r.params("skuList").contains(str(purchase, "sku")) && purchase.get("purchaseState").getAsInt() == 0
            && purchase.get("productExpireDate").getAsLong() > System.currentTimeMillis()) result.add(purchase);
      }
      return result;
    });

    // dictionary
    get("/v1/dics/([^/]+)", r -> {
      JsonElement entry = seed.getAsJsonObject("dictionary").get(r.path.group(1));
      if (entry == null) throw new HttpError(404, "not_found", "entry " + r.path.group(1));
      return entry;
    });

    // files
    post("/v1/files/upload", r -> {
      me(r, userOf(r.token));
      Map<String, Upload> parts = multipart(r);
      String key = text(parts.get("type")) + "/" + text(parts.get("filename"));
      uploads.put(key, parts.get("file"));
      String url = "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/files/" + key;
      return resources(new JsonPrimitive(url), "success", "uploaded");
    });
    delete("/v1/files/delete", r -> {
      me(r, userOf(r.token));
      boolean removed = uploads.remove(r.param("type") + "/" + r.param("filename")) != null;
      return resources(JsonNull.INSTANCE, removed ? "success" : "fail", removed ? "deleted" : "file not found");
    });
    get("/v1/files/download", r -> {
      JsonElement file = seed.getAsJsonObject("files").get(r.param("fileKey"));
      if (file == null) throw new HttpError(404, "not_found", r.param("fileKey"));
      return new Reply(200, "application/x-subrip; charset=UTF-8", file.getAsString().getBytes(StandardCharsets.UTF_8));
    });

    // vocabulary
    String vocab = "/v1/users/vocabulary";
    get(vocab + "/languagePairs", r -> {
      List<JsonObject> pairs = new ArrayList<>();
      for (JsonObject entry : ownedBy(vocabulary.values(), me(r, r.longParam("userId")))) {
        JsonObject pair = new JsonObject();
        pair.add("sourceLanguage", entry.get("sourceLanguage"));
        pair.add("targetLanguage", entry.get("targetLanguage"));
        if (!pairs.contains(pair)) pairs.add(pair);
      }
      return pairs;
    });
    get(vocab, r -> page(words(r, null), r));
    get(vocab + "/search", r -> page(words(r, r.param("query").toLowerCase()), r));
    put(vocab, r -> {
      JsonObject body = r.object();
      JsonObject entry = owned(vocabulary, longOf(body, "id"), me(r, r.longParam("userId")));
      for (Map.Entry<String, JsonElement> e : body.entrySet()) {
        if (!e.getKey().equals("id") && !e.getKey().equals("userId") && !e.getKey().equals("createdAt")) entry.add(e.getKey(), e.getValue());
      }
      entry.addProperty("updatedAt", System.currentTimeMillis());
      return "success";
    });
    put(vocab + "/starred", r -> {
      owned(vocabulary, r.longParam("entryId"), me(r, r.longParam("userId")))
          .addProperty("starred", Boolean.parseBoolean(r.param("starred")));
      return "success";
    });
    post(vocab, r -> {
      long userId = me(r, r.longParam("userId"));
      JsonObject body = r.object();
      int max = seed.getAsJsonObject("conf").get("maxVocabularySize").getAsInt();
      int size = ownedBy(vocabulary.values(), userId).size();
      for (JsonObject entry : ownedBy(vocabulary.values(), userId)) {
        if (same(entry, body, "sourceLanguage") && same(entry, body, "targetLanguage")
            && str(entry, "word").equalsIgnoreCase(str(body, "word"))) {
          return resources(entry, "duplicatedWord", "The word is already in the vocabulary.");
        }
      }
      JsonObject entry = addWord(userId, body);
      if (size >= max) {
        return resources(entry, "exceedMaxSize", "The vocabulary holds more than " + max + " words.");
      }
      if (size + 1 >= max * 9 / 10) {
        return resources(entry, "almostFullSize", "Saved. The vocabulary is almost full: " + (size + 1) + " of " + max + " words.");
      }
      return resources(entry, "success", "saved");
    });
    post(vocab + "/upload", r -> {
      long userId = me(r, r.longParam("userId"));
      String deviceId = String.valueOf(r.param("deviceId"));
      for (JsonElement element : r.json().getAsJsonArray()) {
        JsonObject body = element.getAsJsonObject();
        // The body's "id" is the device's row id. A word comes again only as the same user's same
        // row (its localId) from the same device; any other word gets an id of the server's own.
        JsonObject entry = null;
        for (JsonObject word : ownedBy(vocabulary.values(), userId)) {
          if (deviceId.equals(str(word, "deviceId")) && same(word, body, "localId")) entry = word;
        }
        if (entry != null) {
          for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("id")) entry.add(e.getKey(), e.getValue());
          }
          entry.addProperty("updatedAt", System.currentTimeMillis());
        } else {
          addWord(userId, body).addProperty("deviceId", deviceId);
        }
      }
      return "success";
    });
    post(vocab + "/delete", r -> {
      long userId = me(r, r.longParam("userId"));
      for (JsonElement id : r.json().getAsJsonArray()) {
        JsonObject entry = vocabulary.get(id.getAsLong());
        if (entry != null && entry.get("userId").getAsLong() == userId) vocabulary.remove(id.getAsLong());
      }
      return "success";
    });
    get(vocab + "/findBySourceContentUrl", r -> {
      List<JsonObject> result = new ArrayList<>();
      for (JsonObject entry : ownedBy(vocabulary.values(), me(r, r.longParam("userId")))) {
        if (r.param("url").equals(str(entry, "sourceContentUrl"))) result.add(entry);
      }
      return result;
    });
    get(vocab + "/size", r -> ownedBy(vocabulary.values(), me(r, r.longParam("userId"))).size());
  }

  // ---------------------------------------------------------------------------------------------
  // OAuth2 token endpoint

  Object token(Req r) {
    String client = clientOf(r.ex.getRequestHeaders().getFirst("Authorization"));
    String grantType = r.param("grant_type");
    Token token = new Token();
    token.clientId = client;
    if ("password".equals(grantType)) {
      String username = r.param("username");
      String password = r.param("password");
      JsonElement builtIn = seed.getAsJsonObject("builtInUsers").get(username);
      boolean valid = "normal-client".equals(client)
          ? builtIn != null && builtIn.getAsString().equals(password)
          : builtIn == null && password != null && password.equals(passwords.get(username));
      if (!valid) throw new HttpError(400, "invalid_grant", "Bad credentials");
      token.username = username;
    } else if ("refresh_token".equals(grantType)) {
      Token old = refreshTokens.get(r.param("refresh_token"));
      if (old == null || !old.clientId.equals(client)) {
        throw new HttpError(400, "invalid_grant", "Invalid refresh token: " + r.param("refresh_token"));
      }
      accessTokens.remove(old.access);
      token.username = old.username;
      token.refresh = old.refresh;
    } else {
      throw new HttpError(400, "unsupported_grant_type", "Unsupported grant type: " + grantType);
    }
    long validity = seed.get("accessTokenValiditySeconds").getAsLong();
    token.access = UUID.randomUUID().toString();
    if (token.refresh == null) token.refresh = UUID.randomUUID().toString();
    token.expiresAt = System.currentTimeMillis() + validity * 1000;
    accessTokens.put(token.access, token);
    refreshTokens.put(token.refresh, token);

    JsonObject body = new JsonObject();
    body.addProperty("access_token", token.access);
    body.addProperty("token_type", "bearer");
    body.addProperty("refresh_token", token.refresh);
    body.addProperty("expires_in", validity);
    body.addProperty("scope", "read write");
    return body;
  }

  String clientOf(String header) {
    if (header != null && header.startsWith("Basic ")) {
      String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = credentials.indexOf(':');
      String clientId = colon < 0 ? credentials : credentials.substring(0, colon);
      String secret = colon < 0 ? "" : credentials.substring(colon + 1);
      JsonElement expected = seed.getAsJsonObject("clients").get(clientId);
      if (expected != null && expected.getAsString().equals(secret)) return clientId;
    }
    throw new HttpError(401, "unauthorized", "unauthorized: bad client credentials");
  }

  void revokeTokens(String username) {
    for (Iterator<Token> it = accessTokens.values().iterator(); it.hasNext(); ) {
      Token token = it.next();
      if (token.username.equals(username) && token.clientId.equals("trusted-client")) {
        it.remove();
        refreshTokens.remove(token.refresh);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // users

  Object signIn(Req r) {
    JsonObject body = r.object();
    JsonObject user = findUser(str(body, "username"));
    if (user == null) throw new HttpError(404, "not_found", "username_not_found");
    if ("trusted-client".equals(r.token.clientId)) {
      me(r, user.get("id").getAsLong());
    } else if (!String.valueOf(passwords.get(str(user, "username"))).equals(str(body, "password"))) {
      throw new HttpError(400, "invalid_grant", "Bad credentials");
    }
    if (body.has("userDevice")) user.add("userDevice", body.get("userDevice"));
    user.addProperty("lastSignedInAt", System.currentTimeMillis());
    return user;
  }

  JsonObject createUser(JsonObject body) {
    JsonObject user = body.deepCopy();
    String password = str(user, "password");
    user.remove("password");
    long id = sequence++;
    user.addProperty("id", id);
    user.addProperty("createdAt", System.currentTimeMillis());
    users.put(id, user);
    passwords.put(str(user, "username"), password);
    return user;
  }

  JsonObject findUser(String username) {
    for (JsonObject user : users.values()) {
      if (str(user, "username").equals(username)) return user;
    }
    return null;
  }

  String usernameOf(Long userId) {
    JsonObject user = userId == null ? null : users.get(userId);
    return user == null ? null : str(user, "username");
  }

  Long userOf(Token token) {
    JsonObject user = "trusted-client".equals(token.clientId) ? findUser(token.username) : null;
    return user == null ? null : user.get("id").getAsLong();
  }

  /** The signed-in user's id; 403 unless the token belongs to that user. */
  long me(Req r, Long userId) {
    Long tokenUser = userOf(r.token);
    if (tokenUser == null || !tokenUser.equals(userId)) {
      throw new HttpError(403, "access_denied", "Access is denied");
    }
    return tokenUser;
  }

  // ---------------------------------------------------------------------------------------------
  // helpers

  List<JsonObject> list(String name) {
    List<JsonObject> result = new ArrayList<>();
    for (JsonElement e : seed.getAsJsonArray(name)) result.add(e.getAsJsonObject());
    return result;
  }

  static <T> List<T> page(List<T> list, Req r) {
    int offset = Math.min(r.intParam("offset", 0), list.size());
    int limit = r.intParam("limit", 20);
    return new ArrayList<>(list.subList(offset, Math.min(list.size(), offset + limit)));
  }

  /** audio: 4, video: 2 (YouTube) and 3 (hosted), site: 1. */
  static boolean ofType(String typeName, int channelType) {
    if ("audio".equals(typeName)) return channelType == 4;
    if ("video".equals(typeName)) return channelType == 2 || channelType == 3;
    if ("site".equals(typeName)) return channelType == 1;
    return false;
  }

  List<JsonObject> withSubscribed(List<JsonObject> items, Long userId) {
    List<JsonObject> result = new ArrayList<>();
    for (JsonObject item : items) {
      JsonObject copy = item.deepCopy();
      copy.addProperty("userSubscribed", userId != null && subscription(userId, item.get("id").getAsLong()) != null);
      result.add(copy);
    }
    return result;
  }

  JsonObject subscription(long userId, long channelId) {
    for (JsonObject entry : subscriptions) {
      if (entry.get("userId").getAsLong() == userId && entry.get("channelId").getAsLong() == channelId) return entry;
    }
    return null;
  }

  List<JsonObject> subscribed(long userId, String typeName, String kind) {
    List<JsonObject> result = new ArrayList<>();
    for (JsonObject entry : ownedBy(subscriptions, userId)) {
      if (!ofType(typeName, entry.get("channelType").getAsInt())) continue;
      JsonObject item = byId(list(kind), entry.get("channelId").getAsLong());
      if (item == null) continue;
      item = item.deepCopy();
      item.addProperty("userSubscribed", true);
      result.add(item);
    }
    return result;
  }

  static JsonObject byId(List<JsonObject> items, long id) {
    for (JsonObject item : items) {
      if (item.get("id").getAsLong() == id) return item;
    }
    return null;
  }

  JsonObject videoById(String id) {
    for (JsonObject video : list("videos")) {
      if (str(video, "id").equals(id)) return video;
    }
    return null;
  }

  static List<JsonObject> ownedBy(Iterable<JsonObject> items, long userId) {
    List<JsonObject> result = new ArrayList<>();
    for (JsonObject item : items) {
      if (item.get("userId").getAsLong() == userId) result.add(item);
    }
    return result;
  }

  static JsonObject owned(Map<Long, JsonObject> items, Long id, long userId) {
    JsonObject item = id == null ? null : items.get(id);
    if (item == null || item.get("userId").getAsLong() != userId) throw new HttpError(404, "not_found", "id " + id);
    return item;
  }

  static void removeOf(Iterable<JsonObject> items, long userId) {
    for (Iterator<JsonObject> it = items.iterator(); it.hasNext(); ) {
      if (it.next().get("userId").getAsLong() == userId) it.remove();
    }
  }

  static void removeIf(List<JsonObject> items, long userId, String key, String value) {
    for (Iterator<JsonObject> it = items.iterator(); it.hasNext(); ) {
      JsonObject item = it.next();
      if (item.get("userId").getAsLong() == userId && String.valueOf(value).equals(str(item, key))) it.remove();
    }
  }

  static boolean anyIn(Iterable<JsonObject> items, long userId, String key, Long value) {
    for (JsonObject item : items) {
      if (item.get("userId").getAsLong() == userId && value != null && value.equals(longOf(item, key))) return true;
    }
    return false;
  }

  static boolean sameParent(JsonObject folder, Long parentId) {
    Long parent = longOf(folder, "parentId");
    if (parentId == null || parentId == 0) return parent == null || parent == 0;
    return parentId.equals(parent);
  }

  static boolean same(JsonObject a, JsonObject b, String key) {
    return String.valueOf(str(a, key)).equals(String.valueOf(str(b, key)));
  }

  List<JsonObject> words(Req r, String query) {
    List<JsonObject> result = new ArrayList<>();
    for (JsonObject entry : ownedBy(vocabulary.values(), me(r, r.longParam("userId")))) {
      if (r.param("sourceLanguage") != null && !r.param("sourceLanguage").equals(str(entry, "sourceLanguage"))) continue;
      if (r.param("targetLanguage") != null && !r.param("targetLanguage").equals(str(entry, "targetLanguage"))) continue;
      if (query != null && !String.valueOf(str(entry, "headword")).toLowerCase().contains(query)
          && !String.valueOf(str(entry, "word")).toLowerCase().contains(query)) continue;
      result.add(entry);
    }
    Collections.reverse(result);
    return result;
  }

  JsonObject addWord(long userId, JsonObject body) {
    JsonObject entry = body.deepCopy();
    long id = sequence++;
    entry.addProperty("id", id);
    entry.addProperty("userId", userId);
    entry.addProperty("createdAt", System.currentTimeMillis());
    entry.addProperty("updatedAt", System.currentTimeMillis());
    vocabulary.put(id, entry);
    return entry;
  }

  static JsonObject resources(JsonElement content, String code, String message) {
    JsonObject resources = new JsonObject();
    resources.add("content", content);
    JsonObject metadata = new JsonObject();
    metadata.addProperty("responseCode", code);
    metadata.addProperty("responseMessage", message);
    resources.add("metadata", metadata);
    return resources;
  }

  static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  static Long longOf(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsLong();
  }

  static String text(Upload part) {
    if (part == null) throw new HttpError(400, "bad_request", "missing part");
    return new String(part.bytes, StandardCharsets.UTF_8);
  }

  /** Splits a multipart/form-data body into its parts by name. */
  static Map<String, Upload> multipart(Req r) {
    String contentType = r.ex.getRequestHeaders().getFirst("Content-Type");
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
    if (!b.find()) throw new HttpError(400, "bad_request", "not multipart");
    // ISO-8859-1 keeps every byte as one char, so the parts go back to bytes unchanged
    String body = new String(r.raw, StandardCharsets.ISO_8859_1);
    Map<String, Upload> parts = new HashMap<>();
    for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
      int headerEnd = part.indexOf("\r\n\r\n");
      if (headerEnd < 0) continue;
      String headers = part.substring(0, headerEnd);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
      if (!name.find()) continue;
      Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
      String content = part.substring(headerEnd + 4);
      if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
      Upload upload = new Upload();
      upload.contentType = type.find() ? type.group(1) : "application/octet-stream";
      upload.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
      parts.put(name.group(1), upload);
    }
    return parts;
  }

  // ---------------------------------------------------------------------------------------------
  // asset host

  Reply asset(String path) throws IOException {
    if (path.equals(str(seed, "confPath"))) return json(200, seed.get("conf"));
    JsonObject asset = seed.getAsJsonObject("assets").getAsJsonObject(path);
    if (asset != null && asset.has("json")) return json(200, asset.get("json"));
    if (asset != null && asset.has("html")) {
      return new Reply(200, "text/html; charset=UTF-8", str(asset, "html").getBytes(StandardCharsets.UTF_8));
    }
    if (asset != null && asset.has("color")) {
      BufferedImage image = new BufferedImage(asset.get("width").getAsInt(), asset.get("height").getAsInt(), BufferedImage.TYPE_INT_RGB);
      int rgb = Color.decode(str(asset, "color")).getRGB();
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return new Reply(200, "image/png", out.toByteArray());
    }
    JsonObject body = new JsonObject();
    body.addProperty("error", "not_found");
    body.addProperty("path", path);
    return json(404, body);
  }
}

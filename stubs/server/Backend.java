/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that serves every mobile/v1 endpoint of network/SeldevexApi, the multipart
 * result uploads of UploadManager, a Firebase-style JSON tree (paths ending in .json, version.json
 * among them) and the uploaded files. Its data is data.json beside it, loaded afresh at each start
 * and kept in memory. Replies use the envelope BaseResponse reads: {"status", "data", "error"}, and
 * a "message" on errors. Emails are not sent: their links are kept in outbox().
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Backend {

    /** The links of the emails the backend would send: verification, password reset, confirmations. */
    public static final String LINK_HOST = "https://seldevex.page.link/";

    static {
        // answers go out at once instead of waiting on the client's delayed acknowledgement
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private static final long DAY = 24L * 3600 * 1000;
    private static final Pattern FIELD = Pattern.compile("([^=&]+)=([^&]*)");

    private final HttpServer http;
    private final JsonObject data;
    private final Path files;
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, JsonObject> links = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long accessLifetime = 15 * 60 * 1000L;

    private static final class Session {
        final String userId;
        final boolean refresh;
        final long expires;

        Session(String userId, boolean refresh, long expires) {
            this.userId = userId;
            this.refresh = refresh;
            this.expires = expires;
        }
    }

    /** An error reply: the HTTP code, the envelope's status and its message. */
    private static final class Reply extends RuntimeException {
        final int code;
        final String status;
        final JsonObject details;

        Reply(int code, String status, String message, JsonObject details) {
            super(message);
            this.code = code;
            this.status = status;
            this.details = details;
        }
    }

    private Backend(int port) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        resolveRelativeTimes(data, System.currentTimeMillis());
        files = Files.createTempDirectory("backend-files");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts a backend with a fresh copy of data.json on localhost:port. */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The state as it is now (accounts, transactions, results, tree); callers must not change it. */
    public synchronized JsonObject data() {
        return data.deepCopy();
    }

    /** How long new access tokens live; 0 issues tokens that are already expired. */
    public synchronized void setAccessTokenLifetime(long millis) {
        accessLifetime = millis;
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object result;
            synchronized (this) {
                result = route(ex);
            }
            if (result instanceof byte[]) {
                body = (byte[]) result;
                type = "application/octet-stream";
            } else {
                body = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply r) {
            code = r.code;
            JsonObject out = new JsonObject();
            out.addProperty("status", r.status);
            out.addProperty("message", r.getMessage());
            out.addProperty("error", r.getMessage());
            if (r.details != null) out.add("data", r.details);
            body = out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            JsonObject out = new JsonObject();
            out.addProperty("status", "error");
            out.addProperty("error", String.valueOf(e));
            out.addProperty("message", String.valueOf(e));
            body = out.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = fields(ex.getRequestURI().getRawQuery());
        byte[] raw = readAll(ex.getRequestBody());

        if (path.startsWith("/files/") && method.equals("GET")) {
            Path file = files.resolve(path.substring(7)).normalize();
            if (!file.startsWith(files) || !Files.exists(file)) throw new Reply(404, "error", "No such file", null);
            return Files.readAllBytes(file);
        }
        if (path.endsWith(".json")) {
            // Only the method, path and body reach the tree, so query parameters that the Firebase
            // REST API acts on, such as shallow, orderBy or print, have no effect here.
            return tree(method, path.substring(1, path.length() - 5), raw);
        }
        if (!path.startsWith("/mobile/v1/")) throw new Reply(404, "error", "Not found: " + path, null);
        String p = path.substring("/mobile/v1/".length());
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded")
                ? fields(new String(raw, StandardCharsets.UTF_8)) : new HashMap<>();
        JsonObject json = contentType.startsWith("application/json") && raw.length > 0
                ? JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();

        // without a session
        switch (method + " " + p) {
            case "POST register": return register(json);
            case "POST authorize": return authorize(form.isEmpty() ? json : toJson(form));
            case "POST verifyEmail": return verifyEmail(json);
            case "POST forgotPassword": return forgotPassword(json);
            case "POST resetPassword": return resetPassword(json);
            case "POST confirmAction": return confirmAction(json);
        }

        JsonObject user = user(ex);
        Matcher m;
        switch (method + " " + p) {
            case "GET profile": return success(profile(user));
            case "PATCH profile": user.addProperty("name", required(form, "name")); return success(profile(user));
            case "POST profile/device": return addDevice(user, required(form, "token"));
            case "POST profile/acceptGdpr": user.addProperty("isGdprAccepted", true); return success(profile(user));
            case "POST profile/changeEthereumAddress":
                return requestConfirmation(user, "ethereumAddressChange", required(form, "ethereumAddress"));
            case "POST profile/changePaypalEmail": user.addProperty("paypalEmail", required(form, "email")); return success(profile(user));
            case "POST profile/withdraw": return withdraw(user, required(form, "provider"));
            case "GET profile/transactions": return success(transactions(user));
            case "POST tasks/stats": return success(taskStats(user, json.getAsJsonArray("ids")));
            case "GET tasks": return success(query.containsKey("lat") ? nearbyTasks(query) : allTasks());
            case "POST results/surveys": return submitSurvey(user, json);
            case "GET results/surveys": return success(surveys(user, query.get("type")));
            case "POST results/photos": return upload(user, "photo", null, ex, raw);
            case "POST results/videos": return upload(user, "video", null, ex, raw);
        }
        if (method.equals("DELETE") && (m = Pattern.compile("profile/device/(.+)").matcher(p)).matches()) {
            user.getAsJsonArray("devices").remove(new JsonPrimitive(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)));
            return success(profile(user));
        }
        if (method.equals("GET") && (m = Pattern.compile("profile/transactions/(.+)").matcher(p)).matches()) {
            return success(byId(transactions(user), m.group(1)));
        }
        if ((m = Pattern.compile("results/(photos|videos|surveys)/stats").matcher(p)).matches()) {
            return success(statistics(user, m.group(1), query));
        }
        if (method.equals("GET") && (m = Pattern.compile("results/(photos|videos)").matcher(p)).matches()) {
            return success(results(user, m.group(1), query));
        }
        if (method.equals("PUT") && (m = Pattern.compile("results/(photos|videos)/(.+)").matcher(p)).matches()) {
            return upload(user, m.group(1).equals("photos") ? "photo" : "video", m.group(2), ex, raw);
        }
        if ((m = Pattern.compile("results/surveys/(.+)").matcher(p)).matches()) {
            JsonObject result = ownResult(user, m.group(1));
            if (method.equals("GET")) return success(survey(result, true));
            if (method.equals("PUT")) return fixSurvey(result, json);
        }
        throw new Reply(404, "error", "Not found: " + method + " " + p, null);
    }

    // ---- accounts and sessions -------------------------------------------------------------------

    private JsonObject register(JsonObject body) {
        String email = string(body, "email");
        String password = string(body, "password");
        JsonObject invalid = new JsonObject();
        if (email == null || !email.contains("@")) invalid.addProperty("email", "A valid email is required");
        else if (account(email) != null) invalid.addProperty("email", "This email is already registered");
        if (password == null || password.length() < 6) invalid.addProperty("password", "The password needs at least 6 characters");
        if (invalid.size() > 0) throw new Reply(400, "fail", invalid.entrySet().iterator().next().getValue().getAsString(), invalid);

        JsonObject user = new JsonObject();
        user.addProperty("id", newId());
        user.addProperty("email", email.trim().toLowerCase(Locale.ROOT));
        user.addProperty("passwordHash", hash(password, newId()));
        for (String key : new String[]{"name", "country", "city", "address", "utmSource"}) {
            if (string(body, key) != null) user.addProperty(key, string(body, key));
        }
        user.addProperty("emailVerified", false);
        user.addProperty("isGdprAccepted", false);
        user.addProperty("balance", 0);
        user.addProperty("earnings", 0);
        user.add("devices", new JsonArray());
        user.addProperty("createdAt", iso(System.currentTimeMillis()));
        data.getAsJsonArray("accounts").add(user);
        sendLink(user, "verifyEmail", null);
        return success(profile(user));
    }

    private JsonObject authorize(JsonObject body) {
        String grant = string(body, "grantType");
        JsonObject user;
        if ("refreshToken".equals(grant)) {
            Session s = tokens.remove(string(body, "refreshToken"));
            if (s == null || !s.refresh || s.expires < System.currentTimeMillis()) {
                throw new Reply(401, "error", "The session has expired, please sign in again", null);
            }
            user = accountById(s.userId);
        } else {
            user = account(string(body, "email"));
            String password = string(body, "password");
            if (user == null || password == null || !checkPassword(password, user.get("passwordHash").getAsString())) {
                JsonObject invalid = new JsonObject();
                invalid.addProperty("password", "Wrong email or password");
                throw new Reply(400, "fail", "Wrong email or password", invalid);
            }
        }
        long now = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        out.addProperty("tokenType", "Bearer");
        out.add("accessToken", issue(user, false, now + accessLifetime));
        out.add("refreshToken", issue(user, true, now + 30 * DAY));
        return success(out);
    }

    private JsonObject issue(JsonObject user, boolean refresh, long expires) {
        String token = newId() + newId();
        tokens.put(token, new Session(user.get("id").getAsString(), refresh, expires));
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.addProperty("expires", iso(expires));
        return out;
    }

    /** The signed-in user of a request, from its "Authorization: Bearer: <token>" header. */
    private JsonObject user(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? null : header.replaceFirst("^Bearer:?\\s*", "");
        Session s = token == null ? null : tokens.get(token);
        if (s == null || s.refresh || s.expires < System.currentTimeMillis()) {
            throw new Reply(401, "error", "Unauthorized", null);
        }
        return accountById(s.userId);
    }

    private JsonObject verifyEmail(JsonObject body) {
        JsonObject link = useLink(string(body, "token"), "verifyEmail");
        accountById(link.get("userId").getAsString()).addProperty("emailVerified", true);
        return success(new JsonObject());
    }

    private JsonObject forgotPassword(JsonObject body) {
        JsonObject user = account(string(body, "email"));
        if (user == null) throw new Reply(404, "error", "No account uses this email", null);
        sendLink(user, "resetPassword", null);
        JsonObject out = success(new JsonObject());
        out.addProperty("message", "We have sent you an email with a link to reset your password");
        return out;
    }

    private JsonObject resetPassword(JsonObject body) {
        String password = string(body, "password");
        if (password == null || password.length() < 6) throw new Reply(400, "error", "The password needs at least 6 characters", null);
        JsonObject link = useLink(string(body, "token"), "resetPassword");
        accountById(link.get("userId").getAsString()).addProperty("passwordHash", hash(password, newId()));
        return success(new JsonObject());
    }

    private JsonObject addDevice(JsonObject user, String token) {
        JsonArray devices = user.getAsJsonArray("devices");
        if (!devices.contains(new JsonPrimitive(token))) devices.add(token);
        return success(profile(user));
    }

    private JsonObject profile(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"name", "email", "paypalEmail", "ethereumAddress", "isGdprAccepted", "balance", "earnings", "createdAt"}) {
            if (user.has(key)) out.add(key, user.get(key));
        }
        return out;
    }

    // ---- confirmations and money -----------------------------------------------------------------

    private void sendLink(JsonObject user, String type, JsonObject payload) {
        String token = newId();
        JsonObject link = payload == null ? new JsonObject() : payload;
        link.addProperty("type", type);
        link.addProperty("userId", user.get("id").getAsString());
        links.put(token, link);
        outbox.add(LINK_HOST + (type.equals("verifyEmail") || type.equals("resetPassword") ? type : "confirmAction") + "/" + token);
    }

    private JsonObject useLink(String token, String type) {
        JsonObject link = token == null ? null : links.get(token);
        if (link == null || (type != null && !type.equals(link.get("type").getAsString()))) {
            throw new Reply(400, "error", "This link is invalid or has already been used", null);
        }
        links.remove(token);
        return link;
    }

    private JsonObject requestConfirmation(JsonObject user, String type, String value) {
        JsonObject payload = new JsonObject();
        payload.addProperty("value", value);
        sendLink(user, type, payload);
        return success(profile(user));
    }

    private JsonObject withdraw(JsonObject user, String provider) {
        String address = string(user, provider.equals("paypal") ? "paypalEmail" : "ethereumAddress");
        if (address == null || address.isEmpty()) {
            throw new Reply(400, "error", provider.equals("paypal") ? "Add your PayPal email first" : "Add your Ethereum address first", null);
        }
        long balance = user.get("balance").getAsLong();
        if (balance <= 0) throw new Reply(400, "error", "There is nothing to withdraw", null);
        for (JsonElement t : transactions(user)) {
            if (t.getAsJsonObject().get("isSucceeded") == null) throw new Reply(400, "error", "A withdrawal is already waiting", null);
        }
        JsonObject t = new JsonObject();
        t.addProperty("_id", newId());
        t.addProperty("userId", user.get("id").getAsString());
        t.addProperty("createdAt", iso(System.currentTimeMillis()));
        t.addProperty("value", -balance);
        t.addProperty("type", "withdraw");
        t.addProperty("provider", provider);
        data.getAsJsonArray("transactions").add(t);
        JsonObject payload = new JsonObject();
        payload.addProperty("transactionId", t.get("_id").getAsString());
        sendLink(user, "withdraw", payload);
        return success(transactions(user));
    }

    private JsonObject confirmAction(JsonObject body) {
        JsonObject link = useLink(string(body, "token"), null);
        String type = link.get("type").getAsString();
        JsonObject user = accountById(link.get("userId").getAsString());
        if (type.equals("ethereumAddressChange")) {
            user.addProperty("ethereumAddress", link.get("value").getAsString());
        } else if (type.equals("withdraw")) {
            JsonObject t = byId(transactions(user), link.get("transactionId").getAsString());
            long value = -t.get("value").getAsLong();
            JsonObject result = new JsonObject();
            if (value <= user.get("balance").getAsLong()) {
                user.addProperty("balance", user.get("balance").getAsLong() - value);
                t.addProperty("isSucceeded", true);
                result.addProperty("TxHash", "0x" + sha256(t.get("_id").getAsString()));
            } else {
                t.addProperty("isSucceeded", false);
                result.addProperty("error", "The balance is lower than the amount");
            }
            t.add("result", result);
        } else {
            throw new Reply(400, "error", "This link is invalid or has already been used", null);
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        return success(out);
    }

    private JsonArray transactions(JsonObject user) {
        JsonArray out = new JsonArray();
        JsonArray all = data.getAsJsonArray("transactions");
        for (int i = all.size() - 1; i >= 0; i--) { // newest first
            JsonObject t = all.get(i).getAsJsonObject();
            if (t.get("userId").getAsString().equals(user.get("id").getAsString())) out.add(t);
        }
        return out;
    }

    // ---- tasks -------------------------------------------------------------------------------

    private JsonObject tasksNode() {
        return data.getAsJsonObject("tree").getAsJsonObject("mobile").getAsJsonObject("CustomTasks");
    }

    private JsonArray allTasks() {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : tasksNode().entrySet()) out.add(restTask(e.getKey(), e.getValue().getAsJsonObject()));
        return out;
    }

    /** Ids of the tasks with a point within radius km of lat/lng, with their parents and subtasks. */
    private JsonArray nearbyTasks(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        double radius = Double.parseDouble(query.getOrDefault("radius", "50"));
        long now = System.currentTimeMillis();
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : tasksNode().entrySet()) {
            JsonObject task = e.getValue().getAsJsonObject();
            if (task.has("expiresAt") && task.get("expiresAt").getAsLong() < now) continue;
            if (String.valueOf(string(task, "type")).contains("template")) continue;
            for (double[] point : points(task)) {
                if (distanceKm(lat, lng, point[0], point[1]) <= radius) {
                    ids.add(e.getKey());
                    break;
                }
            }
        }
        for (Map.Entry<String, JsonElement> e : tasksNode().entrySet()) { // families go together
            String parent = string(e.getValue().getAsJsonObject(), "parentId");
            if (parent == null) continue;
            if (ids.contains(e.getKey()) && !ids.contains(parent)) ids.add(parent);
        }
        for (Map.Entry<String, JsonElement> e : tasksNode().entrySet()) {
            String parent = string(e.getValue().getAsJsonObject(), "parentId");
            if (parent != null && ids.contains(parent) && !ids.contains(e.getKey())) ids.add(e.getKey());
        }
        JsonArray out = new JsonArray();
        ids.forEach(out::add);
        return out;
    }

    private List<double[]> points(JsonObject task) {
        List<double[]> out = new ArrayList<>();
        addPoint(out, task.get("location"));
        if (task.has("place")) addPoint(out, geometry(task.getAsJsonObject("place")));
        if (task.has("places")) {
            for (JsonElement place : task.getAsJsonArray("places")) addPoint(out, geometry(place.getAsJsonObject()));
        }
        return out;
    }

    private static JsonElement geometry(JsonObject place) {
        return place.has("geometry") ? place.getAsJsonObject("geometry").get("location") : null;
    }

    private static void addPoint(List<double[]> out, JsonElement location) {
        if (location == null || !location.isJsonObject()) return;
        JsonObject l = location.getAsJsonObject();
        out.add(new double[]{l.get("lat").getAsDouble(), l.get("lng").getAsDouble()});
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The counters of these tasks for this user: what is still available and what they finished. */
    private JsonArray taskStats(JsonObject user, JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject task = tasksNode().getAsJsonObject(id.getAsString());
            if (task == null) continue;
            JsonObject stats = new JsonObject();
            stats.addProperty("_id", id.getAsString());
            if (task.has("availableCount")) stats.add("availableCount", task.get("availableCount"));
            stats.addProperty("finishedCount", finished(user, id.getAsString(), null));
            if (task.has("places")) {
                JsonArray places = new JsonArray();
                for (JsonElement p : task.getAsJsonArray("places")) {
                    JsonObject place = p.getAsJsonObject();
                    JsonObject ps = new JsonObject();
                    ps.addProperty("_id", place.get("placeId").getAsString());
                    if (place.has("availableCount")) ps.add("availableCount", place.get("availableCount"));
                    ps.addProperty("finishedCount", finished(user, id.getAsString(), place.get("placeId").getAsString()));
                    places.add(ps);
                }
                stats.add("places", places);
            }
            out.add(stats);
        }
        return out;
    }

    /** How many submissions (a batch of photos counts once) this user made for the task or place. */
    private int finished(JsonObject user, String taskId, String placeId) {
        List<String> batches = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("results")) {
            JsonObject r = e.getAsJsonObject();
            if (!r.get("userId").getAsString().equals(user.get("id").getAsString()) || !taskId.equals(string(r, "taskId"))) continue;
            if (placeId != null && !placeId.equals(string(r, "placeId"))) continue;
            String batch = r.has("batch") ? r.get("batch").getAsString() : r.get("_id").getAsString();
            if (!batches.contains(batch)) batches.add(batch);
        }
        return batches.size();
    }

    /** A task as the REST API gives it: the tree node with its "placeId" keys as "_id". */
    private JsonObject restTask(String id, JsonObject node) {
        JsonObject task = node.deepCopy();
        task.addProperty("_id", id);
        if (task.has("place")) renamePlaceId(task.getAsJsonObject("place"));
        if (task.has("places")) for (JsonElement p : task.getAsJsonArray("places")) renamePlaceId(p.getAsJsonObject());
        return task;
    }

    private static void renamePlaceId(JsonObject place) {
        if (place.has("placeId")) place.add("_id", place.remove("placeId"));
    }

    /** Takes one from the available counter of the place, or of the task when no place is given. */
    private void takeSlot(JsonObject task, String placeId) {
        JsonObject counter = task;
        if (placeId != null && task.has("places")) {
            for (JsonElement p : task.getAsJsonArray("places")) {
                if (placeId.equals(string(p.getAsJsonObject(), "placeId"))) counter = p.getAsJsonObject();
            }
        }
        if (counter.has("availableCount")) {
            counter.addProperty("availableCount", Math.max(0, counter.get("availableCount").getAsInt() - 1));
        }
        task.addProperty("updatedAt", System.currentTimeMillis());
    }

    // ---- results -----------------------------------------------------------------------------

    /** A multipart submission: POST makes one pending result per file, PUT replaces a rejected one. */
    private JsonObject upload(JsonObject user, String kind, String replacedId, HttpExchange ex, byte[] raw) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) throw new Reply(400, "error", "A multipart body is required", null);
        Map<String, String> params = new HashMap<>();
        List<String> urls = new ArrayList<>();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        for (byte[][] part : multipart(raw, b.group(1))) {
            String head = new String(part[0], StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (head.contains("filename=")) {
                String file = newId() + (kind.equals("video") ? ".mp4" : ".jpg");
                Files.write(files.resolve(file), part[1]);
                urls.add(base + file);
            } else {
                params.put(name.group(1), new String(part[1], StandardCharsets.UTF_8));
            }
        }
        if (urls.isEmpty()) throw new Reply(400, "fail", "No file was sent", null);

        if (replacedId != null) {
            JsonObject result = ownResult(user, replacedId);
            if (!"rejected".equals(string(result, "status"))) throw new Reply(400, "error", "Only a rejected result can be replaced", null);
            result.addProperty("status", "pending");
            result.addProperty("url", urls.get(0));
            result.addProperty("createdAt", iso(System.currentTimeMillis()));
            return success(result);
        }
        String taskId = params.get("taskId");
        JsonObject task = taskId == null ? null : tasksNode().getAsJsonObject(taskId);
        if (task == null) throw new Reply(404, "error", "This task no longer exists", null);
        String placeId = params.get("placeId");
        int available = task.has("availableCount") ? task.get("availableCount").getAsInt() : 1;
        if (placeId != null && task.has("places")) {
            available = 0;
            for (JsonElement p : task.getAsJsonArray("places")) {
                JsonObject place = p.getAsJsonObject();
                if (placeId.equals(string(place, "placeId"))) available = place.get("availableCount").getAsInt();
            }
        }
        if (available <= 0) throw new Reply(409, "error", "This task takes no more results", null);

        String batch = newId();
        JsonArray created = new JsonArray();
        for (String url : urls) {
            JsonObject r = new JsonObject();
            r.addProperty("_id", newId());
            r.addProperty("batch", batch);
            r.addProperty("userId", user.get("id").getAsString());
            r.addProperty("kind", kind);
            r.addProperty("taskId", taskId);
            if (placeId != null) r.addProperty("placeId", placeId);
            r.addProperty("status", "pending");
            r.addProperty("price", task.has("price") ? task.get("price").getAsLong() / urls.size() : 0);
            r.addProperty("url", url);
            r.addProperty("createdAt", iso(System.currentTimeMillis()));
            data.getAsJsonArray("results").add(r);
            created.add(r);
        }
        takeSlot(task, placeId);
        return success(created);
    }

    /** The user's photos or videos with this status, as network/beans/Photo reads them. */
    private JsonArray results(JsonObject user, String kinds, Map<String, String> query) {
        String kind = kinds.equals("photos") ? "photo" : "video";
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject r : userResults(user, kind, query)) {
            if (query.get("type") == null || query.get("type").equals(string(r, "status"))) matching.add(r);
        }
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
            JsonObject r = matching.get(i);
            JsonObject photo = new JsonObject();
            photo.addProperty("_id", r.get("_id").getAsString());
            photo.addProperty("taskId", string(r, "taskId"));
            if (r.has("placeId")) photo.addProperty("placeId", string(r, "placeId"));
            JsonObject task = tasksNode().getAsJsonObject(string(r, "taskId"));
            if (task != null) {
                photo.addProperty("taskTitle", string(task, "title"));
                if (task.has("places")) {
                    for (JsonElement p : task.getAsJsonArray("places")) {
                        if (p.getAsJsonObject().get("placeId").getAsString().equals(string(r, "placeId"))) {
                            photo.addProperty("placeName", string(p.getAsJsonObject(), "name"));
                        }
                    }
                }
            }
            for (String key : kind.equals("photo")
                    ? new String[]{"imageUrl", "previewUrl", "previewThumbUrl", "thumbUrl"} : new String[]{"videoUrl", "previewUrl", "thumbUrl"}) {
                photo.addProperty(key, string(r, "url"));
            }
            photo.addProperty("price", r.get("price").getAsDouble());
            JsonObject result = new JsonObject();
            result.addProperty("status", string(r, "status"));
            if (r.has("reason")) result.addProperty("reason", string(r, "reason"));
            if (r.has("workerName")) result.addProperty("workerName", string(r, "workerName"));
            photo.add("result", result);
            photo.addProperty("createdAt", string(r, "createdAt"));
            out.add(photo);
        }
        return out;
    }

    /** The user's results of one kind, newest first, within startDate..endDate when given. */
    private List<JsonObject> userResults(JsonObject user, String kind, Map<String, String> query) {
        long start = Long.parseLong(query.getOrDefault("startDate", "0"));
        long end = Long.parseLong(query.getOrDefault("endDate", String.valueOf(Long.MAX_VALUE)));
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("results")) {
            JsonObject r = e.getAsJsonObject();
            long created = parseIso(string(r, "createdAt"));
            if (r.get("userId").getAsString().equals(user.get("id").getAsString()) && kind.equals(string(r, "kind"))
                    && created >= start && created <= end) {
                out.add(r);
            }
        }
        out.sort((a, b) -> Long.compare(parseIso(string(b, "createdAt")), parseIso(string(a, "createdAt"))));
        return out;
    }

    private JsonObject statistics(JsonObject user, String kinds, Map<String, String> query) {
        String kind = kinds.substring(0, kinds.length() - 1);
        long earnings = 0;
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String status : new String[]{"approved", "pending", "rejected"}) counts.put(status, 0);
        for (JsonObject r : userResults(user, kind, query)) {
            counts.merge(string(r, "status"), 1, Integer::sum);
            if ("approved".equals(string(r, "status"))) earnings += r.get("price").getAsLong();
        }
        JsonObject out = new JsonObject();
        out.addProperty("earnings", earnings);
        counts.forEach((status, count) -> out.addProperty(status, String.valueOf(count)));
        return out;
    }

    // ---- surveys -----------------------------------------------------------------------------

    private JsonObject submitSurvey(JsonObject user, JsonObject body) {
        String taskId = string(body, "taskId");
        JsonObject task = taskId == null ? null : tasksNode().getAsJsonObject(taskId);
        if (task == null || !"survey".equalsIgnoreCase(string(task, "type"))) throw new Reply(404, "error", "This survey no longer exists", null);
        if (finished(user, taskId, null) > 0) throw new Reply(409, "error", "You have already answered this survey", null);
        checkAnswers(task.getAsJsonArray("questions"), body.getAsJsonArray("answers"));
        JsonObject r = new JsonObject();
        r.addProperty("_id", newId());
        r.addProperty("userId", user.get("id").getAsString());
        r.addProperty("kind", "survey");
        r.addProperty("taskId", taskId);
        r.addProperty("status", "pending");
        r.addProperty("price", task.has("price") ? task.get("price").getAsLong() : 0);
        r.add("answers", body.getAsJsonArray("answers"));
        r.addProperty("createdAt", iso(System.currentTimeMillis()));
        data.getAsJsonArray("results").add(r);
        takeSlot(task, null);
        return success(survey(r, true));
    }

    private JsonObject fixSurvey(JsonObject result, JsonObject body) {
        if (!"rejected".equals(string(result, "status"))) throw new Reply(400, "error", "Only a rejected survey can be changed", null);
        JsonObject task = tasksNode().getAsJsonObject(string(result, "taskId"));
        checkAnswers(task == null ? null : task.getAsJsonArray("questions"), body.getAsJsonArray("answers"));
        result.add("answers", body.getAsJsonArray("answers"));
        result.addProperty("status", "pending");
        return success(survey(result, true));
    }

    /** Every question needs an answer of its kind: a list for multiple choice, a number for stars. */
    private static void checkAnswers(JsonArray questions, JsonArray answers) {
        if (questions == null) return;
        if (answers == null || answers.size() != questions.size()) {
            throw new Reply(400, "fail", "Every question needs an answer", null);
        }
        for (int i = 0; i < questions.size(); i++) {
            String type = string(questions.get(i).getAsJsonObject(), "type");
            JsonElement a = answers.get(i);
            boolean ok = "multiple choice".equals(type) ? a.isJsonArray() && a.getAsJsonArray().size() > 0
                    : "star rating".equals(type) ? a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()
                    : a.isJsonPrimitive() && !a.getAsString().trim().isEmpty();
            if (!ok) throw new Reply(400, "fail", "Question " + (i + 1) + " needs an answer", null);
        }
    }

    private JsonArray surveys(JsonObject user, String status) {
        JsonArray out = new JsonArray();
        for (JsonObject r : userResults(user, "survey", new HashMap<>())) {
            if (status == null || status.equals(string(r, "status"))) out.add(survey(r, false));
        }
        return out;
    }

    /** A survey result as network/beans/Survey reads it, with its answers when asked for. */
    private JsonObject survey(JsonObject r, boolean withAnswers) {
        JsonObject task = tasksNode().getAsJsonObject(string(r, "taskId"));
        JsonObject out = new JsonObject();
        out.addProperty("_id", r.get("_id").getAsString());
        out.addProperty("title", task == null ? "" : string(task, "title"));
        out.addProperty("price", r.get("price").getAsDouble());
        out.add("questions", task == null ? new JsonArray() : task.getAsJsonArray("questions"));
        if (r.has("rejectReasons")) out.add("rejectReasons", r.get("rejectReasons"));
        out.addProperty("createdAt", string(r, "createdAt"));
        if (withAnswers) out.add("answers", r.get("answers"));
        return out;
    }

    private JsonObject ownResult(JsonObject user, String id) {
        for (JsonElement e : data.getAsJsonArray("results")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("_id").getAsString().equals(id) && r.get("userId").getAsString().equals(user.get("id").getAsString())) return r;
        }
        throw new Reply(404, "error", "No such result", null);
    }

    // ---- the JSON tree -------------------------------------------------------------------------

    /** GET, PUT, PATCH and DELETE of a node of the tree; "version" is also served as version.json. */
    private Object tree(String method, String path, byte[] raw) {
        String[] keys = path.isEmpty() ? new String[0] : path.split("/");
        JsonObject parent = data.getAsJsonObject("tree");
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement next = parent.get(keys[i]);
            if (next == null || !next.isJsonObject()) {
                if (method.equals("GET") || method.equals("DELETE")) return JsonNull.INSTANCE;
                next = new JsonObject();
                parent.add(keys[i], next);
            }
            parent = next.getAsJsonObject();
        }
        String last = keys.length == 0 ? null : keys[keys.length - 1];
        JsonElement node = last == null ? parent : parent.get(last);
        switch (method) {
            case "GET":
                return node == null ? JsonNull.INSTANCE : node;
            case "PUT":
            case "PATCH": {
                JsonElement value = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (method.equals("PATCH") && node != null && node.isJsonObject() && value.isJsonObject()) {
                    // Each key of the body becomes one child with that exact name, unlike a
                    // Firebase PATCH, which reads a key holding slashes as a path to a deeper
                    // node.
                    for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) node.getAsJsonObject().add(e.getKey(), e.getValue());
                } else if (last != null) {
                    parent.add(last, value);
                }
                return value;
            }
            case "DELETE":
                if (last != null) parent.remove(last);
                return JsonNull.INSTANCE;
        }
        // A POST ends here with 405, unlike Firebase, which answers a POST by adding the body as a
        // new child under a generated key.
        throw new Reply(405, "error", "Method not allowed", null);
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static JsonObject success(JsonElement payload) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "success");
        out.add("data", payload);
        return out;
    }

    private JsonObject account(String email) {
        if (email == null) return null;
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject accountById(String id) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new Reply(401, "error", "Unauthorized", null);
    }

    private static JsonObject byId(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new Reply(404, "error", "Not found", null);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String required(Map<String, String> form, String key) {
        String value = form.get(key);
        if (value == null || value.trim().isEmpty()) {
            JsonObject invalid = new JsonObject();
            invalid.addProperty(key, "is required");
            throw new Reply(400, "fail", key + " is required", invalid);
        }
        return value.trim();
    }

    private static JsonObject toJson(Map<String, String> form) {
        return new Gson().toJsonTree(form).getAsJsonObject();
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded == null) return out;
        Matcher m = FIELD.matcher(encoded);
        while (m.find()) {
            out.put(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The parts of a multipart body, each as {head, content}. */
    private static List<byte[][]> multipart(byte[] body, String boundary) {
        List<byte[][]> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2; // after CRLF
            int next = indexOf(body, delimiter, headStart);
            if (next < 0 || headStart > body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0 || headEnd > next) break;
            byte[] head = java.util.Arrays.copyOfRange(body, headStart, headEnd);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2); // before CRLF--boundary
            parts.add(new byte[][]{head, content});
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** "salt:hash", PBKDF2 with HMAC-SHA256. */
    static String hash(String password, String salt) {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256)).getEncoded();
            return salt + ":" + Base64.getEncoder().encodeToString(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean checkPassword(String password, String stored) {
        return MessageDigest.isEqual(hash(password, stored.substring(0, stored.indexOf(':'))).getBytes(StandardCharsets.UTF_8),
                stored.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String iso(long millis) {
        return isoFormat().format(millis);
    }

    private static long parseIso(String text) {
        try {
            return isoFormat().parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The data file gives times relative to the start, so that its results and deadlines stay
     * current: "daysAgo" becomes createdAt, "expiresInDays" becomes expiresAt (milliseconds).
     */
    private static void resolveRelativeTimes(JsonElement e, long now) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) resolveRelativeTimes(c, now);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("daysAgo")) o.addProperty("createdAt", iso(now - (long) (o.remove("daysAgo").getAsDouble() * DAY)));
            if (o.has("expiresInDays")) o.addProperty("expiresAt", now + (long) (o.remove("expiresInDays").getAsDouble() * DAY));
            for (Map.Entry<String, JsonElement> c : o.entrySet()) resolveRelativeTimes(c.getValue(), now);
        }
    }
}

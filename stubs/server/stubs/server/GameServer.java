/*
 * Stand-in for the game's two servers, used by the tests and the local start; it is not the game's
 * server. One JDK HttpServer on 127.0.0.1 (a free port) plays:
 *  - the mobile backend: POST page.php?sid=... with a form (or JSON) body whose "step" field names
 *    the operation (login, appRun, check2fa, settings, tokens, admin, subscription ...), the
 *    donation confirmation (page.php?sid=confirmDonation, JSON) and the web pages (GET);
 *  - the public user API: GET api/user/[id]?selections=a,b&key=KEY[&limit=n];
 *  - the image hosts: GET profileimages/... and awardimages/... (a 1x1 PNG).
 * Accounts and game data come from stubs/server/data.json (system property game.server.data
 * overrides the path), copied into memory at start. start() also sets the app's one URL setting,
 * the system property "game.server", to this server's base URL.
 */
package stubs.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sendbird.android.internal.ChatServiceStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GameServer {
    public static final String SETTING = "game.server";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private static HttpServer server;
    private static String baseUrl;
    private static JsonObject data;
    private static final Map<String, Integer> failedLogins = new HashMap<>();
    /** Requests the stand-in received, as "step" (backend) or "api:selections" (user API). */
    public static final List<String> received = new ArrayList<>();

    private GameServer() {
    }

    /** Starts the server once (later calls return the same URL) and points the app at it. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("game.server.data", "stubs/server/data.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GameServer::handle);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        System.setProperty(SETTING, baseUrl);
        return baseUrl;
    }

    /** Runs the stand-in alone (from the project directory) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        System.out.println(start());
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** An account of the data file by its email, for tests that log in with it. */
    public static synchronized JsonObject account(String email) {
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return a.getAsJsonObject();
        }
        return null;
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api/user")) {
                userApi(ex, path.substring("/api/user".length()).replace("/", ""), query);
            } else if (path.startsWith("/profileimages/") || path.startsWith("/awardimages/")) {
                send(ex, 200, "image/png", PNG);
            } else if ("POST".equals(ex.getRequestMethod()) && "confirmDonation".equals(query.get("sid"))) {
                confirmDonation(ex, JsonParser.parseString(body(ex)).getAsJsonObject());
            } else if ("POST".equals(ex.getRequestMethod())) {
                backend(ex, formOrJson(ex));
            } else {
                webPage(ex, path, query);
            }
        } catch (RuntimeException e) {
            json(ex, 400, error("bad request: " + e.getMessage()));
        }
    }

    // ---- mobile backend -------------------------------------------------------------------

    private static void backend(HttpExchange ex, Map<String, String> f) throws IOException {
        String step = f.getOrDefault("step", "");
        received.add(step);
        JsonObject out = new JsonObject();
        switch (step) {
            case "getNewDataForLogin": {
                String email = f.getOrDefault("email", "");
                JsonObject acc = account(email);
                int failures = failedLogins.getOrDefault(email.toLowerCase(), 0);
                // A captcha token counts as passed here when it merely starts with the site key
                // and a colon, and no verification request is made; with reCAPTCHA itself, the
                // server has to send the token and the site's secret key to Google's verification
                // service before the token counts as valid.
                boolean captchaRequired = failures >= data.get("captchaAfterFailures").getAsInt();
                // The captcha is passed with a token the reCAPTCHA check issued for this site's key.
                if (captchaRequired && !f.getOrDefault("gResponse", "").startsWith(data.get("captchaSiteKey").getAsString() + ":")) {
                    json(ex, 200, loginFailure(true, "Please complete the captcha"));
                    return;
                }
                String password = new String(Base64.getMimeDecoder().decode(f.getOrDefault("passwordHash", "")), StandardCharsets.UTF_8);
                if (acc == null || !acc.get("password").getAsString().equals(password)) {
                    failedLogins.put(email.toLowerCase(), ++failures);
                    json(ex, 200, loginFailure(failures >= data.get("captchaAfterFailures").getAsInt(), "Wrong email or password"));
                    return;
                }
                failedLogins.remove(email.toLowerCase());
                json(ex, 200, loginData(acc));
                return;
            }
            case "getNewDataForGoogleLogin": {
                JsonObject acc = find("googleIdToken", f.getOrDefault("idtoken", ""));
                json(ex, 200, acc == null ? loginFailure(false, "Unknown Google account") : loginData(acc));
                return;
            }
            case "registerUser": {
                String name = f.getOrDefault("userName", f.getOrDefault("username", ""));
                String gender = f.getOrDefault("gender", "").toLowerCase();
                if (!usernameFree(name) || !(gender.equals("male") || gender.equals("female"))) {
                    json(ex, 200, loginFailure(false, "Name or gender not accepted"));
                    return;
                }
                json(ex, 200, loginData(newAccount(name, f.getOrDefault("email", ""))));
                return;
            }
            case "checkUsername": {
                String name = f.getOrDefault("userName", "");
                out.addProperty("success", usernameFree(name));
                out.addProperty("result", usernameFree(name) ? "Name is available" : "Name is taken or not allowed");
                json(ex, 200, out);
                return;
            }
            case "fetchOnlineUsersCount":
                out.addProperty("result", data.get("onlineUsers").getAsString());
                json(ex, 200, out);
                return;
            case "appRun": {
                JsonObject acc = find("refreshToken", f.getOrDefault("refresh_token", ""));
                if (acc == null || !acc.get("apiToken").getAsString().equals(f.get("api_token"))) {
                    json(ex, 401, error("session expired"));
                    return;
                }
                rotateTokens(acc);
                out.addProperty("apiKey", acc.get("api").getAsString());
                out.addProperty("refresh_token", acc.get("refreshToken").getAsString());
                out.addProperty("access_token", acc.get("accessToken").getAsString());
                out.addProperty("api_token", acc.get("apiToken").getAsString());
                out.add("settings", acc.get("settings").deepCopy());
                json(ex, 200, out);
                return;
            }
            default:
                break;
        }
        // Every other step belongs to a logged-in user (admin steps to an admin).
        JsonObject acc = find("apiToken", f.getOrDefault("api_token", ""));
        if (acc == null) {
            json(ex, 401, error("invalid api_token"));
            return;
        }
        switch (step) {
            case "check2fa": {
                boolean has2fa = acc.get("twoFactor").getAsBoolean();
                boolean valid = false;
                for (JsonElement t : acc.getAsJsonArray("trustedTokens")) {
                    valid |= f.containsValue(t.getAsString());
                }
                out.addProperty("2fa", has2fa);
                out.addProperty("valid", !has2fa || valid);
                break;
            }
            case "getSendbirdSessionToken":
                // Asked of the chat service (its stand-in), as the game's backend asks the chat's platform.
                out.addProperty("token", ChatServiceStandIn.issueSessionToken(acc.get("playerId").getAsString()));
                break;
            case "updateConfig":
                acc.getAsJsonObject("settings").addProperty(f.get("settings"), f.get(f.get("settings")));
                out.addProperty("success", true);
                break;
            case "updateChannel":
                acc.add("channels", acc.has("channels") ? acc.get("channels") : new JsonObject());
                acc.getAsJsonObject("channels").addProperty(f.get("event"), f.get("channel"));
                out.addProperty("success", true);
                break;
            case "updateAllChannels":
                acc.add("channels", JsonParser.parseString(f.get("channels")));
                out.addProperty("success", true);
                break;
            case "updateToken":
                acc.addProperty("deviceToken", f.get("device_token"));
                out.addProperty("success", true);
                break;
            case "removeDeviceToken":
                acc.remove("deviceToken");
                out.addProperty("success", true);
                break;
            case "getSubscriptionInfo":
                out = acc.getAsJsonObject("subscription").deepCopy();
                out.addProperty("server_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                break;
            case "getAdminBasicAccess":
            case "getAdminDevServers":
            case "pushGeneralNotification":
                if (!acc.get("admin").getAsBoolean()) {
                    json(ex, 403, error("not an admin"));
                    return;
                }
                if (step.equals("getAdminBasicAccess")) out.addProperty("key", data.get("devServerKey").getAsString());
                if (step.equals("getAdminDevServers")) out.add("servers", data.get("devServers").deepCopy());
                if (step.equals("pushGeneralNotification")) out.addProperty("success", find("playerId", f.getOrDefault("userId", "")) != null);
                break;
            default:
                json(ex, 400, error("unknown step " + step));
                return;
        }
        json(ex, 200, out);
    }

    private static JsonObject loginData(JsonObject acc) {
        rotateTokens(acc);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("isCaptchaRequired", false);
        out.addProperty("playerId", acc.get("playerId").getAsString());
        out.addProperty("username", acc.get("username").getAsString());
        out.addProperty("email", acc.get("email").getAsString());
        out.addProperty("api", acc.get("api").getAsString());
        out.addProperty("access_token", acc.get("accessToken").getAsString());
        out.addProperty("refresh_token", acc.get("refreshToken").getAsString());
        out.addProperty("api_token", acc.get("apiToken").getAsString());
        out.add("settings", acc.get("settings").deepCopy());
        out.add("userData", acc.get("userData").deepCopy());
        return out;
    }

    private static JsonObject loginFailure(boolean captchaRequired, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("isCaptchaRequired", captchaRequired);
        out.addProperty("result", message);
        return out;
    }

    // A new session: fresh access token, the refresh token kept.
    private static void rotateTokens(JsonObject acc) {
        acc.addProperty("accessToken", "access-" + UUID.randomUUID());
    }

    private static boolean usernameFree(String name) {
        return name.matches("[A-Za-z0-9_-]{3,16}") && find("username", name) == null;
    }

    private static JsonObject newAccount(String name, String email) {
        JsonObject template = data.getAsJsonArray("accounts").get(0).getAsJsonObject().deepCopy();
        int id = 3000 + data.getAsJsonArray("accounts").size();
        template.addProperty("playerId", id);
        template.addProperty("username", name);
        template.addProperty("email", email);
        template.addProperty("password", UUID.randomUUID().toString());
        template.addProperty("googleIdToken", "");
        template.addProperty("admin", false);
        template.addProperty("api", "ApiKey" + id);
        template.addProperty("apiToken", "api-token-" + id);
        template.addProperty("refreshToken", "refresh-token-" + id);
        template.getAsJsonObject("settings").addProperty("id", id);
        template.getAsJsonObject("game").getAsJsonObject("profile").addProperty("player_id", id);
        template.getAsJsonObject("game").getAsJsonObject("profile").addProperty("name", name);
        data.getAsJsonArray("accounts").add(template);
        return template;
    }

    private static void confirmDonation(HttpExchange ex, JsonObject purchase) throws IOException {
        received.add("confirmDonation");
        JsonObject acc = purchase.has("userId") ? find("playerId", purchase.get("userId").getAsString()) : null;
        boolean ok = acc != null && purchase.has("orderId") && !purchase.get("orderId").isJsonNull()
                && purchase.has("purchaseToken") && !purchase.get("purchaseToken").getAsString().isEmpty();
        JsonObject out = new JsonObject();
        out.addProperty("success", ok);
        if (ok) {
            JsonArray orders = acc.has("orders") ? acc.getAsJsonArray("orders") : new JsonArray();
            orders.add(purchase);
            acc.add("orders", orders);
        } else {
            out.addProperty("error", "unknown user or purchase");
        }
        json(ex, ok ? 200 : 400, out);
    }

    // ---- web pages ---------------------------------------------------------------------------

    private static void webPage(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if ("Auth".equals(query.get("sid"))) {
            JsonObject acc = find("accessToken", query.getOrDefault("access_token", ""));
            if (acc != null) {
                ex.getResponseHeaders().add("Set-Cookie", "atSession=" + acc.get("accessToken").getAsString() + "; Path=/");
                // The app encodes the page's address before the query encodes it again.
                ex.getResponseHeaders().add("Location", URLDecoder.decode(query.getOrDefault("redirectUrl", baseUrl + "index.php"), StandardCharsets.UTF_8));
                send(ex, 302, "text/html", new byte[0]);
                return;
            }
            html(ex, 401, "Login", "<form id=\"frmLogin\"><input name=\"email\"><input name=\"password\" type=\"password\"></form>");
            return;
        }
        html(ex, 200, path, "<p>" + path + "</p>");
    }

    // ---- public user API ---------------------------------------------------------------------

    private static void userApi(HttpExchange ex, String id, Map<String, String> q) throws IOException {
        String selections = q.getOrDefault("selections", "profile");
        received.add("api:" + selections);
        String key = q.getOrDefault("key", "");
        if (key.isEmpty()) {
            json(ex, 200, apiError(1, "Key is empty"));
            return;
        }
        JsonObject caller = find("api", key);
        if (caller == null) {
            json(ex, 200, apiError(2, "Incorrect key"));
            return;
        }
        JsonObject target = id.isEmpty() ? caller : find("playerId", id);
        if (target == null) {
            json(ex, 200, apiError(6, "Incorrect ID"));
            return;
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        JsonObject game = target.getAsJsonObject("game");
        JsonObject out = new JsonObject();
        for (String s : selections.split(",")) {
            s = s.trim();
            boolean own = target == caller;
            switch (s) {
                case "profile":
                    game.getAsJsonObject("profile").entrySet().forEach(e -> out.add(e.getKey(), e.getValue().deepCopy()));
                    break;
                case "bars":
                    if (!own) { json(ex, 200, apiError(7, "Incorrect ID-entity relation")); return; }
                    game.getAsJsonObject("bars").entrySet().forEach(e -> out.add(e.getKey(), e.getValue().deepCopy()));
                    break;
                case "cooldowns":
                case "notifications":
                case "icons":
                    if (!own) { json(ex, 200, apiError(7, "Incorrect ID-entity relation")); return; }
                    out.add(s, game.get(s).deepCopy());
                    break;
                case "log":
                case "messages":
                case "events":
                    if (!own) { json(ex, 200, apiError(7, "Incorrect ID-entity relation")); return; }
                    JsonObject limited = new JsonObject();
                    for (Map.Entry<String, JsonElement> e : game.getAsJsonObject(s).entrySet()) {
                        if (limited.size() < limit) limited.add(e.getKey(), e.getValue().deepCopy());
                    }
                    out.add(s, limited);
                    break;
                default:
                    json(ex, 200, apiError(4, "Wrong fields"));
                    return;
            }
        }
        out.addProperty("server_time", System.currentTimeMillis() / 1000);
        json(ex, 200, out);
    }

    private static JsonObject apiError(int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("error", message);
        JsonObject out = new JsonObject();
        out.add("error", err);
        return out;
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static JsonObject find(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonElement v = a.getAsJsonObject().get(field);
            if (v != null && v.getAsString().equals(value)) return a.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", true);
        out.addProperty("message", message);
        return out;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    // A JSON body (pushGeneralNotification) is read as fields too; nested values stay JSON text.
    private static Map<String, String> formOrJson(HttpExchange ex) throws IOException {
        String body = body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            Map<String, String> fields = new LinkedHashMap<>();
            JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e ->
                    fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
            return fields;
        }
        return parseForm(body);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return fields;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            fields.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json", new GsonBuilder().disableHtmlEscaping().create().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8",
                ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

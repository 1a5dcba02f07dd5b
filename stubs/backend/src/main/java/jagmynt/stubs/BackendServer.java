// A stand-in for the app's backend (OAuth2 token server, users, ads, rewards) and for the
// geocoding service, written for this project. It does the real work in memory: every reply is
// computed from the state built from /backend-data.json and from earlier requests.
package jagmynt.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final long ACCESS_TOKEN_MILLIS = 60 * 60 * 1000L;
    public static final long REFRESH_TOKEN_MILLIS = 30L * 24 * 60 * 60 * 1000L;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern DIGITS = Pattern.compile("^[0-9]{6,15}$");
    private static final String[] REGISTER_FIELDS =
            {"email", "password", "username", "mobile", "address", "city", "state", "country", "zipcode"};
    private static final String[] PROFILE_FIELDS =
            {"email", "username", "mobile", "address", "city", "state", "country", "zipcode"};
    private static final String[] REWARD_KEYS = {"Coin_Display", "Star_Display", "Walking",
            "Coins_Generated", "Star_Generated", "Running", "Run_Coin", "Run_Star"};

    /** A registered user. Devices are "model|manufacture" strings. */
    public static class User {
        public int id;
        public String email, password, username, mobile, address, city, state, country, zipcode;
        public boolean acceptedTerms;
        public Set<String> devices = Collections.synchronizedSet(new LinkedHashSet<>());
        public double coins, stars;

        JSONObject profile() throws JSONException {
            return new JSONObject().put("email", email).put("username", username).put("mobile", mobile)
                    .put("address", address).put("city", city).put("state", state)
                    .put("country", country).put("zipcode", zipcode);
        }
    }

    private static final class Token {
        final int userId;
        long expiresAt;
        Token(int userId, long expiresAt) { this.userId = userId; this.expiresAt = expiresAt; }
        boolean live() { return expiresAt > System.currentTimeMillis(); }
    }

    private record Reply(int status, String type, byte[] body) {}

    /** Users by username. */
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<JSONObject> feedback = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> merchants = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> activities = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> deviceReports = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> profileUpdates = Collections.synchronizedList(new ArrayList<>());
    public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());

    private final Object lock = new Object();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final JSONObject data;
    private final String clientId, clientSecret, redirectUri;
    private int nextUserId = 1001;
    private HttpServer http;
    private ExecutorService pool;

    private BackendServer(JSONObject data) throws JSONException {
        this.data = data;
        JSONObject client = data.getJSONObject("client");
        clientId = client.getString("client_id");
        clientSecret = client.getString("client_secret");
        redirectUri = client.optString("redirect_uri", "");
        JSONArray seed = data.optJSONArray("users");
        for (int i = 0; seed != null && i < seed.length(); i++) {
            if (register(seed.getJSONObject(i)) == null) throw new JSONException("Invalid seed user #" + i);
        }
    }

    /** Loads /backend-data.json from the class path and serves on 127.0.0.1:port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) throw new IOException("backend-data.json is not on the class path");
            server = new BackendServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("backend-data.json is not valid", e);
        }
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    /** Stops at once and frees the port. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        BackendServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in listening on http://localhost:" + server.port());
    }

    // ---- public operations shared by the endpoints and tests ----

    /** The password grant: token JSON for the right credentials, else {"message": ...}. */
    public JSONObject login(String usernameOrEmail, String password) {
        synchronized (lock) {
            User u = findUser(usernameOrEmail);
            if (u == null || password == null || !u.password.equals(password)) {
                return message("Invalid username or password");
            }
            return issueTokens(u.id);
        }
    }

    /** Makes an access token stale, so validation fails and a refresh is needed. */
    public void expireAccessToken(String accessToken) {
        synchronized (lock) {
            Token t = accessTokens.get(accessToken);
            if (t != null) t.expiresAt = System.currentTimeMillis() - 1000;
        }
    }

    /** Per-field problems with a registration, as [{"field": "problem"}, ...]; empty when fine. */
    public JSONArray registrationErrors(JSONObject f) {
        synchronized (lock) {
            JSONArray errors = new JSONArray();
            for (String key : REGISTER_FIELDS) {
                if (f.optString(key, "").trim().isEmpty()) errors.put(message(key, Character.toUpperCase(key.charAt(0)) + key.substring(1) + " is required"));
            }
            return fieldErrors(errors, f.optString("email", "").trim(), f.optString("username", "").trim(),
                    f.optString("mobile", "").trim(), null);
        }
    }

    /** Adds the problems with an e-mail, username and mobile (each may be empty); only self may already hold them. */
    private JSONArray fieldErrors(JSONArray errors, String email, String username, String mobile, User self) {
        User other;
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) {
            errors.put(message("email", "Email is not valid"));
        } else if ((other = findUser(email)) != null && other != self) {
            errors.put(message("email", "Email already registered"));
        }
        if ((other = findUser(username)) != null && other != self) {
            errors.put(message("username", "Username already taken"));
        }
        if (!mobile.isEmpty() && !DIGITS.matcher(mobile).matches()) {
            errors.put(message("mobile", "Mobile number must be 6 to 15 digits"));
        }
        return errors;
    }

    /** Registers a user from the registration JSON; null when registrationErrors finds problems. */
    public User register(JSONObject f) {
        synchronized (lock) {
            if (registrationErrors(f).length() > 0) return null;
            User u = new User();
            u.id = nextUserId++;
            u.email = f.optString("email").trim();
            u.password = f.optString("password");
            u.username = f.optString("username").trim();
            u.mobile = f.optString("mobile").trim();
            u.address = f.optString("address").trim();
            u.city = f.optString("city").trim();
            u.state = f.optString("state").trim();
            u.country = f.optString("country").trim();
            u.zipcode = f.optString("zipcode").trim();
            users.put(u.username, u);
            return u;
        }
    }

    /** The user whose username or e-mail (case ignored) is the given text, or null. */
    public User findUser(String usernameOrEmail) {
        if (usernameOrEmail == null || usernameOrEmail.isEmpty()) return null;
        synchronized (users) {
            for (User u : users.values()) {
                if (u.username.equalsIgnoreCase(usernameOrEmail) || u.email.equalsIgnoreCase(usernameOrEmail)) return u;
            }
        }
        return null;
    }

    /** The user owning a live access token, or null. */
    public User userForToken(String accessToken) {
        synchronized (lock) {
            Token t = accessToken == null ? null : accessTokens.get(accessToken);
            return t != null && t.live() ? byId(t.userId) : null;
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (lock) {
                reply = route(ex, body);
            }
        } catch (JSONException e) {
            reply = json(400, message("Malformed request: " + e.getMessage()));
        } catch (RuntimeException e) {
            reply = json(500, message("Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(HttpExchange ex, String body) throws JSONException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String token = ex.getRequestHeaders().getFirst("accesstoken");
        switch (method + " " + path) {
            case "POST /oauth/token": return tokenGrant(ex, formOrJson(body));
            case "GET /oauth/validate":
                return userForToken(bearer(ex)) != null ? text(200, "OK") : text(200, "Invalid or expired token");
            case "GET /user/id": return userId(token, ex.getRequestHeaders().getFirst("model"),
                    ex.getRequestHeaders().getFirst("manufacture"));
            case "POST /user/register": {
                JSONObject f = formOrJson(body);
                JSONArray errors = registrationErrors(f);
                if (errors.length() > 0) return json(200, errors);
                register(f);
                return text(200, "OK");
            }
            case "POST /user/password_reset": {
                User u = findUser(formOrJson(body).optString("email", "").trim());
                if (u == null) return text(404, "No account with that email");
                passwordResets.add(u.email);
                return text(200, "OK");
            }
            case "GET /user/agreement": return json(200, message("User_Agreement", data.getString("agreement")));
            case "POST /user/device": return device(formOrJson(body));
            case "POST /ads/list":
                return userForToken(token) == null ? json(401, message("Invalid token")) : ads(formOrJson(body));
            case "POST /user/feedback": return record(token, formOrJson(body), feedback, "Feedback received");
            case "POST /user/merchant": return record(token, formOrJson(body), merchants, "Merchant request received");
            case "POST /user/activity": return record(token, formOrJson(body), activities, "Activity recorded");
            case "GET /user/profile": {
                User u = userForToken(bearer(ex));
                return u == null ? json(401, message("Invalid or expired token")) : json(200, u.profile());
            }
            case "POST /user/profile/identity": return updateProfile(userForToken(bearer(ex)), formOrJson(body), "identity");
            case "POST /user/profile/starks": return updateProfile(userForToken(token), formOrJson(body), "starks");
            case "POST /user/update_password": return updatePassword(formOrJson(body));
            // Only latlng is read. The Google Geocoding API refuses a request without a valid key,
            // answering REQUEST_DENIED, but here key, language and every other query parameter are
            // ignored.
            case "GET /geocode/json": return geocode(query(ex).get("latlng"));
            default: break;
        }
        if (method.equals("GET") && path.startsWith("/user/accept_agreement/")) {
            User u = userForToken(token);
            if (u == null || !String.valueOf(u.id).equals(path.substring("/user/accept_agreement/".length()))) {
                return json(401, message("Invalid token for this user"));
            }
            u.acceptedTerms = true;
            return json(200, new JSONObject().put("User_id", String.valueOf(u.id)).put("Terms_Accepted", "Y"));
        }
        if (method.equals("PUT") && path.startsWith("/user/objects/")) {
            return objects(userForToken(token), path.substring("/user/objects/".length()), formOrJson(body));
        }
        if (method.equals("GET") && path.startsWith("/images/")) return image(path.substring("/images/".length()));
        return json(404, message("No such endpoint: " + method + " " + path));
    }

    // ---- endpoints ----

    private Reply tokenGrant(HttpExchange ex, JSONObject form) throws JSONException {
        String grant = form.optString("grant_type", "");
        String[] basic = basicAuth(ex.getRequestHeaders().getFirst("Authorization"));
        // Failed grants answer {"message": ...} rather than the OAuth 2.0 error codes such as
        // invalid_client or invalid_grant. A wrong user password also gets 401, where OAuth 2.0
        // answers 400 with invalid_grant.
        if (grant.equals("password")) {
            if (basic == null || !basic[0].equals(clientId) || !basic[1].equals(clientSecret)) {
                return json(401, message("Invalid client credentials"));
            }
            if (form.optString("username", "").isEmpty() || form.optString("password", "").isEmpty()) {
                return json(400, message("Username and password are required"));
            }
            JSONObject result = login(form.optString("username"), form.optString("password"));
            return json(result.has("access_token") ? 200 : 401, result);
        }
        if (grant.equals("refresh_token")) {
            String id = form.optString("client_id", basic == null ? "" : basic[0]);
            String secret = form.optString("client_secret", basic == null ? "" : basic[1]);
            String redirect = form.optString("redirect_uri", "");
            if (!id.equals(clientId) || !secret.equals(clientSecret)
                    || (!redirect.isEmpty() && !redirectUri.isEmpty() && !redirect.equals(redirectUri))) {
                return json(401, message("Invalid client credentials"));
            }
            Token old = refreshTokens.get(form.optString("refresh_token", ""));
            if (old == null || !old.live() || byId(old.userId) == null) {
                return json(400, message("Invalid or expired refresh token"));
            }
            refreshTokens.remove(form.optString("refresh_token"));
            return json(200, issueTokens(old.userId));
        }
        return json(400, message("Unsupported grant type"));
    }

    private JSONObject issueTokens(int userId) {
        long now = System.currentTimeMillis();
        String access = randomToken(), refresh = randomToken();
        accessTokens.put(access, new Token(userId, now + ACCESS_TOKEN_MILLIS));
        refreshTokens.put(refresh, new Token(userId, now + REFRESH_TOKEN_MILLIS));
        try {
            // The expiry comes as an ISO-8601 instant under accessTokenExpiresAt, and the
            // expires_in seconds that OAuth 2.0 recommends are left out.
            return new JSONObject().put("access_token", access)
                    .put("accessTokenExpiresAt", Instant.ofEpochMilli(now + ACCESS_TOKEN_MILLIS).toString())
                    .put("refresh_token", refresh).put("token_type", "Bearer");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply userId(String token, String model, String manufacture) throws JSONException {
        User u = userForToken(token);
        if (u == null) return json(200, message("Info", "Invalid token"));
        String device = (model == null ? "" : model) + "|" + (manufacture == null ? "" : manufacture);
        JSONObject o = new JSONObject().put("User_id", String.valueOf(u.id)).put("User_Name", u.username)
                .put("Terms_Update_Available", u.acceptedTerms ? "N" : "Y")
                .put("Device", u.devices.contains(device) ? "Known" : "Newdevice");
        JSONObject rewards = data.getJSONObject("rewards");
        for (String key : REWARD_KEYS) o.put(key, rewards.getString(key));
        return json(200, o);
    }

    private Reply device(JSONObject body) throws JSONException {
        User u = body.has("Userid") ? byId(body.optInt("Userid", -1)) : null;
        if (u == null) u = findUser(body.optString("email", "").trim());
        if (u == null) return json(404, message("User not found"));
        String device = body.optString("model", "") + "|" + body.optString("manufacture", "");
        u.devices.add(device);
        deviceReports.add(body);
        return json(200, new JSONObject().put("User_id", String.valueOf(u.id)).put("Device", device)
                .put("Devices", u.devices.size()));
    }

    private Reply ads(JSONObject q) throws JSONException {
        double lat = q.optDouble("device_latitude", Double.NaN), lng = q.optDouble("device_longitude", Double.NaN);
        double withinKm = q.optDouble("within_miles", 50);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return json(400, message("device_latitude and device_longitude are required"));
        double minRating = q.optDouble("ratings", 0);
        String zip = q.optString("zipcode", "").trim();
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.getJSONArray("ads");
        for (int i = 0; i < all.length(); i++) {
            JSONObject ad = all.getJSONObject(i);
            double km = distanceKm(lat, lng, ad.getDouble("lat"), ad.getDouble("lng"));
            if (km <= withinKm && ad.getInt("rating") >= minRating && (zip.isEmpty() || zip.equals(ad.getString("zipcode")))) {
                found.add(new JSONObject(ad.toString()).put("distance_km", km));
            }
        }
        if (found.isEmpty()) return json(404, message("No ads found"));
        found.sort((a, b) -> Double.compare(a.optDouble("distance_km"), b.optDouble("distance_km")));
        JSONArray premium = new JSONArray(), normal = new JSONArray();
        for (JSONObject ad : found) {
            JSONObject out = new JSONObject()
                    .put("image_url", "http://localhost:" + port() + "/images/" + ad.getString("image"))
                    .put("title", ad.getString("title")).put("Ad_id", String.valueOf(ad.get("id")))
                    .put("Redemption_Capability", String.valueOf(ad.get("stock")))
                    .put("rating", ad.getInt("rating")).put("zipcode", ad.getString("zipcode"))
                    .put("distance_km", Math.round(ad.getDouble("distance_km") * 10) / 10.0);
            (ad.optBoolean("premium") ? premium : normal).put(out);
        }
        return json(200, new JSONArray().put(new JSONObject().put("Premium_Ads", premium))
                .put(new JSONObject().put("Normal_Ads", normal)));
    }

    private Reply record(String token, JSONObject body, List<JSONObject> log, String what) throws JSONException {
        User u = userForToken(token);
        if (u == null) return json(401, message("Invalid token"));
        log.add(body);
        return json(200, message(what).put("User_id", String.valueOf(u.id)).put("count", log.size()));
    }

    private Reply objects(User u, String id, JSONObject body) throws JSONException {
        if (u == null) return json(401, message("Invalid token"));
        if (!String.valueOf(u.id).equals(id)) return json(403, message("Token does not belong to user " + id));
        u.coins += body.optDouble("coins", 0) > 0 ? body.optDouble("coins") : 0;
        u.stars += body.optDouble("stars", 0) > 0 ? body.optDouble("stars") : 0;
        return json(200, new JSONObject().put("coins", u.coins).put("stars", u.stars));
    }

    private Reply updateProfile(User u, JSONObject body, String kind) throws JSONException {
        if (u == null) return json(401, message("Invalid or expired token"));
        Map<String, String> given = new LinkedHashMap<>();
        for (String key : PROFILE_FIELDS) {
            Object v = body.opt(key);
            if (v instanceof Number) {
                v = new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
            }
            if (v != null && v != JSONObject.NULL && !v.toString().trim().isEmpty()) given.put(key, v.toString().trim());
        }
        JSONArray errors = fieldErrors(new JSONArray(), given.getOrDefault("email", ""),
                given.getOrDefault("username", ""), given.getOrDefault("mobile", ""), u);
        if (errors.length() > 0) return json(400, new JSONObject().put("message", "Profile not updated").put("errors", errors));
        String oldName = u.username;
        given.forEach((key, v) -> {
            switch (key) {
                case "email" -> u.email = v;
                case "username" -> u.username = v;
                case "mobile" -> u.mobile = v;
                case "address" -> u.address = v;
                case "city" -> u.city = v;
                case "state" -> u.state = v;
                case "country" -> u.country = v;
                default -> u.zipcode = v;
            }
        });
        if (!oldName.equals(u.username)) {
            users.remove(oldName);
            users.put(u.username, u);
        }
        profileUpdates.add(new JSONObject().put("kind", kind).put("User_id", u.id).put("body", body));
        return json(200, new JSONObject().put("message", "Profile updated").put("profile", u.profile()));
    }

    private Reply updatePassword(JSONObject body) {
        // "oldpassword" is the current one, "password" the new one and "confirmpassword" its repeat.
        User u = findUser(body.optString("email", "").trim());
        String current = body.optString("oldpassword", ""), fresh = body.optString("password", "");
        if (u == null || !u.password.equals(current) || fresh.isEmpty() || !fresh.equals(body.optString("confirmpassword", ""))) {
            return text(400, "Unable to update password");
        }
        u.password = fresh;
        return text(200, "OK");
    }

    private Reply geocode(String latlng) throws JSONException {
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            return json(200, new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray()));
        }
        JSONObject best = null;
        // Only the single nearest place from backend-data.json within 5 km is chosen, so there is
        // at most one result. The Google service can return several results for one point, from
        // the street address up to the country.
        double bestKm = 5.0;
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double km = distanceKm(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        if (best == null) return json(200, new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()));
        JSONArray c = new JSONArray()
                .put(component(best, "street_number", "street_number"))
                .put(component(best, "route", "route"))
                .put(component(best, "neighborhood", "neighborhood", "political"))
                .put(component(best, "sublocality", "political", "sublocality", "sublocality_level_2"))
                .put(component(best, "area", "political", "sublocality", "sublocality_level_1"))
                .put(component(best, "city", "locality", "political"))
                .put(component(best, "district", "administrative_area_level_2", "political"))
                .put(component(best, "state", "administrative_area_level_1", "political"))
                .put(component(best, "country", "country", "political"))
                .put(component(best, "postal_code", "postal_code"));
        String formatted = best.getString("street_number") + ", " + best.getString("route") + ", "
                + best.getString("area") + ", " + best.getString("city") + ", " + best.getString("state") + " "
                + best.getString("postal_code") + ", " + best.getString("country");
        // Unlike the Google service's results, this one carries no place_id, and its types are
        // always just street_address, whatever the place.
        JSONObject result = new JSONObject().put("address_components", c).put("formatted_address", formatted)
                .put("geometry", new JSONObject().put("location",
                        new JSONObject().put("lat", best.getDouble("lat")).put("lng", best.getDouble("lng"))))
                .put("types", new JSONArray().put("street_address"));
        return json(200, new JSONObject().put("status", "OK").put("results", new JSONArray().put(result)));
    }

    /** A geocoding component; the place may give a short form as "<key>_short". */
    private static JSONObject component(JSONObject place, String key, String... types) throws JSONException {
        String longName = place.getString(key);
        JSONArray t = new JSONArray();
        for (String type : types) t.put(type);
        return new JSONObject().put("long_name", longName)
                .put("short_name", place.optString(key + "_short", longName)).put("types", t);
    }

    private Reply image(String file) {
        if (!file.matches("[A-Za-z0-9_.-]+\\.png") || file.contains("..")) return json(404, message("No such image"));
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-images/" + file)) {
            if (in == null) return json(404, message("No such image"));
            return new Reply(200, "image/png", in.readAllBytes());
        } catch (IOException e) {
            return json(500, message("Cannot read image"));
        }
    }

    // ---- helpers ----

    private User byId(int id) {
        synchronized (users) {
            for (User u : users.values()) if (u.id == id) return u;
        }
        return null;
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Great-circle distance in kilometres (haversine). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    /** {id, secret} from "Basic <base64>" (the word Basic may be left out), or null. */
    private static String[] basicAuth(String header) {
        if (header == null) return null;
        // A bare base64 value without the Basic scheme word is accepted too, which HTTP Basic
        // authentication does not allow.
        String value = header.regionMatches(true, 0, "Basic ", 0, 6) ? header.substring(6).trim() : header.trim();
        try {
            String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A JSON object body, or an x-www-form-urlencoded one read into a JSON object. */
    private static JSONObject formOrJson(String body) throws JSONException {
        String b = body.trim();
        if (b.isEmpty()) return new JSONObject();
        if (b.startsWith("{")) return new JSONObject(b);
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : parseQuery(b).entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? Map.of() : parseQuery(q);
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JSONObject message(String text) {
        return message("message", text);
    }

    private static JSONObject message(String key, String text) {
        try {
            return new JSONObject().put(key, text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}

package en.ensotech.swaveapp.stand;

import en.ensotech.swaveapp.Constants;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the maker's server, not part of the app (the real one can't be had here), written
 * from the app's callers (RestApi.IRest, CookieInterceptor, FirmwareManager): a JDK HTTP server on
 * 127.0.0.1 that keeps in memory what the real one would: users, one-time codes, sessions,
 * statistics rows, the device catalogue "STide" and its firmware files.
 *
 * API (all methods are thread-safe):
 *   ServerStandIn.start()              listens on a free port and sets the system property
 *                                      Constants.PROPERTY_SERVER_URL ("swave.server") to its
 *                                      address, the app's REST and firmware download base: call
 *                                      it before the application starts (e.g. in @BeforeClass)
 *   url(), stop()
 *   setDown(down)                      while down, every request is answered 503 "unavailable",
 *                                      as a server under maintenance does; nothing is stored
 *   setDownPage(html)                  while down, the 503 carries this HTML page instead, as a
 *                                      proxy in front of the server sends it (null: JSON again)
 *   setCookieAttributes(attributes)    what follows name=value in Set-Cookie, default "; Path=/"
 *   addUser(login, email, password)    an account that exists already
 *   code(email)                        the last one-time code "mailed" to that address (it is also
 *                                      printed); codes expire after setCodeTimeout(seconds),
 *                                      default 300, by the JVM's clock
 *   setFirmware(deviceTypeName, version, sRecords)
 *                                      the device type (Swave_E_BL, Swave_E_FW, Swave_E_CLR,
 *                                      Swave_E2_BL/_FW, Swave_W_BL/_FW, Swave_W2_BL/_FW) then offers
 *                                      this one version, whose file (new id and ts, url
 *                                      /files/...hex) holds the given text; at start each type
 *                                      offers version 1, a one-line file: the version word (as
 *                                      ControllerStandIn reads it) and the type's name
 *   sRecords(address, data)            S-record text: S0, S1 lines of up to 16 bytes, S9
 *   downloads(url)                     how many times a file was downloaded
 *   statistics()                       the statistics rows posted so far, oldest first, each the
 *                                      JSON object as received (type, iid, device_id, firmware_id,
 *                                      firmware_sn, ts)
 *
 * Errors answer {"code", "message"}, codes: bad_request, user_exists, wrong_code, code_expired,
 * unknown_email, wrong_password, not_authorized (401), not_found, unavailable (503). Sign-in and
 * the confirmations of a sign-up or a password restore start a session: Set-Cookie
 * "prod.sproto.v3.sid=..." and the attributes.
 * The catalogue, the files and the statistics need no session.
 */
public class ServerStandIn {
    private static final String API = "/api/v3/platform";
    private static final String COOKIE_NAME = "prod.sproto.v3.sid";
    private static final String DEVICE_NAME = "STide";
    private static final String DEVICE_ID = "device-stide";
    private static final String[] DEVICE_TYPES = {"Swave_E_BL", "Swave_E_FW", "Swave_E_CLR",
            "Swave_E2_BL", "Swave_E2_FW", "Swave_W_BL", "Swave_W_FW", "Swave_W2_BL", "Swave_W2_FW"};

    private static class User {
        String id, login, email, password;
    }

    private static class Code {
        String code, login, password;
        long expiresAt;
    }

    private final HttpServer mServer;
    private final Random mRandom = new Random();
    private final Map<String, User> mUsersByEmail = new LinkedHashMap<>();
    private final Map<String, Code> mSignUpCodes = new HashMap<>();
    private final Map<String, Code> mRestoreCodes = new HashMap<>();
    private final Map<String, String> mLastCodes = new HashMap<>();
    private final Map<String, User> mSessions = new HashMap<>();
    private final List<JsonObject> mStatistics = new ArrayList<>();
    private final Map<String, JsonObject> mFirmwares = new LinkedHashMap<>();
    private final Map<String, String> mFiles = new HashMap<>();
    private final Map<String, Integer> mDownloads = new HashMap<>();
    private int mCodeTimeout = 300;
    private boolean mDown;
    private String mDownPage;
    private String mCookieAttributes = "; Path=/";
    private long mLastFileTs;

    public static ServerStandIn start() throws IOException {
        ServerStandIn server = new ServerStandIn();
        System.setProperty(Constants.PROPERTY_SERVER_URL, server.url());
        System.out.println("[server] maker's server stand-in at " + server.url());
        return server;
    }

    private ServerStandIn() throws IOException {
        for (String type : DEVICE_TYPES) {
            boolean bootloader = type.endsWith("_BL");
            byte[] image = ("  " + type).getBytes(StandardCharsets.US_ASCII);
            image[bootloader ? 0 : 1] = 0;
            image[bootloader ? 1 : 0] = 1;
            setFirmware(type, 1, sRecords(bootloader ? 0x0400 : 0x1c00, image));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answerError(exchange, 400, "bad_request", "Malformed request");
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void addUser(String login, String email, String password) {
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.login = login;
        user.email = email;
        user.password = password;
        mUsersByEmail.put(email, user);
    }

    public synchronized String code(String email) {
        return mLastCodes.get(email);
    }

    public synchronized void setCodeTimeout(int seconds) {
        mCodeTimeout = seconds;
    }

    public synchronized void setFirmware(String deviceTypeName, int version, String sRecords) {
        long ts = Math.max(System.currentTimeMillis(), mLastFileTs + 1);
        mLastFileTs = ts;
        String fileId = "file-" + deviceTypeName + "-" + version + "-" + ts;
        String url = "/files/" + fileId + ".hex";
        mFiles.put(url, sRecords);

        JsonObject file = new JsonObject();
        file.addProperty("id", fileId);
        file.addProperty("url", url);
        file.addProperty("ts", ts);
        JsonObject firmware = new JsonObject();
        firmware.addProperty("id", "firmware-" + deviceTypeName + "-" + version);
        firmware.addProperty("name", deviceTypeName + " v" + version);
        firmware.addProperty("version", version);
        firmware.add("file", file);
        mFirmwares.put(deviceTypeName, firmware);
    }

    public synchronized void setDown(boolean down) {
        mDown = down;
    }

    public synchronized void setDownPage(String html) {
        mDownPage = html;
    }

    public synchronized void setCookieAttributes(String attributes) {
        mCookieAttributes = attributes;
    }

    public synchronized List<JsonObject> statistics() {
        return new ArrayList<>(mStatistics);
    }

    public synchronized int downloads(String url) {
        Integer count = mDownloads.get(url);
        return count == null ? 0 : count;
    }

    public static String sRecords(int address, byte[] data) {
        StringBuilder text = new StringBuilder("S0030000FC\n");
        for (int offset = 0; offset < data.length; offset += 16) {
            int length = Math.min(16, data.length - offset);
            int at = address + offset;
            int sum = (length + 3) + (at >> 8) + (at & 0xff);
            StringBuilder line = new StringBuilder(String.format("S1%02X%04X", length + 3, at));
            for (int i = 0; i < length; i++) {
                line.append(String.format("%02X", data[offset + i] & 0xff));
                sum += data[offset + i] & 0xff;
            }
            text.append(line).append(String.format("%02X", ~sum & 0xff)).append('\n');
        }
        return text.append("S9030000FC\n").toString();
    }

    //--------------------------------------
    // region Requests
    //--------------------------------------

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JsonObject body = "POST".equals(method) ? readBody(exchange) : null;

        if (mDown && mDownPage != null) {
            answer(exchange, 503, "text/html", mDownPage);
        } else if (mDown) {
            answerError(exchange, 503, "unavailable", "Service unavailable");
        } else if ("GET".equals(method) && mFiles.containsKey(path)) {
            mDownloads.put(path, downloads(path) + 1);
            answer(exchange, 200, "text/plain", mFiles.get(path));
        } else if ("POST".equals(method) && path.equals(API + "/users/register")) {
            register(exchange, body);
        } else if ("POST".equals(method) && path.equals(API + "/users/register/confirm")) {
            confirm(exchange, body, mSignUpCodes, false);
        } else if ("POST".equals(method) && path.equals(API + "/users/restore")) {
            restore(exchange, body);
        } else if ("POST".equals(method) && path.equals(API + "/users/restore/confirm")) {
            confirm(exchange, body, mRestoreCodes, true);
        } else if ("POST".equals(method) && path.equals(API + "/users/login")) {
            User user = findUser(text(body, "login"));
            if (user == null || !user.password.equals(text(body, "password"))) {
                answerError(exchange, 401, "wrong_password", "Wrong login or password");
            } else {
                startSession(exchange, user);
            }
        } else if ("POST".equals(method) && path.equals(API + "/users/logout")) {
            mSessions.remove(sessionId(exchange));
            answerJson(exchange, 200, new JsonObject());
        } else if ("GET".equals(method) && path.equals(API + "/users/current")) {
            User user = mSessions.get(sessionId(exchange));
            if (user == null) {
                answerError(exchange, 401, "not_authorized", "Not signed in");
            } else {
                answerJson(exchange, 200, userJson(user));
            }
        } else if ("POST".equals(method) && path.equals(API + "/statistics")) {
            if (text(body, "type") == null) {
                answerError(exchange, 400, "bad_request", "No statistics type");
            } else {
                mStatistics.add(body);
                answerJson(exchange, 200, new JsonObject());
            }
        } else if ("GET".equals(method) && path.startsWith(API + "/devices/search/")) {
            String query = path.substring((API + "/devices/search/").length());
            JsonArray results = new JsonArray();
            if (!query.isEmpty() && DEVICE_NAME.toLowerCase().contains(query.toLowerCase())) {
                JsonObject result = new JsonObject();
                result.addProperty("id", DEVICE_ID);
                result.addProperty("name", DEVICE_NAME);
                results.add(result);
            }
            answerJson(exchange, 200, results);
        } else if ("GET".equals(method) && path.equals(API + "/devices/" + DEVICE_ID)) {
            answerJson(exchange, 200, deviceJson());
        } else {
            answerError(exchange, 404, "not_found", "No such resource");
        }
    }

    private void register(HttpExchange exchange, JsonObject body) throws IOException {
        String login = text(body, "login"), email = text(body, "email"), password = text(body, "password");
        if (login == null || email == null || password == null) {
            answerError(exchange, 400, "bad_request", "Login, e-mail and password are required");
        } else if (findUser(login) != null || findUser(email) != null) {
            answerError(exchange, 409, "user_exists", "Login or e-mail already taken");
        } else {
            Code code = sendCode(mSignUpCodes, email);
            code.login = login;
            code.password = password;
            answerTimeout(exchange);
        }
    }

    private void restore(HttpExchange exchange, JsonObject body) throws IOException {
        String email = text(body, "email");
        if (email == null || !mUsersByEmail.containsKey(email)) {
            answerError(exchange, 404, "unknown_email", "No account with this e-mail");
        } else {
            sendCode(mRestoreCodes, email);
            answerTimeout(exchange);
        }
    }

    /**
     * Checks the code sent to the e-mail; on success it is used up, the account is created (sign-up)
     * or given the new password (restore), and a session starts.
     */
    private void confirm(HttpExchange exchange, JsonObject body, Map<String, Code> codes,
                         boolean restore) throws IOException {
        String email = text(body, "email");
        Code code = email == null ? null : codes.get(email);
        if (code == null || !code.code.equals(text(body, "code"))) {
            answerError(exchange, 400, "wrong_code", "Wrong code");
        } else if (System.currentTimeMillis() > code.expiresAt) {
            codes.remove(email);
            answerError(exchange, 400, "code_expired", "The code has expired");
        } else if (restore && text(body, "password") == null) {
            answerError(exchange, 400, "bad_request", "No password");
        } else {
            codes.remove(email);
            if (restore) {
                mUsersByEmail.get(email).password = text(body, "password");
            } else {
                addUser(code.login, email, code.password);
            }
            startSession(exchange, mUsersByEmail.get(email));
        }
    }

    private Code sendCode(Map<String, Code> codes, String email) {
        Code code = new Code();
        code.code = String.format("%06d", mRandom.nextInt(1000000));
        code.expiresAt = System.currentTimeMillis() + mCodeTimeout * 1000L;
        codes.put(email, code);
        mLastCodes.put(email, code.code);
        System.out.println("[server] mail to " + email + ": your code is " + code.code);
        return code;
    }

    private void startSession(HttpExchange exchange, User user) throws IOException {
        String sessionId = UUID.randomUUID().toString();
        mSessions.put(sessionId, user);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + sessionId + mCookieAttributes);
        answerJson(exchange, 200, userJson(user));
    }

    private User findUser(String loginOrEmail) {
        for (User user : mUsersByEmail.values()) {
            if (user.email.equals(loginOrEmail) || user.login.equals(loginOrEmail)) return user;
        }
        return null;
    }

    private String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE_NAME)) return pair[1];
            }
        }
        return null;
    }

    // endregion Requests

    //--------------------------------------
    // region JSON
    //--------------------------------------

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonElement element = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body == null ? null : body.get(key);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }

    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("login", user.login);
        json.addProperty("email", user.email);
        return json;
    }

    private JsonObject deviceJson() {
        JsonArray deviceTypes = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : mFirmwares.entrySet()) {
            JsonObject deviceType = new JsonObject();
            deviceType.addProperty("id", "type-" + entry.getKey());
            deviceType.addProperty("name", entry.getKey());
            deviceType.addProperty("crypt_type", "none");
            JsonArray firmwares = new JsonArray();
            firmwares.add(entry.getValue());
            deviceType.add("firmwares", firmwares);
            deviceTypes.add(deviceType);
        }
        JsonObject device = new JsonObject();
        device.addProperty("id", DEVICE_ID);
        device.addProperty("manufacturer_id", "maker");
        device.addProperty("name", DEVICE_NAME);
        device.addProperty("description", "Motor controllers");
        device.add("device_types", deviceTypes);
        return device;
    }

    private void answerTimeout(HttpExchange exchange) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("timeout", mCodeTimeout);
        answerJson(exchange, 200, json);
    }

    private static void answerError(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        answerJson(exchange, status, json);
    }

    private static void answerJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        answer(exchange, status, "application/json", new Gson().toJson(json));
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // endregion JSON
}

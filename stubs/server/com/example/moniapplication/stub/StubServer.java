// Stand-in for the IoT cloud that the app calls, which cannot be reached here: a small working
// server for the API at https://api.tlink.io, the icons at https://www.tlink.io and the pushes at
// wss://ssl.tlink.io, doing the real work on the account data that it loads from stubs/data.json.
// Every reply is computed from the request and the server's state (logins, switch states, values,
// SMS codes, passwords). The JVM that runs the app maps the three host names to this machine's
// loopback (jdk.net.hosts.file) and trusts the certificate that the build makes (see pom.xml).
package com.example.moniapplication.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static StubServer running;

    private final Map<String, String> tokens = new HashMap<>();   // access token -> userId
    private final Map<String, String> keys = new HashMap<>();     // websocket key -> userId
    private final Map<String, String> codes = new HashMap<>();    // userId -> last SMS code
    private final SecureRandom random = new SecureRandom();
    private JSONObject data;
    private Push push;

    /** Starts the server once per JVM and (re)loads the account data, so each caller begins from the file's state. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer();
            running.listen();
        }
        running.load();
        return running;
    }

    private synchronized void load() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data.json"))), StandardCharsets.UTF_8));
        codes.clear();
    }

    private void listen() throws Exception {
        char[] pass = System.getProperty("stub.pass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        // Conscrypt, because it is the first security provider once Robolectric runs.
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();

        push = new Push(new InetSocketAddress("127.0.0.2", 443));
        push.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        push.setReuseAddr(true);
        push.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] reply;
        try {
            if (host != null && host.startsWith("www.")) {
                // The site: the configuration page and every device or sensor icon.
                if (path.equals("/")) {
                    type = "text/html;charset=UTF-8";
                    // The configuration page here is this fixed page, with nothing from the
                    // account in it.
                    reply = "<html><body><h1>HMI configuration</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                } else {
                    type = "image/png";
                    // Any path other than the root gets this one image file, so in this stub every
                    // device and sensor icon looks the same.
                    reply = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_group_mark.png"));
                }
            } else if (path.equals("/oauth/token")) {
                JSONObject token = token(form(new String(body, StandardCharsets.UTF_8)));
                if (token.has("error")) status = 400;
                reply = token.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                reply = api(path, exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(body, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** OAuth2 password grant. */
    private synchronized JSONObject token(Map<String, String> form) throws JSONException {
        JSONObject client = data.getJSONObject("client");
        if (!"password".equals(form.get("grant_type")) || !client.getString("id").equals(form.get("client_id"))
                || !client.getString("secret").equals(form.get("client_secret"))) {
            return new JSONObject().put("error", "invalid_client").put("error_description", "Bad client credentials");
        }
        JSONObject user = find(data.getJSONArray("users"), "userName", form.get("username"));
        if (user == null || !user.getString("password").equals(form.get("password"))) {
            return new JSONObject().put("error", "invalid_grant").put("error_description", "Bad credentials");
        }
        String token = UUID.randomUUID().toString(), key = UUID.randomUUID().toString();
        tokens.put(token, user.getString("id"));
        keys.put(key, user.getString("id"));
        // expires_in is reported, but tokens are never removed from the map, so a token issued
        // here stays valid for the life of the JVM rather than expiring after that many seconds.
        return new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 43199)
                .put("userId", user.getString("id")).put("mobile", user.getString("mobile")).put("websocket_key", key);
    }

    private synchronized JSONObject api(String path, String authorization, String body) throws JSONException, ParseException {
        String userId = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (userId == null) return fail("invalid token");
        JSONObject request = new JSONObject(body);
        JSONObject user = find(data.getJSONArray("users"), "id", userId);
        switch (path) {
            case "/api/device/getDeviceGroup": {
                JSONArray groups = new JSONArray();
                for (JSONObject group : owned(data.getJSONArray("groups"), userId)) {
                    groups.put(new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name")).put("orderno", group.getInt("orderno")));
                }
                return ok().put("groupList", groups);
            }
            case "/api/device/getDevices": {
                String groupId = request.optString("groupId", ""), isDelete = request.optString("isDelete", "");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject device : owned(data.getJSONArray("devices"), userId)) {
                    if (!groupId.isEmpty() && !groupId.equals(device.getString("groupId"))) continue;
                    if (!isDelete.isEmpty() && !isDelete.equals(device.getString("isDelete"))) continue;
                    JSONObject row = new JSONObject();
                    for (String field : new String[]{"id", "deviceName", "iocUrl", "isAlarms", "isDelete", "isLine", "lat", "lng", "createDate"}) {
                        row.put(field, device.getString(field));
                    }
                    rows.add(row);
                }
                return page(rows, request);
            }
            case "/api/device/getSingleDeviceDatas": {
                JSONObject device = device(userId, "id", request.getString("deviceId"));
                if (device == null) return fail("no such device");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject sensor : list(device.getJSONArray("sensors"))) {
                    JSONObject row = new JSONObject();
                    for (String field : new String[]{"id", "sensorName", "sensorTypeId", "iocUrl", "switcher", "value", "isAlarms", "unit",
                            "isLine", "lat", "lng", "accessToken", "appkey", "secret", "live", "replay", "updateDate"}) {
                        row.put(field, sensor.optString(field, ""));
                    }
                    rows.add(row);
                }
                JSONObject reply = page(rows, request);
                reply.put("device", new JSONObject().put("deviceNo", device.getString("deviceNo")).put("sensorsList", reply.remove("dataList")));
                return reply;
            }
            case "/api/device/switcherController":
            case "/api/device/deviceWrite": {
                boolean isSwitch = path.endsWith("switcherController");
                JSONObject device = device(userId, "deviceNo", request.getString("deviceNo"));
                JSONObject sensor = device == null ? null : find(device.getJSONArray("sensors"), "id", request.getString("sensorId"));
                if (sensor == null) return fail("no such sensor");
                String field = isSwitch ? "switcher" : "value", value = request.getString(field);
                if (isSwitch && !value.equals("0") && !value.equals("1")) return fail("switcher must be 0 or 1");
                Date now = new Date();
                sensor.put(field, value).put("updateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
                JSONObject entry = new JSONObject().put("sensorsId", sensor.getString("id")).put("times", new SimpleDateFormat("HH:mm:ss").format(now))
                        .put("isAlarm", sensor.optString("isAlarms", "0")).put(field, value);
                push.send(userId, new JSONObject().put("deviceId", device.getString("id")).put("time", sensor.getString("updateDate"))
                        .put("sensorsDates", new JSONArray().put(entry)).toString());
                return ok();
            }
            case "/api/alarms/getAlarmsHistory": {
                String deviceId = request.optString("deviceId", "null"), sensorId = request.optString("sensorId", "null");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject alarm : list(data.getJSONArray("alarms"))) {
                    JSONObject device = device(userId, "id", alarm.getString("deviceId"));
                    if (device == null) continue;
                    if (!deviceId.equals("null") && !deviceId.isEmpty() && !deviceId.equals(alarm.getString("deviceId"))) continue;
                    if (!sensorId.equals("null") && !sensorId.isEmpty() && !sensorId.equals(alarm.getString("sensorId"))) continue;
                    JSONObject sensor = find(device.getJSONArray("sensors"), "id", alarm.getString("sensorId"));
                    rows.add(new JSONObject().put("deviceName", device.getString("deviceName")).put("sensorName", sensor.getString("sensorName"))
                            .put("triggerContent", alarm.getString("triggerContent")).put("triggerDate", alarm.getString("triggerDate"))
                            .put("triggerVal", alarm.getString("triggerVal")));
                }
                rows.sort(Comparator.comparing((JSONObject row) -> row.optString("triggerDate")).reversed());
                return page(rows, request);
            }
            case "/api/device/getSensorHistory": {
                List<JSONObject> rows = new ArrayList<>();
                JSONArray history = data.getJSONObject("history").optJSONArray(request.getString("sensorId"));
                if (device(userId, "id", request.getString("deviceId")) != null && history != null) {
                    for (JSONObject record : list(history)) rows.add(new JSONObject().put("value", record.getString("value")).put("addTime", record.getString("addTime")));
                }
                rows.sort(Comparator.comparing((JSONObject row) -> row.optString("addTime")).reversed());
                return page(rows, request);
            }
            case "/api/device/devicePositionData": {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
                Date start = format.parse(request.getString("startDate")), end = format.parse(request.getString("endDate"));
                JSONArray rows = new JSONArray();
                JSONArray track = data.getJSONObject("track").optJSONArray(request.getString("sensorId"));
                if (device(userId, "id", request.getString("deviceId")) != null && track != null) {
                    for (JSONObject point : list(track)) {
                        Date time = format.parse(point.getString("time"));
                        if (!time.before(start) && !time.after(end)) rows.put(point);
                    }
                }
                return ok().put("dataList", rows);
            }
            case "/api/user/getVerifyCode": {
                if (!user.getString("mobile").equals(request.optString("mobile"))) return fail("手机号不匹配");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(userId, code);
                // The code is printed to standard output instead of being sent as a text message;
                // lastCode gives tests the same value.
                System.out.println("[stub SMS] to " + user.getString("mobile") + ": verification code " + code);
                return ok();
            }
            case "/api/user/updatePassword": {
                if (!user.getString("password").equals(request.optString("oldPassword"))) return fail("原密码错误");
                String code = codes.get(userId);
                if (code == null || !code.equals(request.optString("code"))) return fail("验证码错误");
                codes.remove(userId);
                user.put("password", request.getString("password"));
                return ok();
            }
            default:
                return fail("unknown path " + path);
        }
    }

    /** The last SMS code sent to a user, as a phone would show it. */
    public synchronized String lastCode(String userId) {
        return codes.get(userId);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("flag", "00").put("msg", "success");
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("flag", "01").put("msg", msg);
    }

    /** One page of rows with currPage, pages and rowCount computed from the request's pageSize. */
    private static JSONObject page(List<JSONObject> rows, JSONObject request) throws JSONException {
        int pageSize = Math.max(1, request.optInt("pageSize", 20)), currPage = Math.max(1, request.optInt("currPage", 1));
        int pages = (rows.size() + pageSize - 1) / pageSize;
        JSONArray dataList = new JSONArray();
        for (int i = (currPage - 1) * pageSize; i < Math.min(rows.size(), currPage * pageSize); i++) dataList.put(rows.get(i));
        return ok().put("dataList", dataList).put("currPage", currPage).put("pages", pages).put("rowCount", rows.size());
    }

    private JSONObject device(String userId, String field, String value) throws JSONException {
        for (JSONObject device : owned(data.getJSONArray("devices"), userId)) {
            if (device.getString(field).equals(value)) return device;
        }
        return null;
    }

    private static List<JSONObject> owned(JSONArray array, String userId) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : list(array)) if (row.getString("userId").equals(userId)) rows.add(row);
        return rows;
    }

    private static JSONObject find(JSONArray array, String field, String value) throws JSONException {
        for (JSONObject row : list(array)) if (row.getString(field).equals(value)) return row;
        return null;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) rows.add(array.getJSONObject(i));
        return rows;
    }

    /** The push channel: a client connects with ?chat=KEY and gets the changes of its user's devices. */
    private class Push extends WebSocketServer {
        Push(InetSocketAddress address) {
            super(address);
        }

        void send(String userId, String message) {
            for (WebSocket conn : getConnections()) {
                if (userId.equals(userOf(conn))) conn.send(message);
            }
        }

        /** The user whose key the client connected with, or null for an unknown key. */
        private String userOf(WebSocket conn) {
            String descriptor = conn.getResourceDescriptor();
            synchronized (StubServer.this) {
                return keys.get(descriptor.substring(descriptor.indexOf("chat=") + 5));
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (userOf(conn) == null) conn.close(4001, "invalid key");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }
}

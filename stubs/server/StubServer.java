// Stand-in for the app's server and the auth module's server (neither can be had here): a small working server on
// this machine that keeps accounts, sessions, SMS codes, tasks, contacts and device info in memory and answers
// each call from what it was sent. Answers are {"code":0,"msg":"ok","data":{...}}; a refused call has another
// code and says why in msg. SMS codes are printed, since no SMS is sent.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    private static final int NOT_LOGGED_IN = 401;
    private static final int REFUSED = 1;

    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    public final Map<Integer, JsonObject> emergencyContacts = new ConcurrentHashMap<>();
    public String appName = "bird";
    public String latestVersion = "1.0.0";
    public boolean forceUpdate = false;
    public final byte[] apk = new byte[64 * 1024];
    /** Services that have no task open: their task id comes back empty. */
    public final Set<String> closedServices = ConcurrentHashMap.newKeySet();

    private final Map<String, JsonObject> usersByPhone = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> carrierTokens = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<Integer, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, String> tasks = new ConcurrentHashMap<>();
    private final Map<String, Integer> eCommerceTokens = new ConcurrentHashMap<>();
    private final AtomicInteger userIds = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final HttpServer http;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Makes an account with a checked name and id card. */
    public JsonObject addUser(String phone, String name, String idCard) {
        JsonObject user = usersByPhone.computeIfAbsent(phone, this::newUser);
        user.addProperty("user_name", name);
        user.addProperty("user_id_card", idCard);
        return user;
    }

    /** The token that the carrier hands a phone for one-tap login. */
    public String issueCarrierToken(String phone) {
        String token = UUID.randomUUID().toString();
        carrierTokens.put(token, phone);
        return token;
    }

    /** The SMS code last sent to the phone. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private JsonObject newUser(String phone) {
        JsonObject user = new JsonObject();
        user.addProperty("id", userIds.incrementAndGet());
        user.addProperty("phone", phone);
        user.addProperty("user_name", "");
        user.addProperty("user_id_card", "");
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parse(body);
        form.putAll(parse(exchange.getRequestURI().getRawQuery()));
        try {
            JsonObject data = route(path, form, body, exchange);
            if (data != null) {
                answer(exchange, 0, "ok", data);
            }
        } catch (Refused refused) {
            answer(exchange, refused.code, refused.getMessage(), new JsonObject());
        }
    }

    /** The answer's data, or null where a page or file has been sent. */
    private JsonObject route(String path, Map<String, String> form, String body, HttpExchange exchange)
            throws IOException {
        JsonObject data = new JsonObject();
        switch (path) {
            case "app/home":
                page(exchange, "<h1>bird</h1>");
                return null;
            case "auth/ecommerce":
                require(eCommerceTokens.containsKey(form.get("token")), "授权已失效");
                page(exchange, "<a href=\"bird://auth/ecommerce/done\">授权</a>");
                return null;
            case "apk/latest":
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(apk);
                }
                return null;
            case "app/login/fast": {
                String phone = carrierTokens.remove(String.valueOf(form.get("token")));
                require(phone != null, "一键登录失败");
                data.addProperty("token", login(phone));
                return data;
            }
            case "app/login/code/send": {
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.put(form.get("phone"), code);
                System.out.println("SMS to " + form.get("phone") + ": " + code);
                return data;
            }
            case "app/login/code": {
                String code = smsCodes.get(form.get("phone"));
                require(code != null && code.equals(form.get("code")), "验证码错误");
                smsCodes.remove(form.get("phone"));
                data.addProperty("token", login(form.get("phone")));
                return data;
            }
            case "app/name":
                data.addProperty("appName", appName);
                return data;
            case "app/version/latest": {
                JsonObject version = new JsonObject();
                version.addProperty("version", latestVersion);
                version.addProperty("url", url() + "apk/latest");
                version.addProperty("isForceUpdate", forceUpdate);
                data.add("androidVersion", version);
                return data;
            }
            case "checkservice/permit/taskid":
                return taskId(form, data);
            case "checkservice/permit/realname/realnamestate":
                require("realname".equals(tasks.get(String.valueOf(form.get("taskid")))), "任务不存在");
                data.addProperty("state", "checked");
                return data;
            case "venture/venture/device/upsert": {
                JsonObject device = gson.fromJson(body, JsonObject.class);
                devices.put(String.valueOf(device.get("deviceId")), device);
                return data;
            }
            default:
                JsonObject user = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
                if (user == null) {
                    throw new Refused(NOT_LOGGED_IN, "请先登录");
                }
                return userCall(path, user, form, data);
        }
    }

    /** The calls that need a logged-in user. */
    private JsonObject userCall(String path, JsonObject user, Map<String, String> form, JsonObject data) {
        int id = user.get("id").getAsInt();
        switch (path) {
            case "app/user/info":
                return user;
            case "app/auth/realname/task": {
                String nonce = UUID.randomUUID().toString();
                nonces.put(id, nonce);
                data.addProperty("appName", appName);
                data.addProperty("nonce", nonce);
                return data;
            }
            case "app/auth/ecommerce/task": {
                String token = UUID.randomUUID().toString();
                eCommerceTokens.put(token, id);
                data.addProperty("token", token);
                return data;
            }
            case "app/auth/emergency/contact":
                require(!form.getOrDefault("mobile", "").isEmpty(), "请选择紧急联系人");
                emergencyContacts.put(id, gson.toJsonTree(form).getAsJsonObject());
                return data;
            case "app/auth/bankcard":
                data.addProperty("result", luhn(form.getOrDefault("cardNo", ""))
                        && user.get("user_name").getAsString().equals(form.get("name"))
                        && user.get("user_id_card").getAsString().equals(form.get("idCard")));
                return data;
            default:
                throw new Refused(404, "no such call: " + path);
        }
    }

    /** A task for a known user; a real-name task needs the nonce that the user was given. */
    private JsonObject taskId(Map<String, String> form, JsonObject data) {
        String userId = String.valueOf(form.get("userid"));
        require(usersByPhone.values().stream().anyMatch(u -> u.get("id").getAsString().equals(userId)), "用户不存在");
        String service = form.get("service");
        require(!"realname".equals(service)
                || String.valueOf(form.get("randomString")).equals(nonces.remove(Integer.parseInt(userId))), "认证已失效");
        String taskId = closedServices.contains(service) ? "" : UUID.randomUUID().toString();
        tasks.put(taskId, service);
        data.addProperty("taskID", taskId);
        data.addProperty("token", UUID.randomUUID().toString());
        return data;
    }

    private static void require(boolean condition, String refusal) {
        if (!condition) {
            throw new Refused(REFUSED, refusal);
        }
    }

    private static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private String login(String phone) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, usersByPhone.computeIfAbsent(phone, this::newUser));
        return session;
    }

    private static boolean luhn(String cardNo) {
        if (!cardNo.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < cardNo.length(); i++) {
            int digit = cardNo.charAt(cardNo.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private void page(HttpExchange exchange, String html) throws IOException {
        send(exchange, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + html + "</body></html>");
    }

    private void answer(HttpExchange exchange, int code, String msg, JsonObject data) throws IOException {
        JsonObject bean = new JsonObject();
        bean.addProperty("code", code);
        bean.addProperty("msg", msg);
        bean.add("data", data);
        send(exchange, "application/json; charset=utf-8", bean.toString());
    }

    private void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for the SDK's backend, which cannot be had. Test-only, not part of the library.
 * A JDK HttpServer on 127.0.0.1 that serves the calls the SDK makes: legacy form calls
 * (POST /<operation>), the tracker (POST /ws/tracker) and campaign assets (GET /static/...).
 * It answers from the data file (campaigns, coupons, push messages, event rules, sender id) and
 * from what it was sent (devices, users, events, orders, redemptions, viewed pushes), and records
 * every request for tests. Run by hand: java StandInBackend <port> [data file].
 */
package io.emma.android.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInBackend {

    /** One recorded call: operation (URL path without the leading "/"), form fields, parsed json, credentials. */
    public static class Request {
        public final String operation;
        public final Map<String, String> form;
        public final JsonObject json;
        public final String apiUser, apiKey;

        Request(String operation, Map<String, String> form, JsonObject json, String apiUser, String apiKey) {
            this.operation = operation;
            this.form = form;
            this.json = json;
            this.apiUser = apiUser;
            this.apiKey = apiKey;
        }
    }

    /** Per-device state, keyed by udid. */
    public static class Device {
        public final String udid;
        public final int internalId;
        public final JsonObject info = new JsonObject();
        public String token, gcmEnabled, customerId, email;
        /** "<kind>:<campaign id>" to the number of deliveries. */
        public final Map<String, Integer> deliveries = new HashMap<>();

        Device(String udid, int internalId) {
            this.udid = udid;
            this.internalId = internalId;
        }
    }

    private static final Map<String, String> LEGACY_KINDS = Map.of("checkwebview", "startview",
            "checkadball", "adball", "checkbanner", "banner", "checktextbanner", "strip", "checktabbar", "promotab");
    private static final Map<String, String> LABEL_KEYS = Map.of("startview", "emma_webview_label",
            "adball", "emma_adball_label", "banner", "emma_banner_label", "strip", "emma_strip_label",
            "native_ad", "native_ad_label");
    private static final List<String> RULE_KINDS = Arrays.asList("startview", "banner", "strip", "adball");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final String dataFile;
    private JsonObject data;
    private HttpServer server;
    private int port;
    private volatile boolean failing;
    private final Map<String, Integer> eventAnswers = new HashMap<>();

    private final List<Request> requests = new ArrayList<>();
    private final List<JsonObject> trackerOps = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<JsonObject> logins = new ArrayList<>(), registers = new ArrayList<>(), events = new ArrayList<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, Integer> redemptions = new HashMap<>();
    private final Map<String, Integer> campaignStats = new HashMap<>();
    private final List<String> viewedPushes = new ArrayList<>(), errorReports = new ArrayList<>();

    private StandInBackend(String dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        StandInBackend b = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/stand-in-data.json");
        System.out.println("Stand-in backend at " + b.url());
    }

    public static StandInBackend start(int port) throws IOException {
        return start(port, "stubs/stand-in-data.json");
    }

    public static StandInBackend start(int port, String dataFile) throws IOException {
        StandInBackend b = new StandInBackend(dataFile);
        b.bind(port);
        return b;
    }

    private void bind(int p) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), p), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        if (data == null) {
            String text = new String(Files.readAllBytes(Paths.get(dataFile)), UTF_8);
            data = gson.fromJson(text.replace("{base}", url()), JsonObject.class);
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Binds again on the same port, keeping all state (stop() then restart() simulates an outage). */
    public void restart() throws IOException {
        stop();
        bind(port);
    }

    /** While on: legacy calls get HTTP 500 "500", tracker calls {"status":500} (the batch-failed answer). Requests are still recorded. */
    public void setFailing(boolean on) {
        failing = on;
    }

    /** The next tracker event of this name gets this per-operation status and is not processed; 0 leaves its id out of the answer. */
    public synchronized void answerNextEvent(String eventName, int status) {
        eventAnswers.put(eventName, status);
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public int port() {
        return port;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String operation) {
        return requests.stream().filter(r -> r.operation.equals(operation)).collect(Collectors.toList());
    }

    /** Every transmit object received on /ws/tracker, as sent. */
    public synchronized List<JsonObject> trackerOperations() {
        return new ArrayList<>(trackerOps);
    }

    /** The params of every tracked event (eventName, attributes, udid, ...). */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized Device device(String udid) {
        return devices.get(udid);
    }

    public synchronized Map<String, Device> devices() {
        return new LinkedHashMap<>(devices);
    }

    public synchronized List<JsonObject> logins() {
        return new ArrayList<>(logins);
    }

    public synchronized List<JsonObject> registers() {
        return new ArrayList<>(registers);
    }

    /** Orders by orderid; an updatepurchase sets "estado", an unaccepted currency is stored as EUR. */
    public synchronized Map<String, JsonObject> orders() {
        return new LinkedHashMap<>(orders);
    }

    /** Redemptions of a coupon by a customer id (or "udid:<udid>" when no customer id was sent). */
    public synchronized int redemptions(String customer, String couponId) {
        return redemptions.getOrDefault(customer + "|" + couponId, 0);
    }

    /** Count of emma_auto_event with this e_inapp_campaign_id and e_inapp_type (e_impression, e_click). */
    public synchronized int campaignStat(String campaignId, String type) {
        return campaignStats.getOrDefault(campaignId + "|" + type, 0);
    }

    public synchronized List<String> viewedPushes() {
        return new ArrayList<>(viewedPushes);
    }

    public synchronized List<String> errorReports() {
        return new ArrayList<>(errorReports);
    }

    public synchronized JsonObject state() {
        JsonObject s = new JsonObject();
        s.add("devices", gson.toJsonTree(devices));
        s.add("logins", gson.toJsonTree(logins));
        s.add("registers", gson.toJsonTree(registers));
        s.add("events", gson.toJsonTree(events));
        s.add("orders", gson.toJsonTree(orders));
        s.add("redemptions", gson.toJsonTree(redemptions));
        s.add("campaignStats", gson.toJsonTree(campaignStats));
        s.add("viewedPushes", gson.toJsonTree(viewedPushes));
        s.add("errorReports", gson.toJsonTree(errorReports));
        s.addProperty("requests", requests.size());
        return s;
    }

    public synchronized void reset() {
        requests.clear();
        trackerOps.clear();
        devices.clear();
        logins.clear();
        registers.clear();
        events.clear();
        orders.clear();
        redemptions.clear();
        campaignStats.clear();
        viewedPushes.clear();
        errorReports.clear();
        failing = false;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String answer;
            int code = 200;
            if (path.startsWith("static/")) {
                asset(ex, path);
                return;
            } else if (path.equals("__state")) {
                answer = state().toString();
            } else if (path.equals("__reset")) {
                reset();
                answer = "200";
            } else if (path.equals("__fail")) {
                setFailing("on=1".equals(ex.getRequestURI().getQuery()));
                answer = "200";
            } else if (path.equals("ws/tracker")) {
                answer = tracker(ex, body);
            } else {
                answer = legacy(path, form(body));
                if (failing) {
                    code = 500;
                    answer = "500";
                }
            }
            send(ex, code, answer.startsWith("{") ? "application/json" : "text/plain", answer.getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "500".getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** A tiny page for *.html, a small generated PNG for *.png. */
    private static void asset(HttpExchange ex, String path) throws IOException {
        if (path.endsWith(".png")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++) img.setRGB(x, y, (x + y) % 16 < 8 ? 0x3366CC : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, 200, "image/png", out.toByteArray());
        } else if (path.endsWith(".html")) {
            send(ex, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><head><title>Campaign</title></head><body><h1>Campaign</h1></body></html>".getBytes(UTF_8));
        } else {
            send(ex, 404, "text/plain", "404".getBytes(UTF_8));
        }
    }

    // ---------------------------------------------------------------- legacy form calls

    private synchronized String legacy(String op, Map<String, String> f) {
        JsonObject j = f.containsKey("json") ? gson.fromJson(f.get("json"), JsonObject.class) : new JsonObject();
        String u = f.get("apiUser"), k = f.get("apiKey");
        requests.add(new Request(op, f, j, u, k));
        if (failing) return "500";
        if (op.equals("errors/ErrorsWS.php")) {
            errorReports.add(f.get("error"));
            return "200";
        }
        if (op.equals("updateuser") && keyIn("disabledKeys", u, k)) return "666";
        if (!authorized(u, k)) return "401";
        Device d = upsert(str(j, "udid"));
        String who = customer(j, d);
        switch (op) {
            case "updateuser": {
                if (d == null) return "400";
                for (String key : j.keySet()) if (!key.equals("emma_retrieve")) d.info.add(key, j.get(key));
                if (j.has("token")) {
                    d.token = str(j, "token");
                    d.gcmEnabled = str(j, "gcmenabled");
                }
                if (!"yes".equals(str(j, "emma_retrieve"))) return "200";
                JsonObject r = new JsonObject();
                r.addProperty("ideMMaUser", d.internalId);
                r.add("info", d.info.deepCopy());
                return envelope(200, "0", r).toString();
            }
            case "firstlogin":
            case "newregister": {
                if (str(j, "customerid") == null) return "400";
                (op.equals("firstlogin") ? logins : registers).add(j);
                if (d != null) {
                    d.customerId = str(j, "customerid");
                    d.email = str(j, "email");
                }
                return "200";
            }
            case "addpurchase": {
                String id = str(j, "orderid"), cur = str(j, "currency");
                if (id == null) return "400";
                boolean accepted = cur == null || strings("acceptedCurrencies").contains(cur);
                if (!accepted) j.addProperty("currency", "EUR");
                orders.put(id, j);
                return accepted ? "200" : "299";
            }
            case "updatepurchase": {
                JsonObject o = orders.get(str(j, "orderid"));
                String c = str(j, "customerid");
                if (o == null || c != null && str(o, "customerid") != null && !c.equals(str(o, "customerid"))) return "404";
                o.addProperty("estado", str(j, "estado"));
                return "200";
            }
            case "checkwebview":
            case "checkadball":
            case "checkbanner":
            case "checktextbanner":
            case "checktabbar": {
                String kind = LEGACY_KINDS.get(op);
                String label = LABEL_KEYS.containsKey(kind) ? str(j, LABEL_KEYS.get(kind)) : null;
                List<JsonObject> c = pick(kind, d, x -> Objects.equals(label, str(x, "label")), false);
                if (c.isEmpty()) return envelope(404, "1", null).toString();
                JsonObject r = wire(c.get(0));
                JsonObject out = envelope(200, "0", r);
                JsonElement filter = c.get(0).get("FILTER_INFO");
                if (filter != null) (kind.equals("startview") || kind.equals("promotab") ? out : r).add("FILTER_INFO", filter);
                return out.toString();
            }
            case "checkcoupons": {
                JsonArray a = new JsonArray();
                for (JsonElement e : arr("coupons")) {
                    JsonObject c = coupon(e.getAsJsonObject(), who);
                    if (remaining(c, who) > 0) a.add(c);
                }
                JsonObject out = new JsonObject();
                out.addProperty("status", 200);
                out.add("response", a);
                return out.toString();
            }
            case "getcoupon":
            case "getcouponvalidredeems": {
                JsonObject c = findCoupon(str(j, "emma_coupon_id"));
                JsonObject out = new JsonObject();
                out.addProperty("status", c == null ? 404 : op.equals("getcoupon") ? 214 : 213);
                if (c != null && op.equals("getcoupon")) out.add("response", coupon(c, who));
                else if (c != null) out.addProperty("response", remaining(c, who));
                return out.toString();
            }
            case "redeemcoupon": {
                JsonObject c = findCoupon(str(j, "emma_coupon_id"));
                return c == null ? "404" : redeem(c, who, 1) ? "200" : "409";
            }
            case "cancelcoupon": {
                JsonObject c = findCoupon(str(j, "emma_coupon_id"));
                String n = str(j, "emma_cancel_count");
                return c == null ? "404" : redeem(c, who, -(n == null ? 1 : Integer.parseInt(n))) ? "200" : "409";
            }
            case "getlastpushnotification": {
                JsonObject p = null;
                for (JsonElement e : arr("pushMessages")) {
                    JsonObject m = e.getAsJsonObject();
                    if (str(m, "udid") == null || d != null && d.udid.equals(str(m, "udid"))) p = m;
                }
                if (p == null) return envelope(0, "1", null).toString();
                JsonObject r = p.deepCopy();
                r.remove("udid");
                return envelope(0, "0", r).toString();
            }
            case "getgcmprojectid": {
                String sender = str(data, "gcmSenderId");
                JsonObject out = envelope(0, sender == null ? "1" : "0", null);
                if (sender != null) out.addProperty("response", sender);
                return out.toString();
            }
            case "deletetoken": {
                String t = str(j, "token");
                for (Device x : devices.values()) {
                    if (t != null && t.equals(x.token)) {
                        x.token = null;
                        x.gcmEnabled = "0";
                        return "209";
                    }
                }
                return "200";
            }
            case "setviewed": {
                String id = str(j, "pushId");
                for (JsonElement e : arr("pushMessages")) {
                    if (Objects.equals(id, str(e.getAsJsonObject(), "id"))) {
                        viewedPushes.add(id);
                        return "200";
                    }
                }
                return "404";
            }
            default:
                return "404";
        }
    }

    /** {"status":s,"error":e,"response":r}; status 0 is left out, as in the push answers. */
    private static JsonObject envelope(int status, String error, JsonObject response) {
        JsonObject o = new JsonObject();
        if (status != 0) o.addProperty("status", status);
        o.addProperty("error", error);
        if (response != null) o.add("response", response);
        return o;
    }

    // ---------------------------------------------------------------- tracker

    private synchronized String tracker(HttpExchange ex, String body) {
        String u = ex.getRequestHeaders().getFirst("apiUser"), k = ex.getRequestHeaders().getFirst("apiKey");
        JsonObject b = gson.fromJson(body, JsonObject.class);
        requests.add(new Request("ws/tracker", new HashMap<>(), b, u, k));
        JsonArray ops = b != null && b.has("operations") ? b.getAsJsonArray("operations") : new JsonArray();
        ops.forEach(e -> trackerOps.add(e.getAsJsonObject()));
        JsonObject out = new JsonObject();
        if (failing) {
            out.addProperty("status", 500);
            return out.toString();
        }
        boolean ok = authorized(u, k);
        JsonArray res = new JsonArray();
        for (JsonElement e : ops) {
            JsonObject op = e.getAsJsonObject(), r = new JsonObject();
            Integer set = op.has("params") ? eventAnswers.remove(String.valueOf(str(op.getAsJsonObject("params"), "eventName"))) : null;
            if (set != null && set == 0) continue;
            r.add("id", op.get("id"));
            r.addProperty("status", set != null ? set : ok ? 200 : 500);
            JsonObject response = ok && set == null ? operation(op) : null;
            if (response != null) r.add("response", response);
            res.add(r);
        }
        out.addProperty("status", 200);
        out.add("operations", res);
        return out.toString();
    }

    private JsonObject operation(JsonObject op) {
        String type = String.valueOf(str(op, "type")), action = String.valueOf(str(op, "action"));
        JsonObject p = op.has("params") ? op.getAsJsonObject("params") : new JsonObject();
        Device d = upsert(str(p, "udid"));
        JsonObject r = new JsonObject();
        switch (type) {
            case "event":
                return event(op, p, d);
            case "startview":
            case "adball":
            case "banner":
            case "strip": {
                String req = str(op, "customRequestId"), label = str(p, LABEL_KEYS.get(type));
                boolean byId = !pick(type, null, x -> Objects.equals(req, str(x, "id")), true).isEmpty();
                List<JsonObject> c = pick(type, d, x -> byId ? Objects.equals(req, str(x, "id")) : Objects.equals(label, str(x, "label")), false);
                r.addProperty("status", c.isEmpty() ? "404" : "200");
                if (!c.isEmpty()) {
                    JsonObject in = wire(c.get(0));
                    in.addProperty("type", type);
                    r.add("inAppResponse", in);
                }
                return r;
            }
            case "coupon": {
                String who = customer(p, d), id = str(p, "emma_coupon_id");
                JsonObject c = findCoupon(id), in = new JsonObject();
                in.addProperty("type", "coupon");
                in.addProperty("action", action);
                switch (action) {
                    case "check": {
                        JsonArray a = new JsonArray();
                        for (JsonElement e : arr("coupons")) {
                            JsonObject x = coupon(e.getAsJsonObject(), who);
                            if (id == null ? remaining(x, who) > 0 : id.equals(str(x, "ID"))) a.add(x);
                        }
                        r.addProperty("status", "200");
                        r.add("inAppResponse", a);
                        return r;
                    }
                    case "redeem":
                        r.addProperty("status", c != null && redeem(c, who, 1) ? "211" : "409");
                        break;
                    case "cancel":
                        String n = str(p, "emma_cancel_count");
                        r.addProperty("status", c != null && redeem(c, who, -(n == null ? 1 : Integer.parseInt(n))) ? "200" : "409");
                        break;
                    case "validredeems":
                        r.addProperty("status", c == null ? "404" : "200");
                        in.addProperty("validRedeems", c == null ? 0 : remaining(c, who));
                        break;
                    default:
                        return null;
                }
                r.add("inAppResponse", in);
                return r;
            }
            case "native_ad": {
                String tpl = str(p, "template_id"), label = str(p, "native_ad_label");
                boolean batch = p.has("batch") && p.get("batch").getAsBoolean();
                List<JsonObject> c = pick("native_ad", d, x -> Objects.equals(tpl, str(x, "templateId"))
                        && Objects.equals(label, str(x, "label")), batch);
                r.addProperty("status", c.isEmpty() ? "404" : "200");
                if (!c.isEmpty() && batch) r.add("nativeAdsResponse", gson.toJsonTree(c.stream().map(this::wire).collect(Collectors.toList())));
                else if (!c.isEmpty()) r.add("nativeAdResponse", wire(c.get(0)));
                return r;
            }
            default:
                return null;
        }
    }

    private JsonObject event(JsonObject op, JsonObject p, Device d) {
        events.add(p);
        String name = str(p, "eventName");
        JsonObject attrs = p.has("attributes") && p.get("attributes").isJsonObject() ? p.getAsJsonObject("attributes") : new JsonObject();
        if ("emma_auto_event".equals(name)) {
            campaignStats.merge(str(attrs, "e_inapp_campaign_id") + "|" + str(attrs, "e_inapp_type"), 1, Integer::sum);
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", "200");
        if ("1".equals(str(p, "retrieve_config"))) {
            JsonObject cfg = new JsonObject();
            cfg.addProperty("queue_time", data.has("queueTime") ? data.get("queueTime").getAsInt() : 30);
            cfg.add("events", arr("dashboardEvents"));
            cfg.add("event_rules", arr("eventRules"));
            r.add("config", cfg);
            return r;
        }
        boolean isRule = op.has("isRule") && op.get("isRule").getAsBoolean() || "1".equals(str(p, "emma_rules"));
        if (!isRule) return r;
        for (JsonElement e : arr("eventRules")) {
            JsonObject er = e.getAsJsonObject();
            String kind = str(er, "campaign_type"), attr = str(er, "attribute_name");
            if (!Objects.equals(name, str(er, "event_token")) || !RULE_KINDS.contains(kind)
                    || attr != null && !Objects.equals(str(er, "attribute_value"), str(attrs, attr))) continue;
            List<JsonObject> c = pick(kind, d, x -> Objects.equals(str(er, "campaign_id"), str(x, "id")), false);
            if (c.isEmpty()) continue;
            JsonObject rule = wire(c.get(0));
            rule.addProperty("type", kind);
            for (String key : new String[]{"canClose", "times", "emma_banner_time", "emma_banner_poll", "emma_position", "emma_show_on", "emma_banner_max"})
                if (!rule.has(key)) rule.addProperty(key, key.equals("canClose") ? 1 : 0);
            if (!rule.has("emma_shown_time")) rule.addProperty("emma_shown_time", 5);
            r.add("rule", rule);
            return r;
        }
        return r;
    }

    // ---------------------------------------------------------------- data helpers

    /**
     * Campaigns of a kind that match and that the device has had fewer than "times" times (0 = no
     * limit); the first one, or all with {@code all}. Deliveries are counted when a device is given.
     */
    private List<JsonObject> pick(String kind, Device d, Predicate<JsonObject> match, boolean all) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr("campaigns")) {
            JsonObject c = e.getAsJsonObject();
            if (!kind.equals(str(c, "kind")) || !match.test(c)) continue;
            String key = kind + ":" + str(c, "id");
            int times = c.has("times") ? c.get("times").getAsInt() : 0;
            int n = d == null ? 0 : d.deliveries.getOrDefault(key, 0);
            if (times > 0 && n >= times) continue;
            if (d != null) d.deliveries.put(key, n + 1);
            found.add(c);
            if (!all) break;
        }
        return found;
    }

    /** The campaign as sent: without the stand-in's own keys kind, label and FILTER_INFO. */
    private JsonObject wire(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("kind");
        o.remove("label");
        o.remove("FILTER_INFO");
        return o;
    }

    private JsonObject findCoupon(String id) {
        for (JsonElement e : arr("coupons")) if (Objects.equals(id, str(e.getAsJsonObject(), "ID"))) return e.getAsJsonObject();
        return null;
    }

    private JsonObject coupon(JsonObject c, String who) {
        JsonObject o = c.deepCopy();
        o.addProperty("CURRENT_REDEEMS", redemptions.getOrDefault(who + "|" + str(c, "ID"), 0));
        return o;
    }

    private int remaining(JsonObject c, String who) {
        return (c.has("MAX_REDEEM") ? c.get("MAX_REDEEM").getAsInt() : 1) - redemptions.getOrDefault(who + "|" + str(c, "ID"), 0);
    }

    /** Adds n redemptions (negative n cancels) when the count stays within 0..MAX_REDEEM. */
    private boolean redeem(JsonObject c, String who, int n) {
        String key = who + "|" + str(c, "ID");
        int used = redemptions.getOrDefault(key, 0);
        if (used + n < 0 || n > remaining(c, who)) return false;
        redemptions.put(key, used + n);
        return true;
    }

    private String customer(JsonObject j, Device d) {
        String c = str(j, "customerid");
        return c != null ? c : d != null ? "udid:" + d.udid : "unknown";
    }

    private Device upsert(String udid) {
        if (udid == null) return null;
        if (!devices.containsKey(udid)) devices.put(udid, new Device(udid, devices.size() + 1));
        return devices.get(udid);
    }

    private boolean authorized(String u, String k) {
        return arr("sessionKeys").size() == 0 || keyIn("sessionKeys", u, k);
    }

    /** The session keys split as the SDK does: user = key minus its last 9 chars, key = the last 9. */
    private boolean keyIn(String list, String u, String k) {
        for (String s : strings(list)) {
            if (s.length() >= 10 && s.substring(0, s.length() - 9).equals(u) && s.substring(s.length() - 9).equals(k)) return true;
        }
        return false;
    }

    private JsonArray arr(String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    private List<String> strings(String name) {
        List<String> l = new ArrayList<>();
        arr(name).forEach(e -> l.add(e.getAsString()));
        return l;
    }

    /** The value as a string, null when absent, JSON null or empty. */
    private static String str(JsonObject o, String key) {
        JsonElement e = key == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
        return s.isEmpty() ? null : s;
    }
}

// Stand-in for the library's API server, which can't be had here. It serves the calls the app
// makes (shared/API.md) on 127.0.0.1 from its own state: libraries, patrons, items, sessions and
// pickup requests loaded from data.json and changed by the calls. Tests act as library staff and
// read what arrived through its public methods.
package apistandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ApiStandIn {
    private static final Set<String> POSTS = Set.of("checkOut", "checkIn", "endSession", "feedback",
            "rating", "newPickupRequest", "closeActivePickupRequest");
    private static final Set<String> GETS = Set.of("libraryProfile", "patronInfo", "sessionItems",
            "sessionTimestamp", "servicePoints", "libraryCodeForServicePoint", "activePickupRequest");
    private static final String[] PICKUP_DATES =
            {"created_at", "in_progress_at", "in_delivery_at", "completed_at", "cancelled_at"};
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final Path dataFile;
    private JsonObject data;
    private final Map<String, Map<String, String>> last = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Map<String, String>> ratings = new ArrayList<>();
    /** Keyed by "library|branch|patron_code as sent" (demo codes keep their ~uuid). */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> pickups = new HashMap<>();
    private int nextSessionId = 1;
    private long changes;

    private static final class Session {
        final int id;
        String stamp;
        boolean itemReturn;
        final List<Entry> items = new ArrayList<>();
        Session(int id) { this.id = id; }
    }

    private static final class Entry {
        final JsonObject item;
        final boolean ret;
        boolean done; // tag deactivated (checkout) or reactivated (return) by the library
        Entry(JsonObject item, boolean ret, boolean done) { this.item = item; this.ret = ret; this.done = done; }
        boolean deactivated() { return ret != done; }
    }

    private static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body = new JsonObject();
        Fail(int code, String message) { super(message); this.code = code; body.addProperty("message", message); }
    }

    private ApiStandIn(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiStandIn start() {
        try {
            return new ApiStandIn(Path.of("stubs/api/apistandin/data.json"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back to the data file's state: no sessions, pickups or received calls. */
    public synchronized void reset() {
        try (Reader r = Files.newBufferedReader(dataFile)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        last.clear();
        feedback.clear();
        ratings.clear();
        sessions.clear();
        pickups.clear();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Staff side: the item's tag in the patron's session is done (deactivated, or reactivated for a return). */
    public synchronized boolean deactivate(String patronCode, String itemCode) {
        for (Map.Entry<String, Session> s : sessions.entrySet()) {
            if (!patronOf(s.getKey()).equals(patronCode)) continue;
            Entry e = find(s.getValue(), itemCode);
            if (e != null && !e.done) {
                e.done = true;
                touch(s.getValue());
                return true;
            }
        }
        return false;
    }

    /** Staff side: moves the patron's active pickup request to a status (1 in progress .. 4 cancelled). */
    public synchronized boolean setPickupStatus(String patronCode, int status, String cancellationMessage) {
        for (Map.Entry<String, JsonObject> p : pickups.entrySet()) {
            JsonObject r = p.getValue();
            if (!patronOf(p.getKey()).equals(patronCode) || r.get("closed").getAsBoolean()) continue;
            r.addProperty("status", status);
            r.addProperty(PICKUP_DATES[status], LocalDateTime.now().format(STAMP));
            if (cancellationMessage != null) r.addProperty("cancellation_message", cancellationMessage);
            return true;
        }
        return false;
    }

    /** The patron's latest pickup request (active or closed) with what it received, or null. */
    public synchronized JsonObject pickupRequest(String patronCode) {
        for (Map.Entry<String, JsonObject> p : pickups.entrySet()) {
            if (patronOf(p.getKey()).equals(patronCode)) return p.getValue().deepCopy();
        }
        return null;
    }

    /** Query parameters of the last request to that call (for a barcode image: its symbology). */
    public synchronized Map<String, String> lastParams(String name) { return last.get(name); }

    public synchronized List<Map<String, String>> feedback() { return new ArrayList<>(feedback); }

    public synchronized List<Map<String, String>> ratings() { return new ArrayList<>(ratings); }

    private static String patronOf(String key) { return key.split("\\|", 3)[2].split("~")[0]; }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            String[] path = ex.getRequestURI().getRawPath().substring(1).split("/");
            Map<String, String> p = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            String name = dec(path[0]);
            synchronized (this) { last.put(name, p); }
            if (path.length == 2) {
                body = barcode(name, dec(path[1]));
                type = "image/png";
            } else if (path.length > 2 || !POSTS.contains(name) && !GETS.contains(name)) {
                throw new Fail(404, "Unknown call");
            } else if (POSTS.contains(name) != ex.getRequestMethod().equals("POST")) {
                throw new Fail(405, "Method not allowed");
            } else {
                synchronized (this) { body = answer(name, p).toString().getBytes(StandardCharsets.UTF_8); }
            }
        } catch (Fail f) {
            code = f.code;
            body = f.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            body = new Fail(500, String.valueOf(e)).body.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, code == 304 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (code != 304) out.write(body);
        }
    }

    private static byte[] barcode(String symbology, String code) throws IOException {
        BarcodeFormat f;
        try {
            f = BarcodeFormat.valueOf(symbology);
        } catch (IllegalArgumentException e) {
            throw new Fail(404, "Unknown symbology");
        }
        boolean square = f == BarcodeFormat.QR_CODE || f == BarcodeFormat.DATA_MATRIX || f == BarcodeFormat.AZTEC;
        try {
            BitMatrix m = new MultiFormatWriter().encode(code, f, square ? 300 : 600, square ? 300 : 150);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(m, "PNG", out);
            return out.toByteArray();
        } catch (WriterException | IllegalArgumentException e) {
            throw new Fail(400, "Cannot encode " + code + " as " + symbology);
        }
    }

    private JsonObject answer(String name, Map<String, String> p) {
        JsonObject sp = data.getAsJsonObject("service_points");
        switch (name) {
            case "servicePoints": {
                String version = sp.get("version").getAsString();
                if (version.equals(p.get("version"))) throw new Fail(304, "Not modified");
                JsonObject points = new JsonObject();
                for (Map.Entry<String, JsonElement> e : sp.getAsJsonObject("points").entrySet()) {
                    JsonObject pt = e.getValue().getAsJsonObject().deepCopy();
                    pt.remove("library_code");
                    points.addProperty(e.getKey(), pt.toString());
                }
                JsonObject o = new JsonObject();
                o.addProperty("version", version);
                o.add("points", points);
                return o;
            }
            case "libraryCodeForServicePoint": {
                JsonObject pt = sp.getAsJsonObject("points").getAsJsonObject(String.valueOf(p.get("service_point")));
                if (pt == null) throw new Fail(404, "Unknown service point");
                JsonObject o = new JsonObject();
                o.add("library_code", pt.get("library_code"));
                return o;
            }
            case "rating":
                ratings.add(p);
                return new JsonObject();
            default:
        }
        String libCode = String.valueOf(p.get("library_code")).toUpperCase();
        JsonObject lib = data.getAsJsonObject("libraries").getAsJsonObject(libCode);
        if (lib == null) throw new Fail(404, "Unknown library");
        if (lib.has("app_url_android")) {
            Fail f = new Fail(404, lib.get("message").getAsString());
            f.body.add("app_url_android", lib.get("app_url_android"));
            throw f;
        }
        JsonObject profile = lib.getAsJsonObject("profile");
        if (name.equals("libraryProfile")) return profile.deepCopy();
        if (name.equals("feedback")) {
            feedback.add(p);
            return new JsonObject();
        }
        JsonObject branch = null;
        for (JsonElement b : profile.getAsJsonArray("branches")) {
            if (b.getAsJsonObject().get("code").getAsString().equals(p.get("branch_code"))) branch = b.getAsJsonObject();
        }
        if (branch == null) throw new Fail(404, "Unknown branch");
        String sent = String.valueOf(p.get("patron_code"));
        String patronCode = flag(profile, "is_demo") ? sent.split("~")[0] : sent;
        JsonObject patron = null;
        for (JsonElement e : lib.getAsJsonArray("patrons")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(patronCode)) patron = e.getAsJsonObject();
        }
        if (patron == null) throw new Fail(404, "Unknown patron");
        boolean sso = "1".equals(p.get("using_sso")) && profile.has("sso_provider");
        if (flag(profile, "pin_required") && !sso && !patron.get("pin").getAsString().equals(p.get("patron_pin"))) {
            throw new Fail(401, "Invalid PIN");
        }
        if (lib.has("fee_limit") && patron.get("amount_owing").getAsDouble() > lib.get("fee_limit").getAsDouble()) {
            Fail f = new Fail(403, "Fees owing exceed the limit");
            f.body.add("amount_owing", patron.get("amount_owing"));
            throw f;
        }
        String key = libCode + "|" + p.get("branch_code") + "|" + sent;
        Session s = sessions.get(key);
        JsonObject pickup = pickups.get(key);
        boolean pickupActive = pickup != null && !pickup.get("closed").getAsBoolean();
        switch (name) {
            case "patronInfo": {
                JsonObject o = patron.deepCopy();
                o.remove("code");
                o.remove("pin");
                int charged = 0, overdue = 0;
                for (JsonElement e : lib.getAsJsonArray("items")) {
                    JsonObject item = e.getAsJsonObject();
                    if (!item.has("loaned_to") || !item.get("loaned_to").getAsString().equals(patronCode)) continue;
                    charged++;
                    if (LocalDate.parse(item.get("due_date").getAsString()).isBefore(LocalDate.now())) overdue++;
                }
                o.addProperty("charged_items_count", charged);
                o.addProperty("overdue_items_count", overdue);
                if (pickupActive) {
                    JsonObject r = new JsonObject();
                    r.add("status", pickup.get("status"));
                    o.add("curbside_pickup_request", r);
                }
                return o;
            }
            case "sessionItems": {
                JsonObject o = sessionFields(s);
                o.add("items", new JsonArray());
                if (s != null) for (Entry e : s.items) o.getAsJsonArray("items").add(itemJson(e));
                return o;
            }
            case "sessionTimestamp":
                return sessionFields(s);
            case "checkOut": {
                JsonObject item = item(lib, p.get("item_code"));
                boolean ret = "1".equals(p.get("item_return"));
                if (s != null && find(s, p.get("item_code")) != null) throw new Fail(409, "Item already in this session");
                if (s != null && !s.items.isEmpty() && s.itemReturn != ret) throw new Fail(409, "Finish the current session first");
                if (ret) {
                    if (!flag(patron, "can_checkin")) throw new Fail(403, "Returns not permitted");
                    if (!item.has("loaned_to")) throw new Fail(409, "Item is not checked out");
                    item.remove("loaned_to");
                    item.remove("due_date");
                } else {
                    if (!flag(patron, "can_checkout")) throw new Fail(403, "Checkout not permitted");
                    if (item.has("loaned_to")) throw new Fail(409, "Item is already checked out");
                    item.addProperty("loaned_to", patronCode);
                    item.addProperty("due_date", LocalDate.now().plusDays(item.get("loan_days").getAsInt()).toString());
                }
                if (s == null) sessions.put(key, s = new Session(nextSessionId++));
                s.itemReturn = ret;
                Entry e = new Entry(item, ret, flag(profile, "simulate_deact"));
                s.items.add(e);
                touch(s);
                JsonObject o = sessionFields(s);
                for (Map.Entry<String, JsonElement> f : itemJson(e).entrySet()) o.add(f.getKey(), f.getValue());
                if (item.has("notification")) o.add("notification", item.get("notification"));
                return o;
            }
            case "checkIn": {
                JsonObject item = item(lib, p.get("item_code"));
                Entry e = s == null ? null : find(s, p.get("item_code"));
                if (e == null && !item.has("loaned_to")) throw new Fail(409, "Item is not checked out");
                if (e != null) {
                    s.items.remove(e);
                    touch(s);
                }
                if (e == null || !e.ret) {
                    item.remove("loaned_to");
                    item.remove("due_date");
                }
                return sessionFields(s);
            }
            case "endSession": {
                String printer = p.get("printer_mac");
                if (printer != null && (!branch.has("printers") || !branch.getAsJsonObject("printers").has(printer))) {
                    throw new Fail(400, "Unknown printer");
                }
                sessions.remove(key);
                int n = s == null ? 0 : s.items.size();
                String email = p.get("email");
                JsonObject o = new JsonObject();
                o.addProperty("message", n + ("1".equals(p.get("item_return")) ? " item(s) returned" : " item(s) checked out"));
                o.addProperty("receipt_sent", n > 0 && email != null && !email.isEmpty());
                return o;
            }
            case "activePickupRequest": {
                JsonObject o = new JsonObject();
                if (!pickupActive) {
                    o.addProperty("status", -1);
                    return o;
                }
                for (String k : new String[] {"latitude", "longitude", "accuracy"}) {
                    if (p.containsKey(k)) pickup.addProperty(k, p.get(k));
                }
                o.add("status", pickup.get("status"));
                for (String k : PICKUP_DATES) o.add(k, pickup.get(k));
                o.add("cancellation_message", pickup.get("cancellation_message"));
                return o;
            }
            case "newPickupRequest": {
                if (!flag(branch, "curbside_pickup")) throw new Fail(400, "No curbside pickup at this branch");
                if (pickupActive) throw new Fail(409, "A pickup request is already active");
                JsonObject r = new JsonObject();
                r.addProperty("status", 0);
                r.addProperty("closed", false);
                for (String k : PICKUP_DATES) r.addProperty(k, "");
                r.addProperty("created_at", LocalDateTime.now().format(STAMP));
                r.addProperty("cancellation_message", "");
                for (String k : new String[] {"contact_email", "contact_phone", "instructions", "extra_data",
                        "number_of_items", "latitude", "longitude", "accuracy"}) {
                    if (p.containsKey(k)) r.addProperty(k, p.get(k));
                }
                pickups.put(key, r);
                return new JsonObject();
            }
            default: // closeActivePickupRequest
                if (!pickupActive) throw new Fail(404, "No active pickup request");
                int status = "1".equals(p.get("cancel")) ? 4 : 3;
                pickup.addProperty("status", status);
                pickup.addProperty(PICKUP_DATES[status], LocalDateTime.now().format(STAMP));
                pickup.addProperty("closed", true);
                return new JsonObject();
        }
    }

    private static boolean flag(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }

    private static JsonObject item(JsonObject lib, String code) {
        for (JsonElement e : lib.getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(code)) return e.getAsJsonObject();
        }
        throw new Fail(404, "Unknown item");
    }

    private static Entry find(Session s, String code) {
        for (Entry e : s.items) if (e.item.get("code").getAsString().equals(code)) return e;
        return null;
    }

    private void touch(Session s) { s.stamp = String.valueOf(++changes); }

    private static JsonObject itemJson(Entry e) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"code", "title", "media_type"}) o.add(k, e.item.get(k));
        o.addProperty("is_deactivated", e.deactivated());
        o.addProperty("item_return", e.ret);
        if (!e.ret) {
            o.add("due_date", e.item.get("due_date"));
            if (e.item.has("due_time")) o.add("due_time", e.item.get("due_time"));
        }
        return o;
    }

    private static JsonObject sessionFields(Session s) {
        JsonObject o = new JsonObject();
        int deact = 0;
        if (s != null) for (Entry e : s.items) if (e.deactivated()) deact++;
        o.addProperty("session_id", s == null ? -1 : s.id);
        o.addProperty("time_stamp", s == null ? "" : s.stamp);
        o.addProperty("item_return", s != null && s.itemReturn);
        o.addProperty("item_count_not_deactivated", (s == null ? 0 : s.items.size()) - deact);
        o.addProperty("item_count_deactivated", deact);
        return o;
    }
}

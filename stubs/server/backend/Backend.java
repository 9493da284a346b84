/*
 * A stand-in for the app's backend server, which can't be had. It serves the app's requests on
 * 127.0.0.1 under /api/v2.0/, keeps its state in memory (seeded from stubs/server/seed.json),
 * checks what a real backend would check and computes every reply from that state.
 * Tests start it with Backend.start(port) and read or alter its state through the methods below.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class Backend {

    public static final String PREFIX = "/api/v2.0/";
    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final long DAY_MS = 24L * 3600 * 1000;
    static final long OTP_LIFETIME_MS = DAY_MS;
    /** Keys of a stored nurse that never leave the server. */
    static final List<String> NURSE_PRIVATE = Arrays.asList("password", "hospIds", "fcmId");

    interface Handler {
        JsonObject handle(Req req);
    }

    /** One parsed request; user is the nurse whose token came with it (null for login/). */
    static class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        JsonObject body = new JsonObject();
        JsonObject user;

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        String b(String key) {
            return str(body, key);
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> methods = new HashMap<>();     // path -> GET or POST
    private final Map<String, Handler> handlers = new HashMap<>();
    private HttpServer server;
    private Path seed;

    final Map<String, JsonObject> hospitals = new LinkedHashMap<>();
    final Map<String, JsonObject> nurses = new LinkedHashMap<>();       // by nurId
    final Map<String, JsonObject> patients = new LinkedHashMap<>();     // by id
    /** The parts' records by table name (appointments, bills, ...): what each part stores, others read. */
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final List<JsonObject> printTemplates = new ArrayList<>();
    private final List<JsonObject> otps = new ArrayList<>();
    private final List<JsonObject> smsList = new ArrayList<>();
    private final List<String> restartCategories = new ArrayList<>();
    private final List<JsonObject> requests = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();               // token -> nurId

    // ---------------------------------------------------------------- start, stop

    public static Backend start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("backend.seed", "stubs/server/seed.json")));
    }

    public static Backend start(int port, Path seed) throws IOException {
        Backend b = new Backend();
        b.seed = seed;
        b.reset();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::exchange);
        b.server.start();
        return b;
    }

    /** Drops all state, tokens and recorded requests included, and loads the seed again. */
    public synchronized void reset() throws IOException {
        hospitals.clear();
        nurses.clear();
        patients.clear();
        printTemplates.clear();
        otps.clear();
        smsList.clear();
        restartCategories.clear();
        requests.clear();
        tokens.clear();
        tables.clear();
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            load(JsonParser.parseReader(r).getAsJsonObject());
        }
        // Each part's seed records: seed-<part>.json beside seed.json, {table: [records]}.
        try (java.util.stream.Stream<Path> files = Files.list(seed.toAbsolutePath().getParent())) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                if (f.getFileName().toString().matches("seed-.+\\.json")) {
                    try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                            for (JsonElement rec : e.getValue().getAsJsonArray()) {
                                table(e.getKey()).add(rec.getAsJsonObject());
                            }
                        }
                    }
                }
            }
        }
    }

    /** The bills that stand: a deleted bill stays in "bills" marked DELETED, for the reports. */
    synchronized List<JsonObject> liveBills() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject bill : table("bills")) {
            if (!"DELETED".equals(str(bill, "reportStatus"))) {
                out.add(bill);
            }
        }
        return out;
    }

    /** One past the highest prefix-numbered _id of the table (records can be deleted, so not its size). */
    synchronized String nextId(String table, String prefix) {
        int n = 0;
        for (JsonObject o : table(table)) {
            String id = str(o, "_id");
            if (id.matches(prefix + "\\d+")) {
                n = Math.max(n, Integer.parseInt(id.substring(prefix.length())));
            }
        }
        return String.format("%s%05d", prefix, n + 1);
    }

    /** The records of a table, made on first use; handlers and tests change the list in place. */
    public synchronized List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Backend listening on " + b.baseUrl());
        new CountDownLatch(1).await();
    }

    private Backend() {
        on("POST", "login/", this::login);
        on("POST", "nurse/", this::nurse);
        on("POST", "hospital/", this::hospital);
        on("POST", "changePassword/", this::changePassword);
        on("POST", "setFcmId/", this::setFcmId);
        on("GET", "printTemplateGetAll/", this::printTemplateGetAll);
        on("POST", "printTemplateSet/", this::printTemplateSet);
        on("GET", "restartProcess/", this::restartProcess);
        on("GET", "pendingOTP/", this::pendingOtp);
        on("GET", "resendOTP/", this::resendOtp);
        on("GET", "cleanupOTP/", this::cleanupOtp);
        on("GET", "localSMSList/", this::localSmsList);
        on("GET", "hospPatient4/", this::hospPatients);
        on("GET", "hospPatient/", this::hospPatients);
        // Each part's endpoints, one class a part beside this one.
        new Opd(this);
        new Slots(this);
        new Lab(this);
        new Billing(this);
        new Pharmacy(this);
        new InPatient(this);
        new Reports(this);
        new Settings(this);
    }

    void on(String method, String path, Handler h) {
        methods.put(path, method);
        handlers.put(path, h);
    }

    /** The handler a part registered so far for a path (null if none), for a part that serves more of it. */
    Handler handler(String path) {
        return handlers.get(path);
    }

    private void load(JsonObject seed) {
        for (JsonElement e : arr(seed, "hospitals")) {
            putHospital(e.getAsJsonObject());
        }
        for (JsonElement e : arr(seed, "nurses")) {
            putNurse(e.getAsJsonObject());
        }
        for (JsonElement e : arr(seed, "patients")) {
            addPatient(e.getAsJsonObject());
        }
        for (JsonElement e : arr(seed, "printTemplates")) {
            upsertTemplate(e.getAsJsonObject());
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** Ends a request with this HTTP status and a {status, message} body. */
    static class HttpError extends RuntimeException {
        final int http;

        HttpError(int http, String message) {
            super(message);
            this.http = http;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        int http = 200;
        JsonObject reply;
        try {
            String body = readAll(ex.getRequestBody()).trim();
            reply = dispatch(ex, body);
        } catch (HttpError e) {
            http = e.http;
            reply = message(e.http, e.getMessage());
        } catch (RuntimeException e) {
            http = 400;
            reply = message(400, "Bad request: " + e);
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject dispatch(HttpExchange ex, String body) {
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith(PREFIX)) {
            throw new HttpError(404, "Unknown path " + path);
        }
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = path.substring(PREFIX.length());
        parseQuery(ex.getRequestURI().getRawQuery(), req.query);
        if (!"login/".equals(req.path)) {
            String nurId = tokens.get(nn(ex.getRequestHeaders().getFirst("x-access-token")));
            req.user = nurId == null ? null : nurses.get(nurId);
            if (req.user == null) {
                throw new HttpError(401, "Invalid or expired token");
            }
        }
        Handler h = handlers.get(req.path);
        if (h == null) {
            throw new HttpError(404, "Unknown endpoint " + req.path);
        }
        if (!methods.get(req.path).equals(req.method)) {
            throw new HttpError(405, req.path + " takes " + methods.get(req.path));
        }
        if (!body.isEmpty()) {
            req.body = JsonParser.parseString(body).getAsJsonObject();
        }
        record(req);
        return h.handle(req);
    }

    private void record(Req req) {
        JsonObject r = new JsonObject();
        r.addProperty("method", req.method);
        r.addProperty("path", req.path);
        r.add("query", gson.toJsonTree(req.query));
        r.add("body", req.body.deepCopy());
        r.addProperty("time", format(new Date()));
        requests.add(r);
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- JSON helpers

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    static JsonObject message(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A number field, 0 when absent or null. */
    static float num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsFloat();
    }

    /** Marks a record changed now, so the app's next delta sync carries it. */
    static void touch(JsonObject o) {
        o.addProperty("lastUpdated", format(new Date()));
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String nn(String s) {
        return s == null ? "" : s;
    }

    public static String format(Date d) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(d);
    }

    /** Null when the text is not a date of the app's pattern. */
    public static Date parse(String s) {
        try {
            return s == null || s.isEmpty() ? null : new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Local midnight of d's day. */
    static Date dayStart(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static long time(JsonObject o, String key) {
        Date d = parse(str(o, key));
        return d == null ? 0 : d.getTime();
    }

    // ---------------------------------------------------------------- state views sent to the app

    JsonObject nurseView(JsonObject n) {
        JsonObject o = n.deepCopy();
        for (String k : NURSE_PRIVATE) {
            o.remove(k);
        }
        JsonArray hs = new JsonArray();
        for (JsonElement id : arr(n, "hospIds")) {
            JsonObject h = hospitals.get(id.getAsString());
            if (h != null) {
                hs.add(h.deepCopy());
            }
        }
        o.add("hospitals", hs);
        return o;
    }

    private JsonObject nurseByUserOrNull(String user) {
        for (JsonObject n : nurses.values()) {
            if (str(n, "user").equals(user)) {
                return n;
            }
        }
        return null;
    }

    private boolean inHospital(JsonObject patient, String hospId) {
        for (JsonElement h : arr(patient, "hospitals")) {
            if (str(h.getAsJsonObject(), "hospId").equals(hospId)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(JsonObject p, String hospId, String search) {
        if (search.isEmpty()) {
            return true;
        }
        String s = search.toLowerCase(Locale.US);
        if (str(p, "name").toLowerCase(Locale.US).contains(s) || str(p, "phone").contains(s)) {
            return true;
        }
        for (JsonElement h : arr(p, "hospitals")) {
            JsonObject ph = h.getAsJsonObject();
            if (str(ph, "hospId").equals(hospId) && str(ph, "hospPatId").toLowerCase(Locale.US).startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /** The hospital's patients matching search and changed at or after since (0 = all), by id. */
    private List<JsonObject> hospitalPatients(String hospId, String search, long since) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : patients.values()) {
            if (inHospital(p, hospId) && matches(p, hospId, search) && time(p, "lastUpdated") >= since) {
                out.add(p);
            }
        }
        out.sort(Comparator.comparing(p -> str(p, "id")));
        return out;
    }

    /** Copies of the records whose key equals value (all records when key is null). */
    static List<JsonObject> select(List<JsonObject> from, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : from) {
            if (key == null || str(o, key).equals(value)) {
                out.add(o.deepCopy());
            }
        }
        return out;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    private JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, from.get(k));
        }
        return o;
    }

    // ---------------------------------------------------------------- endpoints

    private JsonObject login(Req r) {
        JsonObject n = nurseByUserOrNull(r.b("user"));
        if (n == null || !str(n, "password").equals(r.b("password"))) {
            return message(401, "Invalid user name or password");
        }
        if (!"admin".equals(r.b("app"))) {
            return message(403, "This login is not allowed for app '" + r.b("app") + "'");
        }
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) {
            token.append(String.format("%02x", x));
        }
        tokens.put(token.toString(), str(n, "nurId"));
        JsonObject o = ok(nurseView(n));
        o.addProperty("token", token.toString());
        return o;
    }

    private JsonObject nurse(Req r) {
        JsonObject n = nurses.get(r.b("nurId"));
        if (n == null) {
            return message(404, "No nurse with id " + r.b("nurId"));
        }
        Date since = parse(r.b("lastUpdated"));
        boolean changed = since == null || time(n, "lastUpdated") > since.getTime();
        JsonObject o = changed ? ok(nurseView(n)) : ok();
        o.addProperty("avail", changed);
        return o;
    }

    private JsonObject hospital(Req r) {
        JsonObject h = hospitals.get(r.b("id"));
        if (h == null) {
            JsonObject o = message(404, "No hospital with id " + r.b("id"));
            o.addProperty("avail", false);
            return o;
        }
        Date since = parse(r.b("lastSyncTime"));
        JsonObject o = ok();
        boolean changed = since == null || time(h, "lastUpdated") >= since.getTime();
        o.addProperty("avail", changed);
        if (changed) {
            o.add("data", h.deepCopy());
        }
        o.addProperty("syncTime", format(new Date()));
        return o;
    }

    private JsonObject changePassword(Req r) {
        JsonObject n = nurseByUserOrNull(r.b("user"));
        // The app counts every 200 as a change made: a refusal is an HTTP error (not 401/403, which
        // mean an expired session to the app).
        if (n == null || !str(n, "password").equals(r.b("password"))) {
            throw new HttpError(400, "Current password is wrong");
        }
        if (r.b("newPassword").isEmpty()) {
            throw new HttpError(400, "New password is empty");
        }
        n.addProperty("password", r.b("newPassword"));
        return message(200, "Password changed");
    }

    private JsonObject setFcmId(Req r) {
        JsonObject n = nurseByUserOrNull(r.b("user"));
        if (n == null) {
            return message(404, "No user " + r.b("user"));
        }
        n.addProperty("fcmId", r.b("fcmId"));
        return ok();
    }

    private JsonObject printTemplateGetAll(Req r) {
        if (!hospitals.containsKey(r.q("hospId"))) {
            return message(404, "No hospital with id " + r.q("hospId"));
        }
        return ok(array(printTemplates(r.q("hospId"))));
    }

    private JsonObject printTemplateSet(Req r) {
        if (!hospitals.containsKey(r.b("hospId"))) {
            return message(404, "No hospital with id " + r.b("hospId"));
        }
        if (r.b("docId").isEmpty() || r.b("tempType").isEmpty()) {
            return message(400, "docId and tempType are required");
        }
        upsertTemplate(r.body);
        return ok();
    }

    private JsonObject restartProcess(Req r) {
        if (r.q("category").isEmpty()) {
            return message(400, "category is required");
        }
        restartCategories.add(r.q("category"));
        return ok();
    }

    private JsonObject pendingOtp(Req r) {
        long live = new Date().getTime() - OTP_LIFETIME_MS;
        JsonArray data = new JsonArray();
        for (JsonObject otp : otps) {
            if (!otp.get("handedOut").getAsBoolean() && time(otp, "created") >= live) {
                data.add(pick(otp, "otp", "phone"));
                otp.addProperty("handedOut", true);
            }
        }
        return ok(data);
    }

    private JsonObject resendOtp(Req r) {
        int hours;
        try {
            hours = Integer.parseInt(r.q("hours"));
        } catch (NumberFormatException e) {
            return message(400, "hours must be a number");
        }
        long from = new Date().getTime() - hours * 3600L * 1000;
        JsonArray data = new JsonArray();
        for (JsonObject otp : otps) {
            if (time(otp, "created") >= from) {
                data.add(pick(otp, "otp", "phone"));
                otp.addProperty("handedOut", true);
            }
        }
        return ok(data);
    }

    private JsonObject cleanupOtp(Req r) {
        long expired = new Date().getTime() - OTP_LIFETIME_MS;
        int removed = 0;
        for (Iterator<JsonObject> it = otps.iterator(); it.hasNext(); ) {
            JsonObject otp = it.next();
            if (otp.get("handedOut").getAsBoolean() || time(otp, "created") < expired) {
                it.remove();
                removed++;
            }
        }
        JsonObject o = ok();
        o.addProperty("removed", removed);
        return o;
    }

    private JsonObject localSmsList(Req r) {
        JsonArray data = new JsonArray();
        for (JsonObject sms : smsList) {
            if (str(sms, "docId").equals(r.q("docId")) && "PENDING".equals(str(sms, "status"))) {
                data.add(pick(sms, "docName", "status", "slotNum", "patName", "phone"));
                sms.addProperty("status", "SENT");
            }
        }
        return ok(data);
    }

    /** hospPatient4/ pages with skip and limit; hospPatient/ sends every match. Both only changes since lastSyncTime. */
    private JsonObject hospPatients(Req r) {
        if (!hospitals.containsKey(r.q("hospId"))) {
            return message(404, "No hospital with id " + r.q("hospId"));
        }
        String syncTime = format(new Date());
        Date since = parse(r.q("lastSyncTime"));
        List<JsonObject> list = hospitalPatients(r.q("hospId"), r.q("search"), since == null ? 0 : since.getTime());
        int skip = r.q("skip").isEmpty() ? -1 : Integer.parseInt(r.q("skip"));
        int limit = r.q("limit").isEmpty() ? -1 : Integer.parseInt(r.q("limit"));
        if (r.path.equals("hospPatient4/") && skip >= 0 && limit >= 0) {
            list = list.subList(Math.min(skip, list.size()), Math.min(skip + limit, list.size()));
        }
        JsonObject o = ok(array(select(list, null, null)));
        o.addProperty("syncTime", syncTime);
        return o;
    }

    // ---------------------------------------------------------------- state changes shared with the API

    private void upsertTemplate(JsonObject t) {
        JsonObject stored = pick(t, "hospId", "docId", "tempType", "description", "template");
        for (int i = 0; i < printTemplates.size(); i++) {
            JsonObject old = printTemplates.get(i);
            if (str(old, "hospId").equals(str(t, "hospId")) && str(old, "docId").equals(str(t, "docId"))
                    && str(old, "tempType").equals(str(t, "tempType"))) {
                if (str(t, "template").isEmpty()) {     // the app deletes a template by sending it empty
                    printTemplates.remove(i);
                } else {
                    printTemplates.set(i, stored);
                }
                return;
            }
        }
        printTemplates.add(stored);
    }

    // ---------------------------------------------------------------- Java API for tests

    /** Copy of the stored nurse record (with password, hospIds, fcmId), or null. */
    public synchronized JsonObject nurseByUser(String user) {
        JsonObject n = nurseByUserOrNull(user);
        return n == null ? null : n.deepCopy();
    }

    public synchronized JsonObject nurse(String nurId) {
        JsonObject n = nurses.get(nurId);
        return n == null ? null : n.deepCopy();
    }

    /** Adds or replaces a nurse record (keyed by nurId; hospitals given as hospIds). */
    public synchronized void putNurse(JsonObject nurse) {
        JsonObject n = nurse.deepCopy();
        if (!n.has("lastUpdated")) {
            n.addProperty("lastUpdated", format(new Date()));
        }
        nurses.put(str(n, "nurId"), n);
    }

    public synchronized JsonObject hospital(String hospId) {
        JsonObject h = hospitals.get(hospId);
        return h == null ? null : h.deepCopy();
    }

    /** Adds or replaces a hospital. Its licence is kept expired more than 30 days whatever it says. */
    public synchronized void putHospital(JsonObject hospital) {
        JsonObject h = hospital.deepCopy();
        Date now = new Date();
        Date licence = parse(str(h, "licenceValidity"));
        if (licence == null || licence.getTime() > now.getTime() - 31 * DAY_MS) {
            h.addProperty("licenceValidity", format(new Date(now.getTime() - 60 * DAY_MS)));
        }
        Date updated = hospitals.containsKey(str(h, "hospId")) ? null : parse(str(h, "lastUpdated"));
        h.addProperty("lastUpdated", format(updated == null ? now : updated));
        hospitals.put(str(h, "hospId"), h);
    }

    /**
     * Adds or replaces a patient (keyed by id; a missing id is assigned). Its lastUpdated becomes
     * now, so the next delta sync returns it. Returns a copy of the stored record.
     */
    public synchronized JsonObject addPatient(JsonObject patient) {
        JsonObject p = patient.deepCopy();
        Date now = new Date();
        if (str(p, "id").isEmpty()) {
            int n = patients.size() + 1;
            while (patients.containsKey(String.format("PAT%05d", n))) {
                n++;
            }
            p.addProperty("id", String.format("PAT%05d", n));
        }
        if (str(p, "registeredDate").isEmpty()) {
            p.addProperty("registeredDate", format(now));
        }
        p.addProperty("lastUpdated", format(now));
        patients.put(str(p, "id"), p);
        return p.deepCopy();
    }

    /** A new patient of hospId with the next free hospital patient id (MR0001, MR0002, ...). */
    public synchronized JsonObject addPatient(String hospId, String name, String phone, String gender, Date dob) {
        JsonObject h = hospitals.get(hospId);
        if (h == null) {
            throw new IllegalArgumentException("No hospital " + hospId);
        }
        int max = 0;
        for (JsonObject p : patients.values()) {
            for (JsonElement e : arr(p, "hospitals")) {
                JsonObject ph = e.getAsJsonObject();
                String mr = str(ph, "hospPatId");
                if (str(ph, "hospId").equals(hospId) && mr.matches("MR\\d+")) {
                    max = Math.max(max, Integer.parseInt(mr.substring(2)));
                }
            }
        }
        JsonObject ph = new JsonObject();
        ph.addProperty("hospId", hospId);
        ph.addProperty("hospPatId", String.format("MR%04d", max + 1));
        ph.addProperty("name", str(h, "name"));
        ph.addProperty("place", str(h, "place"));
        ph.addProperty("bookedCount", "0");
        ph.addProperty("consultedCount", "0");
        JsonArray hs = new JsonArray();
        hs.add(ph);
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("phone", phone);
        p.addProperty("gender", gender);
        p.addProperty("dob", format(dob));
        p.addProperty("address", "");
        p.addProperty("place", str(h, "place"));
        p.addProperty("state", "");
        p.addProperty("pincode", "");
        p.addProperty("location", str(h, "location"));
        p.addProperty("accountId", "");
        p.addProperty("hasLogin", false);
        p.add("hospitals", hs);
        return addPatient(p);
    }

    public synchronized List<JsonObject> patients(String hospId) {
        return select(hospitalPatients(hospId, "", 0), null, null);
    }

    public synchronized List<JsonObject> printTemplates(String hospId) {
        return select(printTemplates, "hospId", hospId);
    }

    /** A pending OTP, created now. */
    public void addOtp(String otp, String phone) {
        addOtp(otp, phone, new Date());
    }

    public synchronized void addOtp(String otp, String phone, Date created) {
        JsonObject o = new JsonObject();
        o.addProperty("otp", otp);
        o.addProperty("phone", phone);
        o.addProperty("created", format(created));
        o.addProperty("handedOut", false);
        otps.add(o);
    }

    /** OTP records: otp, phone, created, handedOut. */
    public synchronized List<JsonObject> otps() {
        return select(otps, null, null);
    }

    /** A pending token SMS for a doctor of any stored hospital; the doctor's name comes from its staff list. */
    public synchronized void addSms(String docId, String slotNum, String patName, String phone) {
        String docName = null;
        for (JsonObject h : hospitals.values()) {
            for (JsonElement e : arr(h, "staff")) {
                if (str(e.getAsJsonObject(), "staffId").equals(docId)) {
                    docName = str(e.getAsJsonObject(), "staffName");
                }
            }
        }
        if (docName == null) {
            throw new IllegalArgumentException("No doctor " + docId);
        }
        JsonObject s = new JsonObject();
        s.addProperty("docId", docId);
        s.addProperty("docName", docName);
        s.addProperty("status", "PENDING");
        s.addProperty("slotNum", slotNum);
        s.addProperty("patName", patName);
        s.addProperty("phone", phone);
        smsList.add(s);
    }

    /** SMS records: docId, docName, status (PENDING or SENT), slotNum, patName, phone. */
    public synchronized List<JsonObject> smsEntries() {
        return select(smsList, null, null);
    }

    public synchronized List<String> restartCategories() {
        return new ArrayList<>(restartCategories);
    }

    /** Requests received for a path such as "setFcmId/", oldest first: method, path, query, body, time. */
    public synchronized List<JsonObject> requests(String path) {
        return select(requests, "path", path);
    }

    /** Ends every session: later requests with an old token get HTTP 401. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }
}

/*
 * Part of the replacement backend (see Backend.java): the endpoints of the lab system: tests, results, reports, payments, templates.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Tables: "labTemplates" (test templates as the app posts them, with labId), "labTests" (patient lab
 * tests as the app posts them, with the server's _id and lastUpdated). A test's payments are not
 * stored with it: they are the items of the "bills" table whose mapping_id is the test's _id, and
 * are put on each test sent to the app.
 */
class Lab {

    /** The zone the app writes report dates in ("GMT+5:30", LabManager.getLabPendingPayment). */
    private static final TimeZone REPORT_ZONE = TimeZone.getTimeZone("GMT+05:30");
    private static final String[] DATE_FIELDS = {"created", "lastUpdated", "patDOB"};

    private final Backend b;
    private int lastId;

    Lab(Backend b) {
        this.b = b;
        b.on("GET", "labTest/", this::templates);
        b.on("POST", "labTestAddData/", this::addTemplate);
        b.on("POST", "labTestRemoveData/", this::removeTemplate);
        b.on("POST", "patientLabTestAddData/", this::addTest);
        b.on("POST", "patientLabTestRemoveData/", this::removeTest);
        b.on("GET", "patientLabTest/", this::patientTests);
        b.on("GET", "patientLabTestHosp/", this::hospitalTests);
        b.on("POST", "patientLabTestUpdateSeqNumber/", this::reorder);
        b.on("GET", "pendingPaymentLabTest/", this::pendingPayment);
        b.on("GET", "pharmaSummaryReports/", this::summary);
    }

    // ---------------------------------------------------------------- templates

    private JsonObject templates(Backend.Req r) {
        if (!b.hospitals.containsKey(r.q("labId"))) {
            return Backend.message(404, "No lab with id " + r.q("labId"));
        }
        return Backend.ok(Backend.array(Backend.select(b.table("labTemplates"), "labId", r.q("labId"))));
    }

    private JsonObject addTemplate(Backend.Req r) {
        if (!b.hospitals.containsKey(r.b("labId"))) {
            throw new Backend.HttpError(404, "No lab with id " + r.b("labId"));
        }
        if (r.b("refName").isEmpty() || r.b("testName").isEmpty() || Backend.arr(r.body, "tests").size() == 0) {
            throw new Backend.HttpError(400, "refName, testName and tests are required");
        }
        JsonObject t = r.body.deepCopy();
        int at = indexOfTemplate(r.b("labId"), r.b("refName"));
        if (at < 0) {
            b.table("labTemplates").add(t);
        } else {
            b.table("labTemplates").set(at, t);
        }
        return Backend.ok(t.deepCopy());
    }

    private JsonObject removeTemplate(Backend.Req r) {
        int at = indexOfTemplate(r.b("labId"), r.b("refName"));
        if (at < 0) {
            throw new Backend.HttpError(404, "No template " + r.b("refName"));
        }
        b.table("labTemplates").remove(at);
        return Backend.ok();
    }

    private int indexOfTemplate(String labId, String refName) {
        List<JsonObject> all = b.table("labTemplates");
        for (int i = 0; i < all.size(); i++) {
            if (Backend.str(all.get(i), "labId").equals(labId)
                    && Backend.str(all.get(i), "refName").equalsIgnoreCase(refName)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- patient lab tests

    /** Stores an ordered test or its results: by _id, else by the app's uniqueId, else as a new test. */
    private JsonObject addTest(Backend.Req r) {
        JsonObject t = r.body.deepCopy();
        if (!b.hospitals.containsKey(Backend.str(t, "hospId")) || !b.patients.containsKey(Backend.str(t, "patId"))
                || Backend.str(t, "testName").isEmpty()) {
            throw new Backend.HttpError(400, "hospId, patId and testName are required");
        }
        for (String key : DATE_FIELDS) {
            if (t.has(key)) {
                t.addProperty(key, Backend.format(appDate(Backend.str(t, key))));
            }
        }
        t.remove("payment");
        t.addProperty("lastUpdated", Backend.format(new Date()));
        int at = Backend.str(t, "_id").isEmpty() ? indexOfTest("uniqueId", Backend.str(t, "uniqueId"))
                : indexOfTest("_id", Backend.str(t, "_id"));
        if (at < 0 && !Backend.str(t, "_id").isEmpty()) {
            throw new Backend.HttpError(404, "No lab test " + Backend.str(t, "_id"));
        }
        if (at < 0) {
            t.addProperty("_id", String.format("LT%05d", ++lastId));
            b.table("labTests").add(t);
        } else {
            t.addProperty("_id", Backend.str(b.table("labTests").get(at), "_id"));
            b.table("labTests").set(at, t);
        }
        return Backend.ok(view(t));
    }

    private JsonObject removeTest(Backend.Req r) {
        int at = r.b("labTestId").isEmpty() ? indexOfTest("uniqueId", r.b("uniqueId"))
                : indexOfTest("_id", r.b("labTestId"));
        if (at < 0) {
            throw new Backend.HttpError(404, "No such lab test");
        }
        b.table("labTests").remove(at);
        return Backend.ok();
    }

    private int indexOfTest(String key, String value) {
        List<JsonObject> all = b.table("labTests");
        for (int i = 0; i < all.size(); i++) {
            if (!value.isEmpty() && Backend.str(all.get(i), key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** A patient's tests changed since lastSyncTime. */
    private JsonObject patientTests(Backend.Req r) {
        long since = time(r.q("lastSyncTime"), null);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : b.table("labTests")) {
            if (Backend.str(t, "patId").equals(r.q("patId")) && changedAt(t) >= since) {
                out.add(view(t));
            }
        }
        return synced(out);
    }

    /** A hospital's tests changed since lastSyncTime, and, with from and to, created between them. */
    private JsonObject hospitalTests(Backend.Req r) {
        if (!b.hospitals.containsKey(r.q("hospId"))) {
            return Backend.message(404, "No hospital with id " + r.q("hospId"));
        }
        long since = time(r.q("lastSyncTime"), null);
        long from = r.q("from").isEmpty() ? Long.MIN_VALUE : time(r.q("from"), null);
        long to = r.q("to").isEmpty() ? Long.MAX_VALUE : time(r.q("to"), null);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : b.table("labTests")) {
            long created = Backend.time(t, "created");
            if (Backend.str(t, "hospId").equals(r.q("hospId")) && changedAt(t) >= since && created >= from && created <= to) {
                out.add(view(t));
            }
        }
        return synced(out);
    }

    private JsonObject reorder(Backend.Req r) {
        JsonArray list = Backend.arr(r.body, "labtests");
        List<JsonObject> tests = new ArrayList<>();
        for (JsonElement e : list) {
            int at = indexOfTest("_id", Backend.str(e.getAsJsonObject(), "_id"));
            if (at < 0) {
                throw new Backend.HttpError(404, "No lab test " + Backend.str(e.getAsJsonObject(), "_id"));
            }
            tests.add(b.table("labTests").get(at));
        }
        String now = Backend.format(new Date());
        for (int i = 0; i < tests.size(); i++) {
            tests.get(i).add("testSeqNumber", list.get(i).getAsJsonObject().get("seqNumber"));
            tests.get(i).addProperty("lastUpdated", now);
        }
        return Backend.ok();
    }

    // ---------------------------------------------------------------- reports

    /** The hospital's tests created between from and to that are not fully paid, one row a test. */
    private JsonObject pendingPayment(Backend.Req r) {
        long from = time(r.q("from"), REPORT_ZONE);
        long to = time(r.q("to"), REPORT_ZONE);
        JsonArray data = new JsonArray();
        for (JsonObject t : testsOf(r.q("hospId"), from, to)) {
            JsonObject v = view(t);
            float pending = Backend.num(v, "cost") - Backend.num(v, "totalAmountReceived");
            if (pending > 0) {
                JsonObject row = stat(v);
                JsonArray names = new JsonArray();
                names.add(Backend.str(v, "testName"));
                row.add("test", names);
                row.addProperty("testName", Backend.str(v, "testName"));
                row.addProperty("created", Backend.str(v, "created"));
                row.addProperty("cost", Backend.num(v, "cost"));
                row.addProperty("totalAmountReceived", Backend.num(v, "totalAmountReceived"));
                row.addProperty("totalDiscount", Backend.num(v, "totalDiscount"));
                row.addProperty("totalGST", Backend.num(v, "totalGST"));
                row.addProperty("pendingAmount", pending);
                data.add(row);
            }
        }
        return Backend.ok(data);
    }

    /**
     * pharmaSummaryReports/ for reportType LABNEW, DAILY: the hospital's tests created on the day of
     * from, one row a patient (PATWISE) or a test (TESTWISE). PharmaManager writes from in GMT (its
     * zone "GMT+5.30" reads as GMT).
     */
    private JsonObject summary(Backend.Req r) {
        String by = r.q("reportSubType").equals("PATWISE") ? "patId" : r.q("reportSubType").equals("TESTWISE") ? "testName" : null;
        if (!"LABNEW".equals(r.q("reportType")) || by == null) {
            throw new Backend.HttpError(404, "No report " + r.q("reportType") + "/" + r.q("reportSubType"));
        }
        Calendar day = Calendar.getInstance();
        day.setTime(Backend.dayStart(new Date(time(r.q("from"), TimeZone.getTimeZone("GMT")))));
        long from = day.getTimeInMillis();
        day.add(Calendar.DATE, 1);
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject t : testsOf(r.q("hospId"), from, day.getTimeInMillis() - 1)) {
            JsonObject v = view(t);
            JsonObject row = rows.computeIfAbsent(Backend.str(v, by), k -> {
                JsonObject o = by.equals("patId") ? stat(v) : new JsonObject();
                o.addProperty("testName", Backend.str(v, "testName"));
                o.add("test", new JsonArray());
                return o;
            });
            row.getAsJsonArray("test").add(Backend.str(v, by.equals("patId") ? "testName" : "patName"));
            add(row, "cost", Backend.num(v, "cost"));
            add(row, "discount", Backend.num(v, "totalDiscount"));
            add(row, "gst", Backend.num(v, "totalGST"));
            add(row, "AmountReceived", Backend.num(v, "totalAmountReceived"));
        }
        return Backend.ok(Backend.array(new ArrayList<>(rows.values())));
    }

    private List<JsonObject> testsOf(String hospId, long from, long to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : b.table("labTests")) {
            long created = Backend.time(t, "created");
            if (Backend.str(t, "hospId").equals(hospId) && created >= from && created <= to) {
                out.add(t);
            }
        }
        out.sort(Comparator.comparing(t -> Backend.time(t, "created")));
        return out;
    }

    private static JsonObject stat(JsonObject test) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"docId", "patId", "patName", "patPhone", "patAddress", "patDOB", "created"}) {
            if (test.has(k)) {
                o.add(k, test.get(k));
            }
        }
        o.add("date", test.get("created"));
        return o;
    }

    private static void add(JsonObject o, String key, float value) {
        o.addProperty(key, Backend.num(o, key) + value);
    }

    // ---------------------------------------------------------------- payments from bills


    /** A copy of the test with its payments (the bill items that pay it) and their totals. */
    private JsonObject view(JsonObject test) {
        JsonObject v = test.deepCopy();
        JsonArray payments = new JsonArray();
        float received = 0, discount = 0, gst = 0;
        for (JsonObject bill : b.liveBills()) {
            for (JsonElement e : Backend.arr(bill, "items")) {
                JsonObject item = e.getAsJsonObject();
                if (!Backend.str(test, "_id").isEmpty() && Backend.str(item, "mapping_id").equals(Backend.str(test, "_id"))) {
                    JsonObject p = new JsonObject();
                    p.addProperty("billCounter", (int) Backend.num(bill, "billCounter"));
                    p.addProperty("billId", Backend.str(bill, "billId"));
                    for (String k : new String[]{"discount", "gst", "roundOff", "amountOnline"}) {
                        p.addProperty(k, Backend.num(item, k));
                    }
                    // An item's cost is all that was paid for the line, its online part within it;
                    // a payment's cost is the part not paid online.
                    p.addProperty("cost", Backend.num(item, "cost") - Backend.num(item, "amountOnline"));
                    p.addProperty("date", Backend.format(new Date(billTime(bill))));
                    payments.add(p);
                    received += Backend.num(p, "cost") + Backend.num(p, "amountOnline");
                    discount += Backend.num(item, "discount");
                    gst += Backend.num(item, "gst");
                }
            }
        }
        v.add("payment", payments);
        v.addProperty("totalAmountReceived", received);
        v.addProperty("totalDiscount", discount);
        v.addProperty("totalGST", gst);
        return v;
    }

    /** When the test last changed: its own update or the latest bill that pays it. */
    private long changedAt(JsonObject test) {
        long at = Backend.time(test, "lastUpdated");
        for (JsonObject bill : b.liveBills()) {
            for (JsonElement e : Backend.arr(bill, "items")) {
                if (!Backend.str(test, "_id").isEmpty()
                        && Backend.str(e.getAsJsonObject(), "mapping_id").equals(Backend.str(test, "_id"))) {
                    at = Math.max(at, billTime(bill));
                }
            }
        }
        return at;
    }

    private static long billTime(JsonObject bill) {
        String logTime = Backend.str(bill, "logTime");
        return logTime.isEmpty() ? 0 : appDate(logTime).getTime();
    }

    private JsonObject synced(List<JsonObject> tests) {
        JsonObject o = Backend.ok(Backend.array(tests));
        o.addProperty("syncTime", Backend.format(new Date()));
        return o;
    }

    // ---------------------------------------------------------------- dates

    /**
     * A date as the app writes it in a body: the app's ISO pattern, or Gson's default text (the app
     * serialises some records with a plain Gson), both in the device's zone.
     */
    static Date appDate(String s) {
        Date d = Backend.parse(s);
        if (d == null) {
            try {
                d = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).parse(s);
            } catch (ParseException e) {
                throw new Backend.HttpError(400, "Bad date " + s);
            }
        }
        return d;
    }

    /** A query date: the app's ISO pattern or yyyy-MM-dd HH:mm:ss, read in zone (null: the server's); empty is 0. */
    private static long time(String s, TimeZone zone) {
        if (s.isEmpty()) {
            return 0;
        }
        for (String pattern : new String[]{Backend.DATE_PATTERN, "yyyy-MM-dd HH:mm:ss"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            if (zone != null) {
                f.setTimeZone(zone);
            }
            try {
                return f.parse(s).getTime();
            } catch (ParseException ignored) {
                // the next pattern
            }
        }
        throw new Backend.HttpError(400, "Bad date " + s);
    }
}

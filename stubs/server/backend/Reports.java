/*
 * Part of the replacement backend (see Backend.java): the endpoints of the report screen: billing, ledger, OPD, event and summary reports.
 * Records live in Backend's tables, so that other parts can read them.
 * Every report is computed from the records the other parts store: bills, ledger, appointments, pharmaSales,
 * pharmaPurchases, events, and the core's patients and hospitals.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static backend.Backend.arr;
import static backend.Backend.dayStart;
import static backend.Backend.format;
import static backend.Backend.str;

class Reports {

    private final Backend b;
    /** What other parts registered before for the shared paths: the forms these reports don't use go there. */
    private final Backend.Handler billingSync;
    private final Backend.Handler otherSummaries;

    Reports(Backend b) {
        this.b = b;
        billingSync = b.handler("hospGetBillingData/");
        otherSummaries = b.handler("pharmaSummaryReports/");
        b.on("GET", "hospGetBillingData/", this::billingData);
        b.on("GET", "hospGetBillingSummary/", this::billingSummary);
        b.on("GET", "promoGetList/", this::promoList);
        b.on("GET", "pharmaSummaryReports/", this::summaryReports);
    }

    // ---------------------------------------------------------------- dates

    /** A date the app sent or a part stored: the app's pattern, else Gson's default text (plain-Gson posts). */
    static Date date(JsonObject o, String key) {
        String s = str(o, key);
        Date d = Backend.parse(s);
        if (d == null && !s.isEmpty()) {
            try {
                d = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US).parse(s.replace('\u202f', ' '));
            } catch (java.text.ParseException e) {
                return null;
            }
        }
        return d;
    }

    /** from/to of pharmaSummaryReports: PharmaManager writes them in GMT. */
    private static Date gmt(String s) {
        SimpleDateFormat f = new SimpleDateFormat(Backend.DATE_PATTERN, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(s);
        } catch (java.text.ParseException e) {
            throw new Backend.HttpError(400, "Bad date " + s);
        }
    }

    private static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    static Date monthStart(Date d) {
        Calendar c = cal(dayStart(d));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    static Date dayEnd(Date d) {
        return new Date(dayStart(d).getTime() + Backend.DAY_MS - 1);
    }

    /** The start of d's period: a day for DAILY, a month for MONTHLY, else the range's start. */
    private static Date period(Date d, String frequency, Date from) {
        return "DAILY".equals(frequency) ? dayStart(d) : "MONTHLY".equals(frequency) ? monthStart(d) : from;
    }

    private static boolean in(Date d, Date from, Date to) {
        return d != null && !d.before(from) && !d.after(to);
    }

    private static boolean any(String v) {
        return v.isEmpty() || "ANY".equals(v);
    }

    private static float num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsFloat();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static void add(JsonObject o, String key, float v) {
        o.addProperty(key, num(o, key) + v);
    }

    private static JsonObject row(Map<String, JsonObject> rows, String key, Object... init) {
        JsonObject r = rows.get(key);
        if (r == null) {
            r = new JsonObject();
            for (int i = 0; i < init.length; i += 2) {
                Object v = init[i + 1];
                if (v instanceof Number) {
                    r.addProperty((String) init[i], (Number) v);
                } else {
                    r.addProperty((String) init[i], v == null ? null : v.toString());
                }
            }
            rows.put(key, r);
        }
        return r;
    }

    private static JsonArray values(Map<String, JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows.values()) {
            a.add(r);
        }
        return a;
    }

    // ---------------------------------------------------------------- billing

    /** A stored bill as the app reads it: reportStatus ACTIVE unless set. */
    private static JsonObject billView(JsonObject bill) {
        JsonObject o = bill.deepCopy();
        if (str(o, "reportStatus").isEmpty()) {
            o.addProperty("reportStatus", "ACTIVE");
        }
        return o;
    }

    /** The hospital's bills of the beneficiary logged on the days from..to. */
    private List<JsonObject> bills(Backend.Req r, Date from, Date to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject bill : b.table("bills")) {
            if (str(bill, "hospId").equals(r.q("hospId"))
                    && (any(r.q("billingBeneficiary")) || str(bill, "billingBeneficiary").equals(r.q("billingBeneficiary")))
                    && in(date(bill, "logTime"), dayStart(from), dayEnd(to))) {
                out.add(billView(bill));
            }
        }
        out.sort((x, y) -> date(x, "logTime").compareTo(date(y, "logTime")));
        return out;
    }

    /** GET hospGetBillingData/: with from and to, the bills of those days (the daily billing reports). */
    private JsonObject billingData(Backend.Req r) {
        if (r.q("to").isEmpty()) {
            return billingSync.handle(r);
        }
        Date from = Backend.parse(r.q("from"));
        Date to = Backend.parse(r.q("to"));
        if (from == null || to == null) {
            throw new Backend.HttpError(400, "from and to must be dates");
        }
        return Backend.ok(Backend.array(bills(r, from, to)));
    }

    /** GET hospGetBillingSummary/: the bills of from..to summed by day, module and beneficiary. */
    private JsonObject billingSummary(Backend.Req r) {
        Date from = Backend.parse(r.q("from"));
        Date to = Backend.parse(r.q("to"));
        if (from == null || to == null) {
            throw new Backend.HttpError(400, "from and to must be dates");
        }
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject bill : bills(r, from, to)) {
            if ((any(r.q("module")) || str(bill, "module").equals(r.q("module")))
                    && (any(r.q("status")) || str(bill, "reportStatus").equals(r.q("status")))) {
                String day = format(dayStart(date(bill, "logTime")));
                JsonObject row = row(rows, day + "|" + str(bill, "module") + "|" + str(bill, "billingBeneficiary"),
                        "billingBeneficiary", str(bill, "billingBeneficiary"), "count", 0, "date", day,
                        "module", str(bill, "module"));
                row.addProperty("count", row.get("count").getAsInt() + 1);
                add(row, "totalCost", num(bill, "totalCost"));
                add(row, "totalDiscount", num(bill, "totalDiscount"));
                add(row, "netTotalPaymentReceived", num(bill, "netTotalPaymentReceived"));
            }
        }
        return Backend.ok(values(rows));
    }

    // ---------------------------------------------------------------- events

    /** GET promoGetList/: the promotion events (of one hospital when majorId is given), with their participants on includeSlots=yes. */
    private JsonObject promoList(Backend.Req r) {
        JsonArray data = new JsonArray();
        for (JsonObject e : b.table("events")) {
            if (r.q("majorId").isEmpty() || str(e, "majorId").equals(r.q("majorId"))) {
                JsonObject o = e.deepCopy();
                if (!"yes".equals(r.q("includeSlots"))) {
                    o.remove("slots");
                }
                data.add(o);
            }
        }
        return Backend.ok(data);
    }

    // ---------------------------------------------------------------- summary reports

    /** GET pharmaSummaryReports/: the ledger, OPD and pharmacy summaries for the days from..to. */
    private JsonObject summaryReports(Backend.Req r) {
        String type = r.q("reportType");
        if (!type.equals("LEDGER") && !type.equals("OPD_CONSULT") && !type.equals("OPD_MEDICINE") && !type.equals("PHARMACY")) {
            if (otherSummaries != null) {
                return otherSummaries.handle(r);
            }
            throw new Backend.HttpError(400, "Unknown reportType " + type);
        }
        Date from = dayStart(gmt(r.q("from")));
        Date to = dayEnd(gmt(r.q("to")));
        switch (type) {
            case "LEDGER":
                return Backend.ok(ledger(r, from, to));
            case "OPD_CONSULT":
                return Backend.ok(opdConsult(r, from, to));
            case "OPD_MEDICINE":
                return Backend.ok(opdMedicine(r, from, to));
            default:
                return new PharmaReports(r, from, to).reply();
        }
    }

    /** Ledger amounts summed by period, type, category and item. */
    private JsonArray ledger(Backend.Req r, Date from, Date to) {
        List<JsonObject> txns = new ArrayList<>();
        for (JsonObject t : b.table("ledger")) {
            if (str(t, "hospId").equals(r.q("hospId")) && in(date(t, "txDate"), from, to)) {
                txns.add(t);
            }
        }
        txns.sort((x, y) -> date(x, "txDate").compareTo(date(y, "txDate")));
        boolean daily = "DAILY".equals(r.q("frequency"));
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject t : txns) {
            Calendar c = cal(date(t, "txDate"));
            String year = String.valueOf(c.get(Calendar.YEAR));
            String month = String.valueOf(c.get(Calendar.MONTH) + 1);
            String day = daily ? String.valueOf(c.get(Calendar.DAY_OF_MONTH)) : "";
            for (JsonElement e : arr(t, "txn")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject row = row(rows, year + "/" + month + "/" + day + "|" + str(t, "txType") + "|"
                                + str(item, "txCategory") + "|" + str(item, "txDetails"),
                        "year", year, "month", month, "day", day, "txType", (int) num(t, "txType"),
                        "txCategory", str(item, "txCategory"), "txDetails", str(item, "txDetails"));
                add(row, "txAmount", num(item, "txAmount"));
            }
        }
        return values(rows);
    }

    /** The hospital's (or every hospital's) appointments of the days from..to, oldest first. */
    private List<JsonObject> appointments(String hospId, Date from, Date to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : b.table("appointments")) {
            if ((any(hospId) || str(a, "hospId").equals(hospId)) && !flag(a, "deleted") && in(appoDate(a), from, to)) {
                out.add(a);
            }
        }
        out.sort((x, y) -> appoDate(x).compareTo(appoDate(y)));
        return out;
    }

    /** An appointment's day: appoDate, else its year, 0-based month and day. */
    private static Date appoDate(JsonObject a) {
        Date d = date(a, "appoDate");
        if (d == null) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set((int) num(a, "year"), (int) num(a, "month"), (int) num(a, "day"));
            d = c.getTime();
        }
        return d;
    }

    /** The taken slots of an appointment (not available, not marked deleted). */
    private static List<JsonObject> taken(JsonObject a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(a, "slots")) {
            JsonObject s = e.getAsJsonObject();
            String status = str(s, "status");
            if (!status.isEmpty() && !"available".equals(status) && !(s.has("markDelete") && s.get("markDelete").getAsBoolean())) {
                out.add(s);
            }
        }
        return out;
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private JsonArray opdConsult(Backend.Req r, Date from, Date to) {
        String sub = r.q("reportSubType");
        Date today = dayStart(new Date());
        if (sub.equals("TODAY")) {
            from = today;
            to = dayEnd(today);
        } else if (sub.equals("TILL_YESTERDAY") && !to.before(today)) {
            to = new Date(today.getTime() - 1);
        }
        String hospId = r.q("hospId");
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        switch (sub) {
            case "ONLINE_BOOKING_DAILY":
            case "ONLINE_BOOKING_MONTHLY":
            case "ONLINE_BOOKING_CONSOLIDATED": {
                String frequency = sub.substring("ONLINE_BOOKING_".length());
                for (JsonObject a : appointments(hospId, from, to)) {
                    String when = format(period(appoDate(a), frequency, from));
                    for (JsonObject s : taken(a)) {
                        if (flag(s, "patientBooked")) {
                            JsonObject row = row(rows, when + "|" + str(a, "docId") + "|" + str(a, "hospId") + "|" + str(s, "status"),
                                    "hospId", str(a, "hospId"), "docId", str(a, "docId"), "date", when,
                                    "status", str(s, "status"), "count", 0);
                            row.addProperty("count", row.get("count").getAsInt() + 1);
                            add(row, "bookFeesApp", num(s, "bookFeesApp"));
                            add(row, "consFeesApp", num(s, "consFeesApp"));
                        }
                    }
                }
                return values(rows);
            }
            case "CROSS_CONSULATION": {
                for (JsonObject a : appointments(hospId, from, to)) {
                    String day = format(dayStart(appoDate(a)));
                    for (JsonObject s : taken(a)) {
                        if ("consulted".equals(str(s, "status"))) {
                            JsonObject row = row(rows, day + "|" + str(s, "patId"), "date", day,
                                    "patName", str(s, "patName"), "patId", str(s, "patId"));
                            JsonArray docs = row.has("docList") ? row.getAsJsonArray("docList") : new JsonArray();
                            String doc = str(a, "docName").isEmpty() ? str(a, "docId") : str(a, "docName");
                            if (!docs.contains(new com.google.gson.JsonPrimitive(doc))) {
                                docs.add(doc);
                            }
                            row.add("docList", docs);
                        }
                    }
                }
                JsonArray out = new JsonArray();
                for (JsonObject row : rows.values()) {
                    if (row.getAsJsonArray("docList").size() > 1) {
                        out.add(row);
                    }
                }
                return out;
            }
            case "NEW_PATIENT_REGISTRATION": {
                JsonArray out = new JsonArray();
                for (JsonObject p : b.patients.values()) {
                    if (ofHospital(p, hospId) && in(date(p, "registeredDate"), from, to)) {
                        out.add(p.deepCopy());
                    }
                }
                return out;
            }
            case "PATIENT_STAT": {
                Map<String, Set<String>> seen = new LinkedHashMap<>();
                for (JsonObject a : appointments(hospId, from, to)) {
                    String key = format(monthStart(appoDate(a))) + "|" + str(a, "hospId");
                    statRow(rows, key);
                    for (JsonObject s : taken(a)) {
                        seen.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(str(s, "patId"));
                    }
                }
                for (JsonObject p : b.patients.values()) {
                    Date reg = date(p, "registeredDate");
                    if (in(reg, from, to)) {
                        for (JsonElement h : arr(p, "hospitals")) {
                            String hid = str(h.getAsJsonObject(), "hospId");
                            if (any(hospId) || hid.equals(hospId)) {
                                JsonObject row = statRow(rows, format(monthStart(reg)) + "|" + hid);
                                row.addProperty("regPatients", row.get("regPatients").getAsInt() + 1);
                            }
                        }
                    }
                }
                for (Map.Entry<String, Set<String>> e : seen.entrySet()) {
                    rows.get(e.getKey()).addProperty("patCount", e.getValue().size());
                }
                return values(rows);
            }
            default: {
                for (JsonObject a : appointments(hospId, from, to)) {
                    Calendar c = cal(appoDate(a));
                    JsonObject row = row(rows, str(a, "docId") + "|" + str(a, "hospId") + "|" + c.get(Calendar.YEAR) + "|" + c.get(Calendar.MONTH),
                            "docId", str(a, "docId"), "hospId", str(a, "hospId"), "year", c.get(Calendar.YEAR),
                            "month", c.get(Calendar.MONTH) + 1, "thruBooking", 0, "walkin", 0, "consult", 0, "review", 0,
                            "noshow", 0, "cancelled", 0, "newPatients", 0);
                    for (JsonObject s : taken(a)) {
                        String status = str(s, "status");
                        boolean review = "review".equalsIgnoreCase(str(s, "consultType"));
                        count(row, flag(s, "patientBooked") ? "thruBooking" : "walkin");
                        if ("consulted".equals(status)) {
                            count(row, review ? "review" : "consult");
                        } else if ("cancelled".equals(status)) {
                            count(row, "cancelled");
                        } else if ("booked".equals(status) && appoDate(a).before(today)) {
                            count(row, "noshow");
                        }
                        JsonObject p = b.patients.get(str(s, "patId"));
                        if (p != null && date(p, "registeredDate") != null
                                && dayStart(date(p, "registeredDate")).equals(dayStart(appoDate(a)))) {
                            count(row, "newPatients");
                        }
                    }
                }
                return values(rows);
            }
        }
    }

    private static void count(JsonObject row, String key) {
        row.addProperty(key, row.get(key).getAsInt() + 1);
    }

    private JsonObject statRow(Map<String, JsonObject> rows, String key) {
        String[] k = key.split("\\|", 2);
        JsonObject h = b.hospitals.get(k[1]);
        return row(rows, key, "month", k[0], "hospId", k[1], "patCount", 0, "regPatients", 0,
                "hospName", h == null ? k[1] : str(h, "name"));
    }

    private static boolean ofHospital(JsonObject patient, String hospId) {
        if (any(hospId)) {
            return true;
        }
        for (JsonElement h : arr(patient, "hospitals")) {
            if (str(h.getAsJsonObject(), "hospId").equals(hospId)) {
                return true;
            }
        }
        return false;
    }

    /** The medicines the pharmacy sold on each doctor's referral: quantity by doctor and medicine. */
    private JsonArray opdMedicine(Backend.Req r, Date from, Date to) {
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject sale : new PharmaReports(r, from, to).sales()) {
            for (JsonElement e : arr(sale, "drugList")) {
                JsonObject d = e.getAsJsonObject();
                JsonObject row = row(rows, str(sale, "docId") + "|" + str(d, "medicineName"),
                        "docId", str(sale, "docId"), "med", str(d, "medicineName"));
                add(row, "pqty", num(d, "purchasedQty"));
            }
        }
        return values(rows);
    }

    // ---------------------------------------------------------------- pharmacy

    /** The pharmacy reports, computed from the stock purchases (pharmaPurchases) and the sale bills (pharmaSales). */
    private class PharmaReports {
        final Backend.Req r;
        final Date from;
        final Date to;

        PharmaReports(Backend.Req r, Date from, Date to) {
            this.r = r;
            this.from = from;
            this.to = to;
        }

        private boolean mine(JsonObject rec) {
            String status = str(rec, "reportStatus").isEmpty() ? "ACTIVE" : str(rec, "reportStatus");
            String wanted = r.q("reportStatus");
            return (any(r.q("hospId")) || str(rec, "hospId").equals(r.q("hospId")))
                    && (wanted.isEmpty() || "BOTH".equals(wanted) || status.equals(wanted));
        }

        /** Sale bills of the range. */
        List<JsonObject> sales() {
            return records("pharmaSales", true);
        }

        /** Stock purchases: of the range, or all up to its end (for the stock on hand). */
        List<JsonObject> purchases(boolean inRange) {
            return records("pharmaPurchases", inRange);
        }

        private List<JsonObject> records(String table, boolean inRange) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject rec : b.table(table)) {
                Date d = date(rec, "purchaseDate");
                if (mine(rec) && d != null && !d.after(to) && (!inRange || !d.before(from))) {
                    out.add(rec);
                }
            }
            out.sort((x, y) -> date(x, "purchaseDate").compareTo(date(y, "purchaseDate")));
            return out;
        }

        /**
         * Per batch (medicine|batch): bought, free, cost, sold up to the range's end, and the batch's details.
         * Quantities in pieces, as sales and the available stock count them: invoices count packs of packSize.
         */
        private Map<String, JsonObject> batches() {
            Map<String, JsonObject> rows = new LinkedHashMap<>();
            for (JsonObject p : purchases(false)) {
                boolean ranged = !date(p, "purchaseDate").before(from);
                for (JsonElement e : arr(p, "medicines")) {
                    JsonObject m = e.getAsJsonObject();
                    JsonObject row = batch(rows, str(m, "medicineName"), str(m, "batchId"));
                    float pack = pack(m);
                    row.addProperty("mfr", str(m, "manuf"));
                    row.addProperty("expiry", str(m, "expiryDate"));
                    row.addProperty("sr", num(m, "supplierRate"));
                    row.addProperty("packSize", pack);
                    row.addProperty("date", format(date(p, "purchaseDate")));
                    add(row, "stock", (num(m, "purchasePaidQuantity") + num(m, "purchaseFreeQuantity")) * pack);
                    if (ranged) {
                        add(row, "pqty", num(m, "purchasePaidQuantity") * pack);
                        add(row, "fqty", num(m, "purchaseFreeQuantity") * pack);
                        add(row, "pcost", num(m, "supplierRate") * num(m, "purchasePaidQuantity"));
                    }
                }
            }
            for (JsonObject s : records("pharmaSales", false)) {
                boolean ranged = !date(s, "purchaseDate").before(from);
                for (JsonElement e : arr(s, "drugList")) {
                    JsonObject d = e.getAsJsonObject();
                    JsonObject row = batch(rows, str(d, "medicineName"), str(d, "batchId"));
                    add(row, "stock", -num(d, "purchasedQty"));
                    if (ranged) {
                        add(row, "sqty", num(d, "purchasedQty"));
                        add(row, "scost", num(d, "totalAmount"));
                    }
                }
            }
            for (JsonObject row : rows.values()) {
                row.addProperty("caqty", num(row, "stock"));
                row.addProperty("aqty", num(row, "stock"));
                row.addProperty("shelfCost", num(row, "stock") / pack(row) * num(row, "sr"));
            }
            return rows;
        }

        /** Pieces in a pack of an invoice line (supplierRate is a pack's). */
        private float pack(JsonObject line) {
            return Math.max(1, num(line, "packSize"));
        }

        private JsonObject batch(Map<String, JsonObject> rows, String med, String batchId) {
            return row(rows, med + "|" + batchId, "med", med, "medicineName", med, "batchId", batchId,
                    "pqty", 0, "fqty", 0, "pcost", 0, "sqty", 0, "scost", 0, "stock", 0);
        }

        /** The batches summed per medicine. */
        private Map<String, JsonObject> medicines(Map<String, JsonObject> batches) {
            Map<String, JsonObject> rows = new LinkedHashMap<>();
            for (JsonObject bt : batches.values()) {
                JsonObject row = row(rows, str(bt, "med"), "med", str(bt, "med"), "medicineName", str(bt, "med"),
                        "mfr", str(bt, "mfr"));
                for (String k : new String[]{"pqty", "fqty", "pcost", "sqty", "scost", "caqty", "aqty", "shelfCost"}) {
                    add(row, k, num(bt, k));
                }
            }
            return rows;
        }

        JsonObject reply() {
            String sub = r.q("reportSubType");
            String frequency = r.q("frequency");
            long days = Math.max(1, (to.getTime() - from.getTime() + 1) / Backend.DAY_MS);
            JsonArray data = new JsonArray();
            JsonObject o = Backend.ok(data);
            switch (sub) {
                case "EXPIRY_WISE": {
                    Date limit = new Date(System.currentTimeMillis() + 122 * Backend.DAY_MS);
                    for (JsonObject bt : batches().values()) {
                        Date expiry = date(bt, "expiry");
                        if (num(bt, "aqty") > 0 && expiry != null && !expiry.after(limit)) {
                            bt.addProperty("date", format(expiry));
                            bt.addProperty("amt", num(bt, "shelfCost"));
                            data.add(bt);
                        }
                    }
                    break;
                }
                case "LOW_STOCK":
                    for (JsonObject m : medicines(batches()).values()) {
                        float perDay = num(m, "sqty") / days;
                        m.addProperty("avsqty", perDay);
                        m.addProperty("minreq", perDay * 30);
                        if (num(m, "caqty") < perDay * 30) {
                            data.add(m);
                        }
                    }
                    break;
                case "SLOW_MOVING": {
                    float limit = "AMOUNT".equals(r.q("custom")) ? Float.parseFloat(frequency) : Float.MAX_VALUE;
                    for (JsonObject m : medicines(batches()).values()) {
                        if (num(m, "caqty") > 0 && num(m, "scost") < limit) {
                            data.add(m);
                        }
                    }
                    break;
                }
                case "TRANSACTION_SUMMARY":
                    for (JsonObject m : medicines(batches()).values()) {
                        data.add(m);
                    }
                    break;
                case "TRACK_A_MEDICINE_SUMMARY":
                    for (JsonObject bt : batches().values()) {
                        if (str(bt, "med").equalsIgnoreCase(r.q("custom"))) {
                            data.add(bt);
                        }
                    }
                    break;
                case "SALES_MEDICINE": {
                    Map<String, JsonObject> rows = new LinkedHashMap<>();
                    for (JsonObject s : sales()) {
                        String when = format(period(date(s, "purchaseDate"), frequency, from));
                        for (JsonElement e : arr(s, "drugList")) {
                            JsonObject d = e.getAsJsonObject();
                            JsonObject row = row(rows, when + "|" + str(s, "docId") + "|" + str(d, "medicineName"),
                                    "date", when, "docId", str(s, "docId"), "docName", str(s, "docName"),
                                    "med", str(d, "medicineName"), "medicineName", str(d, "medicineName"), "mfr", str(d, "manuf"));
                            add(row, "pqty", num(d, "purchasedQty"));
                            add(row, "amt", num(d, "totalAmount"));
                        }
                    }
                    data = values(rows);
                    o.add("data", data);
                    break;
                }
                case "MEDICINE_WISE":
                case "MFR_WISE":
                    for (JsonObject p : purchases(true)) {
                        for (JsonElement e : arr(p, "medicines")) {
                            JsonObject m = e.getAsJsonObject();
                            JsonObject row = new JsonObject();
                            row.addProperty("date", format(date(p, "purchaseDate")));
                            row.addProperty("med", str(m, "medicineName"));
                            row.addProperty("medicineName", str(m, "medicineName"));
                            row.addProperty("batchId", str(m, "batchId"));
                            row.addProperty("supplier", str(p, "supplierName"));
                            row.addProperty("mfr", str(m, "manuf"));
                            row.addProperty("pqty", num(m, "purchasePaidQuantity"));
                            row.addProperty("fqty", num(m, "purchaseFreeQuantity"));
                            row.addProperty("sr", num(m, "supplierRate"));
                            row.addProperty("rp", num(m, "retailPrice"));
                            row.addProperty("mrp", num(m, "MRP"));
                            row.addProperty("amt", num(m, "supplierRate") * num(m, "purchasePaidQuantity"));
                            data.add(row);
                        }
                    }
                    break;
                case "SUPPLIER_WISE": {
                    Map<String, JsonObject> rows = new LinkedHashMap<>();
                    for (JsonObject p : purchases(true)) {
                        String when = format(period(date(p, "purchaseDate"), frequency, from));
                        JsonObject row = row(rows, when + "|" + str(p, "supplierName"), "date", when,
                                "supplier", str(p, "supplierName"));
                        add(row, "amt", num(p, "totalPurchaseCost"));
                        add(row, "payment", num(p, "totalPaymentDone"));
                    }
                    data = values(rows);
                    o.add("data", data);
                    break;
                }
                case "TRACK_A_MEDICINE": {
                    JsonArray sold = new JsonArray();
                    for (JsonObject p : purchases(true)) {
                        for (JsonElement e : arr(p, "medicines")) {
                            JsonObject m = e.getAsJsonObject();
                            if (str(m, "medicineName").equalsIgnoreCase(r.q("custom"))) {
                                data.add(track(p, str(p, "purchaseInvoiceNumber"), str(p, "supplierName"), m,
                                        "pqty", (num(m, "purchasePaidQuantity") + num(m, "purchaseFreeQuantity")) * pack(m)));
                            }
                        }
                    }
                    for (JsonObject s : sales()) {
                        for (JsonElement e : arr(s, "drugList")) {
                            JsonObject d = e.getAsJsonObject();
                            if (str(d, "medicineName").equalsIgnoreCase(r.q("custom"))) {
                                sold.add(track(s, str(s, "billId"), str(s, "PatName"), d, "sqty", num(d, "purchasedQty")));
                            }
                        }
                    }
                    o.add("data1", sold);
                    break;
                }
                case "SALES_IT_REPORT":
                    for (JsonObject s : sales()) {
                        JsonObject row = new JsonObject();
                        row.addProperty("date", format(date(s, "purchaseDate")));
                        row.addProperty("PatId", str(s, "PatId"));
                        row.addProperty("PatName", str(s, "PatName"));
                        row.addProperty("billId", str(s, "billId"));
                        row.addProperty("docId", str(s, "docId"));
                        row.addProperty("hospId", str(s, "hospId"));
                        for (JsonElement e : arr(s, "drugList")) {
                            JsonObject d = e.getAsJsonObject();
                            float after = num(d, "totalAmount");
                            float taxable = after / (1 + num(d, "gst") / 100);
                            tax(row, d, taxable, after - taxable);
                            add(row, "amt_at", after + num(d, "discount"));
                            add(row, "amt_ad", after);
                            add(row, "discount", num(d, "discount"));
                            add(row, "cess", num(d, "cess") * taxable / 100);
                        }
                        data.add(row);
                    }
                    break;
                case "PURCHASE_IT_REPORT":
                    for (JsonObject p : purchases(true)) {
                        for (JsonElement e : arr(p, "medicines")) {
                            JsonObject m = e.getAsJsonObject();
                            float gross = num(m, "supplierRate") * num(m, "purchasePaidQuantity");
                            float discount = gross * num(m, "discountRate") / 100;
                            float taxable = gross - discount;
                            float gst = taxable * num(m, "gst") / 100;
                            float cess = taxable * num(m, "cess") / 100;
                            JsonObject row = new JsonObject();
                            row.addProperty("date", format(date(p, "purchaseDate")));
                            row.addProperty("billId", str(p, "purchaseInvoiceNumber"));
                            row.addProperty("supplierName", str(p, "supplierName"));
                            row.addProperty("medicine", str(m, "medicineName"));
                            row.addProperty("sr", num(m, "supplierRate"));
                            row.addProperty("pqty", num(m, "purchasePaidQuantity"));
                            row.addProperty("discount", discount);
                            row.addProperty("cess", cess);
                            tax(row, m, taxable, gst);
                            row.addProperty("amt_at", taxable + gst + cess);
                            row.addProperty("amt_ad", taxable + gst + cess);
                            data.add(row);
                        }
                    }
                    break;
                default:
                    throw new Backend.HttpError(400, "Unknown reportSubType " + sub);
            }
            return o;
        }

        /** Adds a line's taxable amount and its tax: by rate (gst_5, gst_12, gst_18, gst_28, else gst_x) and as IGST or CGST+SGST. */
        private void tax(JsonObject row, JsonObject line, float taxable, float tax) {
            float rate = num(line, "gst");
            add(row, "amt_bt", taxable);
            add(row, "gst", tax);
            add(row, rate == 5 ? "gst_5" : rate == 12 ? "gst_12" : rate == 18 ? "gst_18" : rate == 28 ? "gst_28" : "gst_x", tax);
            if (num(line, "igst") > 0) {
                add(row, "igst", tax);
            } else {
                add(row, "cgst", tax / 2);
                add(row, "sgst", tax / 2);
            }
        }

        private JsonObject track(JsonObject bill, String billId, String name, JsonObject line, String qtyKey, float qty) {
            JsonObject row = new JsonObject();
            row.addProperty("date", format(date(bill, "purchaseDate")));
            row.addProperty("billId", billId);
            row.addProperty("name", name);
            row.addProperty("batchId", str(line, "batchId"));
            row.addProperty("med", str(line, "medicineName"));
            row.addProperty("mfr", str(line, "manuf"));
            row.addProperty(qtyKey, qty);
            // Stock invoices keep their changes in editDetails, sale bills in modificationSummary.
            row.addProperty("editDetails", str(bill, "editDetails") + str(bill, "modificationSummary"));
            return row;
        }
    }
}

/*
 * Part of the replacement backend (see Backend.java): the endpoints of hospital billing (general, OPD, IPD) and the ledger.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static backend.Backend.arr;
import static backend.Backend.array;
import static backend.Backend.format;
import static backend.Backend.message;
import static backend.Backend.num;
import static backend.Backend.ok;
import static backend.Backend.parse;
import static backend.Backend.str;
import static backend.Backend.touch;

/**
 * Tables: bills (the bill as hospAddBillingData posts it, with hospId, and what the server adds:
 * _id, billId, billCounter, logTime, logUserId and the totals), ledger (a LedgerTxn as
 * hospAddLedgerTxn posts it, with hospId, _id, txDate in the app's pattern and lastUpdated) and
 * commonData (genericAdd's {_id, datatype, userId, generic1}).
 */
class Billing {

    private final Backend b;

    Billing(Backend b) {
        this.b = b;
        b.on("POST", "hospAddBillingData/", this::addBill);
        b.on("GET", "hospGetBillingData/", this::getBills);
        b.on("POST", "hospAddLedgerTxn/", this::addLedgerTxn);
        b.on("GET", "hospGetLedgerTxn/", this::getLedgerTxns);
        b.on("GET", "genericGet/", this::genericGet);
        b.on("POST", "genericAdd/", this::genericAdd);
    }

    /** The parts of a bill that make two posts the same bill. */
    private static String sameness(JsonObject bill) {
        JsonArray items = new JsonArray();
        for (JsonElement e : arr(bill, "items")) {
            JsonObject i = e.getAsJsonObject();
            items.add(str(i, "billType") + "|" + num(i, "cost") + "|" + str(i, "mapping_id"));
        }
        return str(bill, "hospId") + "|" + str(bill, "module") + "|" + str(bill, "recordId") + "|"
                + str(bill, "patId") + "|" + str(bill, "remarks") + "|" + items;
    }

    private static boolean sameHeader(JsonObject a, JsonObject b) {
        for (String k : new String[]{"hospId", "module", "recordId", "patId", "remarks"}) {
            if (!str(a, k).equals(str(b, k))) {
                return false;
            }
        }
        return true;
    }

    /** Whether both bills pay one line (slot, service, room) of the record; a lab test (category 2) is paid in parts. */
    private static boolean sharesLine(JsonObject a, JsonObject b) {
        for (JsonElement x : arr(a, "items")) {
            for (JsonElement y : arr(b, "items")) {
                String id = str(x.getAsJsonObject(), "mapping_id");
                if (!id.isEmpty() && id.equals(str(y.getAsJsonObject(), "mapping_id")) && num(x.getAsJsonObject(), "category") != 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores a bill with its number, time and totals, and marks the bill id on each OPD slot it
     * pays (category 3; a lab test's payments are read from the bills by the lab part). A post equal
     * to a stored bill (same record, items and remarks), or paying a line (but a lab test's, whose
     * rest is paid later) a bill of the same record and remarks has paid, is refused as a duplicate.
     */
    private JsonObject addBill(Backend.Req r) {
        JsonObject bill = r.body.deepCopy();
        if (b.hospital(str(bill, "hospId")) == null) {
            return message(404, "No hospital with id " + str(bill, "hospId"));
        }
        if (arr(bill, "items").size() == 0) {
            return message(400, "A bill needs at least one item");
        }
        for (JsonObject old : b.liveBills()) {
            if (sameness(old).equals(sameness(bill)) || sameHeader(old, bill) && sharesLine(old, bill)) {
                return message(409, "Duplicate entry: bill " + str(old, "billId") + " is the same");
            }
        }
        int counter = 1;
        for (JsonObject old : b.table("bills")) {
            if (str(old, "hospId").equals(str(bill, "hospId"))) {
                counter = Math.max(counter, (int) num(old, "billCounter") + 1);
            }
        }
        Date now = new Date();
        float cost = 0, discount = 0, gst = 0, online = 0;
        for (JsonElement e : arr(bill, "items")) {
            JsonObject i = e.getAsJsonObject();
            cost += num(i, "cost");
            discount += num(i, "discount") + num(i, "roundOff");
            gst += num(i, "gst");
            online += num(i, "amountOnline");
        }
        bill.addProperty("_id", b.nextId("bills", "BIL"));
        bill.addProperty("billCounter", counter);
        bill.addProperty("billId", String.format("%s-%05d", str(bill, "module"), counter));
        bill.addProperty("logTime", format(now));
        bill.addProperty("logUserId", str(r.user, "nurId"));
        bill.addProperty("totalCost", cost);
        bill.addProperty("totalDiscount", discount);
        bill.addProperty("totalGST", gst);
        bill.addProperty("totalOnlinePaymentReceived", online);
        bill.addProperty("netTotalPaymentReceived", cost + gst - discount);
        b.table("bills").add(bill);

        for (JsonElement e : arr(bill, "items")) {
            JsonObject i = e.getAsJsonObject();
            if (num(i, "category") == 3) {
                markSlotBilled(bill, i, r.user, now);
            }
        }
        JsonObject o = ok();
        o.add("bill", bill.deepCopy());
        return o;
    }

    private void markSlotBilled(JsonObject bill, JsonObject item, JsonObject user, Date now) {
        for (JsonObject appo : b.table("appointments")) {
            for (JsonElement e : arr(appo, "slots")) {
                JsonObject slot = e.getAsJsonObject();
                if (str(slot, "id").equals(str(item, "mapping_id"))) {
                    slot.add("billId", bill.get("_id"));
                    slot.addProperty("billConsFees", num(slot, "billConsFees") + num(item, "cost"));
                    slot.addProperty("billLogUserId", str(user, "nurId"));
                    slot.addProperty("billLogUserName", str(user, "name"));
                    slot.addProperty("billLogTime", format(now));
                    appo.addProperty("lastUpdated", format(now));
                }
            }
        }
    }

    /** The hospital's bills logged at or after from (all without it). */
    private JsonObject getBills(Backend.Req r) {
        if (b.hospital(r.q("hospId")) == null) {
            return message(404, "No hospital with id " + r.q("hospId"));
        }
        Date from = parse(r.q("from"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject bill : Backend.select(b.liveBills(), "hospId", r.q("hospId"))) {
            if (from == null || Backend.time(bill, "logTime") >= from.getTime()) {
                out.add(bill);
            }
        }
        JsonObject o = ok(array(out));
        o.addProperty("syncTime", format(new Date()));
        return o;
    }

    /**
     * Adds a ledger transaction (modify=0) or replaces the lines and remarks of a stored one
     * (modify=1). The app sends txDate in Gson's default date text; it is stored in the app's
     * pattern, the one every ledger reply is read with.
     */
    private JsonObject addLedgerTxn(Backend.Req r) {
        JsonObject txn = r.body.deepCopy();
        if (b.hospital(str(txn, "hospId")) == null) {
            throw new Backend.HttpError(404, "No hospital with id " + str(txn, "hospId"));
        }
        Date date = parse(str(txn, "txDate"));
        if (date == null && !str(txn, "txDate").isEmpty()) {
            date = new Gson().fromJson(new JsonPrimitive(str(txn, "txDate")), Date.class);
        }
        if (date == null) {
            throw new Backend.HttpError(400, "txDate is required");
        }
        txn.addProperty("txDate", format(date));
        touch(txn);
        if ("1".equals(r.q("modify"))) {
            for (JsonObject old : b.table("ledger")) {
                if (str(old, "_id").equals(str(txn, "_id")) && str(old, "hospId").equals(str(txn, "hospId"))) {
                    old.add("txn", txn.get("txn"));
                    old.add("txRemarks", txn.get("txRemarks"));
                    old.add("lastUpdated", txn.get("lastUpdated"));
                    return ok(old.deepCopy());
                }
            }
            throw new Backend.HttpError(404, "No ledger transaction " + str(txn, "_id"));
        }
        txn.addProperty("_id", b.nextId("ledger", "LTX"));
        b.table("ledger").add(txn);
        return ok(txn.deepCopy());
    }

    /** The hospital's ledger transactions changed at or after lastSyncTime (all without it). */
    private JsonObject getLedgerTxns(Backend.Req r) {
        if (b.hospital(r.q("hospId")) == null) {
            throw new Backend.HttpError(404, "No hospital with id " + r.q("hospId"));
        }
        Date since = parse(r.q("lastSyncTime"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject txn : Backend.select(b.table("ledger"), "hospId", r.q("hospId"))) {
            if (since == null || Backend.time(txn, "lastUpdated") >= since.getTime()) {
                out.add(txn);
            }
        }
        JsonObject o = ok(array(out));
        o.addProperty("syncTime", format(new Date()));
        return o;
    }

    private JsonObject genericGet(Backend.Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : Backend.select(b.table("commonData"), "userId", r.q("userId"))) {
            if (str(d, "datatype").equals(r.q("datatype"))) {
                out.add(d);
            }
        }
        return ok(array(out));
    }

    /** Adds a name to a data type of a hospital; a name already there is answered with the stored one. */
    private JsonObject genericAdd(Backend.Req r) {
        if (b.hospital(r.b("userId")) == null) {
            throw new Backend.HttpError(404, "No hospital with id " + r.b("userId"));
        }
        if (r.b("datatype").isEmpty() || r.b("generic1").trim().isEmpty()) {
            throw new Backend.HttpError(400, "datatype and generic1 are required");
        }
        for (JsonObject d : b.table("commonData")) {
            if (str(d, "userId").equals(r.b("userId")) && str(d, "datatype").equals(r.b("datatype"))
                    && str(d, "generic1").equals(r.b("generic1"))) {
                return ok(d.deepCopy());
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("_id", b.nextId("commonData", "CMD"));
        d.addProperty("datatype", r.b("datatype"));
        d.addProperty("userId", r.b("userId"));
        d.addProperty("generic1", r.b("generic1"));
        b.table("commonData").add(d);
        return ok(d.deepCopy());
    }
}

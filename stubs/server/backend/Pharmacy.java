/*
 * Part of the replacement backend (see Backend.java): the endpoints of the pharmacy: data sync, suppliers, medicines, stock, prescriptions, sale bills, its reports.
 * Records live in Backend's tables, so that other parts can read them. Each is stored as the app posts it, plus
 * hospId, _id and lastUpdated (what the delta syncs compare with lastSyncTime); dates are kept in the app's pattern.
 *
 * pharmaSuppliers: PharmacySupplier (name, email, officePhone, address, GSTN, TIN, CST, hsn, contactPerson, ...).
 * pharmaMedicines: PharmacyMedicine (medicineName, hsn, packSize, mrp, gst, cgst, igst, sgst, cess, rack, ...,
 *   stocks: [{batchId, expiryDate, packSize, MRP, supplierRate}]).
 * pharmaPurchases: stock invoices, PharmacyStockPurchaseLedger (purchaseInvoiceNumber, purchaseType, status,
 *   supplierId, supplierName, purchaseDate, totals, paymentList, reportStatus, medicines: [{_id, medicineId,
 *   medicineName, batchId, expiryDate, packSize, MRP, supplierRate, gst, ..., purchasePaidQuantity,
 *   purchaseFreeQuantity, retailPrice, manuf}]); quantities are packs of packSize pieces.
 * pharmaStock: the available pieces of each batch, PharmaAvailableStock (medicineId, medicineName, manuf, batchId,
 *   expiryDate, aqty, MRP and RP a piece, gst, cgst, igst, sgst, cess): purchases add, sales take.
 * pharmaSales: sale bills, PharmacyPatientPurchaseLedger (appoId, PatId, PatName, docId, docName, purchaseDate,
 *   totalBillAmount, billId, reportStatus, modifiedDate, modificationSummary, drugList: [{availBatchId, medicineId,
 *   medicineName, batchId, expiryDate, purchasedQty (pieces), MRP, RP, amountPerPiece, discount, totalAmount, ...}]).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.Backend.arr;
import static backend.Backend.array;
import static backend.Backend.format;
import static backend.Backend.message;
import static backend.Backend.ok;
import static backend.Backend.str;
import static backend.Backend.time;
import static backend.Backend.touch;

class Pharmacy {

    /** A sale bill that may not be made: the appointment is billed already. */
    static final int BILL_DROPPED = 9500;
    /** A sale or a change that takes more pieces than a batch has. */
    static final int STOCK_SHORT = 9501;

    private final Backend b;

    Pharmacy(Backend b) {
        this.b = b;
        b.on("GET", "pharmaGetSupplier/", r -> sync(r, "pharmaSuppliers", false));
        b.on("GET", "pharmaGetMedicine/", r -> sync(r, "pharmaMedicines", false));
        b.on("GET", "pharmaGetStock/", r -> sync(r, "pharmaPurchases", true));
        b.on("GET", "pharmaGetPatPurchase/", r -> sync(r, "pharmaSales", true));
        b.on("GET", "getpharmaAvailable2/", this::available);
        b.on("POST", "pharmaAddSupplier/", r -> add(r, "pharmaSuppliers", "SUP"));
        b.on("POST", "pharmaModifySupplier/", r -> modify(r, "pharmaSuppliers"));
        b.on("POST", "pharmaDeleteSupplier/", r -> delete(r, "pharmaSuppliers"));
        b.on("POST", "pharmaAddMedicine/", this::addMedicine);
        b.on("POST", "pharmaModifyMedicine/", r -> modify(r, "pharmaMedicines"));
        b.on("POST", "pharmaDeleteMedicine/", r -> delete(r, "pharmaMedicines"));
        b.on("POST", "pharmaRenameMedicine/", this::rename);
        b.on("POST", "pharmaAddStock/", this::addStock);
        b.on("POST", "pharmaModifyStock/", this::modifyStock);
        b.on("POST", "pharmaUpdateBatchIdInfo/", this::updateBatch);
        b.on("POST", "pharmaRecreateBatchIdInfoForAMedicine/", this::recreateBatches);
        b.on("POST", "pharmaUpdateStockAvailability/", this::correctAvailable);
        b.on("POST", "pharmaPatPurchase/", this::addSale);
        b.on("POST", "pharmaPatModifyPurchase/", this::modifySale);
        b.on("GET", "pharmaSalesSubSearch/", this::searchSales);
        b.on("POST", "pharmaModifyReportStatus/", this::reportStatus);
        b.on("POST", "pharmaUpdatePatPurchaseBillId/", this::renumberBills);
        b.on("POST", "bulkUpdateReportStatus/", this::bulkStatus);
        b.on("GET", "patientAppointmentHosp/", this::consulted);
    }

    // ---------------------------------------------------------------- helpers

    private void hospital(String hospId) {
        if (b.hospital(hospId) == null) {
            throw new Backend.HttpError(404, "No hospital with id " + hospId);
        }
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonObject o : b.table(table)) {
            if (str(o, key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private JsonObject byId(String table, String id) {
        JsonObject o = find(table, "_id", id);
        if (o == null) {
            throw new Backend.HttpError(404, "No record " + id);
        }
        return o;
    }

    private static float num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || str(o, key).isEmpty() ? 0 : e.getAsFloat();
    }

    /** Plain-Gson posts carry dates as Gson's default text: stored in the app's pattern instead. */
    static JsonElement isoDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> k : e.getAsJsonObject().entrySet()) {
                k.setValue(isoDates(k.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, isoDates(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString().replace('\u202f', ' ').replace('\u00a0', ' ');
            if (s.matches("[A-Z][a-z]{2} \\d{1,2}, \\d{4},? \\d{1,2}:\\d{2}:\\d{2} [AP]M")) {
                try {
                    return new JsonPrimitive(format(new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US)
                            .parse(s.replace(", ", " ").replaceFirst(" (\\d{4})", ", $1"))));
                } catch (ParseException ignored) {
                    return e;
                }
            }
        }
        return e;
    }

    /** A record as posted, dates in the app's pattern, without the request's routing keys. */
    private static JsonObject posted(Backend.Req r) {
        JsonObject o = isoDates(r.body.deepCopy()).getAsJsonObject();
        o.remove("pharmacyId");
        return o;
    }

    /** syncFrom/syncTill: yyyy-MM-dd, dd/MM/yyyy or the app's pattern (the app sends all three). */
    private static long day(String s, boolean end) {
        Date d = Backend.parse(s);
        for (String p : new String[]{"yyyy-MM-dd", "dd/MM/yyyy"}) {
            if (d == null && s.matches(p.replaceAll("[a-zA-Z]", "\\\\d"))) {
                try {
                    d = new SimpleDateFormat(p, Locale.US).parse(s);
                } catch (ParseException ignored) {
                    d = null;
                }
            }
        }
        if (d == null) {
            return end ? Long.MAX_VALUE : 0;
        }
        return Backend.dayStart(d).getTime() + (end ? Backend.DAY_MS - 1 : 0);
    }

    private static int intOr(String s, int dflt) {
        return s.isEmpty() ? dflt : Integer.parseInt(s);
    }

    // ---------------------------------------------------------------- downloads

    /**
     * A page (skip, limit) of a table's records of the hospital changed since lastSyncTime; stock and sales
     * also by purchaseDate within syncFrom..syncTill, and stock by status unless it is "null".
     */
    private JsonObject sync(Backend.Req r, String table, boolean dated) {
        hospital(r.q("hospId"));
        String syncTime = format(new Date());
        Date since = Backend.parse(r.q("lastSyncTime"));
        long from = day(r.q("syncFrom"), false);
        long till = day(r.q("syncTill"), true);
        String status = r.q("status");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : b.table(table)) {
            if (str(o, "hospId").equals(r.q("hospId")) && (since == null || time(o, "lastUpdated") >= since.getTime())
                    && (!dated || (time(o, "purchaseDate") >= from && time(o, "purchaseDate") <= till))
                    && (status.isEmpty() || "null".equals(status) || str(o, "status").equals(status))) {
                out.add(o.deepCopy());
            }
        }
        int skip = intOr(r.q("skip"), 0);
        int limit = intOr(r.q("limit"), out.size());
        JsonObject reply = ok(array(out.subList(Math.min(skip, out.size()), Math.min(skip + limit, out.size()))));
        reply.addProperty("syncTime", syncTime);
        return reply;
    }

    /** The batches' available pieces, paged; the reply names the skip and limit it used. */
    private JsonObject available(Backend.Req r) {
        JsonObject reply = sync(r, "pharmaStock", false);
        reply.addProperty("skip", intOr(r.q("skip"), 0));
        reply.addProperty("limit", intOr(r.q("limit"), reply.getAsJsonArray("data").size()));
        return reply;
    }

    // ---------------------------------------------------------------- suppliers and medicines

    private JsonObject add(Backend.Req r, String table, String prefix) {
        hospital(r.b("hospId"));
        JsonObject o = posted(r);
        o.addProperty("_id", b.nextId(table, prefix));
        touch(o);
        b.table(table).add(o);
        return ok(o.deepCopy());
    }

    /** Replaces a stored record by the posted one (same _id and hospital). */
    private JsonObject modify(Backend.Req r, String table) {
        JsonObject old = byId(table, r.b("_id"));
        if (!str(old, "hospId").equals(r.b("hospId"))) {
            throw new Backend.HttpError(404, "No record " + r.b("_id") + " in " + r.b("hospId"));
        }
        JsonObject o = posted(r);
        touch(o);
        b.table(table).set(b.table(table).indexOf(old), o);
        return ok(o.deepCopy());
    }

    private JsonObject delete(Backend.Req r, String table) {
        b.table(table).remove(byId(table, r.q("id")));
        return ok();
    }

    /** A medicine name is the key of its stock and sales: a second medicine of one name is refused. */
    private JsonObject addMedicine(Backend.Req r) {
        if (r.b("medicineName").trim().isEmpty() || medicine(r.b("hospId"), r.b("medicineName")) != null) {
            throw new Backend.HttpError(409, "Medicine " + r.b("medicineName") + " exists already");
        }
        return add(r, "pharmaMedicines", "MED");
    }

    private JsonObject medicine(String hospId, String name) {
        for (JsonObject m : b.table("pharmaMedicines")) {
            if (str(m, "hospId").equals(hospId) && str(m, "medicineName").equalsIgnoreCase(name.trim())) {
                return m;
            }
        }
        return null;
    }

    /** Renames a medicine under a new id (the app drops the old one), with its stock, invoices and batches. */
    private JsonObject rename(Backend.Req r) {
        String hospId = r.b("hospId");
        JsonObject m = medicine(hospId, r.b("oldName"));
        if (m == null || r.b("newName").isEmpty() || medicine(hospId, r.b("newName")) != null) {
            throw new Backend.HttpError(409, "Can't rename " + r.b("oldName") + " to " + r.b("newName"));
        }
        String oldName = str(m, "medicineName");
        m.addProperty("medicineName", r.b("newName"));
        m.addProperty("_id", b.nextId("pharmaMedicines", "MED"));
        touch(m);
        for (JsonObject av : b.table("pharmaStock")) {
            if (str(av, "hospId").equals(hospId) && str(av, "medicineName").equals(oldName)) {
                av.addProperty("medicineName", r.b("newName"));
                av.addProperty("medicineId", str(m, "_id"));
                touch(av);
            }
        }
        for (JsonObject p : b.table("pharmaPurchases")) {
            for (JsonElement e : arr(p, "medicines")) {
                if (str(p, "hospId").equals(hospId) && str(e.getAsJsonObject(), "medicineName").equals(oldName)) {
                    e.getAsJsonObject().addProperty("medicineName", r.b("newName"));
                    e.getAsJsonObject().addProperty("medicineId", str(m, "_id"));
                    touch(p);
                }
            }
        }
        return ok();
    }

    // ---------------------------------------------------------------- stock

    /** The available-stock record of a medicine's batch, made (at none) from the purchase row when asked. */
    private JsonObject batch(String hospId, JsonObject row, boolean make) {
        for (JsonObject av : b.table("pharmaStock")) {
            if (str(av, "hospId").equals(hospId) && str(av, "medicineName").equals(str(row, "medicineName"))
                    && str(av, "batchId").equals(str(row, "batchId"))) {
                return av;
            }
        }
        if (!make) {
            return null;
        }
        JsonObject av = new JsonObject();
        av.addProperty("_id", b.nextId("pharmaStock", "AV"));
        av.addProperty("hospId", hospId);
        av.addProperty("aqty", 0);
        b.table("pharmaStock").add(av);
        return av;
    }

    /** Pieces of a purchase row: (paid + free) packs of packSize. */
    private static float pieces(JsonObject row) {
        return (num(row, "purchasePaidQuantity") + num(row, "purchaseFreeQuantity")) * Math.max(1, num(row, "packSize"));
    }

    /** Adds a purchase row's pieces to its batch, which takes the row's prices: MRP a piece, RP before tax. */
    private void stockIn(String hospId, JsonObject row, float pieces) {
        JsonObject av = batch(hospId, row, true);
        float mrp = num(row, "MRP") / Math.max(1, num(row, "packSize"));
        float tax = num(row, "cgst") + num(row, "sgst") + num(row, "igst") + num(row, "cess");
        for (String k : new String[]{"medicineId", "medicineName", "manuf", "batchId", "expiryDate"}) {
            av.add(k, row.get(k));
        }
        for (String k : new String[]{"gst", "cgst", "igst", "sgst", "cess"}) {
            av.addProperty(k, num(row, k));
        }
        av.addProperty("MRP", mrp);
        av.addProperty("RP", mrp / (1 + tax / 100));
        JsonObject med = medicine(hospId, str(row, "medicineName"));
        av.addProperty("contents", med == null ? "" : str(med, "contents"));
        av.addProperty("aqty", num(av, "aqty") + pieces);
        touch(av);
    }

    private JsonObject addStock(Backend.Req r) {
        hospital(r.b("hospId"));
        JsonObject p = posted(r);
        if (arr(p, "medicines").size() == 0) {
            throw new Backend.HttpError(400, "An invoice needs medicines");
        }
        p.addProperty("_id", b.nextId("pharmaPurchases", "STK"));
        p.addProperty("reportStatus", "ACTIVE");
        int i = 0;
        for (JsonElement e : arr(p, "medicines")) {
            JsonObject row = e.getAsJsonObject();
            row.addProperty("_id", str(p, "_id") + "-" + (++i));
            stockIn(str(p, "hospId"), row, pieces(row));
        }
        touch(p);
        b.table("pharmaPurchases").add(p);
        return ok(p.deepCopy());
    }

    /** A changed invoice: its rows' pieces change by the difference; one batch going below none refuses all. */
    private JsonObject modifyStock(Backend.Req r) {
        JsonObject old = byId("pharmaPurchases", r.b("_id"));
        JsonObject p = posted(r);
        JsonArray was = arr(old, "medicines");
        JsonArray now = arr(p, "medicines");
        for (int i = 0; i < now.size(); i++) {
            JsonObject row = now.get(i).getAsJsonObject();
            JsonObject av = batch(str(old, "hospId"), row, false);
            float change = pieces(row) - (i < was.size() ? pieces(was.get(i).getAsJsonObject()) : 0);
            if ((av == null ? 0 : num(av, "aqty")) + change < 0) {
                return message(STOCK_SHORT, str(row, "medicineName") + ": fewer pieces left than the change takes");
            }
        }
        for (int i = 0; i < now.size(); i++) {
            JsonObject row = now.get(i).getAsJsonObject();
            stockIn(str(old, "hospId"), row, pieces(row) - (i < was.size() ? pieces(was.get(i).getAsJsonObject()) : 0));
        }
        p.addProperty("hospId", str(old, "hospId"));
        p.addProperty("reportStatus", str(old, "reportStatus"));
        p.addProperty("stockEdited", format(new Date()));
        touch(p);
        b.table("pharmaPurchases").set(b.table("pharmaPurchases").indexOf(old), p);
        return ok(p.deepCopy());
    }

    /** Corrects one batch of a medicine: id, expiry and prices, in the medicine, its stock and its invoices. */
    private JsonObject updateBatch(Backend.Req r) {
        String hospId = r.b("hospId");
        JsonObject m = medicine(hospId, r.b("medicineName"));
        if (m == null || r.b("newBatchId").trim().isEmpty()) {
            throw new Backend.HttpError(404, "No medicine " + r.b("medicineName") + " or no new batch id");
        }
        JsonElement expiry = isoDates(new JsonPrimitive(r.b("newExpd")));
        boolean found = false;
        for (JsonElement e : arr(m, "stocks")) {
            found |= correct(e.getAsJsonObject(), r, expiry, "supplierRate", Math.max(1, num(e.getAsJsonObject(), "packSize")));
        }
        touch(m);
        for (JsonObject p : b.table("pharmaPurchases")) {
            for (JsonElement e : arr(p, "medicines")) {
                if (str(p, "hospId").equals(hospId) && str(e.getAsJsonObject(), "medicineName").equals(str(m, "medicineName"))
                        && correct(e.getAsJsonObject(), r, expiry, "supplierRate", Math.max(1, num(e.getAsJsonObject(), "packSize")))) {
                    found = true;
                    touch(p);
                }
            }
        }
        for (JsonObject av : b.table("pharmaStock")) {
            if (str(av, "hospId").equals(hospId) && str(av, "medicineName").equals(str(m, "medicineName"))) {
                float tax = num(av, "cgst") + num(av, "sgst") + num(av, "igst") + num(av, "cess");
                if (correct(av, r, expiry, null, 1)) {
                    av.addProperty("RP", num(av, "MRP") / (1 + tax / 100));
                    found = true;
                    touch(av);
                }
            }
        }
        if (!found) {
            throw new Backend.HttpError(404, "No batch " + r.b("batchId") + " of " + r.b("medicineName"));
        }
        return ok();
    }

    /**
     * One record of the batch takes the new batch id, expiry, MRP and supplier rate: the body's prices of a pack
     * of its packSize, scaled to the record's pieces (its pack, or a piece).
     */
    private static boolean correct(JsonObject o, Backend.Req r, JsonElement expiry, String srKey, float pieces) {
        if (!str(o, "batchId").equals(r.b("batchId"))) {
            return false;
        }
        float perPack = Math.max(1, num(r.body, "packSize"));
        o.addProperty("batchId", r.b("newBatchId").trim());
        o.add("expiryDate", expiry);
        o.addProperty("MRP", num(r.body, "MRP") * pieces / perPack);
        if (srKey != null) {
            o.addProperty(srKey, num(r.body, "SR") * pieces / perPack);
        }
        return true;
    }

    /** The medicine's batches made again from its invoices. */
    private JsonObject recreateBatches(Backend.Req r) {
        JsonObject m = medicine(r.q("hospId"), r.q("medicineName"));
        if (m == null) {
            throw new Backend.HttpError(404, "No medicine " + r.q("medicineName"));
        }
        JsonArray stocks = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonObject p : b.table("pharmaPurchases")) {
            for (JsonElement e : arr(p, "medicines")) {
                JsonObject row = e.getAsJsonObject();
                if (str(p, "hospId").equals(r.q("hospId")) && str(row, "medicineName").equals(str(m, "medicineName"))
                        && !seen.contains(str(row, "batchId"))) {
                    seen.add(str(row, "batchId"));
                    JsonObject s = new JsonObject();
                    s.add("batchId", row.get("batchId"));
                    s.add("expiryDate", row.get("expiryDate"));
                    s.addProperty("packSize", (int) num(row, "packSize"));
                    s.addProperty("MRP", num(row, "MRP"));
                    s.addProperty("supplierRate", num(row, "supplierRate"));
                    stocks.add(s);
                }
            }
        }
        m.add("stocks", stocks);
        touch(m);
        return ok();
    }

    /** Sets a batch's available pieces, as counted on the shelf. */
    private JsonObject correctAvailable(Backend.Req r) {
        JsonObject av = byId("pharmaStock", r.b("_id"));
        av.addProperty("aqty", Float.parseFloat(r.b("aqty")));
        touch(av);
        return ok(av.deepCopy());
    }

    // ---------------------------------------------------------------- sale bills

    /** Bill ids run per hospital and month: S + yyMM + counter. */
    private String billId(String hospId, Date when, int n) {
        return "S" + new SimpleDateFormat("yyMM", Locale.US).format(when) + String.format("%04d", n);
    }

    private JsonObject addSale(Backend.Req r) {
        hospital(r.b("hospId"));
        JsonObject s = posted(r);
        String appoId = str(s, "appoId");
        for (JsonObject old : b.table("pharmaSales")) {
            if (!appoId.isEmpty() && !"PHARMA_RETURN".equals(appoId) && str(old, "appoId").equals(appoId)
                    && str(old, "hospId").equals(str(s, "hospId"))) {
                return message(BILL_DROPPED, "A bill for this consultation is made already: " + str(old, "billId"));
            }
        }
        if (arr(s, "drugList").size() == 0) {
            return message(BILL_DROPPED, "The bill has no medicine");
        }
        for (JsonElement e : arr(s, "drugList")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject av = find("pharmaStock", "_id", str(d, "availBatchId"));
            if (av == null || num(av, "aqty") < num(d, "purchasedQty")) {
                return message(STOCK_SHORT, str(d, "medicineName") + " " + str(d, "batchId") + ": fewer pieces left");
            }
        }
        for (JsonElement e : arr(s, "drugList")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject av = find("pharmaStock", "_id", str(d, "availBatchId"));
            av.addProperty("aqty", num(av, "aqty") - num(d, "purchasedQty"));
            touch(av);
        }
        Date when = new Date(time(s, "purchaseDate"));
        int n = 0;
        String month = billId(str(s, "hospId"), when, 0).substring(0, 5);
        for (JsonObject old : b.table("pharmaSales")) {
            if (str(old, "hospId").equals(str(s, "hospId")) && str(old, "billId").startsWith(month)) {
                n = Math.max(n, Integer.parseInt(str(old, "billId").substring(5)));
            }
        }
        s.addProperty("_id", b.nextId("pharmaSales", "PS"));
        s.addProperty("billId", billId(str(s, "hospId"), when, n + 1));
        s.addProperty("reportStatus", "ACTIVE");
        touch(s);
        b.table("pharmaSales").add(s);
        return ok(s.deepCopy());
    }

    /** Changed quantities of a bill go back to or come from their batches; the change is summed up in the bill. */
    private JsonObject modifySale(Backend.Req r) {
        JsonObject old = find("pharmaSales", "_id", r.b("_id"));
        if (old == null) {
            return message(404, "No bill " + r.b("_id"));
        }
        JsonObject s = posted(r);
        StringBuilder summary = new StringBuilder();
        for (int pass = 0; pass < 2; pass++) {
            for (JsonElement e : arr(s, "drugList")) {
                JsonObject d = e.getAsJsonObject();
                float was = 0;
                for (JsonElement o : arr(old, "drugList")) {
                    if (str(o.getAsJsonObject(), "availBatchId").equals(str(d, "availBatchId"))) {
                        was += num(o.getAsJsonObject(), "purchasedQty");
                    }
                }
                float change = num(d, "purchasedQty") - was;
                JsonObject av = find("pharmaStock", "_id", str(d, "availBatchId"));
                if (pass == 0 && (av == null ? 0 : num(av, "aqty")) < change) {
                    return message(STOCK_SHORT, str(d, "medicineName") + ": fewer pieces left than the change takes");
                }
                if (pass == 1 && change != 0) {
                    av.addProperty("aqty", num(av, "aqty") - change);
                    touch(av);
                    summary.append(str(d, "medicineName")).append(": ").append((int) was).append(" -> ")
                            .append((int) num(d, "purchasedQty")).append("; ");
                }
            }
        }
        for (String k : new String[]{"hospId", "billId", "reportStatus"}) {
            s.add(k, old.get(k));
        }
        s.addProperty("modifiedDate", format(new Date()));
        s.addProperty("modificationSummary", summary.toString());
        touch(s);
        b.table("pharmaSales").set(b.table("pharmaSales").indexOf(old), s);
        return ok(s.deepCopy());
    }

    /** Bills whose patient name or id holds the text. */
    private JsonObject searchSales(Backend.Req r) {
        String text = r.q("substring").toLowerCase(Locale.US);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : b.table("pharmaSales")) {
            if (str(s, "hospId").equals(r.q("hospId")) && (str(s, "PatName").toLowerCase(Locale.US).contains(text)
                    || str(s, "PatId").toLowerCase(Locale.US).contains(text))) {
                out.add(s.deepCopy());
            }
        }
        return ok(array(out));
    }

    // ---------------------------------------------------------------- report status

    private JsonObject reportStatus(Backend.Req r) {
        String status = r.q("reportStatus");
        if (!"ACTIVE".equals(status) && !"OBSOLETE".equals(status)) {
            throw new Backend.HttpError(400, "reportStatus is ACTIVE or OBSOLETE");
        }
        JsonObject o = byId("SALE".equals(r.q("reportType")) ? "pharmaSales" : "pharmaPurchases", r.q("_id"));
        o.addProperty("reportStatus", status);
        touch(o);
        return ok(o.deepCopy());
    }

    /** The month's active bills numbered again from 1 in date order (the obsolete ones keep theirs). */
    private JsonObject renumberBills(Backend.Req r) {
        hospital(r.q("hospId"));
        Date month = Backend.parse(r.q("month"));
        if (month == null) {
            throw new Backend.HttpError(400, "month is a date");
        }
        SimpleDateFormat ym = new SimpleDateFormat("yyyyMM", Locale.US);
        List<JsonObject> bills = new ArrayList<>();
        for (JsonObject s : b.table("pharmaSales")) {
            if (str(s, "hospId").equals(r.q("hospId")) && "ACTIVE".equals(str(s, "reportStatus"))
                    && ym.format(new Date(time(s, "purchaseDate"))).equals(ym.format(month))) {
                bills.add(s);
            }
        }
        bills.sort((x, y) -> Long.compare(time(x, "purchaseDate"), time(y, "purchaseDate")));
        for (int i = 0; i < bills.size(); i++) {
            bills.get(i).addProperty("billId", billId(r.q("hospId"), month, i + 1));
            touch(bills.get(i));
        }
        return ok();
    }

    /** Bills of the days from..to (Date.toString() text) of at most amount become the status. */
    private JsonObject bulkStatus(Backend.Req r) {
        hospital(r.b("hospId"));
        SimpleDateFormat text = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        long from;
        long to;
        try {
            from = day(Backend.format(text.parse(r.b("from"))), false);
            to = day(Backend.format(text.parse(r.b("to"))), true);
        } catch (ParseException e) {
            throw new Backend.HttpError(400, "from and to are dates");
        }
        float amount = Float.parseFloat(r.b("amount"));
        for (JsonObject s : b.table("pharmaSales")) {
            if (str(s, "hospId").equals(r.b("hospId")) && time(s, "purchaseDate") >= from && time(s, "purchaseDate") <= to
                    && num(s, "totalBillAmount") <= amount) {
                s.addProperty("reportStatus", r.b("status"));
                touch(s);
            }
        }
        return ok();
    }

    // ---------------------------------------------------------------- consulted patients

    /**
     * The day's consulted patients (patientAppointmentHosp/): one PatientAppointment a consulted slot of the
     * hospital's sessions (table appointments) on forDay, with the doctor's prescription kept on the slot.
     */
    private JsonObject consulted(Backend.Req r) {
        hospital(r.q("hospId"));
        String syncTime = format(new Date());
        long from = day(r.q("forDay"), false);
        long till = day(r.q("forDay"), true);
        Date since = Backend.parse(r.q("lastSyncTime"));
        JsonArray data = new JsonArray();
        for (JsonObject a : b.table("appointments")) {
            if (!str(a, "hospId").equals(r.q("hospId")) || time(a, "appoDate") < from || time(a, "appoDate") > till
                    || (since != null && time(a, "lastUpdated") < since.getTime())) {
                continue;
            }
            for (JsonElement e : arr(a, "slots")) {
                JsonObject s = e.getAsJsonObject();
                if (!"consulted".equals(str(s, "status"))) {
                    continue;
                }
                JsonObject p = new JsonObject();
                p.add("id", s.get("id"));
                for (String k : new String[]{"hospId", "hospName", "hospPlace", "docId", "docName", "docSpeciality",
                        "docAcademic", "docRegnNo"}) {
                    p.add(k, a.get(k));
                }
                for (String k : new String[]{"hospPatId", "patId", "patName", "patPhone", "patGender", "patDOB",
                        "patAddress", "consultType", "status", "bookedOn", "consultedTime", "docNotes",
                        "docObservations", "drugPrescriptions"}) {
                    p.add(k, s.get(k));
                }
                p.add("appointmentSlotNum", s.get("slotNum"));
                p.add("appointmentTime", s.get("scheduledTime"));
                data.add(p);
            }
        }
        JsonObject o = ok(data);
        o.addProperty("syncTime", syncTime);
        return o;
    }
}

/*
 * Part of the replacement backend (see Backend.java): the endpoints of OPD: a day's appointment slots, consultation billing, tokens, consultation statistics.
 * Records live in Backend's tables, so that other parts can read them.
 *
 * appointments: one record a doctor's session, in the shape the app reads as DoctorAppointment (appoId, hospId,
 *   hospName, hospPlace, docId, docName, docSpeciality, appoType, consFees, day, month (0-based), year, message,
 *   remarks, appoDate, timeFrom, timeTo, timeRangeId, deleted, hasFullSlots, nonSlot, slots: [Slot: id, patId,
 *   patName, patPhone, patAddress, patGender, patDOB, patNotes, hospPatId, status (available, booked, arrived,
 *   consulted, cancelled), consultType, slotNum, consFeesApp, bookFeesApp, patientBooked, markDelete, bookedOn,
 *   scheduledTime, consultedTime, arrivalTime, lastConsulted, previousVisitInfo]) plus lastUpdated. A slot's bill
 *   fields (billId, billConsFees, billRegFees, billLog*) in replies are computed from the bills table (those Billing
 *   stores on a billed slot are not read), so a deleted bill leaves its slot.
 * bills: as hospAddBillingData posts them (HospBilling + hospId), plus _id, billCounter, logUserId and logTime.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static backend.Backend.arr;
import static backend.Backend.format;
import static backend.Backend.message;
import static backend.Backend.ok;
import static backend.Backend.str;
import static backend.Backend.time;
import static backend.Backend.touch;

class Slots {

    private final Backend b;

    Slots(Backend b) {
        this.b = b;
        b.on("GET", "doctorModifiedAppointment/", this::modifiedAppointments);
        b.on("POST", "patientCancelSlot/", this::cancelSlot);
        b.on("POST", "doctorDeleteBookingCancel/", this::cancelSession);
        b.on("POST", "doctorBookingMessage/", this::sessionMessage);
        b.on("POST", "patientSetArrivalStatus/", this::arrivalStatus);
        b.on("POST", "patientSetNotesStatus/", this::notes);
        b.on("GET", "hospBillById/", this::billById);
        b.on("POST", "hospDeleteBillingData/", this::deleteBill);
        b.on("POST", "statsGetConsBill/", this::consBillStats);
        b.on("POST", "statsGetConsultCount/", this::consultCountStats);
    }

    // ---------------------------------------------------------------- appointments and slots

    /** The hospital's sessions on the days fromDate..toDate, changed since lastSyncTime, bills filled in. */
    private JsonObject modifiedAppointments(Backend.Req r) {
        hospital(r.q("id"));
        String syncTime = format(new Date());
        long from = day(r.q("fromDate"));
        Date to = Backend.parse(r.q("toDate"));
        Date since = Backend.parse(r.q("lastSyncTime"));
        JsonArray data = new JsonArray();
        for (JsonObject a : b.table("appointments")) {
            long d = time(a, "appoDate");
            if (str(a, "hospId").equals(r.q("id")) && d >= from && (to == null || d <= to.getTime())
                    && (since == null || time(a, "lastUpdated") >= since.getTime())) {
                data.add(view(a, !r.q("includeSlots").isEmpty()));
            }
        }
        JsonObject o = ok(data);
        o.addProperty("syncTime", syncTime);
        return o;
    }

    /** A copy of a session as the app reads it: full slots, each with its bill. */
    private JsonObject view(JsonObject a, boolean withSlots) {
        JsonObject o = a.deepCopy();
        o.remove("lastUpdated");
        o.addProperty("hasFullSlots", true);
        if (!withSlots) {
            o.add("slots", new JsonArray());
            return o;
        }
        for (JsonElement e : arr(o, "slots")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject bill = billOfSlot(str(s, "id"));
            if (bill != null) {
                s.addProperty("billId", str(bill, "_id"));
                s.addProperty("billConsFees", fees(bill, str(s, "id"), true));
                s.addProperty("billRegFees", fees(bill, str(s, "id"), false));
                s.addProperty("billLogUserId", str(bill, "logUserId"));
                JsonObject n = b.nurse(str(bill, "logUserId"));
                s.addProperty("billLogUserName", n == null ? "" : str(n, "name"));
                s.addProperty("billLogTime", str(bill, "logTime"));
            } else {
                for (String k : new String[]{"billId", "billConsFees", "billRegFees", "billLogUserId", "billLogUserName", "billLogTime"}) {
                    s.remove(k);
                }
            }
        }
        return o;
    }

    private JsonObject billOfSlot(String slotId) {
        for (JsonObject bill : b.liveBills()) {
            if ("OPD".equals(str(bill, "module"))) {
                for (JsonElement i : arr(bill, "items")) {
                    if (str(i.getAsJsonObject(), "mapping_id").equals(slotId)) {
                        return bill;
                    }
                }
            }
        }
        return null;
    }

    /** The consultation fee items of a slot, or its other items. */
    private static float fees(JsonObject bill, String slotId, boolean consultation) {
        float sum = 0;
        for (JsonElement e : arr(bill, "items")) {
            JsonObject i = e.getAsJsonObject();
            if (str(i, "mapping_id").equals(slotId) && "CONSULTATION FEE".equals(str(i, "billType")) == consultation) {
                sum += i.get("amt_received").getAsFloat();
            }
        }
        return sum;
    }

    private JsonObject session(String hospId, String docId, Date day, String timeRangeId) {
        for (JsonObject a : b.table("appointments")) {
            if (str(a, "hospId").equals(hospId) && str(a, "docId").equals(docId) && sameDay(time(a, "appoDate"), day)
                    && (timeRangeId == null || str(a, "timeRangeId").equals(timeRangeId))) {
                return a;
            }
        }
        throw new Backend.HttpError(404, "No session of doctor " + docId + " on that day");
    }

    /** The booked slot of that patient, and its session in found[0]. */
    private JsonObject slot(String hospId, String docId, String slotId, String patId, JsonObject[] found) {
        for (JsonObject a : b.table("appointments")) {
            if (str(a, "hospId").equals(hospId) && str(a, "docId").equals(docId)) {
                for (JsonElement e : arr(a, "slots")) {
                    JsonObject s = e.getAsJsonObject();
                    if (str(s, "id").equals(slotId) && str(s, "patId").equals(patId)) {
                        found[0] = a;
                        return s;
                    }
                }
            }
        }
        throw new Backend.HttpError(404, "No booking " + slotId + " of patient " + patId);
    }

    private JsonObject cancelSlot(Backend.Req r) {
        JsonObject[] a = new JsonObject[1];
        JsonObject s = slot(r.b("hospId"), r.b("docId"), r.b("slotId"), r.b("patId"), a);
        if (!"booked".equals(str(s, "status")) && !"arrived".equals(str(s, "status"))) {
            return message(409, "Only a booked slot can be cancelled");
        }
        s.addProperty("status", "cancelled");
        touch(a[0]);
        return ok();
    }

    /** Cancels every booking of a session and marks it deleted. */
    private JsonObject cancelSession(Backend.Req r) {
        for (JsonObject a : b.table("appointments")) {
            if (str(a, "appoId").equals(r.b("bookingId")) && str(a, "hospId").equals(r.b("hospId"))
                    && str(a, "docId").equals(r.b("docId"))) {
                for (JsonElement e : arr(a, "slots")) {
                    JsonObject s = e.getAsJsonObject();
                    if ("booked".equals(str(s, "status")) || "arrived".equals(str(s, "status"))) {
                        s.addProperty("status", "cancelled");
                    }
                }
                a.addProperty("deleted", true);
                touch(a);
                return ok();
            }
        }
        return message(404, "No session " + r.b("bookingId"));
    }

    private JsonObject sessionMessage(Backend.Req r) {
        JsonObject a = session(r.b("hospId"), r.b("docId"), Backend.parse(r.b("bookingDate")), r.b("timeRangeId"));
        a.addProperty("message", r.b("message"));
        touch(a);
        return ok();
    }

    /** arrived, booked (yet to come), "Consultaion Done" (paid) or "Review Done" (not paid). */
    private JsonObject arrivalStatus(Backend.Req r) {
        JsonObject[] a = new JsonObject[1];
        JsonObject s = slot(r.b("hospId"), r.b("docId"), r.b("slotId"), r.b("patId"), a);
        switch (r.b("status")) {
            case "arrived":
                s.addProperty("status", "arrived");
                s.addProperty("arrivalTime", r.b("arrivalTime").isEmpty() ? format(new Date()) : r.b("arrivalTime"));
                break;
            case "booked":
                s.addProperty("status", "booked");
                s.remove("arrivalTime");
                break;
            case "Consultaion Done":
            case "Review Done":
                s.addProperty("status", "consulted");
                s.addProperty("consultType", r.b("status").startsWith("Review") ? "review" : "consult");
                s.addProperty("consultedTime", format(new Date()));
                break;
            default:
                return message(400, "Unknown status " + r.b("status"));
        }
        touch(a[0]);
        return ok();
    }

    private JsonObject notes(Backend.Req r) {
        JsonObject[] a = new JsonObject[1];
        JsonObject s = slot(r.b("hospId"), r.b("docId"), r.b("slotId"), r.b("patId"), a);
        s.addProperty("patNotes", r.b("patNotes"));
        touch(a[0]);
        return ok();
    }


    // ---------------------------------------------------------------- bills

    /** The session a bill is for changes with it, so the next delta sync carries the slot's bill. */
    private void touchRecord(String appoId) {
        for (JsonObject a : b.table("appointments")) {
            if (str(a, "appoId").equals(appoId)) {
                touch(a);
            }
        }
    }

    private JsonObject billById(Backend.Req r) {
        for (JsonObject bill : b.liveBills()) {
            if (str(bill, "_id").equals(r.q("_id"))) {
                return ok(bill.deepCopy());
            }
        }
        throw new Backend.HttpError(404, "No bill " + r.q("_id"));
    }

    private JsonObject deleteBill(Backend.Req r) {
        for (JsonObject bill : b.liveBills()) {
            if (str(bill, "_id").equals(r.b("_id"))) {
                bill.addProperty("reportStatus", "DELETED");
                touchRecord(str(bill, "recordId"));
                return ok();
            }
        }
        throw new Backend.HttpError(404, "No bill " + r.b("_id"));
    }

    // ---------------------------------------------------------------- statistics

    /** One row a consultation bill of the hospital made on the days fromDate..toDate. */
    private JsonObject consBillStats(Backend.Req r) {
        hospital(r.b("hospId"));
        long from = day(r.b("fromDate"));
        long to = day(r.b("toDate")) + Backend.DAY_MS;
        JsonArray data = new JsonArray();
        for (JsonObject bill : b.liveBills()) {
            long t = time(bill, "logTime");
            if (!str(bill, "hospId").equals(r.b("hospId")) || !"OPD".equals(str(bill, "module")) || t < from || t >= to) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("docName", docName(r.b("hospId"), str(bill, "billingBeneficiary")));
            row.addProperty("patId", str(bill, "patId"));
            row.addProperty("patName", str(bill, "patName"));
            String slotId = arr(bill, "items").size() == 0 ? "" : str(arr(bill, "items").get(0).getAsJsonObject(), "mapping_id");
            row.addProperty("consFeesApp", consFeesApp(slotId));
            row.addProperty("regFees", fees(bill, slotId, false));
            row.addProperty("consFees", fees(bill, slotId, true));
            data.add(row);
        }
        return ok(data);
    }

    private float consFeesApp(String slotId) {
        for (JsonObject a : b.table("appointments")) {
            for (JsonElement e : arr(a, "slots")) {
                JsonObject s = e.getAsJsonObject();
                if (str(s, "id").equals(slotId) && s.has("consFeesApp")) {
                    return s.get("consFeesApp").getAsFloat();
                }
            }
        }
        return 0;
    }

    private String docName(String hospId, String docId) {
        for (JsonElement e : arr(hospital(hospId), "staff")) {
            if (str(e.getAsJsonObject(), "staffId").equals(docId)) {
                return str(e.getAsJsonObject(), "staffName");
            }
        }
        return docId;
    }

    /** A doctor's slots per month (month 0-based, as the app's dates): consulted, reviewed, booked, available. */
    private JsonObject consultCountStats(Backend.Req r) {
        hospital(r.b("hospId"));
        long from = day(r.b("fromDate"));
        Date to = Backend.parse(r.b("toDate"));
        if (to == null) {
            throw new Backend.HttpError(400, "toDate is not a date");
        }
        Map<String, JsonObject> months = new LinkedHashMap<>();
        for (JsonObject a : b.table("appointments")) {
            long d = time(a, "appoDate");
            if (!str(a, "hospId").equals(r.b("hospId")) || !str(a, "docId").equals(r.b("docId"))
                    || d < from || d > to.getTime()) {
                continue;
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(d);
            String key = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH);
            JsonObject row = months.get(key);
            if (row == null) {
                row = new JsonObject();
                JsonObject when = new JsonObject();
                when.addProperty("month", c.get(Calendar.MONTH));
                when.addProperty("year", c.get(Calendar.YEAR));
                row.add("data", when);
                for (String k : new String[]{"consulted", "reviewed", "booked", "available"}) {
                    row.addProperty(k, 0);
                }
                months.put(key, row);
            }
            for (JsonElement e : arr(a, "slots")) {
                JsonObject s = e.getAsJsonObject();
                String status = str(s, "status");
                String k = "consulted".equals(status) ? ("review".equals(str(s, "consultType")) ? "reviewed" : "consulted")
                        : "booked".equals(status) || "arrived".equals(status) ? "booked"
                        : "available".equals(status) ? "available" : null;
                if (k != null) {
                    row.addProperty(k, row.get(k).getAsInt() + 1);
                }
            }
        }
        JsonArray data = new JsonArray();
        for (JsonObject row : months.values()) {
            data.add(row);
        }
        return ok(data);
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject hospital(String hospId) {
        JsonObject h = b.hospitals.get(hospId);
        if (h == null) {
            throw new Backend.HttpError(404, "No hospital with id " + hospId);
        }
        return h;
    }

    /** Local midnight of a yyyy-MM-dd day. */
    private static long day(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s).getTime();
        } catch (ParseException | NullPointerException e) {
            throw new Backend.HttpError(400, "Not a day: " + s);
        }
    }

    private static boolean sameDay(long t, Date day) {
        if (day == null) {
            return false;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return f.format(new Date(t)).equals(f.format(day));
    }
}

/*
 * Part of the replacement backend (see Backend.java): the endpoints of OPD: doctors, patients, registration, booking, profile, credit, calendar, admin screen.
 * Records live in Backend's tables, so that other parts can read them.
 *
 * Table "appointments": one record a doctor's session on one day, as the app reads DoctorAppointment:
 * appoId, hospId, hospName, hospPlace, docId, docName, docSpeciality, appoType ("N"), consFees, day,
 * month (0-based), year, remarks, appoDate (midnight), timeFrom, timeTo, timeRangeId, deleted,
 * hasFullSlots, nonSlot, lastUpdated, and slots: [{id, slotNum, status ("available", "booked", ...),
 * scheduledTime, and once booked patId, patName, patPhone, patAddress, patGender, patDOB, hospPatId,
 * bookedOn, patientBooked, priorityBooking, markDelete, consFeesApp, bookFeesApp}].
 * Table "printOptions": PrintOptions as the app posts them (docId, optionFor, paperSize, header..., footer).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static backend.Backend.arr;
import static backend.Backend.dayStart;
import static backend.Backend.array;
import static backend.Backend.format;
import static backend.Backend.message;
import static backend.Backend.ok;
import static backend.Backend.parse;
import static backend.Backend.str;
import static backend.Backend.touch;

class Opd {

    /** The fewest points a hospital may move to a patient. */
    static final int MIN_TRANSFER = 5;

    private final Backend b;

    Opd(Backend b) {
        this.b = b;
        b.on("POST", "patientRegister/", this::register);
        b.on("POST", "patientSave/", this::save);
        b.on("GET", "patientExists/", this::exists);
        b.on("POST", "patientAddFavDoctor/", this::addFavDoctor);
        b.on("GET", "doctorAppointment/", this::doctorAppointments);
        b.on("POST", "patientRegisterSlot/", this::bookSlot);
        b.on("POST", "patientRegisterSlotQuick/", this::bookQuickSlot);
        b.on("POST", "doctorMakeSlots/", this::makeSlots);
        b.on("POST", "doctorDeleteBookingAll/", this::deleteDay);
        b.on("GET", "hospitalCredit/", this::credit);
        b.on("POST", "hospitalTransferCredit/", this::transferCredit);
        b.on("GET", "printOptionGet/", this::printOptionGet);
        b.on("POST", "printOptionSet/", this::printOptionSet);
        b.on("POST", "nurseRemoveDoctor/", this::removeDoctor);
    }

    // ---------------------------------------------------------------- patients

    /** registerUser counts every reply as success: refusals are HTTP errors. */
    private JsonObject register(Backend.Req r) {
        if (r.b("name").trim().isEmpty() || r.b("gender").isEmpty()) {
            throw new Backend.HttpError(400, "Name and gender are required");
        }
        JsonObject p = r.body.deepCopy();
        p.remove("doctor");
        p.remove("hospital");
        p.remove("lastSyncTime");
        p.remove("id");
        p.addProperty("hasLogin", false);
        JsonArray hs = new JsonArray();
        if (r.body.has("hospital")) {
            hs.add(patHospital(r.body.getAsJsonObject("hospital")));
        }
        p.add("hospitals", hs);
        if (r.body.has("doctor")) {
            JsonArray docs = new JsonArray();
            docs.add(r.body.get("doctor"));
            p.add("doctors", docs);
        }
        Date since = parse(r.b("lastSyncTime"));
        long dirty = 0;
        for (JsonObject o : b.patients.values()) {
            if (hs.size() > 0 && hasHospital(o, str(hs.get(0).getAsJsonObject(), "hospId")) != null
                    && (since == null || Backend.time(o, "lastUpdated") > since.getTime())) {
                dirty++;
            }
        }
        JsonObject data = new JsonObject();
        data.add("current", b.addPatient(p));
        data.addProperty("dirtyCount", dirty);
        data.addProperty("syncTime", format(new Date()));
        return ok(data);
    }

    /** saveUser reads the body's status. */
    private JsonObject save(Backend.Req r) {
        JsonObject p = b.patients.get(r.b("id"));
        if (p == null) {
            return message(404, "No patient with id " + r.b("id"));
        }
        if (r.b("name").trim().isEmpty()) {
            return message(400, "Name is required");
        }
        for (String k : new String[]{"name", "phone", "accountId", "gender", "dob", "address", "place", "pincode",
                "state", "location"}) {
            if (r.body.has(k)) {
                p.add(k, r.body.get(k));
            }
        }
        if (r.body.has("hospital")) {
            JsonObject h = r.body.getAsJsonObject("hospital");
            JsonObject ph = hasHospital(p, str(h, "hospId"));
            if (ph == null) {
                p.getAsJsonArray("hospitals").add(patHospital(h));
            } else if (!str(h, "hospPatId").isEmpty()) {
                ph.addProperty("hospPatId", str(h, "hospPatId"));
            }
        }
        return ok(b.addPatient(p));
    }

    /** searchPatientServer reads the whole reply as a patient list: the patient whose id and phone both match. */
    private JsonObject exists(Backend.Req r) {
        JsonObject p = b.patients.get(r.q("id"));
        JsonArray data = new JsonArray();
        if (p != null && str(p, "phone").equals(r.q("phone"))) {
            data.add(p.deepCopy());
        }
        return ok(data);
    }

    /** The patient joins the hospital and keeps the doctor among its doctors; refusals are HTTP errors. */
    private JsonObject addFavDoctor(Backend.Req r) {
        JsonObject p = b.patients.get(r.b("patId"));
        if (p == null) {
            throw new Backend.HttpError(404, "No patient with id " + r.b("patId"));
        }
        if (!r.b("hospId").isEmpty() && hasHospital(p, r.b("hospId")) == null) {
            JsonObject h = new JsonObject();
            h.addProperty("hospId", r.b("hospId"));
            h.addProperty("hospPatId", r.b("hospPatId"));
            p.getAsJsonArray("hospitals").add(patHospital(h));
        }
        JsonArray docs = p.has("doctors") ? p.getAsJsonArray("doctors") : new JsonArray();
        boolean known = false;
        for (JsonElement d : docs) {
            known |= str(d.getAsJsonObject(), "docId").equals(r.b("docId"));
        }
        if (!known) {
            JsonObject d = new JsonObject();
            for (String k : new String[]{"docId", "docName", "docSpeciality", "docFees", "docRating"}) {
                d.addProperty(k, r.b(k));
            }
            docs.add(d);
        }
        p.add("doctors", docs);
        JsonArray data = new JsonArray();
        data.add(b.addPatient(p));
        return ok(data);
    }

    private JsonObject hasHospital(JsonObject patient, String hospId) {
        for (JsonElement e : arr(patient, "hospitals")) {
            if (str(e.getAsJsonObject(), "hospId").equals(hospId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A patient's entry for a hospital; a blank hospital patient id gets the next free MRnnnn. */
    private JsonObject patHospital(JsonObject from) {
        String hospId = str(from, "hospId");
        JsonObject h = b.hospitals.get(hospId);
        if (h == null) {
            throw new Backend.HttpError(404, "No hospital with id " + hospId);
        }
        String mr = str(from, "hospPatId");
        if (mr.trim().isEmpty()) {
            int max = 0;
            for (JsonObject p : b.patients.values()) {
                JsonObject ph = hasHospital(p, hospId);
                if (ph != null && str(ph, "hospPatId").matches("MR\\d+")) {
                    max = Math.max(max, Integer.parseInt(str(ph, "hospPatId").substring(2)));
                }
            }
            mr = String.format("MR%04d", max + 1);
        }
        JsonObject ph = new JsonObject();
        ph.addProperty("hospId", hospId);
        ph.addProperty("hospPatId", mr);
        ph.addProperty("name", str(h, "name"));
        ph.addProperty("place", str(h, "place"));
        ph.addProperty("bookedCount", "0");
        ph.addProperty("consultedCount", "0");
        return ph;
    }

    // ---------------------------------------------------------------- appointments

    /** A doctor's appointments (deleted ones too, for sync) whose day lies within fromDate..toDate. */
    private JsonObject doctorAppointments(Backend.Req r) {
        Date from = day(r.q("fromDate"));
        Date to = day(r.q("toDate"));
        Date since = parse(r.q("lastSyncTime"));
        if (from == null || to == null) {
            return message(400, "fromDate and toDate are required");
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : b.table("appointments")) {
            long d = Backend.time(a, "appoDate");
            if (str(a, "docId").equals(r.q("id")) && d >= from.getTime() && d <= to.getTime()
                    && (since == null || Backend.time(a, "lastUpdated") >= since.getTime())) {
                JsonObject copy = a.deepCopy();
                if (!"1".equals(r.q("includeSlots"))) {
                    copy.remove("slots");
                }
                out.add(copy);
            }
        }
        out.sort((x, y) -> Long.compare(Backend.time(x, "timeFrom"), Backend.time(y, "timeFrom")));
        JsonObject o = ok(array(out));
        o.addProperty("syncTime", format(new Date()));
        return o;
    }

    /** Books the given free slot of the doctor's appointment; bookSlot reads the body's status. */
    private JsonObject bookSlot(Backend.Req r) {
        for (JsonObject a : live(r.b("docId"), r.b("hospId"))) {
            for (JsonElement e : arr(a, "slots")) {
                JsonObject s = e.getAsJsonObject();
                if (str(s, "id").equals(r.b("slotId"))) {
                    if (!"available".equals(str(s, "status"))) {
                        return message(409, "Slot " + str(s, "slotNum") + " is already taken");
                    }
                    if (bookedIn(a, r.b("patId"))) {
                        return message(409, r.b("patName") + " is booked already in this session");
                    }
                    return booked(a, s, r);
                }
            }
        }
        return message(404, "No slot " + r.b("slotId") + " of doctor " + r.b("docId"));
    }

    /** Books the first free slot at or after dayTime on the day; bookQuickSlot reads the body's status. */
    private JsonObject bookQuickSlot(Backend.Req r) {
        Date day = parse(r.b("day"));
        long after = Backend.time(r.body, "dayTime");
        if (day == null) {
            return message(400, "day is required");
        }
        JsonObject bestA = null;
        JsonObject best = null;
        for (JsonObject a : live(r.b("docId"), r.b("hospId"))) {
            if (Backend.time(a, "appoDate") != dayStart(day).getTime()) {
                continue;
            }
            if (bookedIn(a, r.b("patId"))) {
                return message(409, r.b("patName") + " is booked already on that day");
            }
            for (JsonElement e : arr(a, "slots")) {
                JsonObject s = e.getAsJsonObject();
                long t = Backend.time(s, "scheduledTime");
                if ("available".equals(str(s, "status")) && t >= after
                        && (best == null || t < Backend.time(best, "scheduledTime"))) {
                    bestA = a;
                    best = s;
                }
            }
        }
        if (best == null) {
            return message(404, "No free slot of doctor " + r.b("docId") + " on that day");
        }
        JsonObject o = booked(bestA, best, r);
        if (o.get("status").getAsInt() == 200) {
            o.add("slot", best.deepCopy());
        }
        return o;
    }

    private JsonObject booked(JsonObject appo, JsonObject slot, Backend.Req r) {
        JsonObject p = b.patients.get(r.b("patId"));
        if (p == null) {
            return message(404, "No patient with id " + r.b("patId"));
        }
        for (String k : new String[]{"patId", "patName", "patPhone", "patAddress", "patGender", "patDOB", "patNotes"}) {
            if (r.body.has(k)) {
                slot.add(k, r.body.get(k));
            }
        }
        JsonObject ph = hasHospital(p, str(appo, "hospId"));
        slot.addProperty("hospPatId", r.b("hospPatId").isEmpty() && ph != null ? str(ph, "hospPatId") : r.b("hospPatId"));
        slot.addProperty("status", "booked");
        slot.addProperty("bookedOn", format(new Date()));
        slot.addProperty("patientBooked", false);
        touch(appo);
        if (ph != null) {
            ph.addProperty("bookedCount", String.valueOf(Integer.parseInt("0" + str(ph, "bookedCount")) + 1));
            b.addPatient(p);
        }
        JsonObject o = ok();
        o.addProperty("credit", (int) points(b.hospitals.get(str(appo, "hospId"))));
        return o;
    }

    private boolean bookedIn(JsonObject appo, String patId) {
        for (JsonElement e : arr(appo, "slots")) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "patId").equals(patId) && !"available".equals(str(s, "status"))
                    && !"cancelled".equals(str(s, "status"))) {
                return true;
            }
        }
        return false;
    }

    /** The doctor's appointments at the hospital that are not deleted. */
    private List<JsonObject> live(String docId, String hospId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : b.table("appointments")) {
            if (str(a, "docId").equals(docId) && str(a, "hospId").equals(hospId)
                    && !(a.has("deleted") && a.get("deleted").getAsBoolean())) {
                out.add(a);
            }
        }
        return out;
    }

    /**
     * The calendar's request: a session from timeFrom to timeTo (time of day) on each day from fromDate
     * to toDate, cut into slots of slotDuration minutes. createAppointments reads the body's status.
     */
    private JsonObject makeSlots(Backend.Req r) {
        JsonObject h = b.hospitals.get(r.b("hospId"));
        JsonObject doc = null;
        for (JsonElement e : h == null ? new JsonArray() : arr(h, "staff")) {
            if (str(e.getAsJsonObject(), "staffId").equals(r.b("docId"))) {
                doc = e.getAsJsonObject();
            }
        }
        Date fromDay = parse(r.b("fromDate"));
        Date toDay = parse(r.b("toDate"));
        Date timeFrom = parse(r.b("timeFrom"));
        Date timeTo = parse(r.b("timeTo"));
        int minutes = r.body.has("slotDuration") ? r.body.get("slotDuration").getAsInt() : 0;
        if (doc == null) {
            return message(404, "No doctor " + r.b("docId") + " in hospital " + r.b("hospId"));
        }
        if (fromDay == null || toDay == null || timeFrom == null || timeTo == null || minutes <= 0
                || !timeFrom.before(timeTo) || toDay.before(fromDay)) {
            return message(400, "Days, a time range and a slot duration are required");
        }
        List<JsonObject> made = new ArrayList<>();
        for (Date d = dayStart(fromDay); !d.after(dayStart(toDay)); d = addDays(d, 1)) {
            Date start = at(d, timeFrom);
            Date end = at(d, timeTo);
            for (JsonObject a : live(r.b("docId"), r.b("hospId"))) {
                if (Backend.time(a, "timeFrom") < end.getTime() && Backend.time(a, "timeTo") > start.getTime()) {
                    b.table("appointments").removeAll(made);
                    return message(409, "The doctor has a session at that time on " + format(d).substring(0, 10));
                }
            }
            // Stored as it is made, so that the next day's session is numbered past it.
            made.add(appointment(h, doc, d, start, end, minutes));
            b.table("appointments").add(made.get(made.size() - 1));
        }
        JsonObject o = ok();
        o.addProperty("count", made.size());
        return o;
    }

    private JsonObject appointment(JsonObject h, JsonObject doc, Date day, Date start, Date end, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int n = b.table("appointments").size() + 1;
        String appoId = String.format("APPO%05d", n);
        while (!Backend.select(b.table("appointments"), "appoId", appoId).isEmpty()) {
            appoId = String.format("APPO%05d", ++n);
        }
        JsonObject a = new JsonObject();
        a.addProperty("appoId", appoId);
        a.addProperty("hospId", str(h, "hospId"));
        a.addProperty("hospName", str(h, "name"));
        a.addProperty("hospPlace", str(h, "place"));
        a.addProperty("docId", str(doc, "staffId"));
        a.addProperty("docName", str(doc, "staffName"));
        a.addProperty("docSpeciality", str(doc, "speciality"));
        a.addProperty("appoType", "N");
        a.addProperty("consFees", 0);
        a.addProperty("day", c.get(Calendar.DAY_OF_MONTH));
        a.addProperty("month", c.get(Calendar.MONTH));
        a.addProperty("year", c.get(Calendar.YEAR));
        a.addProperty("remarks", "");
        a.addProperty("appoDate", format(day));
        a.addProperty("timeFrom", format(start));
        a.addProperty("timeTo", format(end));
        a.addProperty("timeRangeId", new SimpleDateFormat("HHmm", Locale.US).format(start) + "-"
                + new SimpleDateFormat("HHmm", Locale.US).format(end));
        a.addProperty("deleted", false);
        a.addProperty("hasFullSlots", true);
        a.addProperty("nonSlot", false);
        touch(a);
        JsonArray slots = new JsonArray();
        int num = 1;
        for (long t = start.getTime(); t + minutes * 60_000L <= end.getTime(); t += minutes * 60_000L) {
            JsonObject s = new JsonObject();
            s.addProperty("id", appoId + "-" + num);
            s.addProperty("slotNum", num++);
            s.addProperty("status", "available");
            s.addProperty("scheduledTime", format(new Date(t)));
            slots.add(s);
        }
        a.add("slots", slots);
        return a;
    }

    /** Deletes every session of the doctor at the hospital on bookingDate; deleteAppointments reads the status. */
    private JsonObject deleteDay(Backend.Req r) {
        Date day = parse(r.b("bookingDate"));
        if (day == null) {
            return message(400, "bookingDate is required");
        }
        int n = 0;
        for (JsonObject a : live(r.b("docId"), r.b("hospId"))) {
            if (Backend.time(a, "appoDate") == dayStart(day).getTime()) {
                a.addProperty("deleted", true);
                touch(a);
                n++;
            }
        }
        if (n == 0) {
            return message(404, "No session of doctor " + r.b("docId") + " on that day");
        }
        JsonObject o = ok();
        o.addProperty("count", n);
        return o;
    }

    /** A date of the app's pattern or a plain yyyy-MM-dd, as midnight of its day; null when neither. */
    private static Date day(String s) {
        Date d = parse(s);
        if (d == null) {
            try {
                d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
            } catch (ParseException e) {
                return null;
            }
        }
        return dayStart(d);
    }

    private static Date addDays(Date d, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, n);
        return c.getTime();
    }

    /** The given day at the time of day of time. */
    private static Date at(Date day, Date time) {
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        return c.getTime();
    }

    // ---------------------------------------------------------------- credit

    /** The hospital's points and those of the self-registered patient with the phone (-1 when none). */
    private JsonObject credit(Backend.Req r) {
        return ok(credits(r.q("hospId"), r.q("patPhone")));
    }

    private JsonObject credits(String hospId, String phone) {
        JsonObject h = b.hospitals.get(hospId);
        JsonObject p = loggedIn(phone);
        JsonObject c = new JsonObject();
        c.addProperty("hospCredit", h == null ? -1 : points(h));
        c.addProperty("patCredit", p == null ? -1 : points(p));
        return c;
    }

    /** A hospital's or patient's credit points, 0 when it has none yet. */
    private static double points(JsonObject o) {
        return o.has("credit") ? o.get("credit").getAsDouble() : 0;
    }

    private JsonObject loggedIn(String phone) {
        for (JsonObject p : b.patients.values()) {
            if (str(p, "phone").equals(phone) && p.has("hasLogin") && p.get("hasLogin").getAsBoolean()) {
                return p;
            }
        }
        return null;
    }

    /** Moves points from the hospital to the patient; transferCredit reads the body's status. */
    private JsonObject transferCredit(Backend.Req r) {
        JsonObject h = b.hospitals.get(r.b("hospId"));
        JsonObject p = loggedIn(r.b("patPhone"));
        if (h == null || p == null) {
            return message(404, "No hospital " + r.b("hospId") + " or self-registered patient " + r.b("patPhone"));
        }
        double amount = r.body.has("amount") ? r.body.get("amount").getAsDouble() : 0;
        if (amount < MIN_TRANSFER || amount > points(h)) {
            return message(400, "Points must be at least " + MIN_TRANSFER + " and at most the hospital's credit");
        }
        h.addProperty("credit", (int) (points(h) - amount));
        touch(h);
        p.addProperty("credit", points(p) + amount);
        JsonObject log = new JsonObject();
        log.addProperty("nurId", r.b("nurId"));
        log.addProperty("hospId", r.b("hospId"));
        log.addProperty("patId", str(p, "id"));
        log.addProperty("amount", amount);
        log.addProperty("remarks", r.b("remarks"));
        log.addProperty("logTime", format(new Date()));
        b.table("creditTransfers").add(log);
        b.addPatient(p);
        return ok(credits(r.b("hospId"), r.b("patPhone")));
    }

    // ---------------------------------------------------------------- print options

    private JsonObject printOptionGet(Backend.Req r) {
        for (JsonObject o : b.table("printOptions")) {
            if (str(o, "docId").equals(r.q("docId")) && str(o, "optionFor").equals(r.q("optionFor"))) {
                return ok(o.deepCopy());
            }
        }
        return message(404, "No " + r.q("optionFor") + " print options for " + r.q("docId"));
    }

    /** setPrintOption reads nothing of the reply; a bad request still gets its HTTP error. */
    private JsonObject printOptionSet(Backend.Req r) {
        if (r.b("docId").isEmpty() || r.b("optionFor").isEmpty()) {
            throw new Backend.HttpError(400, "docId and optionFor are required");
        }
        List<JsonObject> t = b.table("printOptions");
        t.removeIf(o -> str(o, "docId").equals(r.b("docId")) && str(o, "optionFor").equals(r.b("optionFor")));
        t.add(r.body.deepCopy());
        return ok();
    }

    // ---------------------------------------------------------------- doctor access

    /** removeDocAccess reads the whole reply as the nurse: refusals are HTTP errors. */
    private JsonObject removeDoctor(Backend.Req r) {
        JsonObject n = b.nurses.get(r.b("nurId"));
        if (n == null) {
            throw new Backend.HttpError(404, "No nurse with id " + r.b("nurId"));
        }
        JsonArray docs = new JsonArray();
        for (JsonElement d : arr(n, "docs")) {
            if (!str(d.getAsJsonObject(), "docId").equals(r.b("docId"))) {
                docs.add(d);
            }
        }
        if (docs.size() == arr(n, "docs").size()) {
            throw new Backend.HttpError(404, "Nurse " + r.b("nurId") + " has no access to doctor " + r.b("docId"));
        }
        n.add("docs", docs);
        touch(n);
        return b.nurseView(n);
    }
}

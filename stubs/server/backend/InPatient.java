/*
 * Part of the replacement backend (see Backend.java): the endpoints of in-patients: admissions, rooms, services, staff, insurance, wards, case sheets, drugs, vitals, PHR, discharge.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static backend.Backend.arr;
import static backend.Backend.array;
import static backend.Backend.format;
import static backend.Backend.message;
import static backend.Backend.ok;
import static backend.Backend.parse;
import static backend.Backend.select;
import static backend.Backend.str;
import static backend.Backend.touch;

/**
 * Tables: reservations (admissions as the app reads them: id, hospId, patId, admissionDate,
 * currentRoomNumber, primaryDoctor, roomInfo, serviceList, attendingStaffs, insurance_requests,
 * lastUpdated), rooms (ward templates: _id, hospId, roomName, roomType, roomRent), hrms (staff:
 * hospId, empId, name, phone, category, designation), ipServiceTypes (hospId, serviceType, cost).
 */
class InPatient {

    private final Backend b;
    private int lastId;

    InPatient(Backend b) {
        this.b = b;
        b.on("GET", "IPgetHopsAllReservations/", this::reservations);
        b.on("GET", "IPgetInPatientRecord/", r -> ok(record(r.q("_id")).deepCopy()));
        b.on("GET", "IPcheckRoomAvailability/", this::roomAvailability);
        b.on("POST", "IPnewAdmission/", this::newAdmission);
        b.on("POST", "IPallocateRoom/", this::allocateRoom);
        b.on("POST", "IPdeAllocateRoom/", this::deAllocateRoom);
        b.on("POST", "IPupdateRoomEndDate/", this::roomEndDate);
        b.on("POST", "IPChangeIPParams/", this::changeParam);
        b.on("GET", "IPHospRoomTemplate/", r -> roomTemplates(hospId(r.q("hospId"))));
        b.on("POST", "ipAddRoomTemplateData/", this::addRoomTemplate);
        b.on("POST", "ipModifyRoomTemplateData/", this::modifyRoomTemplate);
        b.on("POST", "ipDeleteRoomTemplateData/", this::deleteRoomTemplate);
        b.on("POST", "ipStaffAddData/", r -> addToList(r, "attendingStaffs", "staffID"));
        b.on("POST", "ipStaffRemoveData/", r -> removeFromList(r, "attendingStaffs"));
        b.on("GET", "hrmsGetStaffs/", r -> ok(array(select(b.table("hrms"), "hospId", hospId(r.q("hospId"))))));
        b.on("POST", "hrmsAddModifyStaff/", this::addHrms);
        b.on("GET", "ipServiceRefGetData/", r -> serviceTypes(hospId(r.q("hospId"))));
        b.on("POST", "ipServiceRefAddData/", this::addServiceType);
        b.on("POST", "ipServiceRefRemoveData/", this::removeServiceType);
        b.on("POST", "ipServiceAddData/", r -> addToList(r, "serviceList", "serviceType"));
        b.on("POST", "ipServiceRemoveData/", r -> removeFromList(r, "serviceList"));
        b.on("POST", "ipInsuranceTaskAddData/", r -> addToList(r, "insurance_requests", "remarks"));
        b.on("POST", "ipInsuranceTaskRemoveData/", r -> removeFromList(r, "insurance_requests"));
        b.on("POST", "ipInsuranceTaskUpdateData/", this::updateInsurance);
        b.on("POST", "ipAddPhr/", r -> addToPhr(r, "phrs", "phr"));
        b.on("POST", "IPaddVitals/", r -> addToPhr(r, "vitals", "vital"));
        b.on("GET", "ipPHRData/", this::phrData);
        b.on("GET", "IPHospDrugTemplate/", this::drugTemplates);
        b.on("POST", "ipAddNewDrugsToTemplate/", this::addDrugTemplate);
        b.on("POST", "ipdrugRemoveData/", r -> removeTemplate(r, "drugTemplates", "_id", ok()));
        b.on("GET", "ipGetCSTemplats/", r -> ok(array(select(b.table("caseSheetTemplates"), "hospId", hospId(r.q("hospId"))))));
        b.on("POST", "ipCSAddData/", this::addCaseSheet);
        b.on("POST", "ipCSDeleteData/", r -> removeTemplate(r, "caseSheetTemplates", "_id", ok()));
        b.on("GET", "ipphrDrugFrequency/", r -> schedules("drugFrequencies", "freq", hospId(r.q("hospId"))));
        b.on("POST", "ipdrugFrequencyAddData/", r -> addSchedule(r, "drugFrequencies", "freq"));
        b.on("POST", "ipdrugFrequencyRemoveData/", r -> removeTemplate(r, "drugFrequencies", "id", null));
        b.on("GET", "ipphrDrugDuration/", r -> schedules("drugDurations", "dur", hospId(r.q("hospId"))));
        b.on("POST", "ipdrugDurationAddData/", r -> addSchedule(r, "drugDurations", "dur"));
        b.on("POST", "ipdrugDurationRemoveData/", r -> removeTemplate(r, "drugDurations", "id", null));
        b.on("GET", "doctorVitalTemplate/", r -> ok(array(select(b.table("vitalTemplates"), "id", r.q("docId")))));
        b.on("POST", "addVitalTemplate/", this::addVitalTemplate);
        b.on("POST", "removeVitalTemplate/", this::removeVitalTemplate);
    }

    // ---------------------------------------------------------------- helpers

    private String newId(String prefix) {
        return String.format("%s%05d", prefix, ++lastId);
    }

    private String hospId(String hospId) {
        if (!b.hospitals.containsKey(hospId)) {
            throw new Backend.HttpError(404, "No hospital with id " + hospId);
        }
        return hospId;
    }

    /** The stored admission (not a copy). */
    private JsonObject record(String id) {
        for (JsonObject o : b.table("reservations")) {
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        throw new Backend.HttpError(404, "No in-patient record " + id);
    }

    /**
     * A date as the app sends it in a body (plain Gson: "Jan 5, 2018, 11:59:59 PM") or as it
     * reads it (the app's pattern); null when neither.
     */
    static Date date(JsonObject o, String key) {
        String s = str(o, key);
        Date d = parse(s);
        if (d == null && !s.isEmpty()) {
            try {
                d = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).parse(s);
            } catch (java.text.ParseException e) {
                return null;
            }
        }
        return d;
    }

    /** Rewrites the given date fields in the app's reply pattern. */
    static JsonObject appDates(JsonObject o, String... keys) {
        for (String k : keys) {
            Date d = date(o, k);
            if (d != null) {
                o.addProperty(k, format(d));
            }
        }
        return o;
    }

    /** The first element of a list in the body, or a 400. */
    private static JsonObject first(JsonObject body, String key) {
        JsonArray a = arr(body, key);
        if (a.size() == 0) {
            throw new Backend.HttpError(400, key + " is empty");
        }
        return a.get(0).getAsJsonObject();
    }

    // ---------------------------------------------------------------- admissions

    /** Reservations of the hospital changed at or after lastSyncTime (all when absent). */
    private JsonObject reservations(Backend.Req r) {
        String hospId = hospId(r.q("hospId"));
        String syncTime = format(new Date());
        Date since = parse(r.q("lastSyncTime"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : select(b.table("reservations"), "hospId", hospId)) {
            if (since == null || Backend.time(o, "lastUpdated") >= since.getTime()) {
                out.add(o);
            }
        }
        JsonObject o = ok(array(out));
        o.addProperty("syncTime", syncTime);
        return o;
    }

    private boolean overlaps(JsonObject room, Date from, Date to) {
        Date s = date(room, "bookingStart");
        Date e = date(room, "bookingEnd");
        return s != null && e != null && !s.after(to) && !e.before(from);
    }

    /** Bookings of the hospital's rooms that overlap from..to, each with its record id. */
    private List<JsonObject> bookings(String hospId, Date from, Date to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rec : b.table("reservations")) {
            if (str(rec, "hospId").equals(hospId)) {
                for (JsonElement e : arr(rec, "roomInfo")) {
                    if (overlaps(e.getAsJsonObject(), from, to)) {
                        JsonObject booking = e.getAsJsonObject().deepCopy();
                        booking.addProperty("recordId", str(rec, "id"));
                        out.add(booking);
                    }
                }
            }
        }
        return out;
    }

    private JsonObject roomAvailability(Backend.Req r) {
        Date from = parse(r.q("fromDate"));
        Date to = parse(r.q("toDate"));
        if (from == null || to == null || to.before(from)) {
            return message(400, "fromDate and toDate must be a range");
        }
        return ok(array(bookings(hospId(r.q("hospId")), from, to)));
    }

    /**
     * Books a ward room for a record: the room must be one of the hospital's templates, its dates
     * a range, and free of every other booking then. Returns the stored booking.
     */
    private JsonObject book(JsonObject rec, JsonObject room) {
        JsonObject template = null;
        for (JsonObject t : b.table("rooms")) {
            if (str(t, "hospId").equals(str(rec, "hospId")) && str(t, "roomName").equals(str(room, "roomName"))) {
                template = t;
            }
        }
        if (template == null) {
            throw new Backend.HttpError(404, "No room " + str(room, "roomName"));
        }
        Date from = date(room, "bookingStart");
        Date to = date(room, "bookingEnd");
        if (from == null || to == null || to.before(from)) {
            throw new Backend.HttpError(400, "A booking needs a start and an end after it");
        }
        for (JsonObject other : bookings(str(rec, "hospId"), from, to)) {
            if (str(other, "roomName").equals(str(room, "roomName"))) {
                throw new Backend.HttpError(409, "Room " + str(room, "roomName") + " is reserved then");
            }
        }
        JsonObject booking = new JsonObject();
        booking.addProperty("_id", newId("RB"));
        booking.addProperty("roomName", str(template, "roomName"));
        booking.addProperty("roomType", str(template, "roomType"));
        booking.add("roomRent", template.get("roomRent"));
        booking.addProperty("bookingStart", format(from));
        booking.addProperty("bookingEnd", format(to));
        rec.getAsJsonArray("roomInfo").add(booking);
        if (str(rec, "currentRoomNumber").isEmpty()) {
            rec.addProperty("currentRoomNumber", str(template, "roomName"));
        }
        return booking;
    }

    /** A new admission of a patient of one of the nurse's hospitals, with the rooms it asks for. */
    private JsonObject newAdmission(Backend.Req r) {
        JsonObject patient = b.patients.get(r.b("patId"));
        if (patient == null) {
            return message(404, "No patient " + r.b("patId"));
        }
        String hospId = null;
        for (JsonElement h : arr(patient, "hospitals")) {
            for (JsonElement n : arr(r.user, "hospIds")) {
                if (str(h.getAsJsonObject(), "hospId").equals(n.getAsString())) {
                    hospId = n.getAsString();
                }
            }
        }
        if (hospId == null) {
            return message(404, "The patient is not registered in your hospital");
        }
        Date admission = date(r.body, "admissionDate");
        JsonObject rec = new JsonObject();
        rec.addProperty("id", newId("IP"));
        rec.addProperty("hospId", hospId);
        rec.addProperty("patId", r.b("patId"));
        rec.addProperty("admissionDate", format(admission == null ? new Date() : admission));
        rec.add("roomInfo", new JsonArray());
        rec.add("serviceList", new JsonArray());
        rec.add("attendingStaffs", new JsonArray());
        rec.add("insurance_requests", new JsonArray());
        try {
            for (JsonElement room : arr(r.body, "roomInfo")) {
                book(rec, room.getAsJsonObject());
            }
        } catch (Backend.HttpError e) {
            return message(e.http, e.getMessage());
        }
        touch(rec);
        b.table("reservations").add(rec);
        return ok(rec.deepCopy());
    }

    private JsonObject allocateRoom(Backend.Req r) {
        JsonObject rec = record(r.b("id"));
        book(rec, first(r.body, "roomInfo"));
        touch(rec);
        return ok(rec.deepCopy());
    }

    private JsonObject bookingOf(JsonObject rec, String id) {
        for (JsonElement e : arr(rec, "roomInfo")) {
            if (str(e.getAsJsonObject(), "_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Backend.HttpError(404, "No room booking " + id);
    }

    private JsonObject deAllocateRoom(Backend.Req r) {
        JsonObject rec = record(r.b("id"));
        JsonObject booking = bookingOf(rec, str(first(r.body, "roomInfo"), "_id"));
        rec.getAsJsonArray("roomInfo").remove(booking);
        if (str(booking, "roomName").equals(str(rec, "currentRoomNumber"))) {
            rec.remove("currentRoomNumber");
        }
        touch(rec);
        return ok(rec.deepCopy());
    }

    /** A booking's new end: not before its start, and its room free until then. */
    private JsonObject roomEndDate(Backend.Req r) {
        JsonObject rec = record(r.b("id"));
        JsonObject sent = first(r.body, "roomInfo");
        JsonObject booking = bookingOf(rec, str(sent, "_id"));
        Date start = date(booking, "bookingStart");
        Date end = date(sent, "bookingEnd");
        if (end == null || end.before(start)) {
            throw new Backend.HttpError(400, "The end date must not be before the start");
        }
        for (JsonObject other : bookings(str(rec, "hospId"), start, end)) {
            if (str(other, "roomName").equals(str(booking, "roomName")) && !str(other, "_id").equals(str(booking, "_id"))) {
                throw new Backend.HttpError(409, "Room " + str(booking, "roomName") + " is reserved then");
            }
        }
        booking.addProperty("bookingEnd", format(end));
        touch(rec);
        return ok(rec.deepCopy());
    }

    /** Type CurrentRoom: one of the record's rooms; PrimaryDoctor: one of its attending staff. */
    private JsonObject changeParam(Backend.Req r) {
        JsonObject rec = record(r.b("Id"));
        String param = r.b("Param");
        if ("CurrentRoom".equals(r.b("Type"))) {
            boolean booked = false;
            for (JsonElement e : arr(rec, "roomInfo")) {
                booked |= str(e.getAsJsonObject(), "roomName").equals(param);
            }
            if (!booked) {
                return message(404, "Room " + param + " is not booked for this record");
            }
            rec.addProperty("currentRoomNumber", param);
        } else if ("PrimaryDoctor".equals(r.b("Type"))) {
            JsonObject doctor = null;
            for (JsonElement e : arr(rec, "attendingStaffs")) {
                JsonObject s = e.getAsJsonObject();
                if (str(s, "staffID").equals(param)) {
                    doctor = new JsonObject();
                    doctor.addProperty("docId", param);
                    doctor.addProperty("name", str(s, "staffName"));
                    doctor.addProperty("speciality", str(s, "speciality"));
                }
            }
            if (doctor == null) {
                return message(404, "Staff " + param + " does not attend this record");
            }
            rec.add("primaryDoctor", doctor);
        } else {
            return message(400, "Unknown type " + r.b("Type"));
        }
        touch(rec);
        return ok(rec.deepCopy());
    }

    // ---------------------------------------------------------------- services, staff, insurance

    /** The reply of the list calls: the record's whole list and its id. */
    private JsonObject listReply(JsonObject rec, String list) {
        JsonObject o = ok(rec.getAsJsonArray(list).deepCopy());
        o.addProperty("record_id", str(rec, "id"));
        return o;
    }

    /** Adds the body's entries (each must have the required field) to one of a record's lists. */
    private JsonObject addToList(Backend.Req r, String list, String required) {
        JsonObject rec = record(r.b("id"));
        for (JsonElement e : arr(r.body, list)) {
            JsonObject entry = appDates(e.getAsJsonObject().deepCopy(), "sdate", "date");
            if (str(entry, required).trim().isEmpty()) {
                return message(400, required + " is required");
            }
            entry.addProperty("_id", newId("E"));
            rec.getAsJsonArray(list).add(entry);
        }
        touch(rec);
        return listReply(rec, list);
    }

    private JsonObject removeFromList(Backend.Req r, String list) {
        JsonObject rec = record(r.b("id"));
        String id = str(first(r.body, list), "_id");
        JsonArray entries = rec.getAsJsonArray(list);
        for (int i = 0; i < entries.size(); i++) {
            if (str(entries.get(i).getAsJsonObject(), "_id").equals(id)) {
                entries.remove(i);
                touch(rec);
                return listReply(rec, list);
            }
        }
        return message(404, "No entry " + id);
    }

    private JsonObject updateInsurance(Backend.Req r) {
        JsonObject rec = record(r.b("id"));
        JsonObject sent = first(r.body, "insurance_requests");
        for (JsonElement e : arr(rec, "insurance_requests")) {
            JsonObject task = e.getAsJsonObject();
            if (str(task, "_id").equals(str(sent, "_id"))) {
                task.addProperty("aprovalStatus", str(sent, "aprovalStatus"));
                task.add("approvedAmount", sent.get("approvedAmount"));
                task.addProperty("remarks", str(sent, "remarks"));
                touch(rec);
                return listReply(rec, "insurance_requests");
            }
        }
        return message(404, "No insurance request " + str(sent, "_id"));
    }

    private JsonObject addHrms(Backend.Req r) {
        hospId(r.b("hospId"));
        if (r.b("name").trim().isEmpty() || r.b("category").trim().isEmpty()) {
            return message(400, "name and category are required");
        }
        JsonObject staff = r.body.deepCopy();
        staff.addProperty("empId", newId("EMP"));
        b.table("hrms").add(staff);
        return ok(staff.deepCopy());
    }

    private JsonObject serviceTypes(String hospId) {
        JsonObject data = new JsonObject();
        data.add("services", array(select(b.table("ipServiceTypes"), "hospId", hospId)));
        return ok(data);
    }

    /** Adds a service type, or sets the cost of the one of that name. */
    private JsonObject addServiceType(Backend.Req r) {
        String hospId = hospId(r.b("hospId"));
        if (r.b("serviceType").trim().isEmpty()) {
            return message(400, "serviceType is required");
        }
        b.table("ipServiceTypes").removeIf(t -> str(t, "hospId").equals(hospId) && str(t, "serviceType").equals(r.b("serviceType")));
        JsonObject t = new JsonObject();
        t.addProperty("hospId", hospId);
        t.addProperty("serviceType", r.b("serviceType"));
        t.add("cost", r.body.get("cost"));
        b.table("ipServiceTypes").add(t);
        return serviceTypes(hospId);
    }

    private JsonObject removeServiceType(Backend.Req r) {
        String hospId = hospId(r.b("hospId"));
        b.table("ipServiceTypes").removeIf(t -> str(t, "hospId").equals(hospId) && str(t, "serviceType").equals(r.b("serviceType")));
        return serviceTypes(hospId);
    }

    // ---------------------------------------------------------------- ward templates

    /** The templates in the shape the app reads them: an admission whose roomInfo is the list. */
    private JsonObject roomTemplates(String hospId) {
        JsonObject data = new JsonObject();
        data.add("roomInfo", array(select(b.table("rooms"), "hospId", hospId)));
        return ok(data);
    }

    private JsonObject roomTemplate(String hospId, String field, String value) {
        for (JsonObject t : b.table("rooms")) {
            if (str(t, "hospId").equals(hospId) && str(t, field).equals(value)) {
                return t;
            }
        }
        return null;
    }

    private JsonObject addRoomTemplate(Backend.Req r) {
        String hospId = hospId(r.b("hospId"));
        if (r.b("roomName").trim().isEmpty() || r.b("roomType").trim().isEmpty()) {
            return message(400, "roomName and roomType are required");
        }
        if (roomTemplate(hospId, "roomName", r.b("roomName")) != null) {
            return message(409, "Room " + r.b("roomName") + " exists");
        }
        JsonObject t = new JsonObject();
        t.addProperty("_id", newId("ROOM"));
        t.addProperty("hospId", hospId);
        t.addProperty("roomName", r.b("roomName"));
        t.addProperty("roomType", r.b("roomType"));
        t.add("roomRent", r.body.get("roomRent"));
        b.table("rooms").add(t);
        return roomTemplates(hospId);
    }

    private JsonObject modifyRoomTemplate(Backend.Req r) {
        String hospId = hospId(r.b("hospId"));
        JsonObject t = roomTemplate(hospId, "_id", r.b("_id"));
        if (t == null) {
            return message(404, "No room template " + r.b("_id"));
        }
        JsonObject same = roomTemplate(hospId, "roomName", r.b("roomName"));
        if (same != null && same != t) {
            return message(409, "Room " + r.b("roomName") + " exists");
        }
        t.addProperty("roomName", r.b("roomName"));
        t.addProperty("roomType", r.b("roomType"));
        t.add("roomRent", r.body.get("roomRent"));
        return roomTemplates(hospId);
    }

    private JsonObject deleteRoomTemplate(Backend.Req r) {
        String hospId = hospId(r.b("hospId"));
        JsonObject t = roomTemplate(hospId, "_id", r.b("_id"));
        if (t == null) {
            return message(404, "No room template " + r.b("_id"));
        }
        b.table("rooms").remove(t);
        return roomTemplates(hospId);
    }

    // ---------------------------------------------------------------- PHR

    /** The PHR of an admission (phrs and vitals), made on first use. */
    private JsonObject phr(String recordId) {
        JsonObject rec = record(recordId);
        for (JsonObject o : b.table("phr")) {
            if (str(o, "recordId").equals(recordId)) {
                return o;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("recordId", recordId);
        o.addProperty("hospId", str(rec, "hospId"));
        o.add("phrs", new JsonArray());
        o.add("vitals", new JsonArray());
        b.table("phr").add(o);
        return o;
    }

    /** A PHR entry (observations or drugs) or a set of vitals (at least one value), taken now when no time is given. */
    private JsonObject addToPhr(Backend.Req r, String list, String key) {
        JsonObject entry = r.body.getAsJsonObject(key);
        if (entry == null) {
            return message(400, key + " is required");
        }
        entry = appDates(entry.deepCopy(), "etime");
        if (!entry.has("etime")) {
            entry.addProperty("etime", format(new Date()));
        }
        boolean empty = "vitals".equals(list) ? arr(entry, "vital").size() == 0
                : str(entry, "observations").trim().isEmpty() && arr(entry, "drugs").size() == 0;
        if (empty) {
            return message(400, "Nothing to record");
        }
        phr(r.b("recordId")).getAsJsonArray(list).add(entry);
        return ok();
    }

    private JsonObject phrData(Backend.Req r) {
        hospId(r.q("hospId"));
        JsonObject data = phr(r.q("recordId")).deepCopy();
        data.remove("recordId");
        data.remove("hospId");
        return ok(data);
    }

    // ---------------------------------------------------------------- PHR templates

    /** The hospital's drug templates changed at or after lastSyncTime (all when absent). */
    private JsonObject drugTemplates(Backend.Req r) {
        String hospId = hospId(r.q("hospId"));
        String syncTime = format(new Date());
        Date since = parse(r.q("lastSyncTime"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : select(b.table("drugTemplates"), "hospId", hospId)) {
            if (since == null || Backend.time(o, "lastUpdated") >= since.getTime()) {
                out.add(o);
            }
        }
        JsonObject o = ok(array(out));
        o.addProperty("syncTime", syncTime);
        return o;
    }

    /** A new drug template, or (with _id) a changed one. */
    private JsonObject addDrugTemplate(Backend.Req r) {
        String hospId = hospId(r.b("hospId"));
        if (r.b("refName").trim().isEmpty() || arr(r.body, "drugs").size() == 0) {
            return message(400, "refName and drugs are required");
        }
        JsonObject t = r.body.deepCopy();
        if (str(t, "_id").isEmpty()) {
            t.addProperty("_id", newId("DRUG"));
        } else {
            b.table("drugTemplates").removeIf(o -> str(o, "_id").equals(str(t, "_id")));
        }
        touch(t);
        b.table("drugTemplates").add(t);
        return ok(t.deepCopy());
    }

    private JsonObject addCaseSheet(Backend.Req r) {
        String hospId = hospId(r.b("hospId"));
        if (r.b("cs").trim().isEmpty()) {
            return message(400, "cs is required");
        }
        JsonObject t = new JsonObject();
        t.addProperty("_id", newId("CS"));
        t.addProperty("hospId", hospId);
        t.addProperty("category", r.b("category"));
        t.addProperty("cs", r.b("cs"));
        b.table("caseSheetTemplates").add(t);
        return ok(t.deepCopy());
    }

    /** The frequency (freq) or duration (dur) list of the hospital, as the app reads it. */
    private JsonObject schedules(String table, String key, String hospId) {
        JsonObject data = new JsonObject();
        data.add(key, array(select(b.table(table), "hospId", hospId)));
        return ok(data);
    }

    private JsonObject addSchedule(Backend.Req r, String table, String key) {
        String hospId = hospId(r.q("hospId"));
        if (r.b("name").trim().isEmpty()) {
            return message(400, "name is required");
        }
        JsonObject t = r.body.deepCopy();
        t.addProperty("id", newId("SCH"));
        t.addProperty("hospId", hospId);
        b.table(table).add(t);
        return schedules(table, key, hospId);
    }

    /** Removes a template of the hospital by id (query id, or the body's field); replies done or the table's list. */
    private JsonObject removeTemplate(Backend.Req r, String table, String idKey, JsonObject done) {
        String hospId = hospId(r.q("hospId").isEmpty() ? r.b("hospId") : r.q("hospId"));
        String id = r.q("id").isEmpty() ? r.b(idKey) : r.q("id");
        if (!b.table(table).removeIf(o -> str(o, "hospId").equals(hospId) && str(o, idKey).equals(id))) {
            throw new Backend.HttpError(404, "No template " + id);
        }
        return done != null ? done : schedules(table, "drugFrequencies".equals(table) ? "freq" : "dur", hospId);
    }

    // ---------------------------------------------------------------- vital templates

    private JsonObject vitalTemplate(String id, String name) {
        for (JsonObject t : b.table("vitalTemplates")) {
            if (str(t, "id").equals(id) && str(t, "vitalName").equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    /** A vital of a template set (id: a hospital or a doctor); its name unique in the set. */
    private JsonObject addVitalTemplate(Backend.Req r) {
        if (r.b("id").isEmpty() || r.b("vitalName").trim().isEmpty()) {
            return message(400, "id and vitalName are required");
        }
        if (vitalTemplate(r.b("id"), r.b("vitalName")) != null) {
            return message(409, "Vital " + r.b("vitalName") + " exists");
        }
        JsonObject t = new JsonObject();
        for (String k : new String[]{"id", "vitalName", "vitalUnit", "vitalDescription"}) {
            t.addProperty(k, r.b(k));
        }
        b.table("vitalTemplates").add(t);
        return ok();
    }

    private JsonObject removeVitalTemplate(Backend.Req r) {
        JsonObject t = vitalTemplate(r.b("id"), r.b("vitalName"));
        if (t == null) {
            return message(404, "No vital " + r.b("vitalName"));
        }
        b.table("vitalTemplates").remove(t);
        return ok();
    }
}

/*
 * Part of the replacement backend (see Backend.java): the endpoints of settings, staff and permissions, print templates, medical reports, the super user.
 * Records live in Backend's tables, so that other parts can read them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static backend.Backend.arr;
import static backend.Backend.array;
import static backend.Backend.format;
import static backend.Backend.message;
import static backend.Backend.ok;
import static backend.Backend.str;
import static backend.Backend.touch;

/**
 * Staff logins live in Backend's nurses (a login made here waits, approved false, for the super
 * user's review); doctors in table "doctors" {docId, name, speciality, phone, user, approved,
 * lastUpdated}; printed medical reports in table "medicalReports" as the app posts them
 * {hospId, docId, patId, title, report} plus the server's _id and created.
 */
class Settings {

    private final Backend b;

    Settings(Backend b) {
        this.b = b;
        b.on("POST", "hospGetNurseList/", this::hospNurses);
        b.on("POST", "nurseRegister/", this::registerNurse);
        b.on("POST", "removeNurse/", this::removeNurse);
        b.on("POST", "nurseUpdatePermissions/", this::updatePermissions);
        b.on("POST", "unApprovedNurseList/", this::unapprovedNurses);
        b.on("GET", "doctor/", this::doctors);
        b.on("POST", "removeUnApprovedDoctor/", this::removeUnapprovedDoctor);
        b.on("GET", "GetHospitalList/", this::hospitalList);
        b.on("POST", "updateHospital/", this::updateHospital);
        b.on("GET", "removeHospital/", this::removeHospital);
        b.on("POST", "addPatMedicalCerti/", this::addMedicalReport);
    }

    private JsonObject hospital(String hospId) {
        JsonObject h = b.hospitals.get(hospId);
        if (h == null) {
            throw new Backend.HttpError(404, "No hospital with id " + hospId);
        }
        return h;
    }

    private static boolean inHospital(JsonObject nurse, String hospId) {
        for (JsonElement id : arr(nurse, "hospIds")) {
            if (id.getAsString().equals(hospId)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- staff logins

    private JsonObject hospNurses(Backend.Req r) {
        hospital(r.q("hospId"));
        JsonArray data = new JsonArray();
        for (JsonObject n : b.nurses.values()) {
            if (inHospital(n, r.q("hospId"))) {
                data.add(b.nurseView(n));
            }
        }
        return ok(data);
    }

    /** The reply is the new nurse itself (the app maps the whole body), so a refusal is an HTTP error. */
    private JsonObject registerNurse(Backend.Req r) {
        hospital(r.b("hospId"));
        if (r.b("name").trim().isEmpty() || r.b("user").isEmpty() || r.b("password").isEmpty()) {
            throw new Backend.HttpError(400, "name, user and password are required");
        }
        for (JsonObject n : b.nurses.values()) {
            if (str(n, "user").equalsIgnoreCase(r.b("user"))) {
                throw new Backend.HttpError(409, "User " + r.b("user") + " exists");
            }
        }
        int next = b.nurses.size() + 1;
        while (b.nurses.containsKey(String.format("NUR%03d", next))) {
            next++;
        }
        JsonObject n = new JsonObject();
        n.addProperty("nurId", String.format("NUR%03d", next));
        for (String k : new String[]{"user", "password", "name", "phone", "location"}) {
            n.addProperty(k, r.b(k));
        }
        touch(n);
        JsonArray hospIds = new JsonArray();
        hospIds.add(r.b("hospId"));
        n.add("hospIds", hospIds);
        n.add("docs", new JsonArray());
        n.add("permissions", new JsonObject());
        n.addProperty("approved", false);
        b.nurses.put(str(n, "nurId"), n);
        return b.nurseView(n);
    }

    private JsonObject removeNurse(Backend.Req r) {
        if (!b.nurses.containsKey(r.b("nurId"))) {
            return message(404, "No nurse with id " + r.b("nurId"));
        }
        if (r.b("nurId").equals(str(r.user, "nurId"))) {
            return message(400, "A user can't remove their own login");
        }
        b.nurses.remove(r.b("nurId"));
        return ok();
    }

    private JsonObject updatePermissions(Backend.Req r) {
        JsonObject n = b.nurses.get(r.b("nurId"));
        if (n == null) {
            throw new Backend.HttpError(404, "No nurse with id " + r.b("nurId"));
        }
        JsonElement p = r.body.get("permissions");
        n.add("permissions", p != null && p.isJsonObject() ? p.deepCopy() : new JsonObject());
        touch(n);
        return ok(b.nurseView(n));
    }

    private JsonObject unapprovedNurses(Backend.Req r) {
        JsonArray data = new JsonArray();
        for (JsonObject n : b.nurses.values()) {
            if (n.has("approved") && !n.get("approved").getAsBoolean()) {
                data.add(b.nurseView(n));
            }
        }
        return ok(data);
    }

    // ---------------------------------------------------------------- doctors

    private JsonObject doctors(Backend.Req r) {
        return ok(array(Backend.select(b.table("doctors"), null, null)));
    }

    private JsonObject removeUnapprovedDoctor(Backend.Req r) {
        for (Iterator<JsonObject> it = b.table("doctors").iterator(); it.hasNext(); ) {
            JsonObject d = it.next();
            if (str(d, "docId").equals(r.q("docId"))) {
                if (d.get("approved").getAsBoolean()) {
                    return message(400, "Doctor " + r.q("docId") + " is approved");
                }
                it.remove();
                return ok();
            }
        }
        return message(404, "No doctor with id " + r.q("docId"));
    }

    // ---------------------------------------------------------------- hospitals

    private JsonObject hospitalList(Backend.Req r) {
        JsonArray data = new JsonArray();
        for (JsonObject h : b.hospitals.values()) {
            data.add(h.deepCopy());
        }
        return ok(data);
    }

    /** The fields sent replace the stored ones, but for the licence validity, which stays as the server holds it. */
    private JsonObject updateHospital(Backend.Req r) {
        JsonObject h = hospital(r.b("hospId")).deepCopy();
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
            if (!e.getKey().equals("lastUpdated") && !e.getKey().equals("licenceValidity")) {
                h.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        b.putHospital(h);
        return ok(b.hospital(r.b("hospId")));
    }

    private JsonObject removeHospital(Backend.Req r) {
        hospital(r.q("hospId"));
        b.hospitals.remove(r.q("hospId"));
        return ok();
    }

    // ---------------------------------------------------------------- medical reports

    private JsonObject addMedicalReport(Backend.Req r) {
        hospital(r.b("hospId"));
        if (!b.patients.containsKey(r.b("patId"))) {
            throw new Backend.HttpError(404, "No patient with id " + r.b("patId"));
        }
        List<JsonObject> reports = b.table("medicalReports");
        JsonObject rec = r.body.deepCopy();
        rec.addProperty("_id", String.format("MRP%05d", reports.size() + 1));
        rec.addProperty("created", format(new Date()));
        reports.add(rec);
        return ok(rec.deepCopy());
    }
}

/*
 * Keeps a local SQLite copy of in-patient data, where each row holds a whole object as Gson JSON
 * beside a few plain columns copied from it for filtering and sorting. Writes are synchronized
 * methods. The four list templates (rooms, service types, frequencies, durations) are wiped and
 * refilled in one transaction, while admissions, staff, PHRs, and drug and case-sheet templates
 * are replaced one id at a time. The four updateIP methods read the stored admission, swap one
 * list and save it back through addIPPatient. Reads, single deletes and clears take no lock and
 * close their cursors before returning.
 */
package com.alvenix.admin.InPatient.engine.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.HRMS;
import com.alvenix.admin.InPatient.engine.IPPHRData;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.admin.InPatient.engine.phr.CSRef;
import com.alvenix.admin.InPatient.engine.phr.DrugDuration;
import com.alvenix.admin.InPatient.engine.phr.DrugFrequency;
import com.alvenix.admin.InPatient.engine.phr.DrugRef;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Local SQLite store for the in-patient part: admissions, room and service-type templates, HRMS
 * staff, PHR data, and the drug, case-sheet, frequency and duration templates. Each row keeps the
 * whole object as JSON plus the key columns used to find it. init must run before getInstance,
 * which otherwise returns null.
 */
public class IPPatientDb {

    /**
     * Public column names. Each JSON column holds the full object, and the other columns copy
     * single fields from it so SQL can match and order rows without parsing JSON.
     */
    public static final String KEY_IP_RECORD_ID = "ip_record_id";
    public static final String KEY_IP_PAT_ID = "ip_pat_id";
    /**
     * Holds the text from addIPPatient's yyyy-MM-dd HH:mm:ss format. That layout is fixed-width
     * with the largest unit first, so text order matches time order for the DESC sort in
     * getIPPatients.
     */
    public static final String KEY_IP_ADMISSION_DATE = "ip_admission_date";
    public static final String KEY_IP_JSON = "ip_json";

    public static final String KEY_ROOM_ID = "room_id";
    public static final String KEY_ROOM_NAME = "room_name";
    public static final String KEY_ROOM_TYPE = "room_type";
    public static final String KEY_ROOM_JSON = "room_json";

    public static final String KEY_SERVICE_TYPE = "service_type";
    public static final String KEY_SERVICE_JSON = "service_json";

    public static final String KEY_HRMS_EMP_ID = "hrms_emp_id";
    public static final String KEY_HRMS_NAME = "hrms_name";
    public static final String KEY_HRMS_CATEGORY = "hrms_category";
    public static final String KEY_HRMS_JSON = "hrms_json";

    public static final String KEY_PHR_RECORD_ID = "phr_record_id";
    public static final String KEY_PHR_JSON = "phr_json";

    public static final String KEY_DRUG_REF_ID = "drug_ref_id";
    public static final String KEY_DRUG_REF_NAME = "drug_ref_name";
    public static final String KEY_DRUG_REF_JSON = "drug_ref_json";

    public static final String KEY_CS_ID = "cs_id";
    public static final String KEY_CS_CATEGORY = "cs_category";
    /**
     * A separate copy of the case-sheet text so getCSList can LIKE-search and sort it; the
     * category column is matched exactly instead.
     */
    public static final String KEY_CS_TEXT = "cs_text";
    public static final String KEY_CS_JSON = "cs_json";

    public static final String KEY_FREQ_ID = "freq_id";
    public static final String KEY_FREQ_JSON = "freq_json";

    public static final String KEY_DUR_ID = "dur_id";
    public static final String KEY_DUR_JSON = "dur_json";

    private static final String TAG = "IPPatientDb";
    private static final String DATABASE_NAME = "IPPatientDb";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops every table
     * and with them every locally stored record.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_IP_PATIENT = "ip_patient";
    private static final String TABLE_ROOM_TEMPLATE = "ip_room_template";
    private static final String TABLE_SERVICE_TYPE = "ip_service_type";
    private static final String TABLE_HRMS = "ip_hrms";
    private static final String TABLE_PHR = "ip_phr";
    private static final String TABLE_DRUG_REF = "ip_drug_ref";
    private static final String TABLE_CS_REF = "ip_cs_ref";
    private static final String TABLE_DRUG_FREQ = "ip_drug_freq";
    private static final String TABLE_DRUG_DUR = "ip_drug_dur";

    /**
     * No table has a key or unique column. The update methods keep one row per id by deleting
     * that id before they insert.
     */
    private static final String CREATE_TABLE_IP_PATIENT =
            "CREATE TABLE " + TABLE_IP_PATIENT + " ("
                    + KEY_IP_RECORD_ID + " TEXT,"
                    + KEY_IP_PAT_ID + " TEXT,"
                    + KEY_IP_ADMISSION_DATE + " DATETIME,"
                    + KEY_IP_JSON + " TEXT )";

    private static final String CREATE_TABLE_ROOM_TEMPLATE =
            "CREATE TABLE " + TABLE_ROOM_TEMPLATE + " ("
                    + KEY_ROOM_ID + " TEXT,"
                    + KEY_ROOM_NAME + " TEXT,"
                    + KEY_ROOM_TYPE + " TEXT,"
                    + KEY_ROOM_JSON + " TEXT )";

    private static final String CREATE_TABLE_SERVICE_TYPE =
            "CREATE TABLE " + TABLE_SERVICE_TYPE + " ("
                    + KEY_SERVICE_TYPE + " TEXT,"
                    + KEY_SERVICE_JSON + " TEXT )";

    private static final String CREATE_TABLE_HRMS =
            "CREATE TABLE " + TABLE_HRMS + " ("
                    + KEY_HRMS_EMP_ID + " TEXT,"
                    + KEY_HRMS_NAME + " TEXT,"
                    + KEY_HRMS_CATEGORY + " TEXT,"
                    + KEY_HRMS_JSON + " TEXT )";

    private static final String CREATE_TABLE_PHR =
            "CREATE TABLE " + TABLE_PHR + " ("
                    + KEY_PHR_RECORD_ID + " TEXT,"
                    + KEY_PHR_JSON + " TEXT )";

    private static final String CREATE_TABLE_DRUG_REF =
            "CREATE TABLE " + TABLE_DRUG_REF + " ("
                    + KEY_DRUG_REF_ID + " TEXT,"
                    + KEY_DRUG_REF_NAME + " TEXT,"
                    + KEY_DRUG_REF_JSON + " TEXT )";

    private static final String CREATE_TABLE_CS_REF =
            "CREATE TABLE " + TABLE_CS_REF + " ("
                    + KEY_CS_ID + " TEXT,"
                    + KEY_CS_CATEGORY + " TEXT,"
                    + KEY_CS_TEXT + " TEXT,"
                    + KEY_CS_JSON + " TEXT )";

    private static final String CREATE_TABLE_DRUG_FREQ =
            "CREATE TABLE " + TABLE_DRUG_FREQ + " ("
                    + KEY_FREQ_ID + " TEXT,"
                    + KEY_FREQ_JSON + " TEXT )";

    private static final String CREATE_TABLE_DRUG_DUR =
            "CREATE TABLE " + TABLE_DRUG_DUR + " ("
                    + KEY_DUR_ID + " TEXT,"
                    + KEY_DUR_JSON + " TEXT )";

    /**
     * SQLiteOpenHelper opens or creates the file on the first getReadableDatabase or
     * getWritableDatabase call and reuses that connection afterwards, so constructing this does no
     * disk work.
     */
    private final IPPatientOpenHelper mDatabaseOpenHelper;
    /**
     * Set once by init and then shared by every caller of getInstance.
     */
    private static IPPatientDb mInstance;

    /**
     * Only the first call creates the instance, and later contexts are ignored.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new IPPatientDb(context);
        }
    }

    public static IPPatientDb getInstance() {
        return mInstance;
    }

    /**
     * The constructor is public, so extra instances can exist beside the singleton; they open the
     * same database file by name.
     */
    public IPPatientDb(Context context) {
        mDatabaseOpenHelper = new IPPatientOpenHelper(context);
    }

    /**
     * Builds a new Gson on each call. The same date pattern both writes and reads every stored
     * JSON, so any change here must still read the dates that earlier rows were written with.
     */
    private Gson gson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    }

    /**
     * Insert or replace the whole admission, keyed by its id, in one transaction: a reader on
     * another thread never finds it missing.
     */
    public synchronized void addIPPatient(InPatientAppointment patient) {
        // Locale.US keeps the digits ASCII whatever the device locale, so the sort column compares
        // the same way everywhere.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // String.valueOf turns a null id into the text null, which matches no stored NULL id,
            // so in that case nothing is removed.
            db.delete(TABLE_IP_PATIENT, KEY_IP_RECORD_ID + " = ?", new String[]{String.valueOf(patient.getId())});

            ContentValues values = new ContentValues();
            values.put(KEY_IP_RECORD_ID, patient.getId());
            values.put(KEY_IP_PAT_ID, patient.getPatId());
            values.put(KEY_IP_ADMISSION_DATE, Utils.sdfformat(dateFormat, patient.getAdmissionDate()));
            values.put(KEY_IP_JSON, gson().toJson(patient));
            db.insert(TABLE_IP_PATIENT, null, values);
            // Only this call makes endTransaction commit. An exception from the delete or from
            // toJson skips it, the delete is rolled back, and the previous row stays.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no admission has this record id.
     */
    public InPatientAppointment getIPPatientByRecordId(String recordId) {
        String query = "SELECT " + KEY_IP_JSON + " FROM " + TABLE_IP_PATIENT
                + " WHERE " + KEY_IP_RECORD_ID + " = ?";
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(recordId)});
        InPatientAppointment patient = null;
        // Reads only the first matching row. A row whose JSON column is NULL parses to null, the
        // same result as a missing record.
        if (cursor.moveToFirst()) {
            patient = gson().fromJson(cursor.getString(cursor.getColumnIndex(KEY_IP_JSON)),
                    new TypeToken<InPatientAppointment>() {}.getType());
        }
        cursor.close();
        return patient;
    }

    /**
     * Admissions whose patient id or record id contains filter, newest admission first. A null or
     * empty filter returns all of them.
     */
    public List<InPatientAppointment> getIPPatients(String filter) {
        String query = "SELECT " + KEY_IP_JSON + " FROM " + TABLE_IP_PATIENT;
        String[] args = null;
        // Because of the trim, a blank filter such as three spaces counts as empty and lists
        // everything.
        if (filter != null && !filter.trim().isEmpty()) {
            query += " WHERE " + KEY_IP_PAT_ID + " LIKE ? OR " + KEY_IP_RECORD_ID + " LIKE ?";
            // The filter is bound rather than spliced into the SQL, but % and _ inside it still
            // act as LIKE wildcards: the filter 4_2 matches both 402 and 412. SQLite's LIKE
            // ignores ASCII case.
            String like = "%" + filter.trim() + "%";
            args = new String[]{like, like};
        }
        // Sorts on the text date column; rows with a NULL date come last, because SQLite orders
        // NULL below every other value.
        query += " ORDER BY " + KEY_IP_ADMISSION_DATE + " DESC";

        List<InPatientAppointment> patients = new ArrayList<>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(query, args);
        // One Gson serves the whole cursor rather than one per row.
        Gson gson = gson();
        if (cursor.moveToFirst()) {
            do {
                InPatientAppointment patient = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_IP_JSON)),
                        new TypeToken<InPatientAppointment>() {}.getType());
                patients.add(patient);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return patients;
    }

    /**
     * Replaces the stored admission's staff list with the one in patient (which carries only id
     * and that list). Nothing happens when the admission is not stored.
     */
    public synchronized void updateIPStaff(InPatientAppointment patient) {
        // getIPPatientByRecordId and addIPPatient both run while this thread holds the instance
        // lock (Java monitors are reentrant), so no other synchronized writer can change the
        // record between the read and the write-back.
        InPatientAppointment stored = getIPPatientByRecordId(patient.getId());
        if (stored == null) {
            LogUtils.d(TAG, "updateIPStaff: no record " + patient.getId());
            return;
        }
        // Copies the caller's list as is: a null list clears the stored staff, and an empty one
        // stores [].
        stored.setAttendingStaffs(patient.getAttendingStaffs());
        // Saves the stored copy, so patId, admissionDate and the other lists come from the
        // database, not from the partial request.
        addIPPatient(stored);
    }

    /**
     * Same read, swap and write-back as updateIPStaff, for the insurance requests; a null list
     * clears them.
     */
    public synchronized void updateIPInsuranceTask(InPatientAppointment patient) {
        InPatientAppointment stored = getIPPatientByRecordId(patient.getId());
        if (stored == null) {
            LogUtils.d(TAG, "updateIPInsuranceTask: no record " + patient.getId());
            return;
        }
        stored.setInsurance_requests(patient.getInsurance_requests());
        addIPPatient(stored);
    }

    /**
     * Same pattern, for the charge lines in serviceList.
     */
    public synchronized void updateIPService(InPatientAppointment patient) {
        InPatientAppointment stored = getIPPatientByRecordId(patient.getId());
        if (stored == null) {
            LogUtils.d(TAG, "updateIPService: no record " + patient.getId());
            return;
        }
        stored.setServiceList(patient.getServiceList());
        addIPPatient(stored);
    }

    /**
     * Same pattern, for roomInfo; currentRoomNumber in the stored JSON is left as it was.
     */
    public synchronized void updateIPRooms(InPatientAppointment patient) {
        InPatientAppointment stored = getIPPatientByRecordId(patient.getId());
        if (stored == null) {
            LogUtils.d(TAG, "updateIPRooms: no record " + patient.getId());
            return;
        }
        stored.setRoomInfo(patient.getRoomInfo());
        addIPPatient(stored);
    }

    /**
     * Clears admissions and their PHRs but keeps the templates and staff; the two DELETE
     * statements run separately, outside a transaction.
     */
    public void clearAllIPPaitents() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_PATIENT);
        db.execSQL("DELETE FROM " + TABLE_PHR);
    }

    /**
     * The server always sends the hospital's full template list, so the stored list is replaced.
     */
    public synchronized void addIPRoomTemplate(List<IPPatientRoom> rooms) {
        Gson gson = gson();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // A null where clause deletes every row.
            db.delete(TABLE_ROOM_TEMPLATE, null, null);
            // A null list still commits the delete, leaving no rooms stored.
            if (rooms != null) {
                for (IPPatientRoom room : rooms) {
                    ContentValues values = new ContentValues();
                    // Name and type are copied into their own columns so getRoomTemplateList can
                    // filter and sort on them.
                    values.put(KEY_ROOM_ID, room.get_id());
                    values.put(KEY_ROOM_NAME, room.getRoomName());
                    values.put(KEY_ROOM_TYPE, room.getRoomType());
                    values.put(KEY_ROOM_JSON, gson.toJson(room));
                    db.insert(TABLE_ROOM_TEMPLATE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rooms whose name or type contains search (LIKE, so ASCII case is ignored), ordered by type
     * and name. A null or empty search returns all rooms.
     */
    public List<IPPatientRoom> getRoomTemplateList(String search) {
        String query = "SELECT " + KEY_ROOM_JSON + " FROM " + TABLE_ROOM_TEMPLATE;
        String[] args = null;
        if (search != null && !search.trim().isEmpty()) {
            query += " WHERE " + KEY_ROOM_NAME + " LIKE ? OR " + KEY_ROOM_TYPE + " LIKE ?";
            String like = "%" + search.trim() + "%";
            args = new String[]{like, like};
        }
        // Text order, not numeric: Room 10 sorts before Room 2 because the character 1 is below 2.
        query += " ORDER BY " + KEY_ROOM_TYPE + ", " + KEY_ROOM_NAME;

        List<IPPatientRoom> rooms = new ArrayList<>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(query, args);
        Gson gson = gson();
        if (cursor.moveToFirst()) {
            do {
                IPPatientRoom room = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_ROOM_JSON)),
                        new TypeToken<IPPatientRoom>() {}.getType());
                rooms.add(room);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return rooms;
    }

    /**
     * Same result as addIPRoomTemplate(null), but without the lock or a transaction.
     */
    public void clearRoomtemplate() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_ROOM_TEMPLATE);
    }

    /**
     * Replaces the hospital's service-type templates with the list the server returned.
     */
    public synchronized void updateServiceType(List<InPatientAppointment.IPService> services) {
        Gson gson = gson();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_SERVICE_TYPE, null, null);
            // A null list leaves the table empty once the transaction commits.
            if (services != null) {
                for (InPatientAppointment.IPService service : services) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_SERVICE_TYPE, service.getServiceType());
                    values.put(KEY_SERVICE_JSON, gson.toJson(service));
                    db.insert(TABLE_SERVICE_TYPE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns a new modifiable list in stored order; callers insert into it.
     */
    public List<InPatientAppointment.IPService> getServiceType() {
        String query = "SELECT " + KEY_SERVICE_JSON + " FROM " + TABLE_SERVICE_TYPE;
        // A fresh ArrayList on each call, so inserts by the caller change neither the table nor
        // the lists other callers hold.
        List<InPatientAppointment.IPService> services = new ArrayList<>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(query, null);
        Gson gson = gson();
        if (cursor.moveToFirst()) {
            do {
                InPatientAppointment.IPService service = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_SERVICE_JSON)),
                        new TypeToken<InPatientAppointment.IPService>() {}.getType());
                services.add(service);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return services;
    }

    /**
     * Insert or replace one staff member, keyed by employee id.
     */
    public synchronized void addHRMSStaff(HRMS staff) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        // Unlike addIPPatient, this delete and insert are not wrapped in one transaction, so a
        // reader on another thread, which takes no lock, may find neither row in between.
        db.delete(TABLE_HRMS, KEY_HRMS_EMP_ID + " = ?", new String[]{String.valueOf(staff.getEmpId())});

        ContentValues values = new ContentValues();
        values.put(KEY_HRMS_EMP_ID, staff.getEmpId());
        values.put(KEY_HRMS_NAME, staff.getName());
        values.put(KEY_HRMS_CATEGORY, staff.getCategory());
        values.put(KEY_HRMS_JSON, gson().toJson(staff));
        db.insert(TABLE_HRMS, null, values);
    }

    /**
     * Staff whose name, employee id or category contains query, ordered by name. A null or empty
     * query returns all staff.
     */
    public List<HRMS> getHRMSStaffs(String query) {
        String sql = "SELECT " + KEY_HRMS_JSON + " FROM " + TABLE_HRMS;
        String[] args = null;
        if (query != null && !query.trim().isEmpty()) {
            sql += " WHERE " + KEY_HRMS_NAME + " LIKE ? OR " + KEY_HRMS_EMP_ID + " LIKE ? OR "
                    + KEY_HRMS_CATEGORY + " LIKE ?";
            // One pattern is bound three times: the query nur becomes %nur%, which matches a
            // category such as Nurse or any name containing those letters, ignoring ASCII case.
            String like = "%" + query.trim() + "%";
            args = new String[]{like, like, like};
        }
        // Staff with a NULL name sort first, as SQLite orders NULL lowest.
        sql += " ORDER BY " + KEY_HRMS_NAME;

        List<HRMS> staffs = new ArrayList<>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(sql, args);
        Gson gson = gson();
        if (cursor.moveToFirst()) {
            do {
                HRMS staff = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_HRMS_JSON)),
                        new TypeToken<HRMS>() {}.getType());
                staffs.add(staff);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return staffs;
    }

    /**
     * Returns null when no PHR is stored for this record id.
     */
    public IPPHRData getIPPHRByRecordId(String recordId) {
        String query = "SELECT " + KEY_PHR_JSON + " FROM " + TABLE_PHR
                + " WHERE " + KEY_PHR_RECORD_ID + " = ?";
        // A null recordId becomes the text null, so it finds only a row whose id column holds that
        // text.
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(recordId)});
        IPPHRData data = null;
        if (cursor.moveToFirst()) {
            data = gson().fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHR_JSON)),
                    new TypeToken<IPPHRData>() {}.getType());
        }
        cursor.close();
        return data;
    }

    /**
     * Insert or replace the PHR of one admission, keyed by its record id.
     */
    public synchronized void addIPPHRData(String recordId, IPPHRData data) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_PHR, KEY_PHR_RECORD_ID + " = ?", new String[]{String.valueOf(recordId)});

        ContentValues values = new ContentValues();
        values.put(KEY_PHR_RECORD_ID, recordId);
        // A null data serializes to the JSON text null, which getIPPHRByRecordId parses back to
        // null, just as if no row existed.
        values.put(KEY_PHR_JSON, gson().toJson(data));
        db.insert(TABLE_PHR, null, values);
    }

    /**
     * Insert or replace one drug template, keyed by its id.
     */
    public synchronized void updateDrugRef(DrugRef drugRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_DRUG_REF, KEY_DRUG_REF_ID + " = ?", new String[]{String.valueOf(drugRef.getDrugRefId())});

        ContentValues values = new ContentValues();
        values.put(KEY_DRUG_REF_ID, drugRef.getDrugRefId());
        values.put(KEY_DRUG_REF_NAME, drugRef.getRefName());
        values.put(KEY_DRUG_REF_JSON, gson().toJson(drugRef));
        db.insert(TABLE_DRUG_REF, null, values);
    }

    /**
     * Removes every row with this id. It takes no lock, so on another thread it can interleave
     * with updateDrugRef.
     */
    public void deleteDrug(DrugRef drugRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_DRUG_REF, KEY_DRUG_REF_ID + " = ?", new String[]{String.valueOf(drugRef.getDrugRefId())});
    }

    /**
     * Drug templates whose name contains query, ordered by name, as a modifiable list. A null or
     * empty query returns all of them.
     */
    public List<DrugRef> getDrugDetails(String query) {
        String sql = "SELECT " + KEY_DRUG_REF_JSON + " FROM " + TABLE_DRUG_REF;
        String[] args = null;
        if (query != null && !query.trim().isEmpty()) {
            // Only the name is searched, with % and _ in the query still acting as wildcards.
            sql += " WHERE " + KEY_DRUG_REF_NAME + " LIKE ?";
            args = new String[]{"%" + query.trim() + "%"};
        }
        sql += " ORDER BY " + KEY_DRUG_REF_NAME;

        List<DrugRef> drugs = new ArrayList<>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(sql, args);
        Gson gson = gson();
        if (cursor.moveToFirst()) {
            do {
                DrugRef drugRef = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_DRUG_REF_JSON)),
                        new TypeToken<DrugRef>() {}.getType());
                drugs.add(drugRef);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return drugs;
    }

    /**
     * Insert or replace one case-sheet template, keyed by its _id.
     */
    public synchronized void updateCSRef(CSRef csRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_CS_REF, KEY_CS_ID + " = ?", new String[]{String.valueOf(csRef.get_id())});

        ContentValues values = new ContentValues();
        values.put(KEY_CS_ID, csRef.get_id());
        values.put(KEY_CS_CATEGORY, csRef.getCategory());
        values.put(KEY_CS_TEXT, csRef.getCs());
        values.put(KEY_CS_JSON, gson().toJson(csRef));
        db.insert(TABLE_CS_REF, null, values);
    }

    public void deleteCSRef(CSRef csRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_CS_REF, KEY_CS_ID + " = ?", new String[]{String.valueOf(csRef.get_id())});
    }

    /**
     * Templates of the given category whose text contains query, ordered by text. A null or empty
     * category or query leaves that filter out.
     */
    public List<CSRef> getCSList(String category, String query) {
        String sql = "SELECT " + KEY_CS_JSON + " FROM " + TABLE_CS_REF;
        List<String> args = new ArrayList<>();
        String where = "";
        // Category is matched exactly and is not trimmed, while query is trimmed and matched as a
        // substring. For example, category Exam with query pain builds WHERE cs_category = ? AND
        // cs_text LIKE ? with the arguments Exam and %pain%.
        if (category != null && !category.isEmpty()) {
            where += KEY_CS_CATEGORY + " = ?";
            args.add(category);
        }
        if (query != null && !query.trim().isEmpty()) {
            if (!where.isEmpty())
                where += " AND ";
            where += KEY_CS_TEXT + " LIKE ?";
            args.add("%" + query.trim() + "%");
        }
        if (!where.isEmpty())
            sql += " WHERE " + where;
        sql += " ORDER BY " + KEY_CS_TEXT;

        List<CSRef> csList = new ArrayList<>();
        // With no filter the argument array is empty, which fits a statement that has no
        // placeholders.
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        Gson gson = gson();
        if (cursor.moveToFirst()) {
            do {
                CSRef csRef = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_CS_JSON)),
                        new TypeToken<CSRef>() {}.getType());
                csList.add(csRef);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return csList;
    }

    /**
     * The distinct categories of the stored case-sheet templates, in order.
     */
    public List<String> getCategoryList() {
        // NULL and empty categories are left out. DISTINCT compares exact text, so Exam and exam
        // come back as two entries.
        String sql = "SELECT DISTINCT " + KEY_CS_CATEGORY + " FROM " + TABLE_CS_REF
                + " WHERE " + KEY_CS_CATEGORY + " IS NOT NULL AND " + KEY_CS_CATEGORY + " != ''"
                + " ORDER BY " + KEY_CS_CATEGORY;
        List<String> categories = new ArrayList<>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                categories.add(cursor.getString(cursor.getColumnIndex(KEY_CS_CATEGORY)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categories;
    }

    /**
     * Replaces the stored frequency templates with the server's full list.
     */
    public synchronized void addFrequencies(List<DrugFrequency> frequencies) {
        Gson gson = gson();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_DRUG_FREQ, null, null);
            // A null list empties the table and still commits.
            if (frequencies != null) {
                for (DrugFrequency frequency : frequencies) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_FREQ_ID, frequency.getId());
                    values.put(KEY_FREQ_JSON, gson.toJson(frequency));
                    db.insert(TABLE_DRUG_FREQ, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the stored duration templates with the server's full list.
     */
    public synchronized void addDuraion(List<DrugDuration> durations) {
        Gson gson = gson();
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_DRUG_DUR, null, null);
            // As in addFrequencies, a null list leaves the table empty.
            if (durations != null) {
                for (DrugDuration duration : durations) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_DUR_ID, duration.getId());
                    values.put(KEY_DUR_JSON, gson.toJson(duration));
                    db.insert(TABLE_DRUG_DUR, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored frequency templates, in stored order.
     */
    public List<DrugFrequency> getFrequencies() {
        List<DrugFrequency> frequencies = new ArrayList<>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery("SELECT " + KEY_FREQ_JSON + " FROM " + TABLE_DRUG_FREQ, null);
        // A new cursor sits before its first row, so moveToNext visits each row once, the first
        // included. Column 0 is the only column selected.
        while (cursor.moveToNext()) {
            // gson() is rebuilt for every row here, unlike the readers above, which reuse one
            // instance.
            frequencies.add(gson().fromJson(cursor.getString(0), DrugFrequency.class));
        }
        cursor.close();
        return frequencies;
    }

    /**
     * The stored duration templates, in stored order.
     */
    public List<DrugDuration> getDurations() {
        List<DrugDuration> durations = new ArrayList<>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery("SELECT " + KEY_DUR_JSON + " FROM " + TABLE_DRUG_DUR, null);
        while (cursor.moveToNext()) {
            durations.add(gson().fromJson(cursor.getString(0), DrugDuration.class));
        }
        cursor.close();
        return durations;
    }

    /**
     * Empties every table. The schema stays.
     */
    public void clearAll() {
        // Each DELETE commits on its own, so a failure partway leaves the earlier tables empty and
        // the later ones untouched.
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_IP_PATIENT);
        db.execSQL("DELETE FROM " + TABLE_ROOM_TEMPLATE);
        db.execSQL("DELETE FROM " + TABLE_SERVICE_TYPE);
        db.execSQL("DELETE FROM " + TABLE_HRMS);
        db.execSQL("DELETE FROM " + TABLE_PHR);
        db.execSQL("DELETE FROM " + TABLE_DRUG_REF);
        db.execSQL("DELETE FROM " + TABLE_CS_REF);
        db.execSQL("DELETE FROM " + TABLE_DRUG_FREQ);
        db.execSQL("DELETE FROM " + TABLE_DRUG_DUR);
    }

    private static class IPPatientOpenHelper extends SQLiteOpenHelper {

        private SQLiteDatabase mDatabase;

        IPPatientOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls onCreate inside its own transaction when the database has no
            // version yet, so the nine CREATE TABLE statements succeed or fail together.
            mDatabase = db;
            mDatabase.execSQL(CREATE_TABLE_IP_PATIENT);
            mDatabase.execSQL(CREATE_TABLE_ROOM_TEMPLATE);
            mDatabase.execSQL(CREATE_TABLE_SERVICE_TYPE);
            mDatabase.execSQL(CREATE_TABLE_HRMS);
            mDatabase.execSQL(CREATE_TABLE_PHR);
            mDatabase.execSQL(CREATE_TABLE_DRUG_REF);
            mDatabase.execSQL(CREATE_TABLE_CS_REF);
            mDatabase.execSQL(CREATE_TABLE_DRUG_FREQ);
            mDatabase.execSQL(CREATE_TABLE_DRUG_DUR);
        }

        /**
         * Any upgrade drops every table and recreates it empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_IP_PATIENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROOM_TEMPLATE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE_TYPE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HRMS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHR);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRUG_REF);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CS_REF);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRUG_FREQ);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRUG_DUR);
            // Recreating the nine tables empty means the store holds nothing after an upgrade
            // until data is saved again.
            onCreate(db);
        }
    }
}

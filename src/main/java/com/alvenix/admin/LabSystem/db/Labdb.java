/*
 * Keeps a local SQLite store of lab test templates and per-patient lab test records, each saved as
 * a Gson JSON blob next to a few plain columns used for filtering. The static init/getInstance
 * pair holds one shared Labdb, whose private LabOpenHelper creates both tables on first open.
 * Writes turn model objects into ContentValues, and reads select only the JSON column and parse it
 * back. Updates are a delete followed by an insert, and the patient-list methods build on
 * getLabTestsDateWise, keeping one Patient per patient id.
 */
package com.alvenix.admin.LabSystem.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.engine.data.LabTestRef;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Labdb {
    /**
     * Template table columns; lr_name is declared UNIQUE, so a second insert with the same
     * upper-cased ref name fails unless the old row is deleted first.
     */
    public static final String KEY_LAB_TEST_REF_NAME = "lr_name";
    public static final String KEY_LAB_TEST_REF_TEST_NAME = "lr_test_name";
    public static final String KEY_LAB_TEST_REF_CATEGORY = "lr_test_category";
    public static final String KEY_LAB_TEST_REF_JSON = "lr_json";

    /**
     * Patient lab record columns. Only plr_pat_json is read back; the other columns exist only for
     * WHERE, ORDER BY and DELETE clauses.
     */
    public static final String KEY_PAT_LAB_TEST_REF_SERV_ID = "plr_sid";
    public static final String KEY_PAT_LAB_TEST_REF_UNIQ_ID = "plr_uid";
    public static final String KEY_PAT_LAB_TEST_REF_PAT_ID = "plr_pat_id";
    public static final String KEY_PAT_LAB_TEST_REF_PAT_NAME = "plr_pat_namw";
    public static final String KEY_PAT_LAB_TEST_REF_PAT_PHONE = "plr_pat_phone";
    public static final String KEY_PAT_LAB_TEST_REF_TEST_NAME = "plr_testname";
    public static final String KEY_PAT_LAB_TEST_REF_JSON = "plr_pat_json";
    public static final String KEY_PAT_LAB_TEST_REF_CREATED = "plr_created";
    public static final String KEY_PAT_LAB_TEST_REF_SYNCED = "plr_sync";

    private static final String TAG = "LabDb"; //LogUtils tag

    //Database Info
    private static final String DATABASE_NAME = "LabDb";

    //Database version
    private static final int DATABASE_VERSION = 1;

    // Table Names
    private static final String TABLE_LAB_TEST_TEMPLATE_REF = "LabTestRef";
    private static final String TABLE_PAT_LAB_TEST_REF = "PatLabTestRef";


    private static final String CREATE_TABLE_LAB_TEST_TEMPLATE_REF =
            "CREATE TABLE " + TABLE_LAB_TEST_TEMPLATE_REF
                    + "(" + KEY_LAB_TEST_REF_NAME + " TEXT UNIQUE,"
                    + KEY_LAB_TEST_REF_TEST_NAME + " TEXT,"
                    + KEY_LAB_TEST_REF_CATEGORY + " TEXT,"
                    + KEY_LAB_TEST_REF_JSON + " TEXT " +
                    ")";

    /**
     * plr_created is declared DATETIME but is given "yyyy-MM-dd HH:mm:ss" text, so comparisons on
     * it are text comparisons; the zero-padded pattern makes text order match time order.
     */
    private static final String CREATE_TABLE_PAT_LAB_TEST_REF =
            "CREATE TABLE " + TABLE_PAT_LAB_TEST_REF
                    + "(" + KEY_PAT_LAB_TEST_REF_SERV_ID + " TEXT,"
                    + KEY_PAT_LAB_TEST_REF_UNIQ_ID + " TEXT,"
                    + KEY_PAT_LAB_TEST_REF_PAT_ID + " TEXT,"
                    + KEY_PAT_LAB_TEST_REF_PAT_NAME + " TEXT,"
                    + KEY_PAT_LAB_TEST_REF_PAT_PHONE + " TEXT,"
                    + KEY_PAT_LAB_TEST_REF_TEST_NAME + " TEXT,"
                    + KEY_PAT_LAB_TEST_REF_JSON + " TEXT,"
                    + KEY_PAT_LAB_TEST_REF_CREATED + " DATETIME,"
                    + KEY_PAT_LAB_TEST_REF_SYNCED + " INTEGER"
                    + ")";

    private final LabOpenHelper mDatabaseOpenHelper;
    /**
     * Shared instance, set only by init; getInstance returns null until init has run.
     */
    private static Labdb mInstance;

    /**
     * Synchronized so that two threads calling init at once cannot both create an instance; later
     * calls keep the first one and ignore their context.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new Labdb(context);
        }
    }

    public static Labdb getInstance() {
        return mInstance;
    }

    //Constructor
    public Labdb(Context context) {
        mDatabaseOpenHelper = new LabOpenHelper(context);
    }

    /**
     * Returns the records whose plr_created falls between Utils.beginOfDay(date) and
     * Utils.endOfDay(date), both formatted with the same pattern used when storing, optionally
     * narrowed by a search string. The query has no ORDER BY, so rows come back in whatever order
     * SQLite returns them.
     */
    public List<PatientLabTestRef> getLabTestsDateWise(Date date, String search) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date startOfDay = Utils.beginOfDay(date);
        Date dEnd = Utils.endOfDay(date);
        String lrSearchQ = "";
        String[] selectionArgs = null;
        // A null or empty search leaves selectionArgs null, which matches the query having no
        // placeholders in that case.
        if (!(search == null || search.isEmpty())) {
            lrSearchQ += " AND (plr_pat_id LIKE ?  OR plr_pat_namw LIKE ?  OR plr_pat_phone LIKE ? )  ";
            // The same wrapped term fills all three placeholders, e.g. "abc" becomes "%abc%",
            // matching it anywhere in the id, name or phone; SQLite LIKE ignores ASCII case by
            // default.
            String likeArg = "%" + search + "%";
            selectionArgs = new String[]{likeArg, likeArg, likeArg};
        }
        String sql = "SELECT  plr_pat_json FROM " + TABLE_PAT_LAB_TEST_REF +
                " WHERE plr_created BETWEEN '" + Utils.sdfformat(simpleDateFormat, startOfDay) + "' AND '"
                + Utils.sdfformat(simpleDateFormat, dEnd) + "'" + lrSearchQ;
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
        LogUtils.d("Dev3", "Query:" + sql);
        List<PatientLabTestRef> tests = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // The Gson date pattern must match the one used in addPatLabTestRef, or stored
                // Date fields will not parse back.
                PatientLabTestRef patientLabTestRef = (new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).create().fromJson(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_JSON)), new TypeToken<PatientLabTestRef>() {
                }.getType());
                tests.add(patientLabTestRef);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tests;
    }

    /**
     * Returns one patient's records, newest first. Without a startDate every record for patId is
     * returned; endDate is read only when startDate is non-null.
     */
    public List<PatientLabTestRef> getLabTestListForAPatient(String patId, Date startDate, Date endDate) {


        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        String lrSearchQ = " WHERE plr_pat_id = ?";
        if (startDate != null) {
            Date startOfDay = Utils.beginOfDay(startDate);
            Date dEnd = Utils.endOfDay(endDate);
            // The bounds are inserted as quoted text, so they need the same "yyyy-MM-dd HH:mm:ss"
            // form as the stored values for BETWEEN to compare correctly.
            lrSearchQ += " AND plr_created BETWEEN '" + Utils.sdfformat(simpleDateFormat, startOfDay) + "' AND '"
                    + Utils.sdfformat(simpleDateFormat, dEnd) + "'";
        }

        String sql = "SELECT plr_pat_json FROM " + TABLE_PAT_LAB_TEST_REF + lrSearchQ + " ORDER BY " + KEY_PAT_LAB_TEST_REF_CREATED + " DESC ";
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(patId)});
        LogUtils.d("Dev3", "Query:" + sql);
        List<PatientLabTestRef> tests = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                PatientLabTestRef patientLabTestRef = (new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).create().fromJson(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_JSON)), new TypeToken<PatientLabTestRef>() {
                }.getType());
                tests.add(patientLabTestRef);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tests;
    }

    /**
     * Deletes every row whose plr_uid equals the record's unique id; plr_uid has no UNIQUE
     * constraint, so duplicates are removed together.
     */
    public void deletePatLabTestRef(PatientLabTestRef patientLabTestRef) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        writableDatabase.execSQL("DELETE FROM " + TABLE_PAT_LAB_TEST_REF + " WHERE plr_uid = ?",
                new Object[]{String.valueOf(patientLabTestRef.getUniqueId())});
    }

    public void clearPatLabTestRef() {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        writableDatabase.execSQL("DELETE FROM " + TABLE_PAT_LAB_TEST_REF);
    }

    /**
     * Returns one patient's records for a single test name created after a start day, newest
     * first; with a null date the start day is three years before today.
     */
    public List<PatientLabTestRef> getPatLabTestParamtrend(String patId, String testName, Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String fromDate;
        if(date == null){
            Calendar calendar = Calendar.getInstance();
            // Keeps the current month and day but moves back three years and sets the time to
            // midnight; only the "yyyy-MM-dd" part is used afterwards.
            calendar.set(calendar.get(Calendar.YEAR) - 3, calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            fromDate = dateFormat.format(calendar.getTime());
        } else {
            fromDate = dateFormat.format(date);
        }
        // fromDate is a bare day while stored values carry a time, so with ">" a row created at
        // 00:00:00 on that day still matches, because the longer string with the same prefix sorts
        // after it.
        String sql = "SELECT plr_pat_json FROM " + TABLE_PAT_LAB_TEST_REF +
                " WHERE plr_pat_id = ? AND plr_testname = ? " +
                "AND plr_created > '" + fromDate + "' ORDER BY plr_created DESC ";
        // The test name is upper-cased here to match the upper-cased value that addPatLabTestRef
        // stores, since "=" is case-sensitive in SQLite.
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(sql,
                new String[]{String.valueOf(patId), String.valueOf(testName).toUpperCase()});
        LogUtils.d("Dev3", "Query:" + sql);
        List<PatientLabTestRef> tests = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                PatientLabTestRef patientLabTestRef = (new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).create().fromJson(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_JSON)), new TypeToken<PatientLabTestRef>() {
                }.getType());
                tests.add(patientLabTestRef);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tests;
    }


    /**
     * LabTestTemplates releated methods
     * @param labTestRef
     * @param flags,  will be used to check various status like sync status etc.
     * @Return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long addLabTestRef(LabTestRef labTestRef, int flags) {
        // Ref name and test name are stored upper-cased, so lookups in getLabTests and
        // deleteLabTestRef upper-case their arguments to match.
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LAB_TEST_REF_NAME, labTestRef.getRefName().toUpperCase());
        values.put(KEY_LAB_TEST_REF_TEST_NAME, labTestRef.getTestName().toUpperCase());
        String category = labTestRef.getCategory();
        LogUtils.d("Dev5", " Category while adding:" + category);
        // A null or blank category becomes "GENERIC". It is written back into the object as well,
        // so the JSON blob and the category column agree.
        if (category == null || category.trim().isEmpty()) {
            category = "GENERIC";
        }
        labTestRef.setCategory(category);
        values.put(KEY_LAB_TEST_REF_CATEGORY, category);

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = gson.toJson(labTestRef);
        values.put(KEY_LAB_TEST_REF_JSON, json);

        // Because lr_name is UNIQUE, adding an existing ref name makes insert fail and return -1
        // rather than overwrite; use updateLabTestRef to replace a row.
        return writableDatabase.insert(TABLE_LAB_TEST_TEMPLATE_REF, null, values);
    }

    public long updateLabTestRef(LabTestRef labTestRef, int flags) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        // The delete must come first, or the UNIQUE ref name would make the following insert fail.
        deleteLabTestRef(labTestRef);
        return addLabTestRef(labTestRef, flags);
    }

    /**
     * Prefix search on the upper-cased ref name within one category, sorted by ref name; for
     * example "cb" becomes the LIKE pattern "CB%". The category must match exactly, so templates
     * saved with a blank category are found under "GENERIC".
     */
    public List<LabTestRef> getLabTests(String lab_test_str, String category) {
        String searchTerm = lab_test_str;
        if (searchTerm != null) {
            searchTerm = searchTerm.toUpperCase();
        }
        String query = "SELECT  " + KEY_LAB_TEST_REF_JSON + " FROM " + TABLE_LAB_TEST_TEMPLATE_REF +
                " WHERE " + KEY_LAB_TEST_REF_NAME + " LIKE ? AND " + KEY_LAB_TEST_REF_CATEGORY + " = ? " +
                " ORDER BY " + KEY_LAB_TEST_REF_NAME;

        List<LabTestRef> labTests = new ArrayList<>();

        // Gson can convert JSON objects to Java objects and vice versa
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();


        // Cursor is returned to point to rows recieved
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(query,
                new String[]{searchTerm + "%", String.valueOf(category)});
        if (cursor.moveToFirst()) {
            do {
                String json = cursor.getString(cursor.getColumnIndex(KEY_LAB_TEST_REF_JSON));
                Type type = new TypeToken<LabTestRef>() {
                }.getType();
                LabTestRef pt = gson.fromJson(json, type);
                labTests.add(pt);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return labTests;
    }

    /**
     * Matches the upper-cased ref name, the same form addLabTestRef stores in lr_name.
     */
    public void deleteLabTestRef(LabTestRef labTestRef) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String sql = KEY_LAB_TEST_REF_NAME + " = ? ";
        db.execSQL("DELETE FROM " + TABLE_LAB_TEST_TEMPLATE_REF + " WHERE " + sql,
                new Object[]{String.valueOf(labTestRef.getRefName()).toUpperCase()});
    }

    public void clearLabTestRef() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_LAB_TEST_TEMPLATE_REF);
    }

    /**
     * COUNT(*) always yields exactly one row, so reading column 0 right after moveToFirst needs no
     * row check.
     */
    public boolean isLabTestTemplatesEmpty() {
        String countQuery = "SELECT  COUNT(*) FROM " + TABLE_LAB_TEST_TEMPLATE_REF;
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(countQuery, null);
        cursor.moveToFirst();
        int cnt = cursor.getInt(0);
        cursor.close();
        return (cnt <= 0);
    }



    /**
     * Patient lab test related methods
     * @param patientLabTestRef
     * @param flags,  stored as the sync status of the row.
     * @Return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long addPatLabTestRef(PatientLabTestRef patientLabTestRef, int flags) {
        // Unlike addLabTestRef, this insert has no UNIQUE column to conflict with, so calling it
        // twice for the same record stores two rows; updatePatLabTestRef avoids that by deleting
        // by unique id first.
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = gson.toJson(patientLabTestRef);
        ContentValues values = new ContentValues();
        values.put(KEY_PAT_LAB_TEST_REF_PAT_ID, patientLabTestRef.getPatId());
        values.put(KEY_PAT_LAB_TEST_REF_PAT_NAME, patientLabTestRef.getPatName());
        values.put(KEY_PAT_LAB_TEST_REF_PAT_PHONE, patientLabTestRef.getPatPhone());
        // The test name is stored upper-cased, and getPatLabTestParamtrend compares it with "="
        // against the upper-cased argument.
        values.put(KEY_PAT_LAB_TEST_REF_TEST_NAME, patientLabTestRef.getTestName().toUpperCase());
        values.put(KEY_PAT_LAB_TEST_REF_JSON, json);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // This column is what all date filters compare against, so the pattern here has to stay
        // the same as the one used in the query methods.
        values.put(KEY_PAT_LAB_TEST_REF_CREATED, Utils.sdfformat(simpleDateFormat, patientLabTestRef.getCreated()));
        values.put(KEY_PAT_LAB_TEST_REF_SERV_ID, patientLabTestRef.getId());
        values.put(KEY_PAT_LAB_TEST_REF_UNIQ_ID, patientLabTestRef.getUniqueId());
        // The flags value is stored unchanged in plr_sync.
        values.put(KEY_PAT_LAB_TEST_REF_SYNCED, flags);
        return writableDatabase.insert(TABLE_PAT_LAB_TEST_REF, null, values);
    }

    public long updatePatLabTestRef(PatientLabTestRef patientLabTestRef, int flags) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        // Deletes by the record's unique id and then re-inserts, so the row ends up with the new
        // JSON and the new flags value.
        deletePatLabTestRef(patientLabTestRef);
        return addPatLabTestRef(patientLabTestRef, flags);
    }



    /**
     * Copies the patient identity fields carried on a lab record into a new Patient; no patient
     * table is read.
     */
    Patient createPatCredntialsFromLabReports(PatientLabTestRef patientLabTestRef){
        Patient m = new Patient();
        m.setId(patientLabTestRef.getPatId());
        m.setName(patientLabTestRef.getPatName());
        m.setGender(patientLabTestRef.getPatGender());
        m.setPhone(patientLabTestRef.getPatPhone());
        m.setDob(patientLabTestRef.getPatDOB());
        m.setAddress(patientLabTestRef.getPatAddress());
        return m;
    }

    /**
     * Keeps the first record seen for each patient id; since getLabTestsDateWise does not sort,
     * which record is used for a patient with several tests that day is not fixed. patIds.contains
     * is a linear scan, so the work grows with the square of the number of rows.
     */
    public List<Patient> getPatientListFromLabReports(Date reportsDate, String search) {
        List<PatientLabTestRef> labTestsDateWise = getLabTestsDateWise(reportsDate, search);
        List<Patient> patients = new ArrayList<>();
        List<String> patIds = new ArrayList<>();

        for (PatientLabTestRef m :
                labTestsDateWise) {
            if(!patIds.contains(m.getPatId())){
                patients.add(createPatCredntialsFromLabReports(m));
                patIds.add(m.getPatId());
            }
        }
        return patients;
    }

    /**
     * Lists patients who have at least one record with a non-empty payment list; a record with a
     * null or empty list is skipped even when the same patient has paid on another record.
     */
    public List<Patient> getPaidPatientListFromLabReports(Date reportsDate, String search) {
        List<PatientLabTestRef> labTestsDateWise = getLabTestsDateWise(reportsDate, search);
        List<Patient> patients = new ArrayList<>();
        List<String> patIds = new ArrayList<>();

        for (PatientLabTestRef m :
                labTestsDateWise) {
            List<PatientLabTestRef.LabPayment> payment = m.getPayment();
            if(payment != null && payment.size() > 0){
                if(!patIds.contains(m.getPatId())){
                    patients.add(createPatCredntialsFromLabReports(m));
                    patIds.add(m.getPatId());
                }
            }
        }
        return patients;
    }

    /**
     * A patient is listed when any of their records is paid less than its cost. Example: cost 500
     * with payments of 200 cash plus 0 online and 100 cash plus 100 online gives 400, which is
     * below 500, so the patient is pending.
     */
    public List<Patient> getPaymentPendingPatientListFromLabReports(Date reportsDate, String search) {
        List<PatientLabTestRef> labTestsDateWise = getLabTestsDateWise(reportsDate, search);
        List<Patient> patients = new ArrayList<>();
        List<String> patIds = new ArrayList<>();

        for (PatientLabTestRef m :
                labTestsDateWise) {
            List<PatientLabTestRef.LabPayment> payment = m.getPayment();
            // The total starts at 0, so a record with a null payment list is pending whenever its
            // cost is above 0, while a record costing 0 never is.
            float cost_paid = 0;
            double costPatient = m.getCost();
            if (payment != null) {
                for (PatientLabTestRef.LabPayment labPayment :
                        payment) {
                    // Each payment counts both its cash amount and its online amount.
                    cost_paid += labPayment.getCost() + labPayment.getAmountOnline();
                }
            }
            if(cost_paid < costPatient){
                if(!patIds.contains(m.getPatId())){
                    patients.add(createPatCredntialsFromLabReports(m));
                    patIds.add(m.getPatId());
                }
            }
        }
        return patients;
    }

    static void clearLabAll() {
    }

    /**
     * Supplies database name and version to SQLiteOpenHelper, which runs onCreate on first open
     * and onUpgrade when the stored version is below DATABASE_VERSION.
     */
    private static class LabOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        private SQLiteDatabase mDatabase;

        /*
        Instantiates an open helper for the provider's SQLite data repository
        Do not do database creation and upgrade here.
         */
        LabOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs on the database's first open; both tables are created with the CREATE strings
            // above.
            mDatabase = db;
            mDatabase.execSQL(CREATE_TABLE_LAB_TEST_TEMPLATE_REF);
            mDatabase.execSQL(CREATE_TABLE_PAT_LAB_TEST_REF);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(TAG,
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion);
            // Every branch drops both tables and recreates them, so an upgrade deletes all stored
            // templates and patient records.
            if(oldVersion < 1){
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAB_TEST_TEMPLATE_REF);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAT_LAB_TEST_REF);
                clearLabAll();
                onCreate(db);
            } else {
                //Normal onUpgrade of DB: drop and recreate both tables.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAB_TEST_TEMPLATE_REF);
                // Recreates the tables directly from the CREATE strings instead of calling
                // onCreate, so mDatabase is not reassigned on this path.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAT_LAB_TEST_REF);
                db.execSQL(CREATE_TABLE_LAB_TEST_TEMPLATE_REF);
                db.execSQL(CREATE_TABLE_PAT_LAB_TEST_REF);
            }
        }
    }
}

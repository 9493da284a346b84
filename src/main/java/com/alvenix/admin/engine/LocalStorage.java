/*
 * Keeps the app's login state, cached records and settings in the default SharedPreferences behind
 * one shared instance. init must run before getInstance, which returns null until then. Simple
 * values are stored directly, while objects such as the nurse, hospital, doctor, patient,
 * appointment list and print, prescription and settings data are stored as JSON through Gson. Each
 * setter commits synchronously, and getters fall back to built-in defaults when a key is absent.
 * Token, user id, print options and prescription config are also cached in fields, and clearAll
 * wipes every key except the update-required flag.
 */
package com.alvenix.admin.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.phr.PrescriptionConfig;
import com.alvenix.admin.Setting.data.SettingsData;
import com.alvenix.admin.common.SyncTimer;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.data.PhoneSMSSetting;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.PrintLocalOptions;
import com.alvenix.admin.engine.print.PrintOptions;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

// Singleton access to the app's values kept in the default SharedPreferences
public class LocalStorage {
    private static final String TAG = "LocalStorage";
    /**
     * Assigned once by init and never reset, so every caller shares one object and one preferences
     * file.
     */
    static LocalStorage mInstance;
    SharedPreferences mPrefernce;
   /**
    * Mirrors the UPDATE_REQUIRED preference; clearAll uses it to carry the flag across a full
    * wipe.
    */
   private boolean updateRequired;
   /**
    * Lazily filled by getPrintOptions and replaced by setPrintOptions; stays null while nothing is
    * stored.
    */
   private PrintOptions printOptions;
   /**
    * Kept so getPrescriptionConfig can pass it to PrescriptionConfig.init.
    */
   Context mContext;
   /**
    * Loaded once per process by getPrescriptionConfig.
    */
   private PrescriptionConfig mPresConfig;
   /**
    * Synchronized so two early callers cannot both build an instance; only the first context
    * passed is used, and later calls do nothing.
    */
   public static synchronized void init(Context _c){
       if(mInstance == null){
            mInstance = new LocalStorage(_c);
        }
    }
    
    /**
     * Not synchronized and not lazy: it returns null until init has run.
     */
    public static LocalStorage getInstance(){
        return mInstance;
    }
    private LocalStorage(final Context _c){
        mContext = _c;
        mPrefernce = PreferenceManager.getDefaultSharedPreferences(_c);
    }
    
    /**
     * This is the one key that survives clearAll.
     */
    private static final String UPDATE_REQUIRED = "updateRequired";
    
    /**
     * Every setter in this class uses commit rather than apply, so the write is finished on disk
     * before the method returns, on the calling thread.
     */
    public void setPatientsSyncTime(String lastPatientSync){
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("PATIENT_SYNC_TIME", lastPatientSync);
        mPrefernceEditor.commit();           
    }
    
    public String getPatientsSyncTime(){
        return  mPrefernce.getString("PATIENT_SYNC_TIME", "");
    }

    public void setPatientsSkipSyncTime(String skipSync){
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("PATIENT_SKIP_SYNC_TIME", skipSync);
        mPrefernceEditor.commit();           
    }
    
    public String getPatientsSkipSyncTime(){
        return  mPrefernce.getString("PATIENT_SKIP_SYNC_TIME", "");
    }

     public void setLastPatientSkip(int skipSync){
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt("PATIENT_SKIP_SYNC", skipSync);
        mPrefernceEditor.commit();           
    }
    
    /**
     * Returns -1 while no skip value has been stored.
     */
    public int getLastPatientsSkip(){
        return  mPrefernce.getInt("PATIENT_SKIP_SYNC", -1);
    }
        
    /**
     * Defaults: 1 for the name flag, 2 display rows and text size 20 when nothing is stored.
     */
    public int getTokenDisplayPatName(){
        return  mPrefernce.getInt("TOKEN_DISPLAY_PAT_NAME", 1);
    }
    
    public void setTokenDisplayPatName(int patName){
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt("TOKEN_DISPLAY_PAT_NAME", patName);
        mPrefernceEditor.commit();           
    }

     public int getTokenDisplayRows(){
        return  mPrefernce.getInt("TOKEN_DISPLAY_ROW_CNT", 2);
    }
    
    public void setTokenDisplayRows(int rows){
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt("TOKEN_DISPLAY_ROW_CNT", rows);
        mPrefernceEditor.commit();           
    }

     public int getTokenDisplayTextSize(){
        return  mPrefernce.getInt("TOKEN_DISPLAY_TXT_SIZE", 20);
    }
    
    public void setTokenDisplayTextSize(int textSize){
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt("TOKEN_DISPLAY_TXT_SIZE", textSize);
        mPrefernceEditor.commit();           
    }
    
    public int getBookingWindowSize(){
        return  mPrefernce.getInt("BOOKING_WINDOW_SIZE", 15);        
    }
    
    /**
     * Values above 15 are clamped before saving, so 20 is stored as 15; smaller values, including
     * zero or negatives, are stored unchanged.
     */
    public void setBookingWindowSize(int noOfDaysAhead){
        if(noOfDaysAhead > 15) noOfDaysAhead = 15;
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt("BOOKING_WINDOW_SIZE", noOfDaysAhead);
        mPrefernceEditor.commit();           
    } 
    /**
     * Defaults to 10 days when not stored.
     */
    public int getBookingStatusNextDays() {
        return mPrefernce.getInt("BOOKING_NEXT", 10);
    }

    public void setBookingStatusNextDays(int endDays) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt("BOOKING_NEXT", endDays);
        mPrefernceEditor.commit();
    }

    public void setSlotViewOption(int option) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt("SLOT_VIEW_OPTION", option);
        mPrefernceEditor.commit();
    }

    /**
     * Defaults to option 2 when not stored.
     */
    public int getSlotViewOption() {
        return mPrefernce.getInt("SLOT_VIEW_OPTION", 2);
    }
    public void setNurse(Nurse _nurse) {
        

        // getNurse parses with the same date pattern, so Date fields round-trip between the two
        // methods.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();



        String nurseJson = gson.toJson(_nurse);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();

        mPrefernceEditor.putString("nurse", nurseJson);
        mPrefernceEditor.commit();
        // Also saves the nurse's first hospital as the current hospital; with a null or empty list
        // the previously stored hospital stays. A null nurse throws here, after the nurse JSON was
        // already committed.
        if (_nurse.getHospitals() != null && _nurse.getHospitals().size() > 0) {
            setHospital(_nurse.getHospitals().get(0));
        }
    }

    public Nurse getNurse() {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String nurseJson = mPrefernce.getString("nurse", null);
        // A missing nurse means no login has been stored, so callers get null and the log notes a
        // relogin.
        if (nurseJson == null) {

            LogUtils.d("Alex22", "need to relogin");
            return null;
        }
        Nurse nurse = gson.fromJson(nurseJson, Nurse.class);
        return nurse;
    }


    public void setSyncTime(SyncTimer _timer) {
        // The result is discarded, but the call throws NullPointerException when no hospital is
        // stored, so a hospital must be saved first, for example through setNurse.
        getInstance().getHospital().getHospId();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String syncTimerJson = gson.toJson(_timer);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("SYNC_TIMER", syncTimerJson);
        mPrefernceEditor.commit();        
    }
    
    public SyncTimer getSyncTime() {
        // Same hospital requirement as setSyncTime: without a stored hospital this throws before
        // the timer is read.
        getInstance().getHospital().getHospId();

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String syncTimerJson = mPrefernce.getString("SYNC_TIMER", null);
        // With no stored timer the JSON is null, fromJson returns null and a fresh SyncTimer is
        // returned instead; that fresh timer is not saved.
        SyncTimer timer = gson.fromJson(syncTimerJson, SyncTimer.class);
        if (timer == null) {
            timer = new SyncTimer();
        }
        return timer;
    }    

    public void setHospital(Hospital _h) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String hospJson = gson.toJson(_h);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("hospital", hospJson);
        mPrefernceEditor.commit();
    }

    public Hospital getHospital() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        // Uses "" as the absent marker and returns null for it, so callers must handle a missing
        // hospital.
        String hospJson = mPrefernce.getString("hospital", "");
        if (hospJson.isEmpty()) return null;
        return gson.fromJson(hospJson, Hospital.class);
    }
    
    public int getConsulationDelay(){
        return mPrefernce.getInt("CONSULATION_DELAY", 0);
    }
    
    public void setConsulationDelay(int delay) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt("CONSULATION_DELAY", delay);
        mPrefernceEditor.commit();        
    }
    
    public void setPatient(Patient _pt){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String ptJson = gson.toJson(_pt);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("patient", ptJson);
        mPrefernceEditor.commit();           
    }
    
    public Patient getPatient(){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String ptJson = mPrefernce.getString("patient", "");
        // Nothing is checked here: with no stored patient, Gson reads the empty string and returns
        // null.
        Patient pt = gson.fromJson(ptJson, Patient.class);
        return pt;
    }
 
    /**
     * Wipes every preference and the token and user id caches, then writes back the
     * update-required flag so a logout does not trigger an update check.
     */
    public void clearAll(){
        // Read before clearing; defaults to true when the flag was never written.
        updateRequired = mPrefernce.getBoolean(UPDATE_REQUIRED, true); //preserve this
    
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.clear();
        mPrefernceEditor.commit();
        // Resetting the caches makes getToken and getUserId read the now empty preferences instead
        // of returning stale values.
        token = null;
        userId = null;
        // The same editor is reused after its first commit; this second commit writes only the
        // preserved flag.
        mPrefernceEditor.putBoolean(UPDATE_REQUIRED, updateRequired);
        mPrefernceEditor.commit();
        LogUtils.d(TAG, "Clearing all preference values");
    }
    public List<PatientAppointment> getAppointments() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String ptJson = mPrefernce.getString("appo", "");
        // A TypeToken is needed because List<PatientAppointment> loses its element type at
        // runtime; without it Gson would produce generic maps.
        Type listType = new TypeToken<List<PatientAppointment>>(){}.getType();
        // When nothing is stored, or after clearAppointments stored "", Gson returns null rather
        // than an empty list.
        List<PatientAppointment> pt = gson.fromJson(ptJson, listType);
        return pt;
    }
    
    public void clearAppointments(){
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        // Stores an empty string instead of removing the key; getAppointments treats both the same
        // and returns null.
        mPrefernceEditor.putString("appo", "");
        mPrefernceEditor.commit();    
    }
    public void setAppointments(List<PatientAppointment> appo){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String ptJson = gson.toJson(appo);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("appo", ptJson);
        mPrefernceEditor.commit();
        
    }    
    public void setDoctor(Doctor _d){
        // Uses plain Gson with its default date format; getDoctor parses with the same plain Gson,
        // so the pair stays consistent.
        Gson gson = new Gson();
        String ptJson = gson.toJson(_d);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("doctor", ptJson);
        mPrefernceEditor.commit(); 
    }
    
    /**
     * Returns the stored doctor, or falls back to the first doctor that PatientDb lists for the
     * hospital.
     */
    public Doctor getDoctor(){
        Gson gson = new Gson();
        String ptJson = mPrefernce.getString("doctor", "");
        if (ptJson == "") {
            //Doctor is not set. Use the first doctor of the hospital

            Doctor doc = null;
            // The empty string is passed as the filter argument to PatientDb.getDoctors; only the
            // first returned staff entry is used.
            List<Hospital.Staff> staffs = PatientDb.getInstance().getDoctors("");
            if (staffs != null && staffs.size() > 0) {
                doc = new Doctor();
                doc.setId(staffs.get(0).getStaffId());
                doc.setName(staffs.get(0).getStaffName());
                doc.setSpeciality(staffs.get(0).getSpeciality());
                // Saving the fallback means later calls take the stored branch and keep the same
                // doctor even if the staff list changes.
                getInstance().setDoctor(doc);
            }
            // Null when no doctor is stored and the staff list is null or empty.
            return doc;

        } else {
            Doctor pt = gson.fromJson(ptJson, Doctor.class);
            return pt;
        }
    }    
    
    private static final String USER_TOKEN = "token";
    private static final String USER_ID = "userId";
    
    /**
     * In-memory copy of the stored token; cleared by clearAll.
     */
    private String token;
    public String getToken(){
        // An empty cached value also forces a reread, so a token set to "" is looked up again each
        // call; the result is null when nothing is stored.
        if(token == null || token.isEmpty()){
             token = mPrefernce.getString(USER_TOKEN, null);
        }
        return token;
    }    

    /**
     * Updates the cache and the preference together; passing null removes the key, since Android
     * treats a null putString as remove.
     */
    public void setToken(String _t){
        token = _t;
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString(USER_TOKEN, token);
        mPrefernceEditor.commit();
    }
    
    /**
     * In-memory copy of the stored user id, handled the same way as token.
     */
    private String userId;
    public String getUserId(){
        if(userId == null || userId.isEmpty()){
            userId = mPrefernce.getString(USER_ID, null);
        }
        return userId;
    }
    
    public void setUserId(String _s){
        userId = _s;
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString(USER_ID, userId);
        mPrefernceEditor.commit();
    }
    
    private static final String PRINT_OPTIONS = "printOptions";
    
    public void setPrintOptions(final PrintOptions _options){
        // The cache is updated first, so getPrintOptions returns this object without parsing the
        // JSON again.
        this.printOptions = _options;
        Gson gson = new Gson();
        String ptJson = gson.toJson(_options);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString(PRINT_OPTIONS, ptJson);
        mPrefernceEditor.commit();
    }
    
    public PrintOptions getPrintOptions(){
        // Parses the stored JSON once and keeps the result; when nothing is stored it returns null
        // and leaves the cache empty, so the next call tries again.
        if(printOptions == null){
             Gson gson = new Gson();
             String ptJson = mPrefernce.getString(PRINT_OPTIONS, "");
             if(ptJson == "") return printOptions;
             LogUtils.d(TAG, "Reading PrintOPtions from JSON");
             return printOptions = gson.fromJson(ptJson, PrintOptions.class);
        }
        return printOptions;          
    }

    public void setPrintLocalOptions(PrintLocalOptions opt) {
        

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();



        String json = gson.toJson(opt);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();

        mPrefernceEditor.putString("PRINT_LOCAL_SETTINGS", json);
        mPrefernceEditor.commit();

    }

    /**
     * When nothing is stored, a fresh default object is built on each call and not saved; it
     * becomes persistent only after setPrintLocalOptions. Stored JSON is parsed with the same date
     * pattern the setter uses.
     */
    public PrintLocalOptions getPrintLocalOptions() {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = mPrefernce.getString("PRINT_LOCAL_SETTINGS", "");
        if (json.isEmpty()) {
            PrintLocalOptions opt = new PrintLocalOptions();
            opt.setDoctorPrintPos(2);
            opt.setCaseSheetNeeded(0);
            opt.setWaterMark("ACME HEALTH");
            opt.setLayoutMargin("0mm 0mm 0mm 0mm");
            opt.setWrapperWidth("100%");

            opt.setFooterStatus(true);
            opt.setHeaderStatus(true);
            opt.setTitleStatus(false);
            opt.setLogoStatus(true);

            opt.setLeftHeaderColor("black");
            opt.setCenterHeaderColor("black");
            opt.setRightHeaderColor("black");
            opt.setPatientProfileColor("black");
            opt.setFooterColor("black");
            opt.setBorderType("Plain");
            opt.setPurchaseQtyNeeded(true);
            return opt;
        }
        
        PrintLocalOptions options = gson.fromJson(json, PrintLocalOptions.class);

        return options;
    }    

                    
    public boolean isUpdateRequired(){
        // Re-read from preferences on every call instead of trusting the field; a never-written
        // flag, such as on a fresh install, reads as true.
        updateRequired = mPrefernce.getBoolean(UPDATE_REQUIRED, true);
        return updateRequired;
    }   
    
    public void setUpdateRequired(boolean _u){
        updateRequired = _u;
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putBoolean(UPDATE_REQUIRED, updateRequired);
        mPrefernceEditor.commit();
    }    
    
    private static final String NO_CREDIT = "noCr";
    public void setNoCredit(final boolean _s){
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putBoolean(NO_CREDIT, _s);
        mPrefernceEditor.commit();       
    }      
    
    /**
     * Reads the flag written by setNoCredit; false when never set.
     */
    public boolean isMoCredit(){
        return mPrefernce.getBoolean(NO_CREDIT, false);
    }
    
    private static final String CREDIT = "cr";
    public void setCredit(final int _cr) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putInt(CREDIT, _cr);
        mPrefernceEditor.commit();        
    }    
    
    public int getCredit(){
        // Returns -1 while no credit value has been stored.
        return mPrefernce.getInt(CREDIT, -1);
    }
    
    /**
     * Holds the last value read or written by both the appointment and the MR-report sync-time
     * methods, so it reflects whichever ran last.
     */
    private String lastAppointmentsSyncTime;
    public void setLastAppointmentsSyncTime(String key, final String _date){
        lastAppointmentsSyncTime = _date;
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        // The key is namespaced per caller, for example key "H1" is stored as "APPO_H1"; each
        // distinct key keeps its own timestamp, and null is returned for a key never set.
        String formatedKey = "APPO_" + key;
        mPrefernceEditor.putString(formatedKey, lastAppointmentsSyncTime);
        mPrefernceEditor.commit();
    }
    
    public String getLastAppointmentsSyncTime(String key){
        String formatedKey = "APPO_" + key;
        lastAppointmentsSyncTime = mPrefernce.getString(formatedKey, null);
        return lastAppointmentsSyncTime;
    }
    
    public void setLastMRReportSyncTime(String key, final String _date) {
        lastAppointmentsSyncTime = _date;
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        // No separator is added after the prefix, so key "H1" becomes "PAT_MR_REPORTH1".
        String formatedKey = "PAT_MR_REPORT" + key;
        mPrefernceEditor.putString(formatedKey, lastAppointmentsSyncTime);
        mPrefernceEditor.commit();
    }

    public String getLastMRReportSyncTime(String key) {
        String formatedKey = "PAT_MR_REPORT" + key;
        lastAppointmentsSyncTime = mPrefernce.getString(formatedKey, null);
        return lastAppointmentsSyncTime;
    }    

    public String getLastLabSyncTime(String key) {
        // Null means this key has never been synced; the prefix keeps lab timestamps apart from
        // other per-key times.
        String formatedKey = "LAB_HOSP_OR_PAT" + key;

        return mPrefernce.getString(formatedKey, null);
    }

    public void setLastLabSyncTime(String key, final String _date) {
       SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        String formatedKey = "LAB_HOSP_OR_PAT" + key;
        mPrefernceEditor.putString(formatedKey, _date);
        mPrefernceEditor.commit();
    }       
    
    public String getLastIPSyncTime(String key) {
        // Same per-key scheme with prefix "IP_APPO_"; null when not yet stored.
        String formatedKey = "IP_APPO_" + key;

        return mPrefernce.getString(formatedKey, null);
    }

    public void setLastIPSyncTime(String key, final String _date) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        String formatedKey = "IP_APPO_" + key;
        mPrefernceEditor.putString(formatedKey, _date);
        mPrefernceEditor.commit();
    }    
    
    public String getLastIPBillDataSyncTime(String key) {
        // Per-key bill-data timestamps under prefix "IP_BILLDATA_"; null when absent.
        String formatedKey = "IP_BILLDATA_" + key;

        return mPrefernce.getString(formatedKey, null);
    }

    public void setLastIPBillDataSyncTime(String key, final String _date) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        String formatedKey = "IP_BILLDATA_" + key;
        mPrefernceEditor.putString(formatedKey, _date);
        mPrefernceEditor.commit();
    }    

    
    public void setLastHospitalSyncTime(final String _date) {

        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("HOSP_SYNC", _date);
        mPrefernceEditor.commit();
    }

    public String getLastHospitalSyncTime() {

        // One global timestamp with no per-key split; null when absent.
        return mPrefernce.getString("HOSP_SYNC", null);
    }       
    
    public String getLastPatAppointmentsSyncTime(String key) {

        // Here the key is a prefix rather than a suffix, so key "H1" reads "H1_PAT_APPO_SYNC".
        return mPrefernce.getString(key + "_PAT_APPO_SYNC", null);
    }

    public void setLastPatAppointmentsSyncTime(String key, final String _date) {

        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString(key + "_PAT_APPO_SYNC", _date);
        mPrefernceEditor.commit();
    }
    
    public void setSMSRepeatCouner(final PhoneSMSSetting _sms){
        Gson gson = new Gson();
        String ptJson = gson.toJson(_sms);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("SMS_REPEATCOUNTER", ptJson);
        mPrefernceEditor.commit();
    }
    
    /**
     * Returns the stored SMS setting, or a default with interval 900000, daily count 90, end time
     * one hour after now and today set to now.
     */
    public PhoneSMSSetting getSMSRepeatCouner(){
        Gson gson = new Gson();
        PhoneSMSSetting phoneSmsTemp = new PhoneSMSSetting();;
        Date today = new Date();
        today.setTime( today.getTime() + 60 * 60 * 1000); // one hour ahead
        phoneSmsTemp.setInterval(900000);
        phoneSmsTemp.setEndTime(today);
        phoneSmsTemp.setDailyCount(90);
        phoneSmsTemp.setToday(new Date());
        
        // The default is serialized and passed as the getString fallback, so both the stored and
        // the default paths go through the same fromJson call and return a new object each time.
        String ptJson = gson.toJson(phoneSmsTemp);
        ptJson = mPrefernce.getString("SMS_REPEATCOUNTER", ptJson);
        PhoneSMSSetting sms = gson.fromJson(ptJson, PhoneSMSSetting.class);
        return sms;
    }  
      
    
    public void setAutoUpdateContactDBStatus(final boolean _status) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putBoolean("CONTACTDB_UPDATE", _status);
        mPrefernceEditor.commit();
    }

    public boolean getAutoUpdateContactDBStatus() {
        // False until setAutoUpdateContactDBStatus stores true.
        return mPrefernce.getBoolean("CONTACTDB_UPDATE", false);
    }
    
    public String getDefaultWhatsAppmessge() {
        // The default is built only when no message is stored. getDoctor() then runs and may save
        // the hospital's first doctor as a side effect. A null doctor throws here.
        String stored = mPrefernce.getString("DEFAULT_WHATSAPP", null);
        if (stored != null) return stored;
        String dflt
                = "For easy Appointments, Install ACME App. (\u0d2c\u0d41\u0d15\u0d4d\u0d15\u0d3f\u0d02\u0d17\u0d4d \u0d1a\u0d46\u0d2f\u0d4d\u0d2f\u0d3e\u0d7b ACME \u0d06\u0d2a\u0d4d \u0d21\u0d57\u0d7a\u0d32\u0d4b\u0d21\u0d4d \u0d1a\u0d46\u0d2f\u0d4d\u0d2f\u0d41\u0d15.)\n\n"
                + "https://play.google.com/store/apps/details?id=com.example.patient\n\n"
                + "From " + LocalStorage.getInstance().getDoctor().getName() + "'s Clinic\n";

        // The key was just found absent, so this read returns dflt; the default text is never
        // saved here.
        String wap = mPrefernce.getString("DEFAULT_WHATSAPP", dflt);
        return wap;
    }

    public void setDefaultWhatsAppmessge(final String _str) {

        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("DEFAULT_WHATSAPP", _str);
        mPrefernceEditor.commit();
    }    

    public String getTokenPriorityOrder() {
        // Defaults to "Arrival Time" while no order has been stored.
        return mPrefernce.getString("TOKEN_PRIORITY_ORDER", "Arrival Time");
    }

    public void setTokenPriorityOrder(final String _val) {

        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("TOKEN_PRIORITY_ORDER", _val);
        mPrefernceEditor.commit();
    }    
    
    
    
    public void setLastDrugSyncTime(final String _date) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("IPDRUG_SYNC_TIME", _date);
        mPrefernceEditor.commit();
    }

    public String getLastDrugSyncTime() {
        // Null while no drug sync has been stored; the observation sync time below works the same
        // way.
        return mPrefernce.getString("IPDRUG_SYNC_TIME", null);
    }   
    
    public void setLastObsSyncTime(final String _date) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("IPOBSERV_SYNC_TIME", _date);
        mPrefernceEditor.commit();
    }

    public String getLastObsSyncTime() {
        return mPrefernce.getString("IPOBSERV_SYNC_TIME", null);
    }        
        
    /**
     * Synchronized so concurrent first calls build only one config. Both the new default and the
     * parsed config receive init(mContext) before being cached, and the cached object is returned
     * from then on.
     */
    public synchronized PrescriptionConfig getPrescriptionConfig(){
        if(mPresConfig == null){
            Gson gson = new Gson();
            String ptJson = mPrefernce.getString("IPDRUG_CONFIG", "");
            if(ptJson == "") {
                mPresConfig =  new PrescriptionConfig();
                mPresConfig.init(mContext);
                return mPresConfig;
            }
            LogUtils.d(TAG, "Reading PrescriptionConfig from JSON");
            mPresConfig =  gson.fromJson(ptJson, PrescriptionConfig.class);
            mPresConfig.init(mContext);
            
        }
        return mPresConfig;   
    }
    
    /**
     * Writes only the JSON; an instance already cached by getPrescriptionConfig stays in place for
     * this process.
     */
    public void setPresConfig(final PrescriptionConfig _c){
        Gson gson = new Gson();
        String ptJson = gson.toJson(_c);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("IPDRUG_CONFIG", ptJson);
        mPrefernceEditor.commit();
        LogUtils.d(TAG, "Saved PrescriptionConfig as JSON");
    }

    
    /**
     * On first use a default with SMS sending off and a template message is built and saved, so
     * later calls read it from storage.
     */
    public SettingsData getSettingData() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = mPrefernce.getString("SETTINGS_DATA", "");
        if (json.isEmpty()) {
            SettingsData settingsData = new SettingsData();
            settingsData.setsendSmsEnabled(false);
            settingsData.setDefaultSMSText("Booking confirmed for $DOCTOR: .\n"
                    +"$TOKEN: \n"
                    +"$DATE: \n"
                    +"$TIME:\n\n"
                    +"Download ACME app for 24hrs booking. \nhttps://play.google.com/store/apps/details?id=com.example.patient");             
             setSettingData(settingsData);
            return settingsData;
        }
        SettingsData settingsData  = gson.fromJson(json, SettingsData.class);

        return settingsData;
    }
    
    public void setSettingData(final SettingsData _status) {
         // Uses the same date pattern as getSettingData so Date fields round-trip.
         Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        String json = gson.toJson(_status);
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();

        mPrefernceEditor.putString("SETTINGS_DATA", json);
        mPrefernceEditor.commit();
    }


    public void setWhatsAppURI( final String _str) {

        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("WHAT_APP_URI", _str);
        mPrefernceEditor.commit();
    }  
    public String getWhatsAppURI() {
     mPrefernce.edit();
        // Defaults to "com.whatsapp" when no URI has been stored.
        return mPrefernce.getString("WHAT_APP_URI", "com.whatsapp");
}      
   public void setAlvenixHospList(List<Hospital> hosp) {
       

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = gson.toJson(hosp);

        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("AlvenixHospList", json);
        mPrefernceEditor.commit();
    }    
    
    /**
     * Returns null, not an empty list, when no list has been stored; a TypeToken keeps the
     * Hospital element type.
     */
    public List<Hospital> getAlvenixHospList(){ 
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = mPrefernce.getString("AlvenixHospList", null);
        if (json == null)return null;
        Type listType = new TypeToken<List<Hospital>>(){}.getType();
        List<Hospital> hosp = gson.fromJson(json, listType);
        return hosp;        
    }   
    
    /**
     * Only the exact string "BASE" selects the API address; any other value returns the chat
     * address, and a null type throws.
     */
    public String  getIPAddress(String _type) {
        mPrefernce.edit();
        if(_type.equals("BASE")){
            return mPrefernce.getString("GET_IP_ADDRESS_BASE", "https://203.0.113.5/api/v2.0/");
        }
        else{ //CHAT
            return mPrefernce.getString("GET_IP_ADDRESS_CHAT", "http://203.0.113.5:6666/");
        }
    }
    
    /**
     * Rewrites both server addresses from one host value and then ends the process.
     */
    public void setIPAddress( final String _ip) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        
        String ipBase = null, ipChat = null;
        if(!Utils.IsEmpty(_ip)){
            ipBase = "https://" + _ip + "/api/v2.0/";
            ipChat = "http://" + _ip + ":6666/";     
        }

        // Storing null removes the key, so after an empty value getIPAddress falls back to its
        // built-in defaults.
        mPrefernceEditor.putString("GET_IP_ADDRESS_BASE", ipBase);
        mPrefernceEditor.putString("GET_IP_ADDRESS_CHAT", ipChat);
        mPrefernceEditor.commit();
        // Runs only after the synchronous commit, so both addresses are written before the process
        // ends; all in-memory state, this instance included, is lost and the next start reads the
        // stored values.
        System.exit(0); 
    } 
    
    public void setLoginName( final String _loginName) {

        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("LASTLOGIN", _loginName);
        mPrefernceEditor.commit();
    }  
    public String getLoginName() {
        // Null when no login name has been stored.
        return mPrefernce.getString("LASTLOGIN", null);        
    }     

    public void setFcmToken( final String _fcmTok) {
        SharedPreferences.Editor mPrefernceEditor = mPrefernce.edit();
        mPrefernceEditor.putString("FCM_TOK", _fcmTok);
        mPrefernceEditor.commit();        
    }
    public String getFcmToken(){
    mPrefernce.edit();       
        // Returns "" rather than null when no FCM token has been stored.
        return mPrefernce.getString("FCM_TOK", "");        
    }
}

/*
 * Builds a fixed lookup table from integer request ids to server endpoints. Each public int
 * constant is an id, and the static block pairs each id with a UrlParams that holds three things:
 * the full address (the base address read once from LocalStorage plus a path), a tag string, and a
 * method number that is 0 or 1 in every entry. Callers get the address, tag and method for a
 * request from urlMap.get(id). The table is static, so every caller shares the same map. BASE_URL
 * must be set before the static block runs, and its declaration order does that.
 */
package com.alvenix.admin.engine.net;

import com.alvenix.admin.engine.LocalStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * Only static members are declared here. The int ids have meaning only as keys into urlMap, and
 * each is paired with its endpoint once, during class initialization.
 */
public class NetworkConstants {
    /**
     * This is read once, when the class is initialized, so a base address stored later does not
     * change any url already built. It is not a compile-time constant, so Java assigns it in
     * textual order with the static block. If it were moved below that block, every url would be
     * built while it is still null and would start with "null". If LocalStorage.getInstance() or
     * getIPAddress throws, class initialization fails, and later uses of the class fail with
     * NoClassDefFoundError.
     */
    private static final String BASE_URL = LocalStorage.getInstance().getIPAddress("BASE");
    /**
     * Ids are map keys, not positions, and value order does not follow declaration order. For
     * example, urlMap.get(0) returns this entry: url BASE_URL+"mydoctors/", tag
     * "GET_MY_DOCTOR_LIST_URL", method 0. A new id must use a value that no other constant here
     * uses, or its put replaces that constant's entry.
     */
    public static final int GET_MY_DOCTOR_LIST_URL = 0;
    public static final int GET_MY_APPOINTMENTS_URL = 1;
    /**
     * LOGIN_DOCTOR_URL is 12 even though its neighbours are 1 and 4, so scan the whole list, not
     * the nearby lines, before choosing a free value.
     */
    public static final int LOGIN_DOCTOR_URL = 12;
    public static final int GET_PATIENT_LIST_URL = 4;
    public static final int GET_PATIENT_SEARCH_LIST_URL = 24;
    public static final int GET_DOCTOR_LIST_URL = 3;
    public static final int GET_DOCTOR_URL = 8;
    /**
     * This id (2) and GET_APPOINTMENTS_URL (26) are registered with the same path
     * "doctorAppointment/" and method 0. Their entries differ only in the tag string.
     */
    public static final int GET_DOCTOR_APPOINTMENTS_URL = 2;

    /**
     * These registration and save ids are all registered with method 1 in the static block.
     */
    public static final int REGISTER_PATIENT_URL = 5;
    public static final int ADD_FAV_DOC_URL = 7;

    public static final int SAVE_PATIENT_URL = 10;

    /**
     * Ids 13 to 16 are declared out of order. GET_NURSE_URL (15) comes after REMOVE_DOC_ACCESS_URL
     * (16).
     */
    public static final int REGISTER_NURSE_URL = 13;
    public static final int REQUEST_DOC_ACCESS_URL = 14;
    public static final int REMOVE_DOC_ACCESS_URL = 16;
    public static final int GET_NURSE_URL = 15;

    public static final int CHANGE_PASSWORD_URL = 17;
    public static final int GET_LAB_TEST_TEMPLATES_URL = 18;
    public static final int ADD_LAB_TEST_URL = 19;
    public static final int DELETE_LAB_TEST_URL = 20;

    /**
     * The lab-test ids run 18 to 23. The hospital variant of the patient lab-test lookup is a
     * separate id, GET_HOSP_PAT_LAB_TESTS_URL (49), with its own path.
     */
    public static final int ADD_PAT_LAB_TEST_URL = 21;
    public static final int DELETE_PAT_LAB_TEST_URL = 22;
    public static final int GET_PAT_LAB_TESTS_URL = 23;


    /**
     * The appointment ids 25 to 30 are declared in the order 28, 29, 25, 27, 26, 30. Only the
     * values matter for lookup.
     */
    public static final int DELETE_ALL_APPOINTMENTS_URL = 28;
    public static final int CANCEL_PATIENT_APPOINTMENT_URL = 29;
    public static final int CREATE_APPOINTMENTS_URL = 25;
    public static final int DELETE_APPOINTMENTS_URL = 27;
    public static final int GET_APPOINTMENTS_URL = 26;
    public static final int SET_PATIENT_ARRIVAL_URL = 30;
    public static final int GET_NUR_PAT_CREDIT_URL = 31;
    /**
     * The hospital credit ids 43 and 44 sit next to their nurse counterparts 31 and 32. They map
     * to the separate paths "hospitalCredit/" and "hospitalTransferCredit/".
     */
    public static final int GET_HOSP_PAT_CREDIT_URL = 43;
    public static final int TRANSFER_CREDIT_URL = 32;
    public static final int TRANSFER_HOSP_CREDIT_URL = 44;
    public static final int GET_POINTS_TXNS_URL = 33;
    public static final int SET_PATIENT_NOTES_URL = 34;

    /**
     * GET_PATIENT_LIST_FOR_HOSP_URL maps to "hospPatient4/" and GET_PATIENT_LIST_FOR_HOSP_UPD_URL
     * maps to "hospPatient/". Similar names here do not mean similar paths, so check the put line
     * for the endpoint.
     */
    public static final int GET_PATIENT_LIST_FOR_HOSP_URL = 35;
    public static final int DELETE_CANCL_APPOINTMENTS_URL = 36;
    public static final int GET_HOSPITAL_URL = 37;
    public static final int GET_PATIENT_LIST_FOR_HOSP_UPD_URL = 39;
    public static final int GET_PAT_APPOINTMENTS_URL = 40;
    public static final int UPDATE_CONSULTATION_URL = 38;
    public static final int SET_DOC_APPOINTMENT_MESSAGE_URL = 41;
    public static final int GET_APPOINTMENTS_URL_HOSP = 42;
    public static final int GET_HOSP_PAT_LAB_TESTS_URL = 49;

    /**
     * The print, stats and fee ids 47 to 56 are declared in mixed order. For example,
     * SET_PRINT_TEMPLATE_URL is 55 and GET_PRINT_TEMPLATE_URL is 54.
     */
    public static final int SET_PRINT_OPTION_URL = 47;
    public static final int GET_PRINT_OPTION_URL = 48;
    public static final int GET_CONSULT_BILL_STATS_URL = 50;
    public static final int GET_CONSULT_COUNT_STATS_URL = 53;
    public static final int GET_CONSULT_BILL_SUM_STATS_URL = 51;
    public static final int SET_DOC_CONS_FEES_URL = 52;
    public static final int SET_PRINT_TEMPLATE_URL = 55;
    public static final int GET_PRINT_TEMPLATE_URL = 54;
    public static final int GET_PRINT_TEMPLATE_ALL_URL = 56;

    public static final int GET_VITAL_TEMPLATE_URL = 57;
    public static final int UPDATE_PAT_VITAL_SIGNS_URL = 58;

    public static final int GET_IP_PAT_RECORD_URL = 61;
    public static final int GET_IP_ROOM_AVAILABILITY_URL = 62;

    public static final int SET_IP_ALLOCATE_ROOM_URL = 63;
    public static final int SET_IP_DEALLOCATE_ROOM_URL = 64;
    public static final int UPDATE_IP_ROOM_END_DATE_URL = 65;
    public static final int UPDATE_IP_PARAM_STATUS_URL = 66;

    public static final int GET_IP_HOSP_ROOM_TEMPLATE_LIST_URL = 67;
    public static final int SET_IP_NEW_ADMISSION_URL = 68;
    public static final int GET_IP_HOSP_DRUG_TEMPLATES_URL = 69;

    /**
     * The drug-template ids 70 to 81 are grouped by purpose, not by value.
     * ADD_IPNEW_DRUG_TO_TEMPLATE_URL is 73 but is declared after 74 to 76.
     */
    public static final int GET_IPOBSERVATIONS_URL = 70;
    public static final int GET_IPDURATIONS_URL = 71;
    public static final int GET_IPFREQS_URL = 72;

    public static final int ADD_IPOBSERVATION_URL = 74;
    public static final int ADD_IPFREQUENCY_URL = 75;
    public static final int ADD_IPDURATION_URL = 76;
    public static final int ADD_IPNEW_DRUG_TO_TEMPLATE_URL = 73;
    public static final int DELETE_IPDRUGS_URL = 77;
    public static final int DELETE_IPOBSERVATION_URL = 78;
    public static final int DELETE_IPFREQUENCY_URL = 79;
    public static final int SET_IP_NEW_PHR_URL = 80;
    public static final int DELETE_IPDURATION_URL = 81;

    public static final int GET_IPSERVICETYPE_TEMPLATE_URL = 82;
    public static final int ADD_IPSERVICETYPE_TEMPLATE_URL = 83;
    public static final int DELETE_IPSERVICETYPE_TEMPLATE_URL = 84;

    public static final int ADD_IPSERVICES_URL = 85;
    public static final int ADD_IPVITAL_URL = 87;
    public static final int DELETE_IPSERVICS_URL = 86;

    public static final int GET_IPCS_TEMPLATE_URL = 88;
    public static final int ADD_IPCS_TEMPLATE_URL = 89;
    public static final int DELETE_IPCS_TEMPLATE_URL = 90;

    public static final int GET_IP_BILLING_URL = 92;
    public static final int ADD_HOSP_BILLING_URL = 93;

    /**
     * Pharmacy ids occupy 94 to 110 and 123 to 129, and GET_PHARMA_AVAILABLE_STOCK_URL (107) is
     * declared further down.
     */
    public static final int GET_PHARMA_SUPPLIER_URL = 94;
    public static final int GET_PHARMA_MEDICINE_URL = 95;
    public static final int GET_PHARMA_STOCK_URL = 96;
    public static final int GET_PHARMA_PAT_PUR_URL = 100;

    public static final int ADD_PHARMA_SUPPLIER_URL = 97;
    public static final int ADD_PHARMA_MEDICINE_URL = 98;
    public static final int ADD_PHARMA_STOCK_URL = 99;
    public static final int ADD_PHARMA_PAT_PUR_URL = 101;

    public static final int DELETE_PHARMA_MEDICINE_URL = 104;
    public static final int MODIFY_PHARMA_STOCK_URL = 102;
    public static final int MODIFY_PHARMA_MEDICINE_URL = 103;
    public static final int MODIFY_PHARMA_SUPPLIER_URL = 106;

    public static final int DELETE_PHARMA_SUPPLIER_URL = 105;

    public static final int GET_PHARMA_SUMMARY_REPORT_URL = 108;
    public static final int MODIFY_PHARMA_PAT_PUR_URL = 109;

    public static final int MODIFY_REPORT_STATUS_URL = 110;

    public static final int ADD_LEDGER_STOCK_URL = 111;
    public static final int GET_LEDGER_STOCK_URL = 112;

    public static final int REMOVE_HOSP_NURSE_URL = 113;
    public static final int GET_HOSP_NURSE_URL = 114;
    public static final int UPDATE_NURSE_PERMISSIONS_URL = 115;

    public static final int REMOVE_UNAPPROVED_DOCTOR_URL = 116;
    public static final int GET_HOSP_NURSE_UNAPPROVED_URL = 117;

    public static final int SAVE_PAT_MEDICAL_CERT_URL = 118;
    public static final int GET_PAT_MEDICAL_CERT_URL = 119;

    public static final int GET_SU_HOSP_LIST_URL = 120;
    public static final int UPDATE_SU_HOSP_URL = 121;
    public static final int REMOVE_SU_HOSP_URL = 122;

    /**
     * These names have no _URL suffix, but they are keys into urlMap like every other id, each
     * with its own path.
     */
    public static final int PHARMA_PAT_PURCHASE_UPDATE_BILL_ID = 123;
    public static final int PHARMA_UPDATE_AVAILABLE_QTY = 124;
    public static final int PHARMA_UPDATE_BATCHID_INFO = 125;
    public static final int PATLAB_UPDATE_SEQ_NUMBER = 126;
    public static final int PHARMA_RECREATE_BATCHID_INFO = 127;
    public static final int PHARMA_RENAME_MEDICINE_NAME = 128;
    public static final int GET_PHARMA_PAT_PUR__FORCED_SEARCH_URL = 129;

    public static final int ADD_IPSTAFF_URL = 130;
    public static final int DELETE_IPSTAFF_URL = 131;

    public static final int ADD_VITAL_TEMPLATE_URL = 132;
    public static final int REMOVE_VITAL_TEMPLATE_URL = 133;

    public static final int ADD_IPROOM_TEMPLATE_URL = 134;
    public static final int MODIFY_IPROOM_TEMPLATE_URL = 135;
    public static final int DELETE_IPROOM_TEMPLATE_URL = 136;

    public static final int ADD_IP_INS_TASK_URL = 137;
    public static final int DELETE_IP_INS_TASK_URL = 138;
    public static final int UPDATE_IP_INS_TASK_URL = 139;

    public static final int GET_LAB_EQUIP_RESERVE_STATUS_URL = 140;
    public static final int GET_LAB_EQUIP_RESERVE_STATUS_BY_ID_URL = 141;
    public static final int CREATE_LAB_EQUIP_RESERVE_SLOTS_URL = 142;
    public static final int UPDATE_LAB_EQUIP_STATUS_URL = 143;

    /**
     * 107 falls inside the pharmacy range but is declared here, after the lab-equipment ids.
     */
    public static final int GET_PHARMA_AVAILABLE_STOCK_URL = 107;

    /**
     * 59 and 60 are declared apart from the other inpatient ids 61 to 90. Both map to the same
     * path "IPgetHopsAllReservations/" with method 0, and their entries differ only in tag.
     */
    public static final int GET_IP_HOSP_ALL_RESERVATION_URL = 59;

    public static final int GET_IP_HOSP_ALL_OPEN_RESERVATION_URL = 60;
    public static final int GET_BILLING_SUMMARY = 144;
    public static final int GET_PATIENT_LIST_FOR_SU_URL = 145;

    public static final int RESTART_PROCESS_URL = 146;
    public static final int GET_LAB_PENDING_PAYMENT_URL = 147;

    public static final int GET_BILL_BYID = 148;
    /**
     * GET_CALENDAR_INFO_NEW takes the low value 9 even though it sits between 148 and 149.
     */
    public static final int GET_CALENDAR_INFO_NEW = 9;
    public static final int DELETE_BILL = 149;

    public static final int GET_PROMO_EVENTLIST_URL = 150;
    public static final int GET_IPPHR_URL = 151;

    public static final int GET_HRMS_STAFF_URL = 152;
    public static final int ADD_HRMS_STAFF_URL = 153;
    public static final int GET_PATIENT_BYPHONE = 154;
    public static final int UPDATE_BULK_PHARMA_STATUS = 155;

    public static final int GET_PENDING_SMSLIST = 156;
    /**
     * Ids 156 to 160 continue the sequence. Their spacing differs from the lines above, but they
     * are used the same way.
     */
    public static final int GET_PENDING_OTPLIST=157;
    public static final int SET_FCM_URL=158;
    public static final int RESEND_OTP_URL=159;
    public static final int CLEANUP_OTP_URL=160;
    /**
     * BOOK_SLOT_URL (6), BOOK_QUICK_SLOT_URL (11) and the common-data ids (45, 46) are declared
     * last but fill low values. A new id cannot be chosen just by adding one to the last line.
     */
    public static final int BOOK_SLOT_URL = 6;
    public static final int BOOK_QUICK_SLOT_URL = 11;
    public static final int GET_COMMON_DATA = 45;
    public static final int ADD_COMMON_DATA = 46;

    /**
     * This map is filled only by the static block below. The JVM finishes class initialization
     * before any other class can use this one, so every entry put there is present by the first
     * read. Looking up a value that no put registered returns null from HashMap.get.
     */
    public static Map<Integer,UrlParams> urlMap = new HashMap<>();

    static {
        // Every url is BASE_URL followed directly by a path that ends in "/", with no separator
        // inserted, so BASE_URL must already end in whatever the path needs. For a base B, this
        // entry's url is B+"mydoctors/".
        urlMap.put(GET_MY_DOCTOR_LIST_URL,new UrlParams(BASE_URL+"mydoctors/","GET_MY_DOCTOR_LIST_URL",0));
        // Worked example: urlMap.get(12) returns url BASE_URL+"login/", tag "LOGIN_DOCTOR_URL" and
        // method 1. The tag is a literal written beside the path, not derived from the constant.
        urlMap.put(LOGIN_DOCTOR_URL,new UrlParams(BASE_URL+"login/","LOGIN_DOCTOR_URL",1));
        urlMap.put(GET_PATIENT_LIST_URL,new UrlParams(BASE_URL+"patient/","GET_PATIENT_LIST_URL",0));
        urlMap.put(GET_PATIENT_SEARCH_LIST_URL,new UrlParams(BASE_URL+"patientExists/","GET_PATIENT_SEARCH_LIST_URL",0));
        urlMap.put(GET_DOCTOR_LIST_URL,new UrlParams(BASE_URL+"doctor/","GET_DOCTOR_LIST_URL",0));
        urlMap.put(GET_DOCTOR_URL,new UrlParams(BASE_URL+"doctorOne/","GET_DOCTOR_URL",0));
        // The third argument is the method number, 0 or 1. Its effect depends on the code that
        // reads UrlParams.method, not on anything in this class.
        urlMap.put(GET_DOCTOR_APPOINTMENTS_URL,new UrlParams(BASE_URL+"doctorAppointment/","GET_DOCTOR_APPOINTMENTS_URL",0));
        urlMap.put(REGISTER_PATIENT_URL,new UrlParams(BASE_URL+"patientRegister/","REGISTER_PATIENT_URL",1));
        urlMap.put(ADD_FAV_DOC_URL,new UrlParams(BASE_URL+"patientAddFavDoctor/","ADD_FAV_DOC_URL",1));
        urlMap.put(SAVE_PATIENT_URL,new UrlParams(BASE_URL+"patientSave/","SAVE_PATIENT_URL",1));
        urlMap.put(REGISTER_NURSE_URL,new UrlParams(BASE_URL+"nurseRegister/","REGISTER_NURSE_URL",1));
        urlMap.put(REQUEST_DOC_ACCESS_URL,new UrlParams(BASE_URL+"nurseAccessDoctor/","REQUEST_DOC_ACCESS_URL",1));
        urlMap.put(REMOVE_DOC_ACCESS_URL,new UrlParams(BASE_URL+"nurseRemoveDoctor/","REMOVE_DOC_ACCESS_URL",1));
        urlMap.put(GET_NURSE_URL,new UrlParams(BASE_URL+"nurse/","GET_NURSE_URL",1));
        urlMap.put(CHANGE_PASSWORD_URL,new UrlParams(BASE_URL+"changePassword/","CHANGE_PASSWORD_URL",1));
        urlMap.put(GET_LAB_TEST_TEMPLATES_URL,new UrlParams(BASE_URL+"labTest/","GET_LAB_TEST_TEMPLATES_URL",0));
        urlMap.put(ADD_LAB_TEST_URL,new UrlParams(BASE_URL+"labTestAddData/","ADD_LAB_TEST_URL",1));
        urlMap.put(DELETE_LAB_TEST_URL,new UrlParams(BASE_URL+"labTestRemoveData/","DELETE_LAB_TEST_URL",1));
        urlMap.put(ADD_PAT_LAB_TEST_URL,new UrlParams(BASE_URL+"patientLabTestAddData/","ADD_PAT_LAB_TEST_URL",1));
        urlMap.put(DELETE_PAT_LAB_TEST_URL,new UrlParams(BASE_URL+"patientLabTestRemoveData/","DELETE_PAT_LAB_TEST_URL",1));
        urlMap.put(GET_PAT_LAB_TESTS_URL,new UrlParams(BASE_URL+"patientLabTest/","GET_PAT_LAB_TESTS_URL",0));
        urlMap.put(DELETE_ALL_APPOINTMENTS_URL,new UrlParams(BASE_URL+"doctorDeleteBookingAll/","DELETE_ALL_APPOINTMENTS_URL",1));
        urlMap.put(CANCEL_PATIENT_APPOINTMENT_URL,new UrlParams(BASE_URL+"patientCancelSlot/","CANCEL_PATIENT_APPOINTMENT_URL",1));
        urlMap.put(CREATE_APPOINTMENTS_URL,new UrlParams(BASE_URL+"doctorMakeSlots/","CREATE_APPOINTMENTS_URL",1));
        urlMap.put(DELETE_APPOINTMENTS_URL,new UrlParams(BASE_URL+"doctorDeleteBooking/","DELETE_APPOINTMENTS_URL",1));
        // This path is the same one registered for GET_DOCTOR_APPOINTMENTS_URL above, so two ids
        // lead to one endpoint.
        urlMap.put(GET_APPOINTMENTS_URL,new UrlParams(BASE_URL+"doctorAppointment/","GET_APPOINTMENTS_URL",0));
        urlMap.put(SET_PATIENT_ARRIVAL_URL,new UrlParams(BASE_URL+"patientSetArrivalStatus/","SET_PATIENT_ARRIVAL_URL",1));
        urlMap.put(GET_NUR_PAT_CREDIT_URL,new UrlParams(BASE_URL+"nurseCredit/","GET_NUR_PAT_CREDIT_URL",0));
        urlMap.put(GET_HOSP_PAT_CREDIT_URL,new UrlParams(BASE_URL+"hospitalCredit/","GET_HOSP_PAT_CREDIT_URL",0));
        urlMap.put(TRANSFER_CREDIT_URL,new UrlParams(BASE_URL+"nurseTransferCredit/","TRANSFER_CREDIT_URL",1));
        urlMap.put(TRANSFER_HOSP_CREDIT_URL,new UrlParams(BASE_URL+"hospitalTransferCredit/","TRANSFER_HOSP_CREDIT_URL",1));
        urlMap.put(GET_POINTS_TXNS_URL,new UrlParams(BASE_URL+"pointsTransaction/","GET_POINTS_TXNS_URL",0));
        urlMap.put(SET_PATIENT_NOTES_URL,new UrlParams(BASE_URL+"patientSetNotesStatus/","SET_PATIENT_NOTES_URL",1));
        // Hospital patient lists use two paths, "hospPatient4/" for id 35 and "hospPatient/" for
        // id 39.
        urlMap.put(GET_PATIENT_LIST_FOR_HOSP_URL,new UrlParams(BASE_URL+"hospPatient4/","GET_PATIENT_LIST_FOR_HOSP_URL",0));
        urlMap.put(GET_PATIENT_LIST_FOR_HOSP_UPD_URL,new UrlParams(BASE_URL+"hospPatient/","GET_PATIENT_LIST_FOR_HOSP_UPD_URL",0));
        urlMap.put(DELETE_CANCL_APPOINTMENTS_URL,new UrlParams(BASE_URL+"doctorDeleteBookingCancel/","DELETE_CANCL_APPOINTMENTS_URL",1));
        // Method numbers are set per entry and do not follow the name's prefix. This GET_ entry
        // carries 1, while REMOVE_SU_HOSP_URL further down carries 0. Go by the third argument,
        // not the name.
        urlMap.put(GET_HOSPITAL_URL,new UrlParams(BASE_URL+"hospital/","GET_HOSPITAL_URL",1));
        urlMap.put(GET_PAT_APPOINTMENTS_URL,new UrlParams(BASE_URL+"patientAppointmentHosp/","GET_PAT_APPOINTMENTS_URL",0));
        urlMap.put(UPDATE_CONSULTATION_URL,new UrlParams(BASE_URL+"patientUpdateConsult/","UPDATE_CONSULTATION_URL",1));
        urlMap.put(SET_DOC_APPOINTMENT_MESSAGE_URL,new UrlParams(BASE_URL+"doctorBookingMessage/","SET_DOC_APPOINTMENT_MESSAGE_URL",1));
        urlMap.put(GET_APPOINTMENTS_URL_HOSP,new UrlParams(BASE_URL+"doctorModifiedAppointment/","GET_APPOINTMENTS_URL_HOSP",0));
        urlMap.put(GET_HOSP_PAT_LAB_TESTS_URL,new UrlParams(BASE_URL+"patientLabTestHosp/","GET_HOSP_PAT_LAB_TESTS_URL",0));
        urlMap.put(GET_PRINT_OPTION_URL,new UrlParams(BASE_URL+"printOptionGet/","GET_PRINT_OPTION_URL",0));
        urlMap.put(SET_PRINT_OPTION_URL,new UrlParams(BASE_URL+"printOptionSet/","SET_PRINT_OPTION_URL",1));
        // The three stats lookups (50, 53, 51) are all registered with method 1.
        urlMap.put(GET_CONSULT_BILL_STATS_URL,new UrlParams(BASE_URL+"statsGetConsBill/","GET_CONSULT_BILL_STATS_URL",1));
        urlMap.put(GET_CONSULT_COUNT_STATS_URL,new UrlParams(BASE_URL+"statsGetConsultCount/","GET_CONSULT_COUNT_STATS_URL",1));
        urlMap.put(GET_CONSULT_BILL_SUM_STATS_URL,new UrlParams(BASE_URL+"statsGetConsBillSum/","GET_CONSULT_BILL_SUM_STATS_URL",1));
        urlMap.put(SET_DOC_CONS_FEES_URL,new UrlParams(BASE_URL+"doctorConsFees/","SET_DOC_CONS_FEES_URL",1));
        urlMap.put(GET_PRINT_TEMPLATE_URL,new UrlParams(BASE_URL+"printTemplateGet/","GET_PRINT_TEMPLATE_URL",0));
        urlMap.put(SET_PRINT_TEMPLATE_URL,new UrlParams(BASE_URL+"printTemplateSet/","SET_PRINT_TEMPLATE_URL",1));
        urlMap.put(GET_PRINT_TEMPLATE_ALL_URL,new UrlParams(BASE_URL+"printTemplateGetAll/","GET_PRINT_TEMPLATE_ALL_URL",0));
        urlMap.put(GET_VITAL_TEMPLATE_URL,new UrlParams(BASE_URL+"doctorVitalTemplate/","GET_VITAL_TEMPLATE_URL",0));
        urlMap.put(UPDATE_PAT_VITAL_SIGNS_URL,new UrlParams(BASE_URL+"patientVitalSignUpdate/","UPDATE_PAT_VITAL_SIGNS_URL",1));
        // The tag here is the literal "GET_IP_PAT_RESERVATION_LIST_URL", which is not the
        // constant's name. Any code matching on tags must use this string for id 61.
        urlMap.put(GET_IP_PAT_RECORD_URL,new UrlParams(BASE_URL+"IPgetInPatientRecord/","GET_IP_PAT_RESERVATION_LIST_URL",0));
        urlMap.put(GET_IP_ROOM_AVAILABILITY_URL,new UrlParams(BASE_URL+"IPcheckRoomAvailability/","GET_IP_ROOM_AVAILABILITY_URL",0));
        urlMap.put(SET_IP_ALLOCATE_ROOM_URL,new UrlParams(BASE_URL+"IPallocateRoom/","SET_IP_ALLOCATE_ROOM_URL",1));
        urlMap.put(SET_IP_DEALLOCATE_ROOM_URL,new UrlParams(BASE_URL+"IPdeAllocateRoom/","SET_IP_DEALLOCATE_ROOM_URL",1));
        urlMap.put(UPDATE_IP_ROOM_END_DATE_URL,new UrlParams(BASE_URL+"IPupdateRoomEndDate/","UPDATE_IP_ROOM_END_DATE_URL",1));
        urlMap.put(UPDATE_IP_PARAM_STATUS_URL,new UrlParams(BASE_URL+"IPChangeIPParams/","UPDATE_IP_PARAM_STATUS_URL",1));
        urlMap.put(GET_IP_HOSP_ROOM_TEMPLATE_LIST_URL,new UrlParams(BASE_URL+"IPHospRoomTemplate/","GET_IP_HOSP_ROOM_TEMPLATE_LIST_URL",0));
        urlMap.put(SET_IP_NEW_ADMISSION_URL,new UrlParams(BASE_URL+"IPnewAdmission/","SET_IP_NEW_ADMISSION_URL",1));
        urlMap.put(GET_IP_HOSP_DRUG_TEMPLATES_URL,new UrlParams(BASE_URL+"IPHospDrugTemplate/","GET_IP_HOSP_DRUG_TEMPLATES_URL",0));
        // The inpatient drug-template paths use a lower-case "ip" prefix, while the room and
        // admission paths above use "IP". Paths are kept exactly as written here.
        urlMap.put(GET_IPOBSERVATIONS_URL,new UrlParams(BASE_URL+"ipphrobservation/","GET_IPOBSERVATIONS_URL",0));
        urlMap.put(GET_IPDURATIONS_URL,new UrlParams(BASE_URL+"ipphrDrugDuration/","GET_IPDURATIONS_URL",0));
        urlMap.put(GET_IPFREQS_URL,new UrlParams(BASE_URL+"ipphrDrugFrequency/","GET_IPFREQS_URL",0));
        urlMap.put(ADD_IPNEW_DRUG_TO_TEMPLATE_URL,new UrlParams(BASE_URL+"ipAddNewDrugsToTemplate/","ADD_IPNEW_DRUG_TO_TEMPLATE_URL",1));
        urlMap.put(ADD_IPOBSERVATION_URL,new UrlParams(BASE_URL+"ipobservationAddData/","ADD_IPOBSERVATION_URL",1));
        urlMap.put(ADD_IPFREQUENCY_URL,new UrlParams(BASE_URL+"ipdrugFrequencyAddData/","ADD_IPFREQUENCY_URL",1));
        urlMap.put(ADD_IPDURATION_URL,new UrlParams(BASE_URL+"ipdrugDurationAddData/","ADD_IPDURATION_URL",1));
        urlMap.put(DELETE_IPDURATION_URL,new UrlParams(BASE_URL+"ipdrugDurationRemoveData/","DELETE_IPDURATION_URL",1));
        urlMap.put(DELETE_IPDRUGS_URL,new UrlParams(BASE_URL+"ipdrugRemoveData/","DELETE_IPDRUGS_URL",1));
        urlMap.put(DELETE_IPOBSERVATION_URL,new UrlParams(BASE_URL+"ipobservationRemoveData/","DELETE_IPOBSERVATION_URL",1));
        urlMap.put(DELETE_IPFREQUENCY_URL,new UrlParams(BASE_URL+"ipdrugFrequencyRemoveData/","DELETE_IPFREQUENCY_URL",1));
        urlMap.put(SET_IP_NEW_PHR_URL,new UrlParams(BASE_URL+"ipAddPhr/","SET_IP_NEW_PHR_URL",1));
        urlMap.put(GET_IPSERVICETYPE_TEMPLATE_URL,new UrlParams(BASE_URL+"ipServiceRefGetData/","GET_IPSERVICETYPE_TEMPLATE_URL",0));
        urlMap.put(ADD_IPSERVICETYPE_TEMPLATE_URL,new UrlParams(BASE_URL+"ipServiceRefAddData/","ADD_IPSERVICETYPE_TEMPLATE_URL",1));
        urlMap.put(DELETE_IPSERVICETYPE_TEMPLATE_URL,new UrlParams(BASE_URL+"ipServiceRefRemoveData/","DELETE_IPSERVICETYPE_TEMPLATE_URL",1));
        urlMap.put(ADD_IPSERVICES_URL,new UrlParams(BASE_URL+"ipServiceAddData/","ADD_IPSERVICES_URL",1));
        urlMap.put(DELETE_IPSERVICS_URL,new UrlParams(BASE_URL+"ipServiceRemoveData/","DELETE_IPSERVICS_URL",1));

        // ADD_IPVITAL_URL (87) is registered after DELETE_IPSERVICS_URL (86), although both follow
        // ADD_IPSERVICES_URL (85). The order of puts does not matter when keys differ.
        urlMap.put(ADD_IPVITAL_URL,new UrlParams(BASE_URL+"IPaddVitals/","ADD_IPVITAL_URL",1));
        urlMap.put(GET_IPCS_TEMPLATE_URL,new UrlParams(BASE_URL+"ipGetCSTemplats/","GET_IPCS_TEMPLATE_URL",0));
        urlMap.put(ADD_IPCS_TEMPLATE_URL,new UrlParams(BASE_URL+"ipCSAddData/","ADD_IPCS_TEMPLATE_URL",1));
        urlMap.put(DELETE_IPCS_TEMPLATE_URL,new UrlParams(BASE_URL+"ipCSDeleteData/","DELETE_IPCS_TEMPLATE_URL",1));
        urlMap.put(GET_IP_BILLING_URL,new UrlParams(BASE_URL+"hospGetBillingData/","GET_IP_BILLING_URL",0));
        urlMap.put(ADD_HOSP_BILLING_URL,new UrlParams(BASE_URL+"hospAddBillingData/","ADD_HOSP_BILLING_URL",1));

        // Pharmacy gets use method 0 and adds use method 1. The modify and delete entries below
        // also use 1.
        urlMap.put(GET_PHARMA_SUPPLIER_URL,new UrlParams(BASE_URL+"pharmaGetSupplier/","GET_PHARMA_SUPPLIER_URL",0));
        urlMap.put(GET_PHARMA_MEDICINE_URL,new UrlParams(BASE_URL+"pharmaGetMedicine/","GET_PHARMA_MEDICINE_URL",0));
        urlMap.put(GET_PHARMA_STOCK_URL,new UrlParams(BASE_URL+"pharmaGetStock/","GET_PHARMA_STOCK_URL",0));
        urlMap.put(GET_PHARMA_PAT_PUR_URL,new UrlParams(BASE_URL+"pharmaGetPatPurchase/","GET_PHARMA_PAT_PUR_URL",0));
        urlMap.put(ADD_PHARMA_SUPPLIER_URL,new UrlParams(BASE_URL+"pharmaAddSupplier/","ADD_PHARMA_SUPPLIER_URL",1));
        urlMap.put(ADD_PHARMA_MEDICINE_URL,new UrlParams(BASE_URL+"pharmaAddMedicine/","ADD_PHARMA_MEDICINE_URL",1));
        urlMap.put(ADD_PHARMA_STOCK_URL,new UrlParams(BASE_URL+"pharmaAddStock/","ADD_PHARMA_STOCK_URL",1));
        urlMap.put(ADD_PHARMA_PAT_PUR_URL,new UrlParams(BASE_URL+"pharmaPatPurchase/","ADD_PHARMA_PAT_PUR_URL",1));

        urlMap.put(MODIFY_PHARMA_STOCK_URL,new UrlParams(BASE_URL+"pharmaModifyStock/","MODIFY_PHARMA_STOCK_URL",1));

        urlMap.put(MODIFY_PHARMA_MEDICINE_URL,new UrlParams(BASE_URL+"pharmaModifyMedicine/","MODIFY_PHARMA_MEDICINE_URL",1));
        urlMap.put(MODIFY_PHARMA_SUPPLIER_URL,new UrlParams(BASE_URL+"pharmaModifySupplier/","MODIFY_PHARMA_SUPPLIER_URL",1));
        urlMap.put(DELETE_PHARMA_MEDICINE_URL,new UrlParams(BASE_URL+"pharmaDeleteMedicine/","DELETE_PHARMA_MEDICINE_URL",1));
        urlMap.put(DELETE_PHARMA_SUPPLIER_URL,new UrlParams(BASE_URL+"pharmaDeleteSupplier/","DELETE_PHARMA_SUPPLIER_URL",1));

        urlMap.put(GET_PHARMA_SUMMARY_REPORT_URL,new UrlParams(BASE_URL+"pharmaSummaryReports/","GET_PHARMA_SUMMARY_REPORT_URL",0));
        urlMap.put(MODIFY_PHARMA_PAT_PUR_URL,new UrlParams(BASE_URL+"pharmaPatModifyPurchase/","MODIFY_PHARMA_PAT_PUR_URL",1));

        urlMap.put(MODIFY_REPORT_STATUS_URL,new UrlParams(BASE_URL+"pharmaModifyReportStatus/","MODIFY_REPORT_STATUS_URL",1));

        urlMap.put(ADD_LEDGER_STOCK_URL,new UrlParams(BASE_URL+"hospAddLedgerTxn/","ADD_LEDGER_STOCK_URL",1));
        urlMap.put(GET_LEDGER_STOCK_URL,new UrlParams(BASE_URL+"hospGetLedgerTxn/","GET_LEDGER_STOCK_URL",0));

        urlMap.put(REMOVE_HOSP_NURSE_URL,new UrlParams(BASE_URL+"removeNurse/","REMOVE_HOSP_NURSE_URL",1));
        // GET_HOSP_NURSE_URL and GET_HOSP_NURSE_UNAPPROVED_URL below both carry method 1, unlike
        // most GET_ entries.
        urlMap.put(GET_HOSP_NURSE_URL,new UrlParams(BASE_URL+"hospGetNurseList/","GET_HOSP_NURSE_URL",1));
        urlMap.put(UPDATE_NURSE_PERMISSIONS_URL,new UrlParams(BASE_URL+"nurseUpdatePermissions/","UPDATE_NURSE_PERMISSIONS_URL",1));

        urlMap.put(REMOVE_UNAPPROVED_DOCTOR_URL,new UrlParams(BASE_URL+"removeUnApprovedDoctor/","REMOVE_UNAPPROVED_DOCTOR_URL",1));
        urlMap.put(GET_HOSP_NURSE_UNAPPROVED_URL,new UrlParams(BASE_URL+"unApprovedNurseList/","GET_HOSP_NURSE_UNAPPROVED_URL",1));

        urlMap.put(SAVE_PAT_MEDICAL_CERT_URL,new UrlParams(BASE_URL+"addPatMedicalCerti/","SAVE_PAT_MEDICAL_CERT_URL",1));
        urlMap.put(GET_PAT_MEDICAL_CERT_URL,new UrlParams(BASE_URL+"getPatMedicalCerti/","GET_PAT_MEDICAL_CERT_URL",0));

        urlMap.put(GET_SU_HOSP_LIST_URL,new UrlParams(BASE_URL+"GetHospitalList/","GET_SU_HOSP_LIST_URL",0));
        urlMap.put(UPDATE_SU_HOSP_URL,new UrlParams(BASE_URL+"updateHospital/","UPDATE_SU_HOSP_URL",1));
        // REMOVE_SU_HOSP_URL is registered with method 0, while UPDATE_SU_HOSP_URL just above uses
        // 1.
        urlMap.put(REMOVE_SU_HOSP_URL,new UrlParams(BASE_URL+"removeHospital/","REMOVE_SU_HOSP_URL",0));

        urlMap.put(PHARMA_PAT_PURCHASE_UPDATE_BILL_ID,new UrlParams(BASE_URL+"pharmaUpdatePatPurchaseBillId/","PHARMA_PAT_PURCHASE_UPDATE_BILL_ID",1));
        urlMap.put(PHARMA_UPDATE_AVAILABLE_QTY,new UrlParams(BASE_URL+"pharmaUpdateStockAvailability/","PHARMA_UPDATE_AVAILABLE_QTY",1));
        urlMap.put(PHARMA_UPDATE_BATCHID_INFO,new UrlParams(BASE_URL+"pharmaUpdateBatchIdInfo/","PHARMA_UPDATE_BATCHID_INFO",1));
        urlMap.put(PATLAB_UPDATE_SEQ_NUMBER,new UrlParams(BASE_URL+"patientLabTestUpdateSeqNumber/","PATLAB_UPDATE_SEQ_NUMBER",1));
        // The path is sent exactly as written, so its capitals and length must match the server's
        // route character for character.
        urlMap.put(PHARMA_RECREATE_BATCHID_INFO,new UrlParams(BASE_URL+"pharmaRecreateBatchIdInfoForAMedicine/","PHARMA_RECREATE_BATCHID_INFO",1));
        urlMap.put(PHARMA_RENAME_MEDICINE_NAME,new UrlParams(BASE_URL+"pharmaRenameMedicine/","PHARMA_RENAME_MEDICINE_NAME",1));

        // The constant name has a double underscore. It must be referenced exactly like that here
        // and in callers.
        urlMap.put(GET_PHARMA_PAT_PUR__FORCED_SEARCH_URL,new UrlParams(BASE_URL+"pharmaSalesSubSearch/","GET_PHARMA_PAT_PUR__FORCED_SEARCH_URL",0));

        urlMap.put(ADD_IPSTAFF_URL,new UrlParams(BASE_URL+"ipStaffAddData/","ADD_IPSTAFF_URL",1));
        urlMap.put(DELETE_IPSTAFF_URL,new UrlParams(BASE_URL+"ipStaffRemoveData/","DELETE_IPSTAFF_URL",1));

        urlMap.put(ADD_VITAL_TEMPLATE_URL,new UrlParams(BASE_URL+"addVitalTemplate/","ADD_VITAL_TEMPLATE_URL",1));
        urlMap.put(REMOVE_VITAL_TEMPLATE_URL,new UrlParams(BASE_URL+"removeVitalTemplate/","REMOVE_VITAL_TEMPLATE_URL",1));

        urlMap.put(ADD_IPROOM_TEMPLATE_URL,new UrlParams(BASE_URL+"ipAddRoomTemplateData/","ADD_IPROOM_TEMPLATE_URL",1));
        urlMap.put(MODIFY_IPROOM_TEMPLATE_URL,new UrlParams(BASE_URL+"ipModifyRoomTemplateData/","MODIFY_IPROOM_TEMPLATE_URL",1));
        urlMap.put(DELETE_IPROOM_TEMPLATE_URL,new UrlParams(BASE_URL+"ipDeleteRoomTemplateData/","DELETE_IPROOM_TEMPLATE_URL",1));

        urlMap.put(ADD_IP_INS_TASK_URL,new UrlParams(BASE_URL+"ipInsuranceTaskAddData/","ADD_IP_INS_TASK_URL",1));
        urlMap.put(DELETE_IP_INS_TASK_URL,new UrlParams(BASE_URL+"ipInsuranceTaskRemoveData/","DELETE_IP_INS_TASK_URL",1));
        urlMap.put(UPDATE_IP_INS_TASK_URL,new UrlParams(BASE_URL+"ipInsuranceTaskUpdateData/","UPDATE_IP_INS_TASK_URL",1));

        // The two lab-equipment status reads use method 0, and the slot create and update entries
        // use method 1.
        urlMap.put(GET_LAB_EQUIP_RESERVE_STATUS_URL,new UrlParams(BASE_URL+"getlabEquipReservStatus/","GET_LAB_EQUIP_RESERVE_STATUS_URL",0));
        urlMap.put(GET_LAB_EQUIP_RESERVE_STATUS_BY_ID_URL,new UrlParams(BASE_URL+"getlabEquipReservStatusById/","GET_LAB_EQUIP_RESERVE_STATUS_BY_ID_URL",0));
        urlMap.put(CREATE_LAB_EQUIP_RESERVE_SLOTS_URL,new UrlParams(BASE_URL+"labEquipCreateSlots/","CREATE_LAB_EQUIP_RESERVE_SLOTS_URL",1));
        urlMap.put(UPDATE_LAB_EQUIP_STATUS_URL,new UrlParams(BASE_URL+"labEquipUpdateSlots/","UPDATE_LAB_EQUIP_STATUS_URL",1));

        // The path ends in "2". Like every path here, it is appended to BASE_URL exactly as
        // written.
        urlMap.put(GET_PHARMA_AVAILABLE_STOCK_URL,new UrlParams(BASE_URL+"getpharmaAvailable2/","GET_PHARMA_AVAILABLE_STOCK_URL",0));
        urlMap.put(GET_IP_HOSP_ALL_RESERVATION_URL,new UrlParams(BASE_URL+"IPgetHopsAllReservations/","GET_IP_HOSP_ALL_RESERVATION_URL",0));
        // This is the same path as the entry above, so ids 59 and 60 reach one endpoint, and only
        // the tag separates their entries.
        urlMap.put(GET_IP_HOSP_ALL_OPEN_RESERVATION_URL,new UrlParams(BASE_URL+"IPgetHopsAllReservations/","GET_IP_HOSP_ALL_OPEN_RESERVATION_URL",0));

        urlMap.put(GET_BILLING_SUMMARY,new UrlParams(BASE_URL+"hospGetBillingSummary/","GET_BILLING_SUMMARY",0));
        // The tag given is "GET_PATIENT_LIST_FOR_HOSP_UPD_URL", which is also the tag of id 39.
        // Tag alone therefore cannot tell the two entries apart, and the url ("anyPatient/" versus
        // "hospPatient/") can.
        urlMap.put(GET_PATIENT_LIST_FOR_SU_URL,new UrlParams(BASE_URL+"anyPatient/","GET_PATIENT_LIST_FOR_HOSP_UPD_URL",0));

        // RESTART_PROCESS_URL and GET_LAB_PENDING_PAYMENT_URL both carry method 0.
        urlMap.put(RESTART_PROCESS_URL,new UrlParams(BASE_URL+"restartProcess/","RESTART_PROCESS_URL",0));
        urlMap.put(GET_LAB_PENDING_PAYMENT_URL,new UrlParams(BASE_URL+"pendingPaymentLabTest/","GET_LAB_PENDING_PAYMENT_URL",0));

        urlMap.put(GET_BILL_BYID,new UrlParams(BASE_URL+"hospBillById/","GET_BILL_BYID",0));
        // Id 9 is registered here, near the end of the block. Insertion order does not affect
        // lookup because each key is distinct.
        urlMap.put(GET_CALENDAR_INFO_NEW,new UrlParams(BASE_URL+"getCalendarInfo/","GET_CALENDAR_INFO_NEW",0));

        urlMap.put(DELETE_BILL,new UrlParams(BASE_URL+"hospDeleteBillingData/","DELETE_BILL",1));

        // The two slot-booking ids 6 and 11 are registered with method 1, on separate paths for
        // the normal and quick variants.
        urlMap.put(BOOK_SLOT_URL,new UrlParams(BASE_URL+"patientRegisterSlot/","BOOK_SLOT_URL",1));
        urlMap.put(BOOK_QUICK_SLOT_URL,new UrlParams(BASE_URL+"patientRegisterSlotQuick/","BOOK_QUICK_SLOT_URL",1));

        // GET_COMMON_DATA and ADD_COMMON_DATA pair the generic read (method 0) with the generic
        // write (method 1).
        urlMap.put(GET_COMMON_DATA,new UrlParams(BASE_URL+"genericGet/","GET_COMMON_DATA",0));
        urlMap.put(ADD_COMMON_DATA,new UrlParams(BASE_URL+"genericAdd/","ADD_COMMON_DATA",1));
        urlMap.put(GET_PROMO_EVENTLIST_URL,new UrlParams(BASE_URL+"promoGetList/","GET_PROMO_EVENTLIST_URL",0));
        urlMap.put(GET_IPPHR_URL,new UrlParams(BASE_URL+"ipPHRData/","GET_IPPHR_URL",0));
        urlMap.put(GET_IP_PAT_RECORD_URL,new UrlParams(BASE_URL+"IPgetInPatientRecord/","GET_IP_PAT_RESERVATION_LIST_URL",0));

        urlMap.put(GET_HRMS_STAFF_URL,new UrlParams(BASE_URL+"hrmsGetStaffs/","GET_HRMS_STAFF_URL",0));
        urlMap.put(ADD_HRMS_STAFF_URL,new UrlParams(BASE_URL+"hrmsAddModifyStaff/","ADD_HRMS_STAFF_URL",1));

        urlMap.put(GET_PATIENT_BYPHONE,new UrlParams(BASE_URL+"patientByPhone/","GET_PATIENT_BYPHONE",0));
        // Id 1 is registered last among the low ids. A lookup of 1 before class initialization
        // finishes cannot happen, so its late place in the block does not matter.
        urlMap.put(GET_MY_APPOINTMENTS_URL,new UrlParams(BASE_URL+"patientAppointment/","GET_MY_APPOINTMENTS_URL",0));

        // UPDATE_BULK_PHARMA_STATUS maps to "bulkUpdateReportStatus/" with method 1, beside the
        // pending SMS and OTP list reads that use 0.
        urlMap.put(UPDATE_BULK_PHARMA_STATUS,new UrlParams(BASE_URL+"bulkUpdateReportStatus/","UPDATE_BULK_PHARMA_STATUS",1));
        urlMap.put(GET_PENDING_SMSLIST,new UrlParams(BASE_URL+"localSMSList/","GET_PENDING_SMSLIST",0));
        urlMap.put(GET_PENDING_OTPLIST,new UrlParams(BASE_URL+"pendingOTP/","GET_PENDING_OTPLIST",0));

        // SET_FCM_URL uses method 1, while RESEND_OTP_URL and CLEANUP_OTP_URL below use 0.
        urlMap.put(SET_FCM_URL,new UrlParams(BASE_URL+"setFcmId/","SET_FCM_URL",1));
        urlMap.put(RESEND_OTP_URL,new UrlParams(BASE_URL+"resendOTP/","RESEND_OTP_URL",0));
        urlMap.put(CLEANUP_OTP_URL,new UrlParams(BASE_URL+"cleanupOTP/","CLEANUP_OTP_URL",0));
    }

    /**
     * UrlParams is one row of the table: the full address, a tag string and a method number. It is
     * static, so instances hold no link to a NetworkConstants object.
     */
    public static class UrlParams {
        /**
         * These fields are public and not final, and the map hands out the shared instance.
         * Changing a field on an entry from urlMap changes it for every later lookup of that id.
         * The initial values are always replaced by the constructor.
         */
        public String url = null;
        public String tag = null;
        public int method = 0;

        /**
         * The constructor is package-private, so only code in com.alvenix.admin.engine.net can
         * create entries. It stores its arguments as given, with no checks on null url or tag or
         * on the method value.
         */
        UrlParams(String url,String tag,int method){
            this.url = url;
            this.tag = tag;
            this.method = method;
        }
    }

}

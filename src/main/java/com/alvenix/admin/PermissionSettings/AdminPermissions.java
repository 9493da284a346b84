/*
 * Holds one user's on/off permission flags as plain boolean fields, each read by an isbX getter
 * and written by a setbX setter that touch only that field. Every flag starts false in a new
 * instance, and no method ties one flag to another, so bBillingOPD can be true while bBilling is
 * false. PermissionSettingActivity edits a subset of these flags in place on the instance its
 * nurse returns and then stores the nurse. Callers that check a permission must read each flag
 * they rely on themselves.
 */
package com.alvenix.admin.PermissionSettings;

public class AdminPermissions {
    private boolean bPharmacy;
    private boolean bIpd;
    private boolean bLedger;
    /**
     * Setting this true does not set bPharmacy, and bPharmacy being false does not clear this one;
     * each flag is written on its own.
     */
    private boolean bPharmacyModifyRecords;
    /**
     * The four billing flags are independent of bBilling and of each other; nothing here checks or
     * derives them, so any mix of values can be stored.
     */
    private boolean bBillingOPD;
    private boolean bBillingIPD;
    private boolean bBillingLAB;
    private boolean bBillingGEN;

    /**
     * Like the billing group, these report flags are separate from bReports and from each other; a
     * true here does not require bReports to be true.
     */
    private boolean bReportsPharmacy;
    private boolean bReportsLAB;
    private boolean bReportsOPD;
    private boolean bReportsIPD;
    private boolean bReportsGEN;
    private boolean bReportsManage;
    private boolean bReportsSummary;

    /**
     * The staff flags are also unlinked: bModifyStaff or bStaffAccess can be true while bAddStaff
     * is false.
     */
    private boolean bAddStaff;
    private boolean bModifyStaff;
    private boolean bStaffAccess;

    /**
     * bLedgerModify does not imply bLedger; code guarding ledger edits must check whichever of the
     * two it relies on.
     */
    private boolean bLedgerModify;
    /**
     * PermissionSettingActivity also reads and writes this flag, through its box named
     * hideDeletedRecords, with a checked box storing true and no inversion.
     */
    private boolean bShowDeletedList;

    /**
     * PermissionSettingActivity loads and saves the flags from here to bSetting, plus bAdmin,
     * bOpdWindow, bConsultedListView, bFundTransfer and bPharmacy (its drugs box). It leaves all
     * other fields as they are.
     */
    private boolean bBooking;
    private boolean bOpd;
    private boolean bLab;
    private boolean bCalendar;
    private boolean bToken;
    private boolean bReports;
    private boolean bBilling;

    /**
     * PermissionSettingActivity writes fourteen flags in all: the thirteen named in the comment
     * above bBooking, plus bShowDeletedList. The other eighteen fields keep whatever value they
     * already held.
     */
    private boolean bSetting;

    private boolean bOpdWindow;
    private boolean bConsultedListView;
    private boolean bFundTransfer;

    /**
     * A plain flag like the rest; being true grants nothing else in this class, since no getter
     * consults it.
     */
    private boolean bAdmin;

    /**
     * Accessor names join is or set to the full field name, b prefix included, so a new flag bX
     * should get isbX and setbX in the same pattern used by PermissionSettingActivity.
     */
    public boolean isbPharmacy() {
        return bPharmacy;
    }

    /**
     * Setters accept either value with no checks and save nothing; in PermissionSettingActivity a
     * change reaches LocalStorage only when it stores the nurse after its setters.
     */
    public void setbPharmacy(boolean bPharmacy) {
        this.bPharmacy = bPharmacy;
    }

    public boolean isbIpd() {
        return bIpd;
    }

    public void setbIpd(boolean bIpd) {
        this.bIpd = bIpd;
    }

    public boolean isbLedger() {
        return bLedger;
    }

    public void setbLedger(boolean bLedger) {
        this.bLedger = bLedger;
    }

    public boolean isbPharmacyModifyRecords() {
        return bPharmacyModifyRecords;
    }

    public void setbPharmacyModifyRecords(boolean bPharmacyModifyRecords) {
        this.bPharmacyModifyRecords = bPharmacyModifyRecords;
    }

    public boolean isbBillingOPD() {
        return bBillingOPD;
    }

    public void setbBillingOPD(boolean bBillingOPD) {
        this.bBillingOPD = bBillingOPD;
    }

    public boolean isbBillingIPD() {
        return bBillingIPD;
    }

    public void setbBillingIPD(boolean bBillingIPD) {
        this.bBillingIPD = bBillingIPD;
    }

    public boolean isbBillingLAB() {
        return bBillingLAB;
    }

    public void setbBillingLAB(boolean bBillingLAB) {
        this.bBillingLAB = bBillingLAB;
    }

    public boolean isbBillingGEN() {
        return bBillingGEN;
    }

    public void setbBillingGEN(boolean bBillingGEN) {
        this.bBillingGEN = bBillingGEN;
    }

    public boolean isbReportsPharmacy() {
        return bReportsPharmacy;
    }

    public void setbReportsPharmacy(boolean bReportsPharmacy) {
        this.bReportsPharmacy = bReportsPharmacy;
    }

    public boolean isbReportsLAB() {
        return bReportsLAB;
    }

    public void setbReportsLAB(boolean bReportsLAB) {
        this.bReportsLAB = bReportsLAB;
    }

    public boolean isbReportsOPD() {
        return bReportsOPD;
    }

    public void setbReportsOPD(boolean bReportsOPD) {
        this.bReportsOPD = bReportsOPD;
    }

    public boolean isbReportsIPD() {
        return bReportsIPD;
    }

    public void setbReportsIPD(boolean bReportsIPD) {
        this.bReportsIPD = bReportsIPD;
    }

    public boolean isbReportsGEN() {
        return bReportsGEN;
    }

    public void setbReportsGEN(boolean bReportsGEN) {
        this.bReportsGEN = bReportsGEN;
    }

    public boolean isbReportsManage() {
        return bReportsManage;
    }

    public void setbReportsManage(boolean bReportsManage) {
        this.bReportsManage = bReportsManage;
    }

    public boolean isbReportsSummary() {
        return bReportsSummary;
    }

    public void setbReportsSummary(boolean bReportsSummary) {
        this.bReportsSummary = bReportsSummary;
    }

    public boolean isbAddStaff() {
        return bAddStaff;
    }

    public void setbAddStaff(boolean bAddStaff) {
        this.bAddStaff = bAddStaff;
    }

    public boolean isbModifyStaff() {
        return bModifyStaff;
    }

    public void setbModifyStaff(boolean bModifyStaff) {
        this.bModifyStaff = bModifyStaff;
    }

    public boolean isbStaffAccess() {
        return bStaffAccess;
    }

    public void setbStaffAccess(boolean bStaffAccess) {
        this.bStaffAccess = bStaffAccess;
    }

    public boolean isbLedgerModify() {
        return bLedgerModify;
    }

    public void setbLedgerModify(boolean bLedgerModify) {
        this.bLedgerModify = bLedgerModify;
    }

    public boolean isbShowDeletedList() {
        return bShowDeletedList;
    }

    public void setbShowDeletedList(boolean bShowDeletedList) {
        this.bShowDeletedList = bShowDeletedList;
    }

    /*
      Extra Settings
      */
    public boolean isbAdmin() {
        return bAdmin;
    }

    public void setbAdmin(boolean bAdmin) {
        this.bAdmin = bAdmin;
    }

    public boolean isbFundTransfer() {
        return bFundTransfer;
    }

    public void setbFundTransfer(boolean bFundTransfer) {
        this.bFundTransfer = bFundTransfer;
    }

    public boolean isbOpdWindow() {
        return bOpdWindow;
    }

    public void setbOpdWindow(boolean bOpdWindow) {
        this.bOpdWindow = bOpdWindow;
    }

    public boolean isbConsultedListView() {
        return bConsultedListView;
    }

    public void setbConsultedListView(boolean bConsultedListView) {
        this.bConsultedListView = bConsultedListView;
    }

    /*
    Pages Settings
    */

    public boolean isbBooking() {
        return bBooking;
    }

    public void setbBooking(boolean bBooking) {
        this.bBooking = bBooking;
    }

    public boolean isbOpd() {
        return bOpd;
    }

    public void setbOpd(boolean bOpd) {
        this.bOpd = bOpd;
    }

    public boolean isbLab() {
        return bLab;
    }

    public void setbLab(boolean bLab) {
        this.bLab = bLab;
    }

    public boolean isbCalendar() {
        return bCalendar;
    }

    public void setbCalendar(boolean bCalendar) {
        this.bCalendar = bCalendar;
    }

    public boolean isbToken() {
        return bToken;
    }

    public void setbToken(boolean bToken) {
        this.bToken = bToken;
    }

    public boolean isbReports() {
        return bReports;
    }

    public void setbReports(boolean bReports) {
        this.bReports = bReports;
    }

    public boolean isbBilling() {
        return bBilling;
    }

    public void setbBilling(boolean bBilling) {
        this.bBilling = bBilling;
    }

    public boolean isbSetting() {
        return bSetting;
    }

    public void setbSetting(boolean bSetting) {
        this.bSetting = bSetting;
    }
}

/*
 * Holds sync bookkeeping values in one mutable object: string markers and int counters. Each field
 * is read and written through a plain getter and setter, with no checks and no derived state.
 * Nothing here ties one field to another, so any relation between a marker and a counter is kept
 * by the code that sets them.
 */
package com.alvenix.admin.common;

public class SyncTimer {

    /**
     * The four ...From strings have no default value; they stay null until set, and callers
     * reading them before any set get null.
     */
    private String syncPharmaPatBillFrom;

    private String syncPharmaStockFrom;

    private String syncBillingDataFrom;

    private String syncIPDDataFrom;

    /**
     * Last-sync markers are stored as plain strings: no format is parsed or checked here, so the
     * code that writes them and the code that reads them must agree on one.
     */
    private String lastSyncSupplier;

    private String lastSyncMedicine;

    private String lastSkipSyncMedicine;

    /**
     * Int counters start at 0 and accept any value, negatives included. Nothing here increments
     * them, so every change comes from a setter call.
     */
    private int pharmaMedicineSkipCount;

    /**
     * Sales has separate full and partial fields; setting one never touches the other.
     */
    private int pharmaFullSyncSalesSkip;

    private int pharmaPartialSyncSalesSkip;

    private String lastSyncPharmaSales;

    private String lastSkipSyncPharmaSales;

    /**
     * Stock has separate full and partial fields as well, each with its own getter and setter.
     */
    private int pharmaFullSyncStockSkip;

    private int pharmaPartialSyncStockSkip;

    private String lastSyncPharmaStock;

    private String lastSkipSyncPharmaStock;

    /**
     * Two stock-available markers, one named intermediate. They are independent fields, and
     * nothing here copies one into the other.
     */
    private String lastPharmaStockAvailableSyncTime;

    private String lastPharmaStockAvailableSyncTimeIntermediate;

    /**
     * Same string handling as the other last-sync markers.
     */
    private String lastSyncLedgerTxn;

    /**
     * Returns the stored reference as it is; strings are immutable, so a caller cannot change the
     * stored marker through it.
     */
    public String getSyncPharmaPatBillFrom() {
        return syncPharmaPatBillFrom;
    }

    public void setSyncPharmaPatBillFrom(String syncPharmaPatBillFrom) {
        this.syncPharmaPatBillFrom = syncPharmaPatBillFrom;
    }

    public String getSyncPharmaStockFrom() {
        return syncPharmaStockFrom;
    }

    public void setSyncPharmaStockFrom(String syncPharmaStockFrom) {
        this.syncPharmaStockFrom = syncPharmaStockFrom;
    }

    public String getSyncBillingDataFrom() {
        return syncBillingDataFrom;
    }

    public void setSyncBillingDataFrom(String syncBillingDataFrom) {
        this.syncBillingDataFrom = syncBillingDataFrom;
    }

    public String getSyncIPDDataFrom() {
        return syncIPDDataFrom;
    }

    public void setSyncIPDDataFrom(String syncIPDDataFrom) {
        this.syncIPDDataFrom = syncIPDDataFrom;
    }

    public String getLastSyncSupplier() {
        return lastSyncSupplier;
    }

    public void setLastSyncSupplier(String lastSyncSupplier) {
        this.lastSyncSupplier = lastSyncSupplier;
    }

    public String getLastSyncMedicine() {
        return lastSyncMedicine;
    }

    public void setLastSyncMedicine(String lastSyncMedicine) {
        this.lastSyncMedicine = lastSyncMedicine;
    }

    public String getLastSkipSyncMedicine() {
        return lastSkipSyncMedicine;
    }

    public void setLastSkipSyncMedicine(String lastSkipSyncMedicine) {
        this.lastSkipSyncMedicine = lastSkipSyncMedicine;
    }

    /**
     * A plain read: 0 means either never set or set to 0, and this class cannot tell the two
     * apart.
     */
    public int getPharmaMedicineSkipCount() {
        return pharmaMedicineSkipCount;
    }

    public void setPharmaMedicineSkipCount(int pharmaMedicineSkipCount) {
        this.pharmaMedicineSkipCount = pharmaMedicineSkipCount;
    }

    public int getPharmaFullSyncSalesSkip() {
        return pharmaFullSyncSalesSkip;
    }

    public void setPharmaFullSyncSalesSkip(int pharmaFullSyncSalesSkip) {
        this.pharmaFullSyncSalesSkip = pharmaFullSyncSalesSkip;
    }

    public int getPharmaPartialSyncSalesSkip() {
        return pharmaPartialSyncSalesSkip;
    }

    public void setPharmaPartialSyncSalesSkip(int pharmaPartialSyncSalesSkip) {
        this.pharmaPartialSyncSalesSkip = pharmaPartialSyncSalesSkip;
    }

    public String getLastSyncPharmaSales() {
        return lastSyncPharmaSales;
    }

    public void setLastSyncPharmaSales(String lastSyncPharmaSales) {
        this.lastSyncPharmaSales = lastSyncPharmaSales;
    }

    public String getLastSkipSyncPharmaSales() {
        return lastSkipSyncPharmaSales;
    }

    public void setLastSkipSyncPharmaSales(String lastSkipSyncPharmaSales) {
        this.lastSkipSyncPharmaSales = lastSkipSyncPharmaSales;
    }

    public int getPharmaFullSyncStockSkip() {
        return pharmaFullSyncStockSkip;
    }

    public void setPharmaFullSyncStockSkip(int pharmaFullSyncStockSkip) {
        this.pharmaFullSyncStockSkip = pharmaFullSyncStockSkip;
    }

    public int getPharmaPartialSyncStockSkip() {
        return pharmaPartialSyncStockSkip;
    }

    public void setPharmaPartialSyncStockSkip(int pharmaPartialSyncStockSkip) {
        this.pharmaPartialSyncStockSkip = pharmaPartialSyncStockSkip;
    }

    public String getLastSyncPharmaStock() {
        return lastSyncPharmaStock;
    }

    public void setLastSyncPharmaStock(String lastSyncPharmaStock) {
        this.lastSyncPharmaStock = lastSyncPharmaStock;
    }

    public String getLastSkipSyncPharmaStock() {
        return lastSkipSyncPharmaStock;
    }

    public void setLastSkipSyncPharmaStock(String lastSkipSyncPharmaStock) {
        this.lastSkipSyncPharmaStock = lastSkipSyncPharmaStock;
    }

    public String getLastPharmaStockAvailableSyncTime() {
        return lastPharmaStockAvailableSyncTime;
    }

    public void setLastPharmaStockAvailableSyncTime(String lastPharmaStockAvailableSyncTime) {
        this.lastPharmaStockAvailableSyncTime = lastPharmaStockAvailableSyncTime;
    }

    public String getLastPharmaStockAvailableSyncTimeIntermediate() {
        return lastPharmaStockAvailableSyncTimeIntermediate;
    }

    public void setLastPharmaStockAvailableSyncTimeIntermediate(String lastPharmaStockAvailableSyncTimeIntermediate) {
        this.lastPharmaStockAvailableSyncTimeIntermediate = lastPharmaStockAvailableSyncTimeIntermediate;
    }

    public String getLastSyncLedgerTxn() {
        return lastSyncLedgerTxn;
    }

    /**
     * Like every setter here, it overwrites without a check, so passing null clears the marker.
     */
    public void setLastSyncLedgerTxn(String lastSyncLedgerTxn) {
        this.lastSyncLedgerTxn = lastSyncLedgerTxn;
    }
}

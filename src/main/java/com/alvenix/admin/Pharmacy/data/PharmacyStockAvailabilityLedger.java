/*
 * Gson-mapped row for one stock batch of a medicine: supplier, dates, available quantity, per-unit
 * prices, tax rates and rack position.
 */
package com.alvenix.admin.Pharmacy.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PharmacyStockAvailabilityLedger {

    private String supplierId;
    private String supplierName;
    private String purchaseLedgerTransactionId;
    private String batchId;

    private String medicineName;
    private Date manufactureredDate;
    private Date expiryDate;
    private int availableQuantity;
    private float unitMRP;
    private float unitRetailPrice;
    private float cgst;
    private float igst;
    private float sgst;
    private String rackPosition;
    /**
     * The JSON key "_id" fills this field.
     */
    @Expose
    @SerializedName("_id")
    private String stockAvailabilityLedgerTransactionId;


    private String status;
    private float cess;
}

/*
 * Holds one stock purchase as a plain data object: invoice and supplier details, status and audit
 * fields for edits and deletion, tax and cost totals, a list of purchased medicine lines and a
 * list of payments. The nested PharmaStockMedicine and PharmaPayment types carry the per-line and
 * per-payment values, and the ledger reaches them only through its two lists. No method computes
 * anything, and every total is stored exactly as a caller sets it, so whoever builds or edits a
 * record has to keep the totals in step with the lists. Gson annotations map the JSON key _id onto
 * the two record identifiers.
 */
package com.alvenix.admin.Pharmacy.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * Every getter returns the stored value or reference as is, and every setter assigns without
 * checks, so nulls, negative amounts and empty lists are all accepted and kept.
 */
public class PharmacyStockPurchaseLedger {
    private String purchaseInvoiceNumber;
    private String HSN;
    private String purchaseType;
    private String status;
    private String remarks;
    private String deleteRemarks;
    private String supplierId;
    private String supplierName;
    /**
     * The Date setters store the reference the caller passes, so changing that Date object
     * afterwards also changes the value this ledger holds.
     */
    private Date purchaseDate;
    /**
     * stockEdited and stockDeleted are plain timestamps that stay null on a new instance until a
     * setter fills them, with editDetails and deleteRemarks as their free-text companions.
     */
    private Date stockEdited;
    private String editDetails;
    private Date stockDeleted;
    /**
     * The float totals start at 0 on a new instance, so an unset total cannot be told apart from a
     * real zero.
     */
    private float addlBillDis;
    private float totalIGST;
    private float totalSGST;
    private float totalCGST;
    private float totalCESS;
    /**
     * totalSupplierRate is stored on its own; no code here adds up the supplierRate values of the
     * lines in medicines.
     */
    private float totalSupplierRate;
    /**
     * medicines is null until set, and getMedicines hands back the same list object, so adding or
     * removing through it changes this ledger's contents.
     */
    private List<PharmaStockMedicine> medicines;

    public float getAddlBillDis() {
        return addlBillDis;
    }

    public void setAddlBillDis(float addlBillDis) {
        this.addlBillDis = addlBillDis;
    }

    public float getTotalCESS() {
        return totalCESS;
    }

    public void setTotalCESS(float totalCESS) {
        this.totalCESS = totalCESS;
    }

    /**
     * reportStatus is kept apart from status, and neither is checked against a fixed set of
     * values.
     */
    private String reportStatus;

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }
    /**
     * Gson reads and writes this field under the JSON key _id instead of its field name.
     */
    @Expose
    @SerializedName(value = "_id")
    private String stockTransactionId;

    public float getTotalSupplierRate() {
        return totalSupplierRate;
    }

    public void setTotalSupplierRate(float totalSupplierRate) {
        this.totalSupplierRate = totalSupplierRate;
    }

    public float getTotalCGST() {
        return totalCGST;
    }

    public void setTotalCGST(float totalCGST) {
        this.totalCGST = totalCGST;
    }

    public float getTotalIGST() {
        return totalIGST;
    }

    public void setTotalIGST(float totalIGST) {
        this.totalIGST = totalIGST;
    }

    public float getTotalSGST() {
        return totalSGST;
    }

    public void setTotalSGST(float totalSGST) {
        this.totalSGST = totalSGST;
    }

    public List<PharmaStockMedicine> getMedicines() {
        return medicines;
    }

    public void setMedicines(List<PharmaStockMedicine> medicines) {
        this.medicines = medicines;
    }

    public String getStockTransactionId() {
        return stockTransactionId;
    }

    public void setStockTransactionId(String stockTransactionId) {
        this.stockTransactionId = stockTransactionId;
    }

    /**
     * totalPurchaseCost and totalPaymentDone are independent fields, and totalPaymentDone is not
     * summed from the amountPaid of the entries in paymentList. A caller must work out any balance
     * itself, e.g. a cost of 1000 with 600 paid leaves 400.
     */
    private float totalPurchaseCost;
    /**
     * Like medicines, paymentList is null until set and is handed out by reference.
     */
    private List<PharmaPayment> paymentList;
    private float totalPaymentDone;
    public float getTotalPurchaseCost() {
        return totalPurchaseCost;
    }

    public void setTotalPurchaseCost(float totalPurchaseCost) {
        this.totalPurchaseCost = totalPurchaseCost;
    }

    public List<PharmaPayment> getPaymentList() {
        return paymentList;
    }

    public void setPaymentList(List<PharmaPayment> paymentList) {
        this.paymentList = paymentList;
    }

    public float getTotalPaymentDone() {
        return totalPaymentDone;
    }

    public void setTotalPaymentDone(float totalPaymentDone) {
        this.totalPaymentDone = totalPaymentDone;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getHSN() {
        return HSN;
    }

    public void setHSN(String HSN) {
        this.HSN = HSN;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getPurchaseInvoiceNumber() {
        return purchaseInvoiceNumber;
    }

    public void setPurchaseInvoiceNumber(String purchaseInvoiceNumber) {
        this.purchaseInvoiceNumber = purchaseInvoiceNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Date getStockEdited() {
        return stockEdited;
    }

    public void setStockEdited(Date stockEdited) {
        this.stockEdited = stockEdited;
    }

    public String getEditDetails() {
        return editDetails;
    }

    public void setEditDetails(String editDetails) {
        this.editDetails = editDetails;
    }

    public Date getStockDeleted() {
        return stockDeleted;
    }

    public void setStockDeleted(Date stockDeleted) {
        this.stockDeleted = stockDeleted;
    }

    public String getDeleteRemarks() {
        return deleteRemarks;
    }

    public void setDeleteRemarks(String deleteRemarks) {
        this.deleteRemarks = deleteRemarks;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * One payment against the purchase: amountPaid is a float with no sign or range check,
     * paymentMode and paymentRemarks are free text, and paymentDate is stored by reference.
     */
    public static class PharmaPayment {
        private float amountPaid;
        private Date paymentDate;
        private String paymentMode;
        private String paymentRemarks;

        public float getAmountPaid() {
            return amountPaid;
        }

        public void setAmountPaid(float amountPaid) {
            this.amountPaid = amountPaid;
        }

        public Date getPaymentDate() {
            return paymentDate;
        }

        public void setPaymentDate(Date paymentDate) {
            this.paymentDate = paymentDate;
        }

        public String getPaymentMode() {
            return paymentMode;
        }

        public void setPaymentMode(String paymentMode) {
            this.paymentMode = paymentMode;
        }

        public String getPaymentRemarks() {
            return paymentRemarks;
        }

        public void setPaymentRemarks(String paymentRemarks) {
            this.paymentRemarks = paymentRemarks;
        }
    }

    /**
     * One purchased line, with the medicine and its batch, pack size, prices, per-line tax rates
     * and the paid and free quantities. Its stockMedRecordId is mapped to the JSON key _id in the
     * same way as the ledger's transaction id.
     */
    public static class PharmaStockMedicine {
        @Expose
        @SerializedName(value = "_id")
        private String stockMedRecordId;

        /**
         * There are two setPackSize overloads, this one taking a float and a later one taking an
         * int. Both store into the same float field, and Java picks the int overload for an int
         * argument, so either call gives the same result, e.g. 10 is stored as 10.0f.
         */
        public void setPackSize(float packSize) {
            this.packSize = packSize;
        }

        public float getCess() {
            return cess;
        }

        public void setCess(float cess) {
            this.cess = cess;
        }

        private String medicineId;
        private String medicineName;
        private String batchId;
        private Date expiryDate;
        private float packSize;
        private String rackPosition;

        public float getDiscountRate() {
            return discountRate;
        }

        public void setDiscountRate(float discountRate) {
            this.discountRate = discountRate;
        }

        private float cess;
        /**
         * discountRate is a per-line value, separate from the ledger's addlBillDis, and neither is
         * applied to any price here.
         */
        private float discountRate;
        private float MRP;
        private float supplierRate;
        /**
         * gst, cgst, igst and sgst are stored independently, and nothing here derives gst from the
         * other three, so a caller has to set it.
         */
        private float gst;
        private float cgst;
        private float igst;
        /**
         * The free and paid quantities are kept apart, so a caller who wants total units must add
         * them, e.g. 10 paid plus 2 free gives 12.
         */
        private float purchaseFreeQuantity;
        private float purchasePaidQuantity;

        private float sgst;
        /**
         * retailPrice and MRP are separate values, and neither is derived from supplierRate,
         * discountRate or the tax rates.
         */
        private float retailPrice;

        public String getManuf() {
            return manuf;
        }

        public void setManuf(String manuf) {
            this.manuf = manuf;
        }

        private String manuf;

        public String getStockMedRecordId() {
            return stockMedRecordId;
        }

        public void setStockMedRecordId(String stockMedRecordId) {
            this.stockMedRecordId = stockMedRecordId;
        }

        public String getMedicineId() {
            return medicineId;
        }

        public void setMedicineId(String medicineId) {
            this.medicineId = medicineId;
        }

        public String getMedicineName() {
            return medicineName;
        }

        public void setMedicineName(String medicineName) {
            this.medicineName = medicineName;
        }

        public String getBatchId() {
            return batchId;
        }

        public void setBatchId(String batchId) {
            this.batchId = batchId;
        }

        public Date getExpiryDate() {
            return expiryDate;
        }

        public void setExpiryDate(Date expiryDate) {
            this.expiryDate = expiryDate;
        }

        public float getPackSize() {
            return packSize;
        }

        /**
         * The int argument widens to float on assignment, matching the float overload for whole
         * numbers.
         */
        public void setPackSize(int packSize) {
            this.packSize = packSize;
        }

        public String getRackPosition() {
            return rackPosition;
        }

        public void setRackPosition(String rackPosition) {
            this.rackPosition = rackPosition;
        }

        public float getMRP() {
            return MRP;
        }

        public void setMRP(float MRP) {
            this.MRP = MRP;
        }

        public float getSupplierRate() {
            return supplierRate;
        }

        public void setSupplierRate(float supplierRate) {
            this.supplierRate = supplierRate;
        }

        public float getGst() {
            return gst;
        }

        public void setGst(float gst) {
            this.gst = gst;
        }

        public float getCgst() {
            return cgst;
        }

        public void setCgst(float cgst) {
            this.cgst = cgst;
        }

        public float getIgst() {
            return igst;
        }

        public void setIgst(float igst) {
            this.igst = igst;
        }

        public float getSgst() {
            return sgst;
        }

        public void setSgst(float sgst) {
            this.sgst = sgst;
        }

        public float getRetailPrice() {
            return retailPrice;
        }

        public void setRetailPrice(float retailPrice) {
            this.retailPrice = retailPrice;
        }

        public float getPurchasePaidQuantity() {
            return purchasePaidQuantity;
        }

        public void setPurchasePaidQuantity(float purchasePaidQuantity) {
            this.purchasePaidQuantity = purchasePaidQuantity;
        }

        public float getPurchaseFreeQuantity() {
            return purchaseFreeQuantity;
        }

        public void setPurchaseFreeQuantity(float purchaseFreeQuantity) {
            this.purchaseFreeQuantity = purchaseFreeQuantity;
        }

    }
}

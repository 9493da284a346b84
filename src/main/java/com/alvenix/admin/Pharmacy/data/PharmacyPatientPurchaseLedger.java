/*
 * Gson-mapped record of one patient's pharmacy purchase: bill header fields plus a list of drug
 * lines held in the nested PatDrugPurcahse type, all with plain getters and setters.
 * PharmaPrintBuilder reads the header for the name, id and date markers of the bill. It walks the
 * drug list to build the bill table, treating the tax fields as percentages and MRP as a
 * tax-inclusive unit price.
 */
package com.alvenix.admin.Pharmacy.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class PharmacyPatientPurchaseLedger {


    /**
     * One drug line of the purchase. Quantities are floats, so fractional amounts can be held; the
     * builder prints a quantity the way Java formats a float, so 2 appears as "2.0".
     */
    public static class PatDrugPurcahse {

        private String medicine_recordId;

        /**
         * The builder multiplies it by the derived unit price for the amount and each tax amount,
         * and by MRP for the line total.
         */
        private float purchasedQty;
        private float amountPerPiece;
        /**
         * Per-unit price including GST and cess; the builder divides it by (100 + gst + cess) /
         * 100 to get the pre-tax unit price, so 112 at 12% GST with no cess gives 100.
         */
        private float MRP;
        private float RP;
        /**
         * Summed over all lines by the builder and added back to the bill total to get the pre-tax
         * amount and the subtotal.
         */
        private float discount;
        private float totalAmount;
        /**
         * Combined GST rate in percent; together with cess it sets the price divisor, and it gives
         * the per-line GST column.
         */
        private float gst;

        /**
         * Split rates in percent; their per-line amounts are summed into the bill's GST total.
         */
        private float cgst;
        private float sgst;
        private float igst;

        private String purLedgeTxId;

        private float aqty;
        private float totalAvailableQty;

        private String medicineName;
        private String batchId;
        /**
         * Printed in the EXP column through the builder's dd/MM/yyyy format.
         */
        private Date   expiryDate;

        private String supplierId;

        private String availBatchId;
        /**
         * Printed, HTML-escaped, in the Rack column of the bill.
         */
        private String rackPosition;

        private String medicineId;
        /**
         * Printed cut to its first five characters when it is longer than six.
         */
        private String manuf;
        /**
         * Cess rate in percent; it adds to the price divisor alongside gst and has its own
         * per-line column and bill total.
         */
        private float cess;

        public float getCess() {
            return cess;
        }

        public void setCess(float cess) {
            this.cess = cess;
        }

        public String getRackPosition() {
            return rackPosition;
        }

        public void setRackPosition(String rackPosition) {
            this.rackPosition = rackPosition;
        }

        public String getAvailBatchId() {
            return availBatchId;
        }

        public void setAvailBatchId(String availBatchId) {
            this.availBatchId = availBatchId;
        }

        public String getMedicineId() {
            return medicineId;
        }

        public void setMedicineId(String medicineId) {
            this.medicineId = medicineId;
        }

        public String getManuf() {
            return manuf;
        }

        public void setManuf(String manuf) {
            this.manuf = manuf;
        }

        public String getMedicine_recordId() {
            return medicine_recordId;
        }

        public void setMedicine_recordId(String medicine_recordId) {
            this.medicine_recordId = medicine_recordId;
        }

        public float getTotalAvailableQty() {
            return totalAvailableQty;
        }

        public void setTotalAvailableQty(float totalAvailableQty) {
            this.totalAvailableQty = totalAvailableQty;
        }

        public float getAqty() {
            return aqty;
        }

        public void setAqty(float aqty) {
            this.aqty = aqty;
        }

        public String getPurLedgeTxId() {
            return purLedgeTxId;
        }

        public void setPurLedgeTxId(String purLedgeTxId) {
            this.purLedgeTxId = purLedgeTxId;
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

        public float getMRP() {
            return MRP;
        }

        public void setMRP(float MRP) {
            this.MRP = MRP;
        }

        public float getRP() {
            return RP;
        }

        public void setRP(float RP) {
            this.RP = RP;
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

        public float getAmountPerPiece() {
            return amountPerPiece;
        }

        public void setAmountPerPiece(float amountPerPiece) {
            this.amountPerPiece = amountPerPiece;
        }

        public float getPurchasedQty() {
            return purchasedQty;
        }

        public void setPurchasedQty(float purchasedQty) {
            this.purchasedQty = purchasedQty;
        }

        public float getDiscount() {
            return discount;
        }

        public void setDiscount(float discount) {
            this.discount = discount;
        }

        public float getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(float totalAmount) {
            this.totalAmount = totalAmount;
        }

        public String getSupplierId() {
            return supplierId;
        }

        public void setSupplierId(String supplierId) {
            this.supplierId = supplierId;
        }
    }

    private String docId;
    /**
     * Must be non-null when a bill is printed, because the builder upper-cases it before escaping.
     */
    private String docName;
    private String billId;
    /**
     * Capitalised name; Gson names JSON keys after fields by default, so the key is "PatId" unless
     * a naming policy is set.
     */
    private String PatId;
    /**
     * Also upper-cased by the builder, so it must be non-null when a bill is printed.
     */
    private String PatName;
    /**
     * Printed as the bill date through the builder's dd/MM/yyyy format.
     */
    private Date purchaseDate;
    /**
     * Drug lines in print order; the builder iterates over it directly, so it must be set before
     * printing.
     */
    private List<PatDrugPurcahse> drugList;
    /**
     * Final amount payable; the builder rounds it for TOTAL and derives the pre-tax amount and the
     * subtotal from it.
     */
    private float totalBillAmount;
    private String appoId;
    @Expose()
    @SerializedName("_id")
    private String patPurTxnId;
    private String reportStatus;
    private String modificationSummary;

    private Date modifiedDate;

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModificationSummary() {
        return modificationSummary;
    }

    public void setModificationSummary(String modificationSummary) {
        this.modificationSummary = modificationSummary;
    }

    public String getAppoId() {
        return appoId;
    }

    public void setAppoId(String appoId) {
        this.appoId = appoId;
    }

    public String getPatPurTxnId() {
        return patPurTxnId;
    }

    public void setPatPurTxnId(String patPurTxnId) {
        this.patPurTxnId = patPurTxnId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getPatId() {
        return PatId;
    }

    /**
     * The parameter differs from the field only in case, so plain assignment works without "this".
     */
    public void setPatId(String patId) {
        PatId = patId;
    }

    public String getPatName() {
        return PatName;
    }

    public void setPatName(String patName) {
        PatName = patName;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public float getTotalBillAmount() {
        return totalBillAmount;
    }

    public void setTotalBillAmount(float totalBillAmount) {
        this.totalBillAmount = totalBillAmount;
    }

    public List<PatDrugPurcahse> getDrugList() {
        return drugList;
    }

    public void setDrugList(List<PatDrugPurcahse> drugList) {
        this.drugList = drugList;
    }


}

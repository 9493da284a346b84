/*
 * Holds one hospital bill as a plain data record: ids for the bill, patient and medical record,
 * who logged it and when, the billed module, report status, remarks and a list of line items. Each
 * nested HospBillItem carries one charge's cost, discount, round-off, GST, online and received
 * amounts, payment mode, category code and the staff member it is billed to. The five bill totals
 * are read-only through this class, since no method here writes them.
 */
package com.alvenix.admin.BillingSystem;

import java.util.Date;
import java.util.List;

/**
 * Plain mutable holder with no checks; every setter stores its argument as given, nulls included.
 */
public class HospBilling {
    private String billId;
    private int billCounter;
    private String logUserId;
    private Date logTime;
    private String patId;
    private String recordId;
    private String patPhone;

    public float getTotalCost() {
        return totalCost;
    }

    public float getTotalDiscount() {
        return totalDiscount;
    }

    public float getTotalGST() {
        return totalGST;
    }

    public float getNetTotalPaymentReceived() {
        return netTotalPaymentReceived;
    }

    public float getTotalOnlinePaymentReceived() {
        return totalOnlinePaymentReceived;
    }

    /**
     * Bill-level totals in float, so sums of money values carry float rounding; only getters exist
     * for them in this class.
     */
    private float totalCost ;
    private  float totalDiscount ;
    private  float totalGST;
    private float netTotalPaymentReceived;
    private  float totalOnlinePaymentReceived;

    public String getPatPhone() {
        return patPhone;
    }

    public void setPatPhone(String patPhn) {
        this.patPhone= patPhn;
    }

    public String getBillingBeneficiary() {
        return billingBeneficiary;
    }

    public void setBillingBeneficiary(String billingBeneficiary) {
        this.billingBeneficiary = billingBeneficiary;
    }

    /**
     * Staff id the bill is credited to; the due-bills fragment reads it as the doctor's staff id
     * for OPD bills.
     */
    private String billingBeneficiary;



    public String getPatName() {
        return patName;
    }

    public void setPatName(String patName) {
        this.patName = patName;
    }

    private String patName;


    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    /**
     * Package-private, unlike most fields here, so classes in this package can set it directly.
     */
    String reportStatus;


    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    private String module;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    String remarks;




    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    private String _id;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public int getBillCounter() {
        return billCounter;
    }

    public void setBillCounter(int billCounter) {
        this.billCounter = billCounter;
    }

    public String getLogUserId() {
        return logUserId;
    }

    public void setLogUserId(String logUserId) {
        this.logUserId = logUserId;
    }

    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public List<HospBillItem> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show up in this bill.
     */
    public void setItems(List<HospBillItem> items) {
        this.items = items;
    }

    List<HospBillItem> items;

    /**
     * One billable charge; the due-bills fragment builds these from lab tests, inpatient services,
     * room bookings, OPD bill items and newly added services.
     */
    public static final class HospBillItem {
        /**
         * Amount received for this single charge; the due-bills fragment leaves it at its default
         * of 0 when it builds items.
         */
        private float amt_received;

        public String getBillingBeneficiary() {
            return billingBeneficiary;
        }

        public void setBillingBeneficiary(String billingBeneficiary) {
            this.billingBeneficiary = billingBeneficiary;
        }

        private String billingBeneficiary;
        /**
         * Amount due for this item; for lab items the due-bills fragment stores the unpaid
         * remainder, not the full test cost.
         */
        private  float cost;
        private float roundOff;
        private float gst;
        /**
         * Part of the amount paid online; the due-bills list prints it only when it is above zero.
         */
        private  float amountOnline;
        /**
         * Source code set by the due-bills fragment: 0 room rent, 1 inpatient service, 2 lab test,
         * 100 general service.
         */
        private int category;
        private String billType;
        /**
         * The due-bills fragment sets "CASH" on every item it creates.
         */
        private String paymentMode;
        private float discount;
        /**
         * Staff id shown as "Attended By" in the due-bills list; it is filled from a billing
         * beneficiary or from a lab test's doctor id.
         */
        private String staffID;
        private String remarks; //service details and remarks
        private String mapping_id; // id of the billed service, lab test or room

        public float getAmt_received() {
            return amt_received;
        }

        public void setAmt_received(float amt_received) {
            this.amt_received = amt_received;
        }

        public float getCost() {
            return cost;
        }

        public void setCost(float cost) {
            this.cost = cost;
        }

        public float getRoundOff() {
            return roundOff;
        }

        public void setRoundOff(float roundOff) {
            this.roundOff = roundOff;
        }

        public float getGst() {
            return gst;
        }

        public void setGst(float gst) {
            this.gst = gst;
        }

        public float getAmountOnline() {
            return amountOnline;
        }

        public void setAmountOnline(float amountOnline) {
            this.amountOnline = amountOnline;
        }

        public int getCategory() {
            return category;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public String getPaymentMode() {
            return paymentMode;
        }

        public void setPaymentMode(String paymentMode) {
            this.paymentMode = paymentMode;
        }

        public float getDiscount() {
            return discount;
        }

        public void setDiscount(float discount) {
            this.discount = discount;
        }

        public String getStaffID() {
            return staffID;
        }

        public void setStaffID(String staffID) {
            this.staffID = staffID;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public String getMapping_id() {
            return mapping_id;
        }

        public void setMapping_id(String mapping_id) {
            this.mapping_id = mapping_id;
        }
    }
}

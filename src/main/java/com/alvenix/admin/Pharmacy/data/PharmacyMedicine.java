/*
 * Describes one pharmacy medicine as gson-mapped data: its name and codes, pack size, manufacturer
 * and contents, four flags, the mrp, discount and tax values, usage notes, rack, remarks, group,
 * and a list of per-batch stock entries. Each nested StockDetails holds one batch's id, expiry,
 * pack size, MRP and supplier rate.
 */
package com.alvenix.admin.Pharmacy.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class PharmacyMedicine {
    @Expose
    @SerializedName("_id")
    private String medicineId;
    private String medicineName;
    private String hsn;
    private String contentqty;
    private String category;
    private String subCategory;
    /**
     * An int that defaults to 0 when the data leaves it out; a batch's own packSize in
     * StockDetails is kept separately.
     */
    private int packSize;
    private String manufacturer;
    private String contents;
    /**
     * The four flags default to false when absent from the data.
     */
    private boolean nrx;
    private boolean banned;
    private boolean controlled;
    private boolean scheduleH1;
    private float mrp;
    private float discountOffer;
    private float gst;
    private float cgst;
    private float igst;
    private float sgst;
    private float cess;
    private String usedfor;
    private String usagePatern;
    private String rack;
    private String remarks;
    private String groupName;
    /**
     * Null until set or filled; getStocks returns this list itself, and setStocks stores the list
     * it is given, so changes through either reference show up in this medicine.
     */
    private List<StockDetails> stocks;

    public String getMedicineId() {
        return medicineId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public String getHsn() {
        return hsn;
    }

    public void setHsn(String hsn) {
        this.hsn = hsn;
    }

    public String getContentqty() {
        return contentqty;
    }

    public void setContentqty(String contentqty) {
        this.contentqty = contentqty;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public int getPackSize() {
        return packSize;
    }

    public void setPackSize(int packSize) {
        this.packSize = packSize;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public boolean isNrx() {
        return nrx;
    }

    public void setNrx(boolean nrx) {
        this.nrx = nrx;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public boolean isControlled() {
        return controlled;
    }

    public void setControlled(boolean controlled) {
        this.controlled = controlled;
    }

    public boolean isScheduleH1() {
        return scheduleH1;
    }

    public void setScheduleH1(boolean scheduleH1) {
        this.scheduleH1 = scheduleH1;
    }

    public float getMrp() {
        return mrp;
    }

    public void setMrp(float mrp) {
        this.mrp = mrp;
    }

    public float getDiscountOffer() {
        return discountOffer;
    }

    public void setDiscountOffer(float discountOffer) {
        this.discountOffer = discountOffer;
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

    public float getCess() {
        return cess;
    }

    public void setCess(float cess) {
        this.cess = cess;
    }

    public String getUsedfor() {
        return usedfor;
    }

    public void setUsedfor(String usedfor) {
        this.usedfor = usedfor;
    }

    public String getUsagePatern() {
        return usagePatern;
    }

    public void setUsagePatern(String usagePatern) {
        this.usagePatern = usagePatern;
    }

    public String getRack() {
        return rack;
    }

    public void setRack(String rack) {
        this.rack = rack;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<StockDetails> getStocks() {
        return stocks;
    }

    public void setStocks(List<StockDetails> stocks) {
        this.stocks = stocks;
    }

    /**
     * One batch of the medicine. Its MRP and packSize are stored apart from the medicine's mrp and
     * packSize, and nothing here keeps them equal.
     */
    public static class StockDetails {
        private String batchId;
        private Date expiryDate;
        private int packSize;
        /**
         * Without a naming policy Gson matches field names exactly, so this maps to the key "MRP",
         * not "mrp" as in the outer class.
         */
        private float MRP;
        private float supplierRate;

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

        public int getPackSize() {
            return packSize;
        }

        public void setPackSize(int packSize) {
            this.packSize = packSize;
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
    }
}

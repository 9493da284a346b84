/*
 * Holds one ledger transaction in the shape Gson reads and writes, both for the server and for
 * LedgerDb's JSON column, so field names double as JSON keys. It carries a type, a date, remarks
 * and a list of Txn line items, each with a category, details and an amount.
 */
package com.alvenix.admin.Ledger.data;

import java.util.Date;
import java.util.List;

public class LedgerTxn
{
    
    /**
     * Record id from the server. LedgerDb keys its rows on it and replaces any row with the same
     * value.
     */
    private String _id;
    private List<Txn> txn;
    /**
     * Also stored in its own LedgerDb column so queries can filter on it.
     */
    private int txType;
    private Date txDate;
    private String txRemarks;

    public static class Txn
    {

        String txCategory;
        String txDetails;
        float txAmount;

        public String getTxCategory() {
            return txCategory;
        }

        public void setTxCategory(String txCategory) {
            this.txCategory = txCategory;
        }

        public String getTxDetails() {
            return txDetails;
        }

        public void setTxDetails(String txDetails) {
            this.txDetails = txDetails;
        }

        public float getTxAmount() {
            return txAmount;
        }

        public void setTxAmount(float txAmount) {
            this.txAmount = txAmount;
        }

    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public List<Txn> getTxn() {
        return txn;
    }

    public void setTxn(List<Txn> txn) {
        this.txn = txn;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public Date getTxDate() {
        return txDate;
    }

    public void setTxDate(Date txDate) {
        this.txDate = txDate;
    }

    public String getTxRemarks() {
        return txRemarks;
    }

    public void setTxRemarks(String txRemarks) {
        this.txRemarks = txRemarks;
    }
}

/*
 * One read-only entry of a points log: a float amount, a credit flag, remarks and a log time. No
 * member assigns them, so only reflection fills them.
 */
package com.alvenix.admin.engine.data;

import java.util.Date;

public class PointTransaction {

    private float amount;

    private boolean isCredit;

    private String remarks;

    private Date logTime;

    public float getAmount() {
        return amount;
    }

    public boolean getIsCredit() {
        return isCredit;
    }

    public String getRemarks() {
        return remarks;
    }

    public Date getLogTime() {
        return logTime;
    }
}

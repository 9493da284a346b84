/*
 * One report row per bill item: date, doctor, category, status, amounts.
 */
package com.alvenix.admin.ReportSystem.BILLING;

import java.util.Date;

class CategoryWise {
    Date date;
    String doctor;
    String billType;
    String status;
    float payment;
    float discount;
    float gst;
}

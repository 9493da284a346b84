/*
 * Holds the SMS settings object that MessageSettingFragment loads, edits in place and stores back:
 * a booking SMS on/off flag and a default SMS text.
 */
package com.alvenix.admin.Setting.data;

public class SettingsData {
    private String defaultSMSText;
    private boolean sendSmsEnabled;

    public boolean issendSmsEnabled() {
        return sendSmsEnabled;
    }

    public void setsendSmsEnabled(boolean sendSmsEnabled) {
        this.sendSmsEnabled = sendSmsEnabled;
    }

    public String getDefaultSMSText() {
        return defaultSMSText;
    }

    public void setDefaultSMSText(String defaultSMS) {
        this.defaultSMSText = defaultSMS;
    }
}

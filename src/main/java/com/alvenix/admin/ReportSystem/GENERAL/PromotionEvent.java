/*
 * Holds one promotion event as read-only data: id, type, expiry, major and minor ids, display
 * texts, registration fee, gift code, recharge amount and a list of slots. Nothing in the class
 * assigns its fields, so each getter returns what the object was filled with, or null or 0 when it
 * was never filled.
 */
package com.alvenix.admin.ReportSystem.GENERAL;

import java.util.Date;
import java.util.List;

public class PromotionEvent {
    private String eventId;
    private String type;
    private Date expiry;
    private String majorId;
    private String minorId;
    private String heading;
    private String description;
    private String buttonText;
    private String confirmationMessage;
    private float registration_fee;
    private String giftcode;
    private float rechargeAmount;
    private List<eventSlot> slots;

    public String getEventId() {
        return eventId;
    }

    public String getType() {
        return type;
    }

    public Date getExpiry() {
        return expiry;
    }

    public String getMajorId() {
        return majorId;
    }

    public String getMinorId() {
        return minorId;
    }

    public String getHeading() {
        return heading;
    }

    public String getDescription() {
        return description;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    public float getRegistration_fee() {
        return registration_fee;
    }

    public String getGiftcode() {
        return giftcode;
    }

    public float getRechargeAmount() {
        return rechargeAmount;
    }

    /**
     * Returns the stored list itself, or null when no slots were filled.
     */
    public List<eventSlot> getSlots() {
        return slots;
    }

    /**
     * One slot of the event, holding a patient's name, id and phone; like the outer class it has
     * getters only.
     */
    public static class eventSlot {
        private String patName;
        private String patId;
        private String patPhone;

        public String getPatName() {
            return patName;
        }

        public String getPatId() {
            return patId;
        }

        public String getPatPhone() {
            return patPhone;
        }
    }
}

package com.alvenix.admin.InPatient.engine.manage;

import java.io.Serializable;
import java.util.Date;

/**
 * A room: as a ward template it has name, type and rent; as a booking on an admission it also
 * has the booking dates. Serializable because room maps travel in a fragment's arguments.
 */
public class IPPatientRoom implements Serializable {

    String _id;

    String roomName;

    String roomType;

    float roomRent;

    Date bookingStart;

    Date bookingEnd;

    public IPPatientRoom() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getRoomType() {
        return roomType;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public float getRoomRent() {
        return roomRent;
    }

    public void setRoomRent(float roomRent) {
        this.roomRent = roomRent;
    }

    public Date getBookingStart() {
        return bookingStart;
    }

    public void setBookingStart(Date bookingStart) {
        this.bookingStart = bookingStart;
    }

    public Date getBookingEnd() {
        return bookingEnd;
    }

    public void setBookingEnd(Date bookingEnd) {
        this.bookingEnd = bookingEnd;
    }
}

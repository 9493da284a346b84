package com.alvenix.admin.InPatient.engine;

import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;

/**
 * Gson element type of the room-availability reply (IPManager.IP_CheckRoomAvailability): one
 * booking of a room that overlaps the asked range, with the room's name and booking dates.
 */
public class RoomReserveInfo extends IPPatientRoom {
}

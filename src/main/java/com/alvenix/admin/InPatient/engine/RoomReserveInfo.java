package com.alvenix.admin.InPatient.engine;

/**
 * Gson element type of the room-availability reply (IPManager.IP_CheckRoomAvailability). No code
 * reads its fields.
 */
public class RoomReserveInfo {
}

package com.alvenix.admin.engine.json;

public class PatientAppointmentCancelRequest {
}

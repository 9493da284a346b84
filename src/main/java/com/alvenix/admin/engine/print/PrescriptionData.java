/*
 * Holds a patient appointment together with a print status and a print time, both kept as plain
 * strings. Accessors store and return values unchanged and do no checking.
 */
package com.alvenix.admin.engine.print;

import com.alvenix.admin.engine.data.PatientAppointment;

public class PrescriptionData {
	
	private PatientAppointment		pat_app;
	private String					PrintStatus;
	private String					PrintTime;
	
	public PrescriptionData() {
		
	}
	
	public void setPat_app(PatientAppointment pat_app) {
		this.pat_app = pat_app;
	}
	
	public PatientAppointment getPat_app() {
		return pat_app;
	}
	
	public void setPrintStatus(String printStatus) {
		PrintStatus = printStatus;
	}
	
	public String getPrintStatus() {
		return PrintStatus;
	}
	
	public void setPrintTime(String printTime) {
		PrintTime = printTime;
	}
	
	public String getPrintTime() {
		return PrintTime;
	}
}

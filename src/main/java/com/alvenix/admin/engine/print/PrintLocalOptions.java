/*
 * Holds local print layout settings: colour, border, width, margin and watermark strings, integer
 * counts and positions, and on/off flags. There is no logic, and unset values keep Java defaults:
 * null strings, zero numbers and false flags.
 */
package com.alvenix.admin.engine.print;

public class PrintLocalOptions {
	/**
	 * Strings are stored as given, without parsing or format checks.
	 */
	private String footerColor, patientProfileColor, rightHeaderColor, centerHeaderColor, leftHeaderColor, borderType, wrapperWidth, layoutMargin, waterMark;
	private int appointmentListColCount, IsCaseSheetNeeded;
	/**
	 * Flags are false until set.
	 */
	private boolean logoStatus, titleStatus, headerStatus, footerStatus, purchaseQtyNeeded;
	private int doctorPrintPos;

	public int getAppointmentListColCount() {
		return appointmentListColCount;
	}

	public void setAppointmentListColCount(int appointmentListColCount) {
		this.appointmentListColCount = appointmentListColCount;
	}

	public boolean isPurchaseQtyNeeded() {
		return purchaseQtyNeeded;
	}

	public void setPurchaseQtyNeeded(boolean purchaseQtyNeeded) {
		this.purchaseQtyNeeded = purchaseQtyNeeded;
	}

	public String getFooterColor() {
		return footerColor;
	}

	public void setFooterColor(String footerColor) {
		this.footerColor = footerColor;
	}

	public String getPatientProfileColor() {
		return patientProfileColor;
	}

	public void setPatientProfileColor(String patientProfileColor) {
		this.patientProfileColor = patientProfileColor;
	}

	public String getRightHeaderColor() {
		return rightHeaderColor;
	}

	public void setRightHeaderColor(String rightHeaderColor) {
		this.rightHeaderColor = rightHeaderColor;
	}

	public String getCenterHeaderColor() {
		return centerHeaderColor;
	}

	public void setCenterHeaderColor(String centerHeaderColor) {
		this.centerHeaderColor = centerHeaderColor;
	}

	public String getLeftHeaderColor() {
		return leftHeaderColor;
	}

	public void setLeftHeaderColor(String leftHeaderColor) {
		this.leftHeaderColor = leftHeaderColor;
	}

	public String getBorderType() {
		return borderType;
	}

	public void setBorderType(String borderType) {
		this.borderType = borderType;
	}

	public boolean isLogoStatus() {
		return logoStatus;
	}

	public void setLogoStatus(boolean logoStatus) {
		this.logoStatus = logoStatus;
	}

	public boolean isTitleStatus() {
		return titleStatus;
	}

	public void setTitleStatus(boolean titleStatus) {
		this.titleStatus = titleStatus;
	}

	public boolean isHeaderStatus() {
		return headerStatus;
	}

	public void setHeaderStatus(boolean headerStatus) {
		this.headerStatus = headerStatus;
	}

	public boolean isFooterStatus() {
		return footerStatus;
	}

	public void setFooterStatus(boolean footerStatus) {
		this.footerStatus = footerStatus;
	}

	public String getWrapperWidth() {
		return wrapperWidth;
	}

	public void setWrapperWidth(String wrapperWidth) {
		this.wrapperWidth = wrapperWidth;
	}

	public String getLayoutMargin() {
		return layoutMargin;
	}

	public void setLayoutMargin(String layoutMargin) {
		this.layoutMargin = layoutMargin;
	}

	public int getDoctorPrintPos() {
		return doctorPrintPos;
	}

	public void setDoctorPrintPos(int doctorPrintPos) {
		this.doctorPrintPos = doctorPrintPos;
	}

	public String getWaterMark() {
		return waterMark;
	}

	public void setWaterMark(String waterMark) {
		this.waterMark = waterMark;
	}


    /**
     * Returns the stored int unchanged; despite the is-prefix it is not a boolean, so callers
     * compare the number themselves.
     */
    public int isCaseSheetNeeded() {
        return IsCaseSheetNeeded;
    }

    public void setCaseSheetNeeded(int caseSheetNeeded) {
        IsCaseSheetNeeded = caseSheetNeeded;
    }
}

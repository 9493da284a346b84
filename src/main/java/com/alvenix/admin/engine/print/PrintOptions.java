/*
 * Carries a doctor's print header, footer, paper size and target as strings for Gson. Every field
 * carries @Expose and a serialized name equal to its field name, so JSON keys match the Java
 * names.
 */
package com.alvenix.admin.engine.print;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrintOptions {
	@Expose  @SerializedName("docId") private String				docId;
	@Expose  @SerializedName("footer") private String				footer;
	@Expose  @SerializedName("headerCenter") private String			headerCenter;
	@Expose  @SerializedName("headerLeft") private String			headerLeft;
	@Expose  @SerializedName("headerRight") private String			headerRight;
	@Expose  @SerializedName("paperSize") private String			paperSize;
	@Expose  @SerializedName("optionFor") private String			optionFor;

	public static String PRESC_OPTION = "PRESCRIPTION"; 
	
	/**
	 * Gson can build instances through this no-argument constructor.
	 */
	public PrintOptions() {
		
	}
	
	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getHeaderCenter() {
		return headerCenter;
	}

	public void setHeaderCenter(String headerCenter) {
		this.headerCenter = headerCenter;
	}

	public String getHeaderLeft() {
		return headerLeft;
	}

	public void setHeaderLeft(String headerLeft) {
		this.headerLeft = headerLeft;
	}

	public String getHeaderRight() {
		return headerRight;
	}

	public void setHeaderRight(String headerRight) {
		this.headerRight = headerRight;
	}

	public String getPaperSize() {
		return paperSize;
	}

	public void setPaperSize(String paperSize) {
		this.paperSize = paperSize;
	}

	public String getOptionFor() {
		return optionFor;
	}

	public void setOptionFor(String optionFor) {
		this.optionFor = optionFor;
	}
}

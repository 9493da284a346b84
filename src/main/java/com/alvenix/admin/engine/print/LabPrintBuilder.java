/*
 * Builds a printable HTML lab-test report or lab receipt by filling a text template with patient,
 * doctor, date and lab-test data. Callers chain the setters and then call toHTML. toHTML first
 * runs processData, which turns the inputs into HTML-escaped strings kept in fields. It then runs
 * loadContent, which picks a template and replaces each "$NN..." placeholder with the field that
 * getReplacedCode maps to that number. The template comes from Utils.getTemplate, else from a
 * hospital template stored in PatientDb, else from a bundled raw resource.
 */
package com.alvenix.admin.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LabPrintBuilder {
	private static final String TAG = "LabPrintBuilder";
	private final Context mContext;
	/**
	 * Inputs are held by reference as the setters pass them; any of them may be null, and
	 * processData skips each null one.
	 */
	Patient	mPatient;
	Date mTime;
	Doctor	mDoctor;
	List<PatientLabTestRef> mLabList;

	/**
	 * Each constant is both the two-digit number written in its placeholder and that placeholder's
	 * index in TEMPLATE_CODES, so the two must be kept in step when codes are added.
	 */
	final int DOC_NAME = 0;
	final int BASE_DIR = 1;
	final int PAT_NAME = 2;
	final int TEST_DATE = 3;
	final int TEST_TABLE_CONTENT = 4;
	final int PAT_ID = 5;
	final int PAT_DETAIL = 6;
	final int PAT_ADDRESS = 7;
	final int TEST_RECEIPT = 8;
	final int TEST_TABLE_CONTENT_GENERAL = 9;
	final int TEST_TABLE_CONTENT_SPECIAL = 10;
	final int DOC_SPL = 11;
	final String TEMPLATE_CODES[] = {"$00DOC_NAME", "$01BASE_DIR", "$02PAT_NAME", "$03TEST_DATE", "$04TEST_TABLE_CONTENT",
			"$05PAT_ID", "$06PAT_DETAIL", "$07PAT_ADDRESS", "$08TEST_RECEIPT", "$09TEST_TABLE_CONTENT_GENERAL", "$10TEST_TABLE_CONTENT_SPECIAL", "$11DOC_SPL"};

	/**
	 * Formatted values start empty and are overwritten only when their input is present, so an
	 * unset input leaves its placeholder blank. A later toHTML call keeps the earlier value for
	 * any input that has since become null.
	 */
	private String mStrDate = "", mStrDocName = "", mStrDocSpl = "", mStrLabTable = "", mStrLabTableGeneral="", mStrLabTableSpecial="";
	private String mStrPatName = "", mStrPatId = "", mStrPatDetail = "", mStrPatAddress = "", mStrTestReceipt = "";

	public LabPrintBuilder(Context ctx) {
		mContext = ctx;
	}
	
	public LabPrintBuilder setPatient(Patient p) {
		mPatient = p;
		return this;
	}

	public LabPrintBuilder setTime(Date t) {
		mTime = t;
		return this;
	}

	public LabPrintBuilder setLabList(List<PatientLabTestRef> labList) {
		mLabList = labList;
		return this;
	}

	public LabPrintBuilder setDoctor(Doctor doc) {
		mDoctor = doc;
		return this;
	}
	
	/**
	 * Returns a calendar in the default time zone, using US locale rules, set to the given date.
	 */
	public static Calendar getCalendar(Date d) {
		Calendar c = Calendar.getInstance(Locale.US);
		c.setTime(d);
		return c;
	}
	
	/**
	 * Fills the formatted fields; it must run before loadContent, which only reads them.
	 */
	private void processData() {
		// The date is written as two-digit day, two-digit month and four-digit year, joined by
		// slashes.
		if(mTime != null)
			mStrDate = Utils.sdfformat(new SimpleDateFormat("dd/MM/yyyy"), mTime);

		if(mDoctor != null) {
			mStrDocName = escapeHtml(mDoctor.getName());
			mStrDocSpl = escapeHtml(mDoctor.getSpeciality());
		}

		if(mPatient != null) {
			// The name is upper-cased before escaping; a null name leaves the field empty.
			if(mPatient.getName() != null)
				mStrPatName = escapeHtml(mPatient.getName().toUpperCase());
			mStrPatAddress = escapeHtml(mPatient.getAddress());
			mStrPatId = escapeHtml(mPatient.getId());

			// Gives e.g. "F, &nbsp; " followed by the age text. The separator is added outside
			// escapeHtml so the non-breaking space survives.
			mStrPatDetail = escapeHtml(String.valueOf(mPatient.getGender())) + ", &nbsp; "
					+ escapeHtml(String.valueOf(Utils.getAgeInStrings(mPatient.getDob())));
		}

		// An entry whose category equals "GENERIC" exactly, case included, feeds the general rows;
		// every other category goes to the special rows.
		if(mLabList != null && mLabList.size() > 0) {
			StringBuilder generic =  new StringBuilder(), special = new StringBuilder();
			for (PatientLabTestRef patientLabTestRef : mLabList) {
				if(patientLabTestRef.getCategory().equals("GENERIC"))
					makeTableForReport(patientLabTestRef, generic);
				else
					makeTableForReport(patientLabTestRef, special);
			}
			// The general table gets a header row of Test Name, Result and Normal, and the special
			// table gets none. Each table is wrapped only when its rows are non-blank.
			if(generic.toString() != null && !generic.toString().trim().isEmpty()) {
				mStrLabTableGeneral = "\t<table cellpadding=\"6\">\n" +
									"\t\t<tr>\n" +
									"\t\t\t<th> Test Name </th>\n" +
									"\t\t\t<th> Result </th>\n" +
									"\t\t\t<th> Normal </th>\n" +
									"\t\t</tr>\n" +
									generic.toString() +
									"</table>";
			}
			if(special.toString() != null && !special.toString().trim().isEmpty()) {
				mStrLabTableSpecial = "\t<table cellpadding=\"6\">\n" +
									special.toString() +
									"</table>";
			}
			// The plain table placeholder receives the raw rows, general first, with no table
			// element around them, so the template has to supply one.
			mStrLabTable = generic.toString() + special.toString();

		}
	}

	/**
	 * Null becomes empty text, so that a missing field leaves its placeholder blank.
	 */
	private static String escapeHtml(String s) {
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	/**
	 * Appends one report's rows: a bold, underlined name row once, before the first test, then for
	 * each test an optional subheader row and a three-cell row of parameter, result and normal
	 * range. A report with no tests adds nothing, not even its name.
	 */
	void makeTableForReport(PatientLabTestRef report, StringBuilder reportHtml){
		List<PatientLabTestRef.PatientLabTest> reportTests = report.getTests();
		if(reportTests == null || reportTests.size() <= 0)
			return;
		for(int j = 0; j < reportTests.size(); j++) {
			if(j == 0) {
				reportHtml.append("<tr>");
				reportHtml.append("<td colspan='3'> <u> <b>");
				reportHtml.append(escapeHtml(report.getTestName().toUpperCase()) + " </b> </u> </td>\n");
				reportHtml.append("</tr> \n");
			}
			if(reportTests.get(j).getSubHeader() != null && !reportTests.get(j).getSubHeader().trim().isEmpty()) {
				reportHtml.append("<tr>");
				reportHtml.append("<td colspan='3'> <u><I> <b>");
				reportHtml.append(escapeHtml(reportTests.get(j).getSubHeader().trim().toUpperCase()) + " </b> </I></u> </td>\n");
				reportHtml.append("</tr> \n");
			}
			reportHtml.append("<tr>");
			reportHtml.append("<td> &nbsp;&nbsp;" + escapeHtml(reportTests.get(j).getParam().toUpperCase()) + "</td> \n");
			// The result cell holds the value, a space, then the unit, so "12.5" with unit "g/dL"
			// gives "12.5 g/dL". A null unit leaves only the trailing space, and an empty value
			// gives a blank cell.
			if(reportTests.get(j).getValue() != null && !reportTests.get(j).getValue().isEmpty())
				reportHtml.append("<td> " + escapeHtml(reportTests.get(j).getValue()) + " "
						+ (reportTests.get(j).getUnit() == null ? "" : escapeHtml(String.valueOf(reportTests.get(j).getUnit()))) + "</td> \n");
			else
				reportHtml.append("<td> &nbsp; </td> \n");
			// The range cell is filled if either end is present, and a missing end becomes empty
			// text, so min "4" with no max gives "4 - ".
			if((reportTests.get(j).getRangeMin() != null && !reportTests.get(j).getRangeMin().isEmpty())
					|| (reportTests.get(j).getRangeMax() != null && !reportTests.get(j).getRangeMax().isEmpty())) {
				reportHtml.append("<td> " + escapeHtml(reportTests.get(j).getRangeMin()) + " - "
						+ escapeHtml(reportTests.get(j).getRangeMax()) + "</td> \n");
			} else {
				reportHtml.append("<td> &nbsp; </td> \n");
			}
			reportHtml.append("</tr> \n");

		}
	}

	/**
	 * Mode 0 selects the lab-test report and any other value selects the receipt. Lines are
	 * appended without their line breaks.
	 */
	private String loadContent(int mode) {
		LogUtils.d(TAG, "Loading HTML content");
		InputStream is = null;
		Resources res = mContext.getResources();
		LocalStorage.getInstance().getNurse();
		String hospId = LocalStorage.getInstance().getHospital().getHospId();
		if(mode == 0) {
			is = Utils.getTemplate("labtest");
			// The stored template from PatientDb is tried only when Utils.getTemplate gives
			// nothing.
			if(is == null) {
				PrintTemplate temp = PatientDb.getInstance().getMR_Template("ANY", hospId, "LABTEST_PRINT_TEMPLATE");
				if(temp != null && temp.getTemplate() != null && !temp.getTemplate().trim().isEmpty()) {
					try {
						is = new ByteArrayInputStream(temp.getTemplate().getBytes("UTF-8"));
					} catch (Exception pe) {
					}
				}
				// This is also reached when the encoding step threw, since the empty catch leaves
				// the stream null.
				if(is == null)
					is = res.openRawResource(R.raw.labtest_general);
			}
		} else {
			is = Utils.getTemplate("labreceipt");
			if(is == null) {
				PrintTemplate temp = PatientDb.getInstance().getMR_Template("ANY", hospId, "LABTEST_RECEIPT_PRINT_TEMPLATE");
				if(temp != null && temp.getTemplate() != null && !temp.getTemplate().trim().isEmpty()) {
					try {
						is = new ByteArrayInputStream(temp.getTemplate().getBytes("UTF-8"));
					} catch (Exception pe) {
					}
				}
				else{
					// When no stored receipt template exists, Utils.addLabReceiptTemplate is
					// called, and this call still uses the bundled receipt resource.
					Utils.addLabReceiptTemplate(mContext);
				}
				if(is == null)
					is = res.openRawResource(R.raw.labtest_receipt_general);
			}
		}
		// The stream is read with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder data = new StringBuilder();
		try {
			String line;
			while((line = in.readLine()) != null){
				// Placeholders look like "$NN..." where NN is the index into TEMPLATE_CODES
				int index = line.indexOf("$");
				if(index != -1 && index + 3 <= line.length()
						&& Character.isDigit(line.charAt(index+1)) && Character.isDigit(line.charAt(index+2))) {
					int code = Integer.parseInt(line.substring(index+1, index+3));
					// A code above 90 replaces only the literal "$99_BASE_DIR"; codes 12 through
					// 90 leave the line unchanged.
					if(code > 90)
						line = line.replace("$99_BASE_DIR", Environment.getExternalStorageDirectory() + "");
					else if(code < TEMPLATE_CODES.length)
						line = line.replace(TEMPLATE_CODES[code], getReplacedCode(code));
				}
				data.append(line);
			}
		} catch (Exception e) {
			// A read error is logged, and the text read so far is still returned.
			LogUtils.e(TAG, "Exception opening file " + e);
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LogUtils.d(TAG, "DONE loading HTML.");
		LogUtils.d("DEBUG666", data.toString());
		return data.toString();
	}

	/**
	 * BASE_DIR yields the external storage directory path; a code with no case yields empty text.
	 */
	private String getReplacedCode(int code) {
		switch(code) {
			case DOC_NAME:
				return mStrDocName;
			case DOC_SPL:
				return mStrDocSpl;
			case BASE_DIR:
				return Environment.getExternalStorageDirectory() + "";
			case PAT_NAME:
				return mStrPatName;
			case TEST_DATE:
				return mStrDate;
			case TEST_TABLE_CONTENT:
				return mStrLabTable;
			case PAT_ID:
				return mStrPatId;
			case PAT_DETAIL:
				return mStrPatDetail;
			case PAT_ADDRESS:
				return mStrPatAddress;
			case TEST_RECEIPT:
				return mStrTestReceipt;
			case TEST_TABLE_CONTENT_GENERAL:
				return mStrLabTableGeneral;
			case TEST_TABLE_CONTENT_SPECIAL:
				return mStrLabTableSpecial;
			default:
				return "";
		}
	}

	/**
	 * Each call reruns processData and then loadContent, so setters may be changed between calls.
	 */
	public String toHTML(int mode) {
		processData();
		return loadContent(mode);
	}
}

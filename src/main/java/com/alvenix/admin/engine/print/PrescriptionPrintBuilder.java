/*
 * Builds the HTML for a printed prescription or case sheet by filling a template's two-digit
 * "$NN..." codes with patient, doctor, hospital, drug and layout values. A caller sets data
 * through the chained setters, then calls prescriptionHTML() or makeHTMLFromString(). Both first
 * run processData(), which turns the inputs into escaped strings and a drug table and loads the
 * headers and footer, and only then scan a template. The template comes from one looked up by
 * doctor id, a stored database template or the bundled general resource, in that order.
 * Substitution goes through getReplacedCode(), which reads the print settings held in plo and po
 * and also updates the shared line count used for layout decisions.
 */
package com.alvenix.admin.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class to build Prescription page
 */


public class PrescriptionPrintBuilder {

    private static final String TAG = "PrescriptionPrintBuilde";

    List<DrugDetails> mDrugList;
    Doctor mDoctor;
    Patient mPatient;
    /**
     * Consultation time; without it the date code prints an empty string.
     */
    Date mTime;
    String mNotes = "";
    String mObserv = "";
    /**
     * Paper size used by PAPER_SIZE and POSITION; each build overwrites it from the print options
     * and falls back to "A4".
     */
    String paper_size = "A4";
    private String mHospId;
    private int printType;

    /**
     * Each constant equals the position of its code in TEMPLATE_CODES and the two digits after its
     * "$", so the number parsed from a template can index the array and select a getReplacedCode
     * case directly.
     */
    final int DOC_NAME = 0;
    final int BASE_DIR = 1;
    final int HOSP_NAME = 2;
    final int HOSP_ADDR = 3;
    final int PAT_NAME = 4;
    final int CONS_DATE = 5;
    final int PRESC_TABLE_CONTENT = 6;
    final int DOC_NOTES = 7;
    final int PAT_ID = 8;
    final int REGN_NO = 9;
    final int PAT_DETAIL = 10;
    final int PAT_ADDRESS = 11;
    final int CENTER_HEADER = 12;
    final int LEFT_HEADER = 13;
    final int RIGHT_HEADER = 14;
    final int FOOTER = 15;
    final int OBSERV = 16;
    final int WATERMARK =17;
    final int LAYOUT_MARGIN=18;
    final int PAPER_SIZE=19;
    final int POSITION=20;
    final int WRAPPER_WIDTH=21;
    final int SIGNATURE=22;
    final int BORDER_TYPE=23;
    final int PRINTOUT_TYPE=24;
    final int ALVENIX_LOGO=25;
    final int LEFT_HEADER_COLOR =26;
    final int CENTRE_HEADER_COLOR =27;
    final int RIGHT_HEADER_COLOR =28;
    final int PATIENT_PROFILE_COLOR=29;
    final int FOOTER_COLOR=30;
    final int MEDICAL_HISTORY=31;
    final int PAT_MRD = 32;
    final int PAT_PHONE_NUM = 33;
    final int FONT_SIZE = 34;
    final int OBSERV_WITHOUTHEADER=35;
    final int DOC_NOTES__WITHOUTHEADER=36;
    final int VITAL_CHART=37;
    final int VITAL_VALUE=38;
    final int HOSPLOGO=39;
    final int SIGNATURE_WITHOUT_SIZE=40;
    final int DOC_SPL = 41;
    /**
     * Every entry starts with "$" and its own index as two digits; for example, entry 7 is
     * "$07DOC_NOTES". A new code must be appended with the next number and given a matching
     * constant and case, since the whole entry text is what gets replaced.
     */
    final String TEMPLATE_CODES[] = {"$00DOC_NAME", "$01BASE_DIR", "$02HOSP_NAME", "$03HOSP_ADDR",
            "$04PAT_NAME", "$05CONS_DATE", "$06PRESC_TABLE_CONTENT", "$07DOC_NOTES",
            "$08PAT_ID","$09REGN_NO","$10PAT_DETAIL","$11PAT_ADDRESS","$12CENTER_HEADER",
            "$13LEFT_HEADER","$14RIGHT_HEADER","$15FOOTER","$16OBSERV","$17WATERMARK","$18LAYOUT_MARGIN","$19PAPER_SIZE","$20POSITION","$21WRAPPER_WIDTH","$22SIGNATURE","$23BORDER_TYPE","$24PRINTOUT_TYPE","$25ALVENIX_LOGO","$26LEFT_HEADER_COLOR","$27CENTRE_HEADER_COLOR","$28RIGHT_HEADER_COLOR","$29PATIENT_PROFILE_COLOR","$30FOOTER_COLOR","$31MEDICAL_HISTORY","$32PAT_MRD","$33PAT_PHONE_NUM","$34FONT_SIZE","$35OBSERV_WITHOUTHEADER","$36DOC_NOTES__WITHOUTHEADER","$37VITAL_CHART","$38VITAL_VALUE","$39HOSPLOGO","$40SIGNATURE_WITHOUT_SIZE","$41DOC_SPL"};

    /**
     * Table rows built by processData() for the drugs. It stays empty when no drugs are set, and
     * it is returned unescaped because it already contains markup.
     */
    private String mStrDrugsTable = "";

    private String mStrDate = "";
    private String mStrDocName = "";
    private String mStrDocRegnNo = "";
    private String mStrDocSpl = "";
    private String mStrHospName= "";
    private String mStrHospAddr = "";
    private String mStrPatName = "";
    private String mStrPatId = "";
    private String mStrPatDetail = "";
    private String mStrPatAddress ="" ;
    /**
     * Unlike the fields around it, this starts as null until a patient is set; a null replacement
     * is later printed as a single space.
     */
    private String mStrPatPhoneNum ;
    private String mStrCenterHeader = "";
    private String mStrLeftHeader = "";
    private String mStrRightHeader = "";
    private String mStrFooter = "";
    /**
     * Print options, reloaded from LocalStorage on every processData(). They may be null, in which
     * case the settings add nothing to the headers and footer.
     */
    private PrintOptions po;
    private String mStrHospPatId = "";
    private final Context mContext;
    /**
     * Rows counted for layout: the drug count plus extra schedule rows, later increased by
     * FONT_SIZE. POSITION and FONT_SIZE read it, and processData() resets it to zero.
     */
    private int mTotLineCount;
    /**
     * Local print settings, read once in the constructor. They decide which parts appear (headers,
     * footer, title, logo, purchase quantity) and supply colours, margins and width.
     */
    private PrintLocalOptions plo;

    /**
     * Only stores the context and the local settings; no data is prepared until one of the two
     * HTML methods runs.
     */
    public PrescriptionPrintBuilder(Context context) {
        plo = LocalStorage.getInstance().getPrintLocalOptions();
        mContext = context;
    }

    public PrescriptionPrintBuilder setPatient(Patient patient) {
        mPatient = patient;
        return this;
    }

    public PrescriptionPrintBuilder setTime(Date time) {
        mTime = time;
        return this;
    }

    public PrescriptionPrintBuilder setprintType(int printType) {
        this.printType = printType;
        return this;
    }
    public PrescriptionPrintBuilder setDrugList(List<DrugDetails> drugList) {
        mDrugList = drugList;
        return this;
    }

    public PrescriptionPrintBuilder setDoctor(Doctor doctor) {
        mDoctor = doctor;
        return this;
    }

    /**
     * A null note leaves mNotes empty, so the DOC_NOTES codes print nothing.
     */
    public PrescriptionPrintBuilder setNotes(String notes) {
        mNotes = "";
        if (notes != null) {
            mNotes = Utils.Trim(notes);
        }
        return this;
    }
    public PrescriptionPrintBuilder setObserv(String observ) {
        mObserv = Utils.Trim(observ);
        return this;
    }

    /**
     * The hospital id is used only to look up a stored template in loadContentForPrescription().
     */
    public PrescriptionPrintBuilder setHosp(String hospId) {
        mHospId = hospId;
        return this;
    }

    /**
     * processData() replaces this value with the id stored in PatientDb for the patient whenever
     * that lookup returns a non-empty id.
     */
    public PrescriptionPrintBuilder setHospPatId(String hospPatId) {
        mStrHospPatId = hospPatId;
        return this;
    }

    /**
     * Encodes HTML special characters in user text. Null passes through as null, which the
     * template scan then prints as a space.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Returns a Calendar in the US locale, set to the given date.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Turns the builder's inputs into the strings that getReplacedCode() returns, then loads the
     * headers and footer. It must run before any template scan, and each run starts the line count
     * again from zero.
     */
    private void processData() {

        mTotLineCount = 0;

        if (mTime != null) {
            // Uses a 12-hour time with an AM/PM marker after the day/month/year date.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            mStrDate = Utils.sdfformat(sdf,mTime);
        }

        if (mDoctor != null) {
            mStrDocName = mDoctor.getName();
            mStrDocSpl = mDoctor.getSpeciality();
            mStrDocRegnNo = mDoctor.getRegnNo();
        }

        if (mPatient != null) {
            mStrPatName = mPatient.getName();
            mStrPatAddress =mPatient.getAddress();
            mStrPatId = mPatient.getId();
            mStrPatPhoneNum = mPatient.getPhone();
            // A hospital-specific patient id from the database, when present, takes precedence
            // over one given through setHospPatId().
            String hospId = PatientDb.getInstance().getPatientHospID(mPatient.getId());
            if (hospId != null && !hospId.isEmpty())
                mStrHospPatId = hospId;
            // This is escaped here and returned unescaped later, because the non-breaking space
            // between gender and age is markup.
            mStrPatDetail = escapeHtml(mPatient.getGender()) + ", &nbsp; " + escapeHtml(Utils.getAgeInStrings(mPatient.getDob()));
        }

        // Hospital name and place come from LocalStorage, not from the id given to setHosp().
        Hospital hosp = LocalStorage.getInstance().getHospital();
        if(hosp !=null) {
            mStrHospName = hosp.getName();
            mStrHospAddr = hosp.getPlace();

        }
        if (mDrugList != null && mDrugList.size() > 0) {
            StringBuilder strDrugRow = new StringBuilder();
            // Starts the layout line count at the number of drugs, blank-named ones included;
            // drugs with several schedules add more below.
            mTotLineCount = mDrugList.size();
            int drugNumber = 1;
            for (DrugDetails drug : mDrugList) {
                List<DrugDetails.Schedule> schedList = drug.getSchedule();
                String drugName = drug.getName();
                // Drugs with a blank name add no row and take no number.
                if (drugName == null || drugName.trim().isEmpty()) {
                    continue;
                }
                String strDrugName = drugName.replace("(", "<br><rfs>(").replace(")", ")</rfs>");
                // The pharmacy lookup uses the raw name, before escaping or markup is added.
                PharmacyMedicine mShopMedicine = PharmaDb.getInstance().getPharmaMedicine(drugName);
                // Escapes the name first and only then inserts tags, so the added markup is not
                // encoded. For example, "Tab X (500mg)" becomes "Tab X <br><rfs>(500mg)</rfs>",
                // which puts the bracketed text on its own line.
                strDrugName = escapeHtml(drugName).replace("(", "<br><rfs>(").replace(")", ")</rfs>");
                if (mShopMedicine != null) {
                    String saltComb = mShopMedicine.getContents();
                    // Salt contents are shown in brackets on a further line unless they are blank
                    // or "NA" in any letter case.
                    if (saltComb != null && !saltComb.toUpperCase().equals("NA") && !saltComb.trim().equals("")) {
                        //Append Salt combination in the string.
                        strDrugName = strDrugName + "<br><rfs>(" + escapeHtml(saltComb) + ")</rfs>";
                    }
                }
                LogUtils.d("Raghu11","Drug Name " + strDrugName);
                // A drug without schedules gets no name row, so only its remarks cell, if any, is
                // printed, and it uses no number.
                if (schedList != null && schedList.size() > 0) {
                    // Single-schedule drugs are already counted once. A drug with three schedules
                    // adds 3 more, making 4 lines for that drug.
                    if (schedList.size() > 1) {
                        mTotLineCount += schedList.size();
                    }
                    float mCount = 0;
                    for (int i = 0; i < schedList.size(); i++) {
                        strDrugRow.append("<tr>");

                        if (i == 0) {
                            // The name cell spans all of the drug's schedule rows, so later rows
                            // carry only frequency and duration.
                            strDrugRow.append("<td class=\"medname\" rowspan='" + schedList.size() + "'> ");
                            strDrugRow.append(drugNumber + ". " + strDrugName + "</td> \n");

                            drugNumber++;
                            // Only the first schedule's food guidance is printed, upper-cased and
                            // shortened. "Before food" gives " [ BF]", "NA" or blank gives
                            // nothing, and other text such as "WITH FOOD" is kept as " [ WITH
                            // FOOD]".
                            String foodGuidance = schedList.get(0).getGuide();
                            foodGuidance = (foodGuidance != null) ? foodGuidance.toUpperCase() : "";
                            switch (foodGuidance) {
                                case "BEFORE FOOD":
                                    foodGuidance = "BF";
                                    break;
                                case "AFTER FOOD":
                                    foodGuidance = "AF";
                                    break;
                            }

                            if (foodGuidance == null || foodGuidance.equals("NA") || foodGuidance.trim().isEmpty()) {
                                foodGuidance = "";
                            } else {
                                foodGuidance = " [ " + foodGuidance + "]";
                            }
                            strDrugRow.append("<td> " + schedList.get(0).getFrequency() + foodGuidance + "</td> \n");
                        } else {
                            strDrugRow.append("<td> " + schedList.get(i).getFrequency() + "</td> \n");
                        }
                        strDrugRow.append("<td class=\"dur\"> " + schedList.get(i).getDuration() + "</td> \n");

                        // With purchase quantity enabled, a fourth cell spanning all schedule rows
                        // holds a placeholder until the drug's total is known.
                        if (plo.isPurchaseQtyNeeded()) {
                            // Each schedule adds its total count, or days times daily count when
                            // no positive total is given. For example, 5 days at 2 a day plus a
                            // total of 6 gives 16, printed as "16.0" because the sum is a float.
                            mCount += (schedList.get(i).getTotalCount() > 0) ? schedList.get(i).getTotalCount() : (schedList.get(i).getDays() * schedList.get(i).getDailyCount());
                            if (i == 0) {
                                strDrugRow.append("<td class=\"qty\" rowspan='" + schedList.size() + "'> ");
                                strDrugRow.append(" $PURCHASE_QTY </td> \n");
                            }
                        }

                        strDrugRow.append("</tr> \n");
                    }

                    if (plo.isPurchaseQtyNeeded()) {
                        // The first placeholder in the whole table belongs to this drug, since
                        // every earlier drug's placeholder has already been replaced.
                        int startPos = strDrugRow.indexOf("$PURCHASE_QTY");
                        strDrugRow.replace(startPos, startPos + "$PURCHASE_QTY".length(), "" + mCount);
                    }
                }
                String remarks = drug.getRemarks();

                // Remarks other than empty or "NA" are appended after the drug's rows as an
                // escaped cell spanning three columns, wrapped in a crem tag.
                if (remarks != null && !remarks.isEmpty() && !remarks.toUpperCase().equals("NA")) {
                    strDrugRow.append("\n<td colspan='3'>");
                    strDrugRow.append("\nInstruction: <crem> " + escapeHtml(remarks) + "</crem>");
                    strDrugRow.append("</td> \n");
                }
            }


            mStrDrugsTable = strDrugRow.toString();

        }

        // Headers and footer are rebuilt on every run, so changed print options apply to the next
        // page built.
        loadHeaderAndFooter();
    }

    /**
     * Builds four lines (doctor name, academic titles, speciality and registration number), each
     * escaped; a doctor must be set.
     */
    String getDocCredential() {
        String strText1 = "<div class=\"Large\"> <b> " + escapeHtml(mDoctor.getName()) + " </b> </div>";
        String strText2 = "<div class=\"small\"> <b> " + escapeHtml(mDoctor.getAcademic()) + " </b> </div>";
        String strText3 = "<div class=\"small\"> <b>" + escapeHtml(mDoctor.getSpeciality()) +" </b> </div>";
        String strText4 = "<div class=\"small\"> Regn. No: " + escapeHtml(mDoctor.getRegnNo()) + " </div>";

        return strText1 + strText2 + strText3 + strText4;
    }

    /**
     * The doctor block goes in the header column chosen by the local setting: 1 is left, 2 is
     * centre and 3 is right; any other value places it in none.
     */
    void loadHeaderCenter(PrintOptions po, int doctorPrintPos) {
        StringBuilder strText = new StringBuilder();

        if (doctorPrintPos == 2) {
            strText.append(getDocCredential());
        }

        if (po != null && !po.getHeaderCenter().isEmpty()) {
            // Each configured line becomes its own small div and is inserted without escaping, so
            // markup in the settings is kept.
            String[] headerText = po.getHeaderCenter().split("\n");
            if (headerText != null && headerText.length > 0) {
                for (int j = 0; j < headerText.length; j++) {
                    strText.append("<div class=\"small\"> " + headerText[j] + " </div>");
                }
            }
        }
        mStrCenterHeader = strText.toString();
    }

    /**
     * Works the same way as the centre header, for the left column (position 1).
     */
    void loadHeaderLeft(PrintOptions po, int doctorPrintPos) {
            StringBuilder strText = new StringBuilder();

            if (doctorPrintPos == 1) {
                strText.append(getDocCredential());
            }

            if (po != null && !po.getHeaderLeft().isEmpty()) {
                String[] headerText = po.getHeaderLeft().split("\n");
                if (headerText != null && headerText.length > 0) {
                    for (int j = 0; j < headerText.length; j++) {
                        strText.append("<div class=\"small\"> " + headerText[j] + " </div>");
                    }
                }
            }
            mStrLeftHeader = strText.toString();
    }

    /**
     * Works the same way as the centre header, for the right column (position 3).
     */
    void loadHeaderRight(PrintOptions po,int doctorPrintPos) {
        StringBuilder strText = new StringBuilder();

        if (doctorPrintPos == 3) {
            strText.append(getDocCredential());
        }

        if (po != null && !po.getHeaderRight().isEmpty()) {
            String[] headerText = po.getHeaderRight().split("\n");
            if (headerText != null && headerText.length > 0) {
                for (int j = 0; j < headerText.length; j++) {
                    strText.append("<div class=\"small\"> " + headerText[j] + " </div>");
                }
            }
        }
        mStrRightHeader = strText.toString();
    }

    /**
     * Unlike the headers, the footer keeps its previous value when no options or an empty footer
     * are configured.
     */
    void loadFooter(PrintOptions po) {
        StringBuilder strText = new StringBuilder();
        if (po!=null && !po.getFooter().isEmpty()) {
            String strFooter = po.getFooter();
            String[] footerText = strFooter.split("\n");
            if (footerText != null && footerText.length > 0) {
                for (int i = 0; i < footerText.length; i++) {
                    strText.append("<div class=\"small\"> " +footerText[i] + " </div>");
                }
                mStrFooter = strText.toString();
            } else {
                mStrFooter= strFooter;
            }
        }
    }

    /**
     * The doctor's header position comes from the local settings, while the paper size and header
     * texts come from the print options.
     */
    void loadHeaderAndFooter(){
        po = LocalStorage.getInstance().getPrintOptions();
        if(po != null) {
            paper_size = po.getPaperSize();
        }

        int doctorPrintPos =plo.getDoctorPrintPos();
        if (paper_size == null || paper_size.isEmpty()) {
            paper_size = "A4";
        }

        loadHeaderCenter(po, doctorPrintPos);
        loadHeaderLeft(po, doctorPrintPos);
        loadHeaderRight(po, doctorPrintPos);
        loadFooter(po);
    }

    /**
     * Looks for a template in three places: a stream found by "pres_" plus the doctor id, then a
     * database template for the doctor and hospital, then the bundled general resource. A
     * non-blank database template is scanned as one string; the other two are read line by line.
     */
    private String loadContentForPrescription() {

        Resources res = mContext.getResources();
        String contentId = "pres_" + mDoctor.getDocId();
        InputStream inStr = Utils.getTemplate(contentId);
        if (inStr == null) {
            PrintTemplate template = PatientDb.getInstance().getMR_Template(mDoctor.getDocId(), mHospId, mDoctor.getDocId() + "_PRESCRIPTION_PRINT_TEMPLATE");
            if (template != null) {
                String str = template.getTemplate();
                if (str != null && !str.trim().isEmpty()) {
                    return loadContentFromString(str);
                }
            }
            // Before falling back to the bundled general template, asks Utils to refresh the
            // template list from the server.
            Utils.refreshTemplateListFromServer(mContext, false);
            inStr = res.openRawResource(R.raw.prescription_general);
        }

        return loadContent(inStr);
    }

    /**
     * Method to load HTML content.
     *
     * @return the template text with its codes replaced
     */
    private String loadContent(InputStream inst) {
        // Reads the template line by line and replaces codes within each line. Lines are joined
        // with no line breaks, and on a read error the text read so far is returned.
        LogUtils.d(TAG, "Loading HTML content");
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inst));

        StringBuilder sb = new StringBuilder();

        String         line         = null;
        try {
            while ((line = reader.readLine()) != null) {
                int index =0;
                index = line.indexOf("$");
                while (index !=-1) {
                    int i = index + 1;
                    int integerValue = parseTemplateCode(line, i);
                    // Numbers above 90 handle only the literal "$99_BASE_DIR", which becomes the
                    // external storage path; other such codes are left as they are.
                    if (integerValue > 90){
                        line = line.replace("$99_BASE_DIR","" + Environment.getExternalStorageDirectory());
                    }else if (integerValue >= 0) {
                        String moveOn = getReplacedCode(integerValue);
                        // Null replacements, such as a missing patient phone, become a single
                        // space.
                        if (moveOn == null) {

                            moveOn = " ";
                        }
                        // Replaces every copy of the full code in this line, so each code is
                        // evaluated once per line however often it repeats.
                        line = line.replace(TEMPLATE_CODES[integerValue], moveOn);
                    }
                    // If a "$" is still at this position (an unknown code, or a number without the
                    // expected name), the search moves past it. Otherwise the replacement now sits
                    // there and is scanned from its start, so "$" signs inside replaced text are
                    // examined too.
                    index = line.indexOf("$", line.startsWith("$", index) ? i : index);
                }
                sb.append(line);
            }
        }catch (Exception ex){
            LogUtils.e(TAG, "Exception opening file " + ex);
            ex.printStackTrace();
        }finally {
            try {
                reader.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        LogUtils.d(TAG, "DONE loading HTML.");
        return sb.toString();
    }
    /**
     * Performs the same substitution as loadContent(), but over the whole template at once, for
     * templates stored as text.
     */
    private String loadContentFromString(String strTemplate) {
        int index =0;
        index = strTemplate.indexOf("$");
        int ii = 0;
        int jj = 0;

        while (index != -1){
            // Two counters bound the scan. The 200 limit below stops it after 201 "$" positions,
            // leaving any later codes unreplaced.
            if (ii++ > 500){
                LogUtils.d("Raghu44", " Exiting out of safe check");
                LogUtils.d("Raghu44", strTemplate);
                break;
            }
            int i = index + 1;
            int integerValue = parseTemplateCode(strTemplate, i);
            // Unlike loadContent(), the replacement is computed for every "$" found, before the
            // code is checked. An invalid code gets the default empty text and nothing is
            // replaced.
            String moveOn = getReplacedCode(integerValue);
            if (moveOn == null){
                moveOn = " ";
            }
            if (integerValue > 90){
                strTemplate = strTemplate.replace("$99_BASE_DIR", "" + Environment.getExternalStorageDirectory());
            }else if (integerValue >= 0) {
                strTemplate = strTemplate.replace(TEMPLATE_CODES[integerValue], moveOn);
            }
            index = strTemplate.indexOf("$", strTemplate.startsWith("$", index) ? i : index);

            // Safe escape code
            jj++;
            if (jj > 200) {
                break;

            }
        }

        return strTemplate;

    }

    /**
     * Reads the two digits right after a "$": "$07DOC_NOTES" gives 7 and "$99_BASE_DIR" gives 99.
     * Fewer than two following characters, or a non-digit, gives -1.
     */
    private int parseTemplateCode(String text, int start) {
        if (start + 2 > text.length() || !Character.isDigit(text.charAt(start))
                || !Character.isDigit(text.charAt(start + 1))) {
            return -1;
        }
        int value = Integer.parseInt(text.substring(start, start + 2));
        // Keeps numbers above 90 and numbers that index TEMPLATE_CODES (0 to 41); 42 to 90 give
        // -1.
        return (value > 90 || value < TEMPLATE_CODES.length) ? value : -1;
    }

    /**
     * Maps a code number to its text. Plain text fields are escaped here, while values that
     * already contain markup (table, headers, footer, patient detail) are returned as built, and
     * unknown numbers give an empty string. FONT_SIZE changes the shared line count, so codes read
     * after it see the larger count.
     */
    private String getReplacedCode(int index) {
        switch (index) {
            case DOC_NAME:

                // Doctor and patient names are printed in upper case.
                return escapeHtml(mStrDocName.toUpperCase());
            case DOC_SPL:
                return escapeHtml(mStrDocSpl);
            case BASE_DIR:
                return "" + Environment.getExternalStorageDirectory();
            case HOSP_NAME:
                return escapeHtml(mStrHospName);
            case HOSP_ADDR:
                return escapeHtml(mStrHospAddr);
            case PAT_NAME:
                return escapeHtml(mStrPatName.toUpperCase());
            case PAT_DETAIL:
                return mStrPatDetail;
            case PAT_ADDRESS:
                return escapeHtml(mStrPatAddress);
            case PAT_ID:
                return escapeHtml(mStrPatId);
            case CONS_DATE:
                return mStrDate;
            case DOC_NOTES:
                // Notes are escaped and their line breaks turned into <br /> tags; the
                // WITHOUTHEADER variant omits the heading.
                if (mNotes != null && !mNotes.isEmpty()) {
                    return "\t\t<div class=\"medium\">PATIENT NOTE: </div>\n" +
                            escapeHtml(mNotes).replace("\n", "<br />");
                } else
                    return "";
            case DOC_NOTES__WITHOUTHEADER:
                if (mNotes != null && !mNotes.isEmpty()) {
                    return escapeHtml(mNotes).replace("\n", "<br />");
                } else
                    return "";
            case PRESC_TABLE_CONTENT:

                return mStrDrugsTable;
            case REGN_NO:
                return escapeHtml(mStrDocRegnNo);
            case CENTER_HEADER:
                // All three header columns are blanked when the local header switch is off; the
                // footer has its own switch.
                if(plo.isHeaderStatus()) {
                    return mStrCenterHeader;
                }
                else{
                    return "";
                }
            case LEFT_HEADER:
                if(plo.isHeaderStatus()) {
                    return mStrLeftHeader;
                }
                else{
                    return "";
                }
            case RIGHT_HEADER:
                if(plo.isHeaderStatus()) {

                    return mStrRightHeader;
                }
                else{
                    return "";
                }
            case FOOTER:
                if(plo.isFooterStatus()) {
                    return mStrFooter;
                }
                else{
                    return "";
                }
            case OBSERV:
                // Print type 0 is the patient copy and hides the observation block with its
                // heading; the variant without a heading is not hidden by print type.
                if(printType == 0) {
                    return "";
                }
                if (mObserv != null && !mObserv.isEmpty()) {
                    return "\t\t<div class=\"medium\">OBSERVATION: </div>\n" +
                            escapeHtml(mObserv).replace("\n", "<br />");
                } else
                    return "";
            case OBSERV_WITHOUTHEADER:
                if (mObserv != null && !mObserv.isEmpty()) {
                    return escapeHtml(mObserv).replace("\n", "<br />");
                } else
                    return "";
            case WATERMARK:
                return plo.getWaterMark();

            case LAYOUT_MARGIN:
                // Without a configured margin, the default "10mm 5mm 5mm 10mm" is used.
                String leftMargin = plo.getLayoutMargin();
                if(leftMargin==null || leftMargin.trim().isEmpty()){
                    leftMargin="10mm 5mm 5mm 10mm";
                }

                LogUtils.d("Raghu5", "margin " + leftMargin);

                return leftMargin;

            case PAPER_SIZE:
                LogUtils.d("Raghu5", "Paper size " + paper_size);
                return paper_size;

            case POSITION:
                LogUtils.d("Raghu3", "Line count " + mTotLineCount);
                // Only A4 pages with fewer than 30 counted lines get "absolute". For example, 12
                // lines on A4 gives absolute, while 12 lines on another size or 30 lines on A4
                // gives relative. Because FONT_SIZE adds to the count, the result depends on which
                // of the two codes the scan reaches first.
                if (paper_size.equals("A4") && mTotLineCount < 30) {
                    return "absolute";
                } else {
                    return "relative";
                }

            case WRAPPER_WIDTH:
                return plo.getWrapperWidth();
            // Returns an img tag only when the doctor's "<docId>.jpg" exists under the signature
            // folder in external storage; the folder is created if absent.
            case SIGNATURE:
                String path = Environment.getExternalStorageDirectory() + "/c/alvenix/signature";
                String picPath = path + "/" + mDoctor.getDocId() + ".jpg";
                File folder = new File(path);
                File f = new File(picPath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                if (f.exists()) {
                    LogUtils.d("Raghu9", picPath);
                    return "<img src=" + picPath + " width=\"200px\"  height=\"36px\" style=\"margin:0px 0px 3px 3px\"/>";
                } else {
                    return "";
                }
            // Returns the signature path whether or not the file exists, leaving sizing to the
            // template.
            case SIGNATURE_WITHOUT_SIZE:
                String pathImg = Environment.getExternalStorageDirectory() + "/c/alvenix/signature";
                String imagePath = pathImg + "/" + mDoctor.getDocId() + ".jpg";
                File folderImg = new File(pathImg);
                File imageFile = new File(imagePath);
                if (!folderImg.exists()) {
                    folderImg.mkdirs();
                }

                LogUtils.d("Raghu9", imagePath);
                return imagePath;

            // The border style uses the wrapper width from the local settings; "None" gives
            // nothing and "Plain" gives a grey solid border.
            case BORDER_TYPE:
                String strBorderType = plo.getBorderType();
                String mStrBorderMarginStyles = "position: fixed; left: 0; right: 0; top: 0; bottom: 0;  width:" + plo.getWrapperWidth() + "; ";
                switch (strBorderType) {
                    case "None":
                        return "";
                    case "Plain":
                        LogUtils.d("Raghu9", mStrBorderMarginStyles + "border: 5px solid #888888;");
                        return mStrBorderMarginStyles + " border: 5px solid #888888;";
                    case "Fancy":
                        LogUtils.d("Raghu9", mStrBorderMarginStyles + " border-radius: 16px; border: 15px solid transparent; padding: 15px; border-image-source: url(./border.png);  border-image-repeat: stretch; border-image-slice: 15; transform: translateZ(0);  z-index=1000;");
                        return mStrBorderMarginStyles + " border-radius: 16px; border: 15px solid transparent; padding: 15px; border-image-source: url(./border.png);  border-image-repeat: stretch; border-image-slice: 15; transform: translateZ(0);  z-index=1000;";
                    default:
                        // unknown border types fall through to the printout title below
                        break;
                }

            case PRINTOUT_TYPE:
                // The title is shown only when the local title switch is on. Print type 0 gives
                // the patient copy title, and any other value gives the hospital case sheet title.
                if(!plo.isTitleStatus()){
                    return "";
                }
                if(printType == 0) {
                    return "<div class=\"Large\"><b><I>PRESCRIPTION - PATIENT COPY </b></I><br/> </div>";
                }
                return "<div class=\"Large\"><b><I>CASE SHEET - HOSPITAL COPY</b></I> <br/> </div>";
            case ALVENIX_LOGO:
                // The logo block is printed only when the local logo switch is on.
                if(!plo.isLogoStatus()){
                    return "";
                }
                return "\t\t<div class=\"right\">\n" +
                        "\t\t\t<img style=\"vertical-align:middle\" src=\"./alvenix.png\" width=\"36px\"  height=\"36px\"/> <span style=\"font-size:medium;color:#999999\"> AlveNix &nbsp;   </span>\n" +
                        "\t\t\t<br>\n" +
                        "\t\t\t<br>\n" +
                        "\t\t</div>";

            case MEDICAL_HISTORY:
                return "";
            case LEFT_HEADER_COLOR:
                return plo.getLeftHeaderColor();
            case CENTRE_HEADER_COLOR:
                return plo.getCenterHeaderColor();
            case RIGHT_HEADER_COLOR:
                return plo.getRightHeaderColor();
            case PATIENT_PROFILE_COLOR:
                return plo.getPatientProfileColor();
            case FOOTER_COLOR:
                return plo.getFooterColor();
            case PAT_MRD:
                // Returns the hospital patient id, taken from the database or from setHospPatId().
                return escapeHtml(mStrHospPatId);
            case VITAL_VALUE:
                return "";
            case VITAL_CHART:
                return "";
            // Returns the custom logo path whether or not the file exists, creating its folder if
            // needed.
            case HOSPLOGO:
                String path1 = Environment.getExternalStorageDirectory() + "/c/alvenix/custom";
                String Path2 = path1 + "/logo.jpg";
                File folder2 = new File(path1);
                File f1 = new File(Path2);
                if (!folder2.exists()) {
                    folder2.mkdirs();
                }
                LogUtils.d("Raghu9", Path2);
                return Path2;
            case PAT_PHONE_NUM:
                return escapeHtml(mStrPatPhoneNum);
            // Estimates the text lines and derives a size step from 0 to 5. Note and observation
            // lines each count as their line-break-separated parts, trailing empty ones included,
            // plus one line per 60 characters.
            case FONT_SIZE:
                int NumberofLines =0;
                int FinalValue =0;

                if(printType != 0) {
                    if (mObserv != null && !mObserv.isEmpty()) {
                        // Observations count only for print types other than 0, matching when the
                        // OBSERV block is shown.
                        String str[] = mObserv.split("\n", -1);
                        int ObservLine = str.length;
                        ObservLine = ObservLine + (mObserv.length()/60);
                        LogUtils.d("Raghuzz"," new lines in Obser " + ObservLine + " Medicine count " + mTotLineCount);
                        NumberofLines = NumberofLines + ObservLine;
                    }

                }
                if (mNotes != null && !mNotes.isEmpty()) {
                    String str2[] = mNotes.split("\n", -1);
                    int Noteline = str2.length;
                    Noteline = Noteline + (mNotes.length()/60);
                    LogUtils.d("Raghuzz"," new lines in mNotes " + Noteline + " Medicine count " + mTotLineCount);
                    NumberofLines = NumberofLines + Noteline;
                 }

                // The estimate is added to the shared count rather than a copy, so a second
                // FONT_SIZE evaluation in the same build counts the notes again.
                mTotLineCount = mTotLineCount + NumberofLines + 0;
                FinalValue = mTotLineCount;
                int abc = FinalValue / 4;

                LogUtils.d("Raghuzz"," mode " + abc);

                // The count divided by 4 is returned, up to 5. For example, 10 table lines plus a
                // two-line note of 3 characters give 12, so "3"; 40 lines give 10, so "5".
                if(abc < 6) {
                    return "" + abc;
                }
                else {
                    return "5";
                }
            default:
                return "";
        }
    }

    /**
     * Builds the page from the template found by loadContentForPrescription(); a doctor must be
     * set.
     */
    public String prescriptionHTML() {
        processData();
        return loadContentForPrescription();
    }

    /**
     * Builds the page from the caller's template text instead of a stored one; the same data
     * preparation runs first.
     */
    public String makeHTMLFromString(String strTemplate) {
        processData();
        return loadContentFromString(strTemplate);
    }

}

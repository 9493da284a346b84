/*
 * Builds printable HTML for in-patient documents: discharge summaries, insurance requests and
 * several bill receipts. It fills each template's "$NN" markers with patient, doctor, drug, bill
 * and insurance data. Callers set inputs through the setters, then call one of the public ...HTML
 * methods. Each of those runs processData first, which turns the inputs into formatted strings and
 * HTML fragments held in fields. The matching loader takes the hospital's stored template from
 * PatientDb, or a bundled raw resource when none is stored, and fills it through
 * loadContentFromString or loadContent, which get each marker's value from getReplacedCode.
 */
package com.alvenix.admin.InPatient.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class IPPrintBuilder {


    private static final String TAG = "IPPrintBuilder";
    private final Context mContext;
    Patient mPatient;
    private String mStrDocName = "";
    private String mStrDocRegnNo = "";
    private String mStrDocSpl = "";
    private String mStrDocAccademic = "";
    Doctor mDoctor;
    List<DrugDetails> mDrugList = null;
    HospBilling mIPBills = null;
    private String mStrDrugsTable = "";
    private Date mAdmissionDate;
    private String mAdmissionDateStr;
    private Date mDischargeDate;
    private String mDischargeDateStr;
    private String mStrPatName = "";
    private String mStrPatId = "";
    private String mStrPatDetail = "";
    private String mStrPatAddress = "";
    private String mStrMRD = ""; /* Hospital Patient ID*/
    private String mStrPatPhoneNum;
    private String mDischargeSummary = "";
    private String mStrIPBillDate = "";
    private String mStrIPBillNumber = "";
    private String mStrIPBillItems = "";
    private String mStrIPInsReqestTask = "";
    private InPatientAppointment.IPInsuranceTasks mInsuranceRequestTsk;
    /**
     * Reset to zero by processData and grown again by the FONT_SIZE case each time that marker is
     * substituted.
     */
    private int mTotDrugLineCount ; /* Total Drug lines */
    /**
     * Each constant is a marker code and also the index of that marker's text in TEMPLATE_CODES;
     * getReplacedCode switches on these values.
     */
    final int NO_SYMBOL=0;
    final int DOC_NAME=1;
    final int DOC_ACCADEMIC=2;
    final int DOC_SPL=3;
    final int DR_REGN_NO=4;
    final int PAT_NAME=5;
    final int PAT_ID=6;
    final int PAT_DETAIL=7;
    final int PAT_ADDRESS=8;
    final int PAT_MRD=9;
    final int PAT_PHONE_NUM=10;
    final int ADMISSION_DATE=11;
    final int DISCHARGE_DATE=12;
    final int PRESC_TABLE_CONTENT=13;
    final int CASE_HISTORY=14;
    final int FONT_SIZE=15;
    final int IP_BILL_DATE=16;
    final int IP_BILL_NUM=17;
    final int IP_BILL_ITEMS=18;
    final int IP_INS_REQUEST=19;

    /**
     * Marker text as it must appear in a template: "$", the two-digit code, then the name. The
     * code is parsed from the two digits, but the whole entry is what gets replaced, so a marker
     * with a different name after its digits is left in place.
     */
    final String[] TEMPLATE_CODES={
            "$00NO_SYMBOL",
            "$01DOC_NAME",
            "$02DOC_ACCADEMIC",
            "$03DOC_SPL",
            "$04DR_REGN_NO",
            "$05PAT_NAME",
            "$06PAT_ID",
            "$07PAT_DETAIL",
            "$08PAT_ADDRESS",
            "$09PAT_MRD",
            "$10PAT_PHONE_NUM",
            "$11ADMISSION_DATE",
            "$12DISCHARGE_DATE",
            "$13PRESC_TABLE_CONTENT",
            "$14CASE_HISTORY",
            "$15FONT_SIZE",
            "$16IP_BILL_DATE",
            "$17IP_BILL_NUM",
            "$18IP_BILL_ITEMS",
            "$19IP_INS_REQUEST"
    };


    /**
     * The context is used to read resources and to request the template refresh from Utils.
     */
    public IPPrintBuilder(Context context) {
        mContext=context;
    }

    /**
     * Setters that return this can be chained; their values are read only when processData runs
     * from one of the public ...HTML methods.
     */
    public IPPrintBuilder setPatient(Patient patient) {
        mPatient=patient;
        return this;
    }

    /**
     * Returns void, so it has to be called as its own statement rather than inside a setter chain.
     */
    public void setInsTask(InPatientAppointment.IPInsuranceTasks insRequest) {
        mInsuranceRequestTsk=insRequest;
    }

    public IPPrintBuilder setAdmissionDate(Date admset) {
        mAdmissionDate=admset;
        return this;
    }

    public IPPrintBuilder setDischarge(Date disch) {
        mDischargeDate=disch;
        return this;
    }

    public IPPrintBuilder setDrugList(List<DrugDetails> dList){
        mDrugList=dList;
        return this;
    }

    public IPPrintBuilder setIPBillDate(Date billDate){
       SimpleDateFormat stfm= new SimpleDateFormat("dd/MM/yyyy hh:mm a");
       stfm.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
       // Formatted at once, unlike the admission and discharge dates, and later inserted for
       // IP_BILL_DATE without escaping.
       mStrIPBillDate=Utils.getLocalFormattedTime(billDate);
       return this; }

     public IPPrintBuilder setIPBillNum(String billNum){
       mStrIPBillNumber=billNum;
       return this; }

    public IPPrintBuilder setIPBill(HospBilling bills) {
        mIPBills=bills;
        return this;
    }

    public IPPrintBuilder setDoctor(Doctor doctor) {
        mDoctor=doctor;
        return this; }

    /**
     * A null argument keeps the earlier summary, which starts empty; the FONT_SIZE case reads its
     * length and lines, so this field must not become null.
     */
    public IPPrintBuilder setDischargeSummary(String caseHistory) {
        if ( caseHistory !=null )
           mDischargeSummary=caseHistory.trim();

        return this;
    }

    /**
     * Returns a Locale.US Calendar set to the given date.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Turns the setter inputs into the strings that getReplacedCode hands out. A field is only
     * overwritten when its input is present, so on a reused builder an unset input keeps the value
     * from an earlier run, while mTotDrugLineCount is reset every time.
     */
    private void processData() {
        SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yyyy");
        mTotDrugLineCount = 0;

        // Dates become dd/MM/yyyy. A null date leaves its string unchanged, which is null on a
        // fresh builder and is then printed as a single space.
        if ( mAdmissionDate !=null )
             mAdmissionDateStr= Utils.sdfformat(sdf,mAdmissionDate);

        if ( mDischargeDate !=null )
            mDischargeDateStr= Utils.sdfformat(sdf,mDischargeDate);

        if ( mDoctor !=null ) {
            mStrDocName = mDoctor.getName();
            mStrDocSpl = mDoctor.getSpeciality();
            mStrDocRegnNo = mDoctor.getRegnNo();
            mStrDocAccademic = mDoctor.getAcademic();
        }

        if (mPatient !=null) {
            mStrPatName=mPatient.getName();
            mStrPatAddress= mPatient.getAddress();
            mStrPatId=mPatient.getId();
            // The hospital's own patient ID, looked up by the app's patient ID; a null or empty
            // result keeps the previous MRD, empty by default.
            String hospPatId=PatientDb.getInstance().getPatientHospID(mPatient.getId());
            if ( (hospPatId!=null)&&(!hospPatId.isEmpty()) )
                mStrMRD=hospPatId;

            // Escaped here, so PAT_DETAIL is returned without escaping. Escaping again would print
            // "&amp;nbsp;".
            mStrPatDetail=escapeHtml(mPatient.getGender())+", &nbsp; "+escapeHtml(Utils.getAgeInStrings(mPatient.getDob()));
            mStrPatPhoneNum=mPatient.getPhone();
        }

        // Builds the rows for PRESC_TABLE_CONTENT. The line count starts at the number of drugs,
        // and each drug with more than one schedule adds its schedule count on top, so drugs with
        // 1, 2 and 3 schedules give 3 + 2 + 3 = 8.
        if ((mDrugList!=null) && (mDrugList.size()>0)) {
            StringBuilder sb = new StringBuilder();
            int count=1;
            mTotDrugLineCount = mDrugList.size();

            for (DrugDetails drug : mDrugList) {
                List<DrugDetails.Schedule> scheduleList= drug.getSchedule();
                // The name is escaped first, then any part in parentheses moves to its own line
                // inside rfs tags, e.g. "Paracetamol (500mg)" becomes "Paracetamol
                // <br><rfs>(500mg)</rfs>".
                String strname = TextUtils.htmlEncode(drug.getName()).replace("(", "<br><rfs>(");
                strname = strname.replace(")", ")</rfs>");
                LogUtils.d("Dev11","Drug Name "+ strname );
                // A drug with no schedule produces no rows and takes no number, though it was
                // already counted in mTotDrugLineCount.
                if ((scheduleList!=null)&&(scheduleList.size()>0)) {
                    if ( scheduleList.size() >1 )
                         mTotDrugLineCount+=scheduleList.size();
                    for (int i = 0; i < scheduleList.size(); i++) {
                        sb.append("<tr>");
                        // Only the first row carries the numbered name cell, spanning all of the
                        // drug's schedule rows, so later rows hold just frequency and duration.
                        if (i== 0) {
                            sb.append("<td rowspan='" + scheduleList.size() + "'> ");
                            sb.append(count++ + ". " + strname + "</td> \n");
                        }
                        sb.append("<td> " + escapeHtml(scheduleList.get(i).getFrequency()) + "</td> \n");
                        sb.append("<td> " + escapeHtml(scheduleList.get(i).getDuration()) + "</td> \n");
                        sb.append("</tr> \n");
                    }
                }
            }
            mStrDrugsTable = sb.toString();
        }

        // Builds the IP_BILL_ITEMS rows in this order: one numbered row per item, discount, net
        // amount, GST, sub total, online payment, the rounded total, and a remarks cell.
        if ( mIPBills != null ) {
            StringBuilder sb = new StringBuilder();
            List <HospBilling.HospBillItem> itemlist= mIPBills.getItems();
            mStrIPBillItems="";
            int rowCount=1;
            StringBuilder remarks=new StringBuilder();
            for (int i=0; i < itemlist.size() ; i++) {
                // Non-blank remarks are escaped, with newlines turned into <br>, and gathered for
                // the remarks cell at the end of the table.
                String remarkEntry=itemlist.get(i).getRemarks();
                if ( (remarkEntry!=null)&&(!remarkEntry.trim().isEmpty()) )
                    remarks.append("<br>" + TextUtils.htmlEncode(remarkEntry).replace("\n","<br>"));

                sb.append("<tr><td>"+rowCount+". <b>" +escapeHtml(itemlist.get(i).getBillType()) + "</b></td> \n");
                // The cost is inserted as the getter returns it, without fixed decimals.
                sb.append("<td> "+itemlist.get(i).getCost()+"</td></tr> \n");
                rowCount++;
            }

            float discount=mIPBills.getTotalDiscount();
            if ( discount>0 ) {
                 String strDisc=String.format("%.2f", discount);
                 sb.append("<tr><td> DISCOUNT</td> \n");
                 sb.append("<td>"+strDisc+"</td> </tr><br>\n");
            }
            // NET BILL AMOUNT is the total cost alone, before GST and discount are applied.
            String strTotCost=String.format("%.2f", mIPBills.getTotalCost());

            sb.append("<tr><td> NET BILL AMOUNT</td> \n");
            sb.append("<td>"+strTotCost+"</td> </tr>\n");

            float gst=mIPBills.getTotalGST();
            if ( gst>0 ) {
                String strGST = String.format("%.2f", gst);
                sb.append("<tr><td> GST</td> \n");
                sb.append("<td>"+ strGST +"</td> </tr>\n");
            }

            // The GST and sub total rows appear only when GST is positive. Example: cost 1000, GST
            // 180 and discount 50 give a sub total of 1130.00.
            if ( gst>0 ) {
                String strSubTot = String.format("%.2f", mIPBills.getTotalCost() + mIPBills.getTotalGST()-mIPBills.getTotalDiscount());
                sb.append("<tr><td> SUB TOTAL</td> \n");
                sb.append("<td>"+ strSubTot +"</td> </tr>\n");
            }


            float paid=mIPBills.getTotalOnlinePaymentReceived();

            if ( paid>0 ) {
                String payStr = String.format("%.2f", paid);
                sb.append("<tr><td> ONLINE PAYMENT RECEIVED</td> \n");
                sb.append("<td>" + payStr + "</td> </tr>\n");
            }

            // TOTAL also subtracts online payments and prints with no decimals, so with the
            // figures above and 200 paid online it shows 930.
            String strNetTot=String.format("%.0f", (mIPBills.getTotalCost() + mIPBills.getTotalGST()-mIPBills.getTotalDiscount()
                    -mIPBills.getTotalOnlinePaymentReceived()));

            sb.append("<tr><td><b>TOTAL</b></td> \n");

            sb.append("<td><b>"+strNetTot+"</b></td> </tr>\n");

            // The remarks cell spans both columns in smaller type and is added even when no item
            // has remarks, showing just "Remarks:" then.
            sb.append("<td colspan='2' style='font-size:60%'>Remarks:"+remarks.toString()+"</td>");

            mStrIPBillItems=sb.toString();
        }

        // A null task keeps mStrIPInsReqestTask as an earlier run left it.
        if (mInsuranceRequestTsk!=null) {
            mStrIPInsReqestTask=buildInsRequestTaskHTML(mInsuranceRequestTsk);
        }
    }


    /**
     * Builds the IP_INS_REQUEST fragment: the request date as dd/MM/yyyy, the escaped remarks, and
     * a cost estimate table with one row per task from getTask(), each cost inserted unescaped.
     */
    String buildInsRequestTaskHTML(InPatientAppointment.IPInsuranceTasks insReq) {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
        sb.append("Date: <b> " + Utils.sdfformat(dt,insReq.getDate()) + "</b>");
        sb.append("<br><br>Description:<b>"+escapeHtml(insReq.getRemarks())+"</b><br><br>");
        sb.append("<table style=\"width:100%\">\n" +
            "  <caption><b><font  size=2 color=\"blue\"> COST ESITMATE </b></font><br>");
        sb.append("<th>Description</th>\n");
        sb.append("<th>Estimated Cost</th>\n");

        for ( InPatientAppointment.IPInsTask task : insReq.getTask() ) {
                sb.append("<tr>");
                sb.append("<td>"+escapeHtml(task.getDescription())+"</td> \n");
                sb.append("<td>"+task.getEstimatedCost()+"</td> \n");
                sb.append("</tr>");
        }

        sb.append("</table><br>\n");
        return sb.toString();
    }

    /**
     * Null passes through as null, which the loaders turn into a single space; any other value is
     * converted with toString and HTML-encoded.
     */
    private static String escapeHtml(Object value) {
        return value == null ? null : TextUtils.htmlEncode(value.toString());
    }

    /**
     * Uses the hospital's stored DISCHARGE_SUMMARY_PRINT_TEMPLATE when its text is non-blank.
     * Otherwise it calls Utils.refreshTemplateListFromServer and, whatever that call does, fills
     * the bundled discharge_summary resource for this print.
     */
    private String loadContentForDischargeSummary() {
        Resources resources= mContext.getResources();
        String hospId=LocalStorage.getInstance().getHospital().getHospId();
        PrintTemplate docTemplate=PatientDb.getInstance().getMR_Template(
                    "ANY", hospId, "DISCHARGE_SUMMARY_PRINT_TEMPLATE");

        if ( (docTemplate!=null)&&(docTemplate.getTemplate()!=null)&&(!docTemplate.getTemplate().trim().isEmpty()) )
            return loadContentFromString(docTemplate.getTemplate());

        Utils.refreshTemplateListFromServer(mContext, false);

        InputStream resourceReader = resources.openRawResource(R.raw.discharge_summary);

        return loadContent(resourceReader);
    }

    /**
     * Same lookup and fallback as the discharge summary, with INSURANCE_REQUEST_PRINT_TEMPLATE and
     * the insurance_request_task resource.
     */
    private String loadContentForInsTask() {
        Resources resources= mContext.getResources();
        String hospId=LocalStorage.getInstance().getHospital().getHospId();
        PrintTemplate docTemplate=PatientDb.getInstance().getMR_Template(
                "ANY", hospId, "INSURANCE_REQUEST_PRINT_TEMPLATE");

        if ( (docTemplate!=null)&&(docTemplate.getTemplate()!=null)&&(!docTemplate.getTemplate().trim().isEmpty()) )
            return loadContentFromString(docTemplate.getTemplate());

        Utils.refreshTemplateListFromServer(mContext, false);

        InputStream resourceReader = resources.openRawResource(R.raw.insurance_request_task);

        return loadContent(resourceReader);
    }

    /**
     * Reads the resource line by line and joins the lines with no separator, since readLine drops
     * line endings. Only the first "$" on each line is examined, so one marker per line is filled,
     * though every copy of that same marker text on the line is replaced.
     */
    private String loadContent( InputStream resourceReader) {
        LogUtils.d(TAG,"Loading HTML content");
        BufferedReader buffreader = new BufferedReader(new InputStreamReader(resourceReader));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = buffreader.readLine()) != null) {
                // A "$NN" marker is replaced by the value of template code NN
                int cindex = line.indexOf("$");
                if (cindex!=-1) {
                    int code;
                    String replacement="";
                    try {
                        // The two characters after "$" must parse as an integer; anything else,
                        // including a "$" within two characters of the line end, lands in the
                        // catch.
                        code = Integer.parseInt(line.substring(cindex + 1, cindex + 3));
                    }catch (Exception e) {
                        LogUtils.d("Dev1", line.replace(line.substring(cindex,Math.min(cindex+3, line.length())) ,""));
                        continue;
                    }

                    replacement=getReplacedCode(code);
                    if ( replacement==null)
                        replacement=" ";

                    // Any code from 91 to 99 replaces only the literal "$99_BASE_DIR" with the
                    // external storage path, while codes 20 to 90 leave the line unchanged.
                    if ( code > 90 )
                        line=line.replace("$99_BASE_DIR",Environment.getExternalStorageDirectory()+"");
                    else if ( code < TEMPLATE_CODES.length )
                        line=line.replace(TEMPLATE_CODES[code],replacement);
                }

                sb.append(line);
             }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        }
        finally {
            // Closing the BufferedReader also closes the resource stream under it, and the finally
            // block does this on every path.
            try {
                buffreader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d("Dev4","DONE loading HTML."+sb.toString());
        return sb.toString();
    }

    /**
     * Repeats until no "$" is left, and each pass replaces every occurrence of one code. A "$" not
     * followed by two digits, or by a code with no TEMPLATE_CODES entry, is removed together with
     * the next two characters. The 500-pass cap stops the loop if a pass leaves its "$" in place,
     * such as a marker whose text differs from its TEMPLATE_CODES entry.
     */
    private String loadContentFromString( String fileContent) {
        String line=fileContent;
        int cindex = line.indexOf("$");
        int safeCheck=0;
        while (cindex!=-1) {
            if ( safeCheck++ > 500 ) {
                LogUtils.d("Dev44", " Exiting out of safe check");
                LogUtils.d("Dev44", line);
                break;
            }
            int code;
            String replacement="";
            try {
                code = Integer.parseInt(line.substring(cindex + 1, cindex + 3));
            }catch (Exception e) {
                line=line.replace(line.substring(cindex, Math.min(cindex + 3, line.length())), "");
                LogUtils.d("Dev44",line);
                cindex = line.indexOf("$");
                continue;
            }
            replacement=getReplacedCode(code);
            if ( replacement==null)
                replacement=" ";

            // As in loadContent, codes 91 to 99 only handle "$99_BASE_DIR"; a 9x marker with other
            // text keeps its "$", so the loop repeats until the cap.
            if ( code > 90 ){
                line=line.replace("$99_BASE_DIR",Environment.getExternalStorageDirectory()+"");
            }  else if ( code >= 0 && code < TEMPLATE_CODES.length ) {
                line = line.replace(TEMPLATE_CODES[code], replacement);
            } else {
                line = line.replace(line.substring(cindex, cindex + 3), "");
            }
            cindex = line.indexOf("$");
        }

        return line;
    }

    /**
     * Returns the text for one marker code. Plain fields are HTML-escaped here, while PAT_DETAIL,
     * the dates, the drug table, the bill date and items and the insurance fragment are returned
     * as they stand. NO_SYMBOL and any unknown code give null.
     */
    private String getReplacedCode(int code) {
        switch (code) {
            case NO_SYMBOL:
                 return null;
            case DOC_NAME:
                 return escapeHtml(mStrDocName.toUpperCase());
            case DOC_ACCADEMIC:
                 return escapeHtml(mStrDocAccademic);
            case DOC_SPL:
                 return escapeHtml(mStrDocSpl);
            case  DR_REGN_NO:
                 return escapeHtml(mStrDocRegnNo);
            case  PAT_NAME:
                  return escapeHtml(mStrPatName.toUpperCase());
            case  PAT_ID:
                  return escapeHtml(mStrPatId);
            case  PAT_DETAIL:
                  return mStrPatDetail;
            case PAT_ADDRESS:
                  return escapeHtml(mStrPatAddress);
            case  PAT_MRD:
                  return  escapeHtml(mStrMRD);
            case  PAT_PHONE_NUM:
                  return escapeHtml(mStrPatPhoneNum);
            case ADMISSION_DATE:
                  return mAdmissionDateStr;
            case DISCHARGE_DATE:
                  return mDischargeDateStr;
            case  PRESC_TABLE_CONTENT:
                  return mStrDrugsTable;
            case CASE_HISTORY:
                  return escapeHtml(mDischargeSummary);
            // Estimates the page's line load to pick a font size. For example, a 130-character
            // summary over 3 lines counts 130/60 + 3 = 5; added to 4 drug lines that gives 9, and
            // 9/4 = 2, so "2". Results are capped at 5. The sum is stored back into
            // mTotDrugLineCount, so a second FONT_SIZE marker in the same template gets a larger
            // value.
            case FONT_SIZE:
                  int obslines=mDischargeSummary.length()/60;
                  String lines[]= mDischargeSummary.split("\n",-1);
                  obslines=obslines+lines.length;
                  LogUtils.d("Devzz"," new lines in Obser "+obslines + " Medicine count "+mTotDrugLineCount);
                  mTotDrugLineCount=mTotDrugLineCount+obslines;
                  int lineMode=mTotDrugLineCount/4;
                  LogUtils.d("Devzz"," mode "+lineMode);
                  if ( lineMode<6)
                      return  ""+lineMode;
                  else
                      return "5";
            case IP_BILL_DATE:
                  return mStrIPBillDate;
            case IP_BILL_NUM:
                  return escapeHtml(mStrIPBillNumber);
            case IP_BILL_ITEMS:
                  return mStrIPBillItems;
            case IP_INS_REQUEST:
                  return mStrIPInsReqestTask;
        }
        return null;
    }

    /**
     * Each public builder runs processData first so the markers reflect the current setters;
     * loading a template without it would insert empty or earlier values.
     */
    public String DischargeSummaryHTML() {
        processData(); // Call before loading HTML

        return  loadContentForDischargeSummary();
    }

    public String InsRequestHTML() {
        processData(); // Call before loading HTML
        return  loadContentForInsTask();
    }

    public String labReceiptHTML() {
        processData(); /* Call before loading HTML File*/
        LogUtils.d("Dev44","labReceiptHTML complated");
        return loadContentForLab();
    }

    public String opdReceiptHTML() {
        processData(); /* Call before loading HTML File*/
        return loadContentForOPD();
    }

    public String genReceiptHTML() {
        processData(); /* Call before loading HTML File*/
        return loadContentForGeneral();
    }

    public String ipBillReceiptHTML() {
        processData(); /* Call before loading HTML File*/
        return loadContentForIPBill();
    }

    /**
     * Uses the hospital's IPBILL_PRINT_TEMPLATE when stored and non-blank, otherwise the bundled
     * ip_bill_receipt resource after requesting a template refresh.
     */
    private String loadContentForIPBill() {
          LogUtils.d("Dev1","Loading loadContentForIPBill ");

          Resources resources= mContext.getResources();
          String hospId=LocalStorage.getInstance().getHospital().getHospId();
          PrintTemplate docTemplate=PatientDb.getInstance().getMR_Template(
                "ANY", hospId, "IPBILL_PRINT_TEMPLATE");

          String strDocTemplate="";

          if ( (docTemplate!=null)&&(docTemplate.getTemplate()!=null)&&(!docTemplate.getTemplate().trim().isEmpty()) ) {
                strDocTemplate = loadContentFromString(docTemplate.getTemplate());
                return strDocTemplate;
          }

          Utils.refreshTemplateListFromServer(mContext, false);

          InputStream resourceReader = resources.openRawResource(R.raw.ip_bill_receipt);

          return loadContent(resourceReader);
    }

    /**
     * Same pattern for lab receipts, with LABTEST_RECEIPT_PRINT_TEMPLATE and the
     * labtest_receipt_general resource as the fallback.
     */
    private String loadContentForLab() {
            LogUtils.d("Dev44","Loading loadContentForLab ");
            Resources resources= mContext.getResources();
            String hospId=LocalStorage.getInstance().getHospital().getHospId();
            PrintTemplate docTemplate=PatientDb.getInstance().getMR_Template(
                "ANY", hospId, "LABTEST_RECEIPT_PRINT_TEMPLATE");

            String strDocTemplate="";

            if ( (docTemplate!=null)&&(docTemplate.getTemplate()!=null)&&(!docTemplate.getTemplate().trim().isEmpty()) ) {
                  LogUtils.d("Dev44","Loading from template ");
                  strDocTemplate = loadContentFromString(docTemplate.getTemplate());
                  return strDocTemplate;
            }

            LogUtils.d("Dev44","Loading from local ");
            Utils.refreshTemplateListFromServer(mContext, false);

            InputStream resourceReader = resources.openRawResource(R.raw.labtest_receipt_general);
            return loadContent(resourceReader);
    }

    /**
     * Reads the IPBILL_PRINT_TEMPLATE key with the ip_bill_receipt fallback, the same sources as
     * loadContentForIPBill.
     */
    private String loadContentForOPD() {
            Resources resources= mContext.getResources();
            String hospId=LocalStorage.getInstance().getHospital().getHospId();
            PrintTemplate docTemplate=PatientDb.getInstance().getMR_Template(
                  "ANY", hospId, "IPBILL_PRINT_TEMPLATE");

            if ( (docTemplate!=null)&&(docTemplate.getTemplate()!=null)&&(!docTemplate.getTemplate().trim().isEmpty()) )
                    return loadContentFromString(docTemplate.getTemplate());

            Utils.refreshTemplateListFromServer(mContext, false);
            InputStream resourceReader = resources.openRawResource(R.raw.ip_bill_receipt);
            return loadContent(resourceReader);
    }

    /**
     * Also reads the IPBILL_PRINT_TEMPLATE key with the ip_bill_receipt fallback, the same sources
     * as loadContentForIPBill.
     */
    private String loadContentForGeneral() {
            Resources resources= mContext.getResources();
            String hospId=LocalStorage.getInstance().getHospital().getHospId();
            PrintTemplate docTemplate=PatientDb.getInstance().getMR_Template(
                  "ANY", hospId, "IPBILL_PRINT_TEMPLATE");

            if ( (docTemplate!=null)&&(docTemplate.getTemplate()!=null)&&(!docTemplate.getTemplate().trim().isEmpty()) )
                    return loadContentFromString(docTemplate.getTemplate());

            Utils.refreshTemplateListFromServer(mContext, false);
            InputStream resourceReader = resources.openRawResource(R.raw.ip_bill_receipt);
            return loadContent(resourceReader);
    }
}

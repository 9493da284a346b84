/*
 * Shows promotion events and their participants as an HTML report in a WebView. onCreateView hides
 * the filter controls, builds the HTML header around a font-size percentage and calls
 * refreshReportFromServer, which fetches the event list, stores it in mPromoEvents and calls
 * loadpage. loadpage rebuilds the header from fontSize and, after a 100 ms delay, renders the HTML
 * from webdata, or an empty page when there are no events. The zoom and reload buttons rerender
 * the stored list without fetching it again, refresh fetches it again, and print sends the same
 * HTML to HTMLPrinter.
 */
package com.alvenix.admin.ReportSystem.GENERAL;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportEventSummaryFragment extends Fragment {

    /**
     * Formats each event's expiry date in the report as two-digit day, month and year separated by
     * slashes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private String mHTMLHeader;
    private WebView mWebView;
    private SimpleDateFormat sdfmonth = new SimpleDateFormat("MM/yy");
    /**
     * Percentage written into the FS font-size rule: 100 is normal size, and the zoom buttons move
     * it in steps of 10.
     */
    private int fontSize = 100;
    /**
     * mHTMLHeader0 and mHTMLHeader1 are the two halves of the header around the font-size number,
     * and mHTMLHeader is the two joined; mHTMLHeader must be rebuilt whenever fontSize changes,
     * which loadpage does before each render.
     */
    private String mHTMLHeader1;
    private String mHTMLHeader0;
    private String mHTMLFOOTER;
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    private String mDocId = "ANY";
    private String mModule = "ANY";
    private String mSstatus = "ACTIVE";
    /**
     * Cache from staff id to display name, filled by getDoctorName so that each id scans the staff
     * list at most once.
     */
    private HashMap<String,String> doctorHasp=new HashMap<String,String>();
    private static final int NUM_DAYS_SYNC = 1;

    private RelativeLayout mreloadRL;
    private EditText mSearchText;
    private Button reload;
    /**
     * Last event list parsed from a successful server response; it is null until then, and webdata
     * reads it on every render, print and zoom.
     */
    List<PromotionEvent> mPromoEvents;

    public ReportEventSummaryFragment() {
        // Required empty public constructor
    }


    public static ReportEventSummaryFragment newInstance(String param1) {
        ReportEventSummaryFragment fragment = new ReportEventSummaryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout rootview = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        ImageButton mRefresh;
        rootview.findViewById(R.id.option).setVisibility(View.GONE);
        rootview.findViewById(R.id.from).setVisibility(View.GONE);
        rootview.findViewById(R.id.to).setVisibility(View.GONE);
        mRefresh = (ImageButton) rootview.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout)rootview.findViewById(R.id.reloadRL);
        reload = (Button)rootview.findViewById(R.id.reload);
        rootview.findViewById(R.id.frequencygrp).setVisibility(View.GONE);
        mSearchText = (EditText)rootview.findViewById(R.id.search);
        // The search field and reload button are shown while the date and option controls stay
        // hidden; reload rerenders the stored list.
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);


        mHTMLHeader0 = "<!DOCTYPE html>\n<html>\n<head>\n<style>\n" +
                "table, th, td {\n" +
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "    padding: 5px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                "FS {\n" +
                "font-size:";
        mHTMLHeader1 = "%; ;\n}</style>\n</head>\n<body><FS>";
        // With the starting fontSize of 100, the joined rule reads "font-size:100%; ;".
        mHTMLHeader= mHTMLHeader0+ fontSize+mHTMLHeader1;
        mHTMLFOOTER = "</FS></body></html>";
        // The fetch starts before mWebView is looked up below; the response reaches mWebView only
        // inside loadpage's delayed runnable.
        refreshReportFromServer();


        mWebView = (WebView) rootview.findViewById(R.id.details);
        // Closes the progress dialog once the WebView finishes loading a page; loadpage's runnable
        // also closes it right after starting the load.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshReportFromServer();
            }
        });
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadpage();
            }
        });
        rootview.findViewById(R.id.sortby).setVisibility(View.GONE);
        rootview.findViewById(R.id.filterBy).setVisibility(View.GONE);


        final ImageButton mprint = (ImageButton) rootview.findViewById(R.id.print);
        mprint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                printerUtility();
            }
        });

        final ImageButton mZoomOut = (ImageButton) rootview.findViewById(R.id.zoomout);
        mZoomOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press adds 10 with no upper limit, so 100 becomes 110, and loadpage
                // rebuilds the header with the new size from the stored list.
                fontSize = fontSize+10;
                loadpage();
            }
        });
        final ImageButton mzoomin = (ImageButton) rootview.findViewById(R.id.zoomin);
        mzoomin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press removes 10 points, stopping at 10. The same rebuild applies.
                if (fontSize > 10) fontSize = fontSize-10;
                loadpage();
            }
        });


        return rootview;
    }

    void printerUtility() {
        // Prints the same HTML that is shown on screen, at the current fontSize, because webdata
        // starts with mHTMLHeader.
        HTMLPrinter mHTMlPrinter = new HTMLPrinter(getActivity());
        mHTMlPrinter.print(webdata());;
    }

    public void refreshReportFromServer() {

        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PROMO_EVENTLIST_URL);
        // includeSlots is always sent; for other user types the URL becomes
        // "?includeSlots=yes&majorId=" followed by the hospital id.
        String params2 = "?includeSlots=yes";
        String type = Utils.getUserType();
        // Users other than SU/OPS only see events of their own hospital
        switch (type) {
            case "SU":
            case "OPS":
                break;
            default:
                params2 += "&majorId=" + LocalStorage.getInstance().getHospital().getHospId();
        }
        String url = params.url + params2;

        manager.request(url, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Parses date fields written as ISO timestamps with milliseconds and a literal Z
                // suffix, such as the event expiry.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("Namaz", "JSON :" + response.toString());
                try {
                    // Only status 200 replaces mPromoEvents and rerenders; any other status, or a
                    // JSONException, keeps the previous list and page.
                    if (response.getInt("status") == 200) {
                        mPromoEvents = gson.fromJson(response.getString("data"), new TypeToken<List<PromotionEvent>>(){}.getType());
                        loadpage();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(int errorCode, String error) {

            }
        });

    }

    void loadpage() {

        // Rebuilding here lets a changed fontSize take effect on the next render.
        mHTMLHeader= mHTMLHeader0+ fontSize+mHTMLHeader1;
        // A Handler created without a Looper is bound to the calling thread's Looper, so the
        // runnable runs on that thread 100 ms later.
        Handler mHandler = new Handler();

        // Render the report after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String data = webdata();
                // webdata returns null when there are no events; header plus footer then loads an
                // empty page instead.
                if (data != null && !data.isEmpty()) {
                } else {
                    data = mHTMLHeader+ mHTMLFOOTER;
                }
                // Loads the string as UTF-8 HTML with an empty base URL.
                mWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
                Utils.dismissProgressDialog();
            }
        }, 100);
    }

    String webdata() {

        StringBuilder tHtml = new StringBuilder();

        tHtml.append(mHTMLHeader);


        // A null or empty list returns null with no footer, and loadpage substitutes an empty
        // page.
        if (mPromoEvents!= null && mPromoEvents.size()!=0) {

            // sortedEvents is the same list object, so events appear in the order the server sent
            // them.
            List<PromotionEvent> sortedEvents = mPromoEvents;
            for ( PromotionEvent event  : sortedEvents) {
                // Each event gets its own table with a caption, 12 header cells and a single data
                // row; htmlText escapes every value and prints null fields as "null".
                tHtml.append("<table style=\"width:100%\">\n" +
                        "  <caption><b><font  size=2 color=\"blue\">Event Report:</b></font><br>");
                tHtml.append("<th>EventId</th>\n" );
                tHtml.append("<th>Type</th>\n" );
                tHtml.append("<th>Expiry Date</th>\n" );
                tHtml.append("<th>ID1</th>\n" );
                tHtml.append("<th>ID2</th>\n" );
                tHtml.append("<th>Title</th>\n" );
                tHtml.append("<th>Description</th>\n" );
                tHtml.append("<th>Action</th>\n" );
                tHtml.append("<th>Confirmation Message</th>\n" );
                tHtml.append("<th>Reg.Fees</th>\n" );
                tHtml.append("<th>Gift Code</th>\n" );
                tHtml.append("<th>Recharge Amount</th>\n" );
                tHtml.append("<tr>");

                tHtml.append("<td>" + htmlText(event.getEventId()) + "</td> \n");
                tHtml.append("<td>" + htmlText(event.getType()) + "</td> \n");
                // The expiry date is turned into text with sdf before it is escaped.
                tHtml.append("<td>" + htmlText(Utils.sdfformat(sdf, event.getExpiry())) + "</td> \n");

                tHtml.append("<td>" + htmlText(event.getMajorId()) + "</td> \n");
                tHtml.append("<td>" + htmlText(event.getMinorId()) + "</td> \n");
                tHtml.append("<td>" + htmlText(event.getHeading()) + "</td> \n");
                tHtml.append("<td>" +htmlText(event.getDescription()) + "</td> \n");
                tHtml.append("<td>" +htmlText(event.getButtonText()) + "</td> \n");
                tHtml.append("<td>" +htmlText(event.getConfirmationMessage()) + "</td> \n");
                tHtml.append("<td>" +htmlText(event.getRegistration_fee()) + "</td> \n");
                tHtml.append("<td>" +htmlText(event.getGiftcode()) + "</td> \n");
                tHtml.append("<td>" +htmlText(event.getRechargeAmount()) + "</td> \n");
                tHtml.append("</tr>");
                tHtml.append("</table><br>\n");

                // The participants table is added only when the event has at least one slot, and
                // it has one row per slot with name, id and phone.
                if (event.getSlots()!=null && event.getSlots().size()>0) {
                    tHtml.append("<table style=\"width:100%\">\n" +
                            "  <caption><b><font  size=2 color=\"red\">Participants List:</b></font><br>");
                    tHtml.append("<th>Name</th>\n");
                    tHtml.append("<th>ID</th>\n");
                    tHtml.append("<th>Phone</th>\n");

                    List<PromotionEvent.eventSlot> eventSlots = event.getSlots();


                    for (PromotionEvent.eventSlot slots : eventSlots) {
                        tHtml.append("<tr>");
                        tHtml.append("<td>" + htmlText(slots.getPatName()) + "</td> \n");
                        tHtml.append("<td>" + htmlText(slots.getPatId()) + "</td> \n");
                        tHtml.append("<td>" + htmlText(slots.getPatPhone()) + "</td> \n");
                        tHtml.append("</tr>");
                    }
                    tHtml.append("</table><br>\n");
                }
            }
        }
        else {
            return null;
        }
        tHtml.append(mHTMLFOOTER);

        return tHtml.toString();
    }

    /**
     * String.valueOf makes null print as "null". Encoding turns "<b>" into "&lt;b&gt;".
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    public void refresh() {
    }

    /**
     * Holds billing totals for one date and module; nothing in this class assigns its fields.
     */
    class billingResponse {
        int count;
        float totalCost;
        float totalDiscount;
        float netTotalPaymentReceived;
        Date date;
        String billingBeneficiary;
        String module;
    }

    String getDoctorName(String docId) {
        // On a cache miss the name is looked up and stored, and an id with no matching staff
        // member is stored mapped to itself.
        String doctorName = doctorHasp.get(docId);
        if (doctorName == null) {
            doctorName = getDocById(docId);
            doctorHasp.put(docId,doctorName);
        }
        return doctorName;
    }


    String getDocById(String docId) {
        // Scans every staff member returned for an empty filter, takes the first whose id matches,
        // and otherwise returns docId unchanged.
        List<Hospital.Staff> docList = PatientDb.getInstance().getHospStaffs("");
        String docName = docId;
        for (Hospital.Staff doctor : docList) {
            if (doctor.getStaffId().equals(docId)) {
                docName = doctor.getStaffName();
                break;
            }
        }
        return docName;
    }


}

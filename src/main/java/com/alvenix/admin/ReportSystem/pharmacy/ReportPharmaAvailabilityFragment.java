/*
 * Shows the locally stored pharmacy stock as an HTML table in a WebView, with search, sorting,
 * zoom and printing. webdata reads the search box, queries PharmaDb and sorts the rows by the
 * chosen mode. It then renders each batch with its cost, price times available quantity, along
 * with a grand total. loadPage builds that HTML after a short delay, and the WebView's
 * page-finished callback closes the progress dialog. The refresh button starts a stock sync
 * through PharmaManager, while reload, sort, zoom and the public refresh method only rebuild the
 * page from the database.
 */
package com.alvenix.admin.ReportSystem.pharmacy;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.Pharmacy.data.PharmaAvailableStock;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Use the {@link ReportPharmaAvailabilityFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReportPharmaAvailabilityFragment extends Fragment {


    /**
     * Output surface for the generated report; loadPage writes into it, and its client closes the
     * progress dialog.
     */
    private WebView mWebView;

    /**
     * Sort modes chosen in the sort dialog and applied by sortList; any other value falls back to
     * quantity ascending.
     */
    private static final int SORT_BYCOST_ASC = 0;
    private static final int SORT_BYCOST_DESC = 1;
    private static final int SORT_BYQTY_ASC = 2;
    private static final int SORT_BYQTY_DESC = 3;
    private static final int SORT_BYMANUF = 4;
    private static final int SORT_BYMEDICINE = 5;
    private static final int SORT_BY_EXPIRY = 6;

    private EditText mSearchText;
    /**
     * Rows read by the latest webdata call; sortList reorders this list in place.
     */
    List<PharmaAvailableStock> mStockAvailLst;


    private RelativeLayout mreloadRL;
    private Button reload;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

    /**
     * Expiry is shown in the table as month and year only.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("MM/yy");

    /**
     * Starts at 0, so pages sort by cost ascending until the user picks another mode.
     */
    private int mSortyType;



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ReportPharmaAvailabilityFragment.
     */

    public static ReportPharmaAvailabilityFragment newInstance(String param1) {
        ReportPharmaAvailabilityFragment fragment = new ReportPharmaAvailabilityFragment();
        return fragment;
    }

    public ReportPharmaAvailabilityFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows a progress dialog and starts the stock fetch. This method does not redraw the page;
     * that happens through reload, loadPage or refresh.
     */
    void refreshAvailabilityList(){
        Utils.showProgressDialog(getActivity(), "Availability", "Sync in Progress");
        PharmaManager.getInstance().getPharmaAvailableStock(getActivity());
    }

    /**
     * Sorts mStockAvailLst in place, so it must run after the list is loaded, as it does in
     * webdata.
     */
    void sortList(int sortType){
        switch(sortType){
            case SORT_BYCOST_ASC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaAvailableStock>() {
                    @Override
                    public int compare(PharmaAvailableStock o1, PharmaAvailableStock o2) {
                        // Cost order uses total stock value, MRP times available quantity: a batch
                        // at MRP 10 with 3 left (30) sorts before one at MRP 5 with 8 left (40).
                        float lhs = o1.getMRP() * o1.getAqty();
                        float rhs = o2.getMRP() * o2.getAqty();
                        if(lhs > rhs) return 1;
                        if(lhs < rhs) return -1;
                        return 0;
                    }
                });
                break;

            case SORT_BYCOST_DESC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaAvailableStock>() {
                    @Override
                    public int compare(PharmaAvailableStock o1, PharmaAvailableStock o2) {
                        // The same value as cost ascending, with the return signs swapped, so the
                        // highest stock value comes first.
                        float lhs = o1.getMRP() * o1.getAqty();
                        float rhs = o2.getMRP() * o2.getAqty();
                        if(lhs > rhs) return -1;
                        if(lhs < rhs) return 1;
                        return 0;
                    }
                });
                break;

            case SORT_BYQTY_ASC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaAvailableStock>() {
                    @Override
                    public int compare(PharmaAvailableStock o1, PharmaAvailableStock o2) {
                        if(o1.getAqty() > o2.getAqty()) return 1;
                        if(o1.getAqty() < o2.getAqty()) return -1;
                        return 0;
                    }
                });
                break;
            case SORT_BYQTY_DESC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaAvailableStock>() {
                    @Override
                    public int compare(PharmaAvailableStock o1, PharmaAvailableStock o2) {
                        if(o1.getAqty() > o2.getAqty()) return -1;
                        if(o1.getAqty() < o2.getAqty()) return 1;
                        return 0;
                    }
                });
                break;
            case  SORT_BYMANUF:
                Collections.sort(mStockAvailLst, new Comparator<PharmaAvailableStock>() {
                    @Override
                    public int compare(PharmaAvailableStock o1, PharmaAvailableStock o2) {
                        return o1.getManuf().compareTo(o2.getManuf());
                    }
                });
                break;

            case SORT_BYMEDICINE:
                Collections.sort(mStockAvailLst, new Comparator<PharmaAvailableStock>() {
                    @Override
                    public int compare(PharmaAvailableStock o1, PharmaAvailableStock o2) {
                        return o1.getMedicineName().compareTo(o2.getMedicineName());
                    }
                });
                break;

            case SORT_BY_EXPIRY:
                Collections.sort(mStockAvailLst, new Comparator<PharmaAvailableStock>() {
                    @Override
                    public int compare(PharmaAvailableStock o1, PharmaAvailableStock o2) {
                        return o1.getExpiryDate().compareTo(o2.getExpiryDate());
                    }
                });
                break;

            // Reached for any mode outside the seven constants, giving quantity ascending.
            default:
                Collections.sort(mStockAvailLst, new Comparator<PharmaAvailableStock>() {
                    @Override
                    public int compare(PharmaAvailableStock o1, PharmaAvailableStock o2) {
                        if(o1.getAqty() > o2.getAqty()) return 1;
                        if(o1.getAqty() < o2.getAqty()) return -1;
                        return 0;
                    }
                });
                break;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);

        // Hides the "to" view; it is set GONE again further down, and that is the state that
        // lasts.
        View toll = layout.findViewById(R.id.to);
        toll.setVisibility(View.INVISIBLE);

        Button sortbtn = (Button)layout.findViewById(R.id.sortby);
        ImageButton refreshBtn = (ImageButton)layout.findViewById(R.id.refresh);

        mreloadRL = (RelativeLayout) layout.findViewById(R.id.reloadRL);
        reload = (Button) layout.findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });

        // The layout's frequency, filter, from, to and option controls are hidden; search, sort,
        // zoom, print, refresh and reload stay in use.
        View view = layout.findViewById(R.id.frequencygrp);
        view.setVisibility(View.GONE);
        view = layout.findViewById(R.id.filterBy);
        view.setVisibility(View.GONE);

        View line = layout.findViewById(R.id.from);
        line.setVisibility(View.GONE);

        line = layout.findViewById(R.id.to);
        line.setVisibility(View.GONE);

        line = layout.findViewById(R.id.option);
        line.setVisibility(View.GONE);

        mSearchText = (EditText) layout.findViewById(R.id.search);
        // The search box and reload button are shown; reload applies the typed search text,
        // because webdata reads it on every build.
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);
        // The sync starts before the WebView is looked up; the page itself is first drawn by the
        // loadPage call at the end.
        refreshAvailabilityList();

        mWebView = (WebView) layout.findViewById(R.id.details);
        // The progress dialog that loadPage shows is dismissed here, once the HTML has finished
        // loading.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshAvailabilityList();
            }
        });


        sortbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add("Cost Ascending");
                arrayAdapter.add("Cost Descending");
                arrayAdapter.add("Qty Ascending");
                arrayAdapter.add("Qty Descending");
                arrayAdapter.add("Manufacturer");
                arrayAdapter.add("Medicine Name");
                arrayAdapter.add("By Expiry");
                // The chosen label is matched against the same strings added above, so a label
                // change must be made in both places. An unmatched label keeps the previous mode.
                AlertListDialog.show(getActivity(), "Sorty Type", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        switch (item) {
                            case "Cost Ascending":
                                mSortyType = SORT_BYCOST_ASC;
                                break;
                            case "Cost Descending":
                                mSortyType = SORT_BYCOST_DESC;
                                break;
                            case "Qty Ascending":
                                mSortyType = SORT_BYQTY_ASC;
                                break;
                            case "Qty Descending":
                                mSortyType = SORT_BYQTY_DESC;
                                break;
                            case "Manufacturer":
                                mSortyType = SORT_BYMANUF;
                                break;
                            case "Medicine Name":
                                mSortyType = SORT_BYMEDICINE;
                                break;
                            case "By Expiry":
                                mSortyType = SORT_BY_EXPIRY;
                                break;
                            default:
                                break;
                        }
                        // Any selection rebuilds the page, which queries the database again and
                        // sorts with the new mode.
                        loadPage();
                    }
                });
            }
        });

        ImageButton print = (ImageButton)layout.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HTMLPrinter printer = new HTMLPrinter(getActivity());
                // Prints freshly built HTML rather than what the WebView shows, so the current
                // search text, sort mode and font size apply.
                printer.print(webdata());
            }
        });

        ImageButton zoomout = (ImageButton)layout.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds 10 percentage points to the CSS font size, e.g. 70% becomes 80%. No upper
                // bound is enforced; the zoomin button stops at 10.
                fontSize = fontSize+10;
                loadPage();
            }
        });

        ImageButton zoomin = (ImageButton)layout.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the font size by 10 points but never below 10: 20 becomes 10, and 10
                // stays 10.
                if (fontSize > 10) fontSize = fontSize-10;
                loadPage();
            }
        });


        loadPage();

        return layout;
    }

    /**
     * Shows the progress dialog, then builds and loads the HTML 100 ms later on a Handler bound to
     * the calling thread's looper.
     */
    void loadPage(){
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Loads the HTML from webdata as UTF-8 text with an empty base URL; the data is
                // rebuilt on every load.
                mWebView.loadDataWithBaseURL("", webdata(), "text/html", "UTF-8", null);
            }
        }, 100);
    }
    /**
     * CSS percentage applied to the FS element that wraps the body; it starts at 70%.
     */
    private int fontSize = 70;

    String webdata() {
        StringBuilder htmlBuilder = new StringBuilder();
        StringBuilder builder = new StringBuilder();
        // The head gives table cells collapsed one-pixel borders and five-pixel padding, and sets
        // the font size on the FS element that wraps all content.
        htmlBuilder.append("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "table, th, td {\n"+
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n"+
                "}\n"+
                "th, td {\n"+
                "    padding: 5px;\n"+
                "    text-align: left;\n" +
                "}\n"+
                "FS {\n"+
                "font-size:"+fontSize+"%; ;\n"+
                "}"+
                "</style>\n"+
                "</head>\n"+
                "<body>"+
                "<FS>");
        // append returns the same builder, so vaccineBuilder and builder are one object, and every
        // row added later ends up in vaccineData.
        StringBuilder vaccineBuilder = builder
                .append("<table style=\"width:100%\">\n"+
                "  <caption>STOCK AVAIALBILITY DETAILS");
        builder.append("<th>Medicine</th>\n");
        builder.append("<th>Content</th>\n");
        builder.append("<th>BATCHID</th>\n");
        builder.append("<th>EXPIRY</th>\n");
        builder.append("<th>Available Qty</th>\n");
        builder.append("<th>Cost</th>\n");
        builder.append("<th>MFR</th>\n");

        // The query uses the current search text and caps the result at 1000 rows.
        String mSearchkey = mSearchText.getText().toString();

        mStockAvailLst = PharmaDb.getInstance().getPharmaAvailable(mSearchkey,1000,false);

        // When no rows match, the method returns null before sorting and builds no page.
        if(mStockAvailLst == null || mStockAvailLst.size() == 0)
            return null;

        sortList(mSortyType);
        float total = 0;

        for(PharmaAvailableStock med:mStockAvailLst) {
            builder.append("<tr>");
            builder.append("<td>" + med.getMedicineName() + "</td> \n");
            builder.append("<td>" + med.getContents() + "</td> \n");
            builder.append("<td>" + med.getBatchId() + "</td> \n");
            builder.append("<td>" + Utils.sdfformat(sdf1,med.getExpiryDate()) + "</td> \n");
            builder.append("<td>" + med.getAqty() + "</td> \n");
            // Row cost is MRP times available quantity, shown with two decimals: MRP 12.5 with 4
            // left gives 50.00.
            float cost = med.getMRP() * med.getAqty();
            builder.append("<td>" + String.format("%.2f",cost) + "</td> \n");
            builder.append("<td>" + med.getManuf() + "</td> \n");

            // The total is summed from the unrounded costs and printed with Java's default float
            // text, for example 50.0 rather than 50.00.
            total += cost;
            builder.append("</tr>");
        }

        builder.append("</table><br>\n");

        // The total goes into htmlBuilder before the table does, so it appears above the table on
        // the page.
        String totStr = "<b><font color=\"red\">Total Amount:" + total + "</b></font><br>";
        htmlBuilder.append(totStr);

        String vaccineData = vaccineBuilder.toString();
        htmlBuilder.append(vaccineData);

        String footerString = "</FS></body></html>";
        htmlBuilder.append(footerString);
        return htmlBuilder.toString();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Public entry point that rebuilds the page from the local database, the same as the reload
     * button.
     */
    public void refresh() {
        loadPage();
    }
}

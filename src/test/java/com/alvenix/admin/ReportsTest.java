package com.alvenix.admin;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;

import com.alvenix.admin.ReportSystem.HospReportActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Date;

import backend.Backend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report screen and its reports, computed by the server from what the other parts store. */
public class ReportsTest extends AppTest {

    private static final long DAY = 24L * 3600 * 1000;

    private static HospReportActivity openReports() throws Exception {
        return openFromDashboard("admin", "admin123", R.id.btn_ReportSystem, HospReportActivity.class);
    }

    private static void tab(Activity a, int position) {
        ((TabLayout) a.findViewById(R.id.maintabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The report page once it holds the text. */
    private static String page(Activity a, String expect) throws Exception {
        String[] html = new String[1];
        waitFor(() -> {
            WebView w = a.findViewById(R.id.details);
            html[0] = w == null || shadowOf(w).getLastLoadDataWithBaseURL() == null ? null
                    : shadowOf(w).getLastLoadDataWithBaseURL().data;
            return html[0] != null && html[0].contains(expect);
        });
        return html[0];
    }

    /** A bill as billing stores it (hospAddBillingData with the server's fields). */
    private static JsonObject bill(String billId, String module, String docId, Date logTime, Object... items) {
        JsonObject b = new JsonObject();
        b.addProperty("_id", "B" + billId);
        b.addProperty("billId", billId);
        b.addProperty("hospId", "HOSP001");
        b.addProperty("module", module);
        b.addProperty("patId", "PAT00001");
        b.addProperty("patName", "Joseph Mathew");
        b.addProperty("billingBeneficiary", docId);
        b.addProperty("logTime", Backend.format(logTime));
        b.addProperty("reportStatus", "ACTIVE");
        JsonArray its = new JsonArray();
        float cost = 0, discount = 0, gst = 0;
        for (int i = 0; i < items.length; i += 4) {
            JsonObject it = new JsonObject();
            it.addProperty("billType", (String) items[i]);
            it.addProperty("cost", (Number) items[i + 1]);
            it.addProperty("discount", (Number) items[i + 2]);
            it.addProperty("gst", (Number) items[i + 3]);
            it.addProperty("roundOff", 0);
            its.add(it);
            cost += ((Number) items[i + 1]).floatValue();
            discount += ((Number) items[i + 2]).floatValue();
            gst += ((Number) items[i + 3]).floatValue();
        }
        b.add("items", its);
        b.addProperty("totalCost", cost);
        b.addProperty("totalDiscount", discount);
        b.addProperty("totalGST", gst);
        b.addProperty("netTotalPaymentReceived", cost - discount + gst);
        return b;
    }

    @Test
    public void dailyBillingReportByCategoryListsTodaysBillItems() throws Exception {
        backend.table("bills").add(bill("OPD-1", "OPD", "DOC001", new Date(), "CONSULTATION FEE", 500, 50, 25, "DRESSING", 300, 0, 0));
        backend.table("bills").add(bill("OPD-0", "OPD", "DOC001", new Date(System.currentTimeMillis() - 2 * DAY), "OLD FEE", 999, 0, 0));
        HospReportActivity reports = openReports();

        String html = page(reports, "DAILY BILLING REPORT");
        assertTrue(html, html.contains("<td>CONSULTATION FEE</td><td>475.00</td><td>50.00</td><td>25.00</td>"));
        assertTrue(html, html.contains("<font color=\"red\">775.00</font>"));
        assertFalse(html, html.contains("OLD FEE"));
    }
}

package com.alvenix.admin.ReportSystem.LAB;

import android.support.v4.app.Fragment;

/**
 * The lab report summed per test. Not yet joined: it stands bare, so that its callers compile,
 * until its part lands.
 */
public class ReportLABTestwiseSummaryFragment extends Fragment {

    public static ReportLABTestwiseSummaryFragment newInstance(String module) {
        return new ReportLABTestwiseSummaryFragment();
    }

    public void refresh() {
    }
}

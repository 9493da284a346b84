package com.alvenix.admin.reports;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.util.LogUtils;

/**
 * Activity for showing reports. The activity alternates between showing the
 * report choices as a list and the selected report depending upon the screen
 * form factors.
 *
 * In case of large screen (tablets), it shows the list and report side by side
 * while on other devices (smartphones), it shows the list or the report
 * depending on user action.
 */

public class ConsultStatsChartActivity extends AppCompatActivity implements
		ChartListFragment.OnChartSelectedListener {
	private static final String TAG = "ConsultStatsChartActi";
	private ChartListFragment mChartListFragment;
	private ConsBillTableFragment mDrugFragment;
	private ConsStatsTableFragment mConsCountFragment;
	private boolean mIsTwoPane = false;
	private View chartListContainer, chartContainer;

	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_chart);

		chartListContainer = findViewById(R.id.chartListContainer);
		chartContainer = findViewById(R.id.chartContainer);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Reports");

		// On tablets the list and the report sit side by side, so the report pane is visible from
		// the start.
		if (getResources().getBoolean(R.bool.isTablet)) {
			mIsTwoPane = true;
			chartContainer.setVisibility(View.VISIBLE);
			getSupportActionBar().setTitle("Reports - Consult");
		}

		mChartListFragment = ChartListFragment.newInstance("");

		// add items list first
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The list pane is filled here; the report pane stays empty until a report is selected.
		fragmentTransaction.replace(R.id.chartListContainer, mChartListFragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onSelected(String type) {
		LogUtils.d(TAG, "Report selected " + type);
		// On phones only one pane shows at a time, so choosing a report hides the list.
		if (!mIsTwoPane) {
			// switch views accordingly
			chartListContainer.setVisibility(View.GONE);
			chartContainer.setVisibility(View.VISIBLE);
		}

		// These strings must match the type passed by the list. Any other value still switches
		// panes on phones but loads no report.
		if (type.equals("Consult Bill")) {
			getSupportActionBar().setTitle("Reports - Cons Bills");
			// A new fragment on every selection, so each one starts with today's range and fetches
			// fresh data.
			mDrugFragment = ConsBillTableFragment.newInstance("");
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.chartContainer, mDrugFragment);
			fragmentTransaction.commit();
		} else if (type.equals("Consult Count")) {
			getSupportActionBar().setTitle("Reports - Cons Count");
			mConsCountFragment = ConsStatsTableFragment.newInstance("");
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.chartContainer, mConsCountFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Manages the back button behaviour in smartphone mode by switching
	 * fragments based upon current visibility
	 */
	@Override
	public void onBackPressed() {
		// On phones, back from a report returns to the list instead of closing. On tablets, or
		// from the list, it finishes the activity.
		if (!mIsTwoPane && chartContainer.getVisibility() == View.VISIBLE) {
			// show list and hide work container
			chartListContainer.setVisibility(View.VISIBLE);
			chartContainer.setVisibility(View.GONE);
			getSupportActionBar().setTitle("Reports");
		} else {
			finish();
		}
	}
}

/*
 * Shows four line charts of the same motion data, each drawn by its own ChartHelper, with one
 * progress bar per chart. The loader base class supplies MotionEntries. onLoadFinished hides every
 * progress bar, shows every chart, passes the entries to all four helpers, and then sets mLoaded.
 * onLoadStarted reads mLoaded, so only the first load shows progress bars, while later reloads
 * keep the charts on screen. Views and helpers are rebuilt in onViewCreated and released in
 * destroyViews, while the retained instance keeps mLoaded across view recreation.
 */
package com.velnenor.sleeprec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.github.mikephil.charting.charts.LineChart;
import com.velnenor.sleeprec.R;
import com.velnenor.sleeprec.content.MotionEntries;
import com.velnenor.sleeprec.util.DebugLog;

public class SleepChartFragment extends MotionsLoaderFragment {

    static final String TAG = SleepChartFragment.class.getSimpleName();

    private ProgressBar mSleepProgress;

    private ProgressBar mVarianceProgress;

    private ProgressBar mSleepStateProgress;

    private ProgressBar mSleepStateProgress2;

    private LineChart mSleepChart;

    private LineChart mVarianceChart;

    private LineChart mSleepStateChart;

    private LineChart mSleepStateChart2;

    private ChartHelper mSleepChartHelper;

    private ChartHelper mVarianceChartHelper;

    private ChartHelper mSleepStateChartHelper;

    private ChartHelper mSleepStateChartHelper2;

    /**
     * False until the first onLoadFinished and never reset, so it survives view recreation in the
     * retained instance.
     */
    private boolean mLoaded;

    public static SleepChartFragment newInstance() {
        return new SleepChartFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained across configuration changes; only the views and chart helpers are recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_sleep_chart, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up sleep movement chart
        mSleepProgress = (ProgressBar) view.findViewById(R.id.sleep_chart_progress);
        mSleepChart = (LineChart) view.findViewById(R.id.sleep_chart);
        // Each helper is bound to its chart here, so it is created after its chart is found and
        // destroyed before the chart reference is dropped. mContext comes from the loader base
        // class.
        mSleepChartHelper = new SleepChartHelper(mContext, mSleepChart);

        mVarianceProgress = (ProgressBar) view.findViewById(R.id.variance_chart_progress);
        mVarianceChart = (LineChart) view.findViewById(R.id.variance_chart);
        mVarianceChartHelper = new VarianceChartHelper(mContext, mVarianceChart);

        mSleepStateProgress = (ProgressBar) view.findViewById(R.id.sleep_state_chart_progress);
        mSleepStateChart = (LineChart) view.findViewById(R.id.sleep_state_chart);
        // Both sleep-state charts use SleepStateChartHelper and differ only in the boolean passed
        // last.
        mSleepStateChartHelper = new SleepStateChartHelper(mContext, mSleepStateChart, false);

        mSleepStateProgress2 = (ProgressBar) view.findViewById(R.id.sleep_state_chart_progress2);
        mSleepStateChart2 = (LineChart) view.findViewById(R.id.sleep_state_chart2);
        mSleepStateChartHelper2 = new SleepStateChartHelper(mContext, mSleepStateChart2, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public void onResume() {
        DebugLog.d("");
        super.onResume();
    }

    @Override
    public void onPause() {
        DebugLog.d("");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyViews();
    }

    /**
     * Each helper's destroy runs before its chart reference is cleared; new helpers are built in
     * the next onViewCreated.
     */
    private void destroyViews() {
        mSleepProgress = null;
        mSleepChartHelper.destroy();
        mSleepChart = null;

        mVarianceProgress = null;
        mVarianceChartHelper.destroy();
        mVarianceChart = null;

        mSleepStateProgress = null;
        mSleepStateChartHelper.destroy();
        mSleepStateChart = null;

        mSleepStateProgress2 = null;
        mSleepStateChartHelper2.destroy();
        mSleepStateChart2 = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onLoadStarted(Loader<MotionEntries> loader) {
        // Before any load has finished, progress bars show and charts are hidden; afterwards,
        // charts stay visible during a reload. Views are used without null checks, so this needs
        // the view hierarchy to exist.
        int progressVisibility = mLoaded ? View.GONE : View.VISIBLE;
        int chartVisibility = mLoaded ? View.VISIBLE : View.GONE;
        mSleepProgress.setVisibility(progressVisibility);
        mVarianceProgress.setVisibility(progressVisibility);
        mSleepStateProgress.setVisibility(progressVisibility);
        mSleepStateProgress2.setVisibility(progressVisibility);

        mSleepChart.setVisibility(chartVisibility);
        mVarianceChart.setVisibility(chartVisibility);
        mSleepStateChart.setVisibility(chartVisibility);
        mSleepStateChart2.setVisibility(chartVisibility);
    }

    @Override
    protected void onLoadFinished(Loader<MotionEntries> loader, MotionEntries entries) {
        // Completion always swaps the progress bars for the charts, whatever mLoaded was.
        mSleepProgress.setVisibility(View.GONE);
        mVarianceProgress.setVisibility(View.GONE);
        mSleepStateProgress.setVisibility(View.GONE);
        mSleepStateProgress2.setVisibility(View.GONE);

        mSleepChart.setVisibility(View.VISIBLE);
        // All four helpers receive the same entries object.
        mSleepChartHelper.setEntries(entries);

        mVarianceChart.setVisibility(View.VISIBLE);
        mVarianceChartHelper.setEntries(entries);

        mSleepStateChart.setVisibility(View.VISIBLE);
        mSleepStateChartHelper.setEntries(entries);

        mSleepStateChart2.setVisibility(View.VISIBLE);
        mSleepStateChartHelper2.setEntries(entries);

        // Set last, so later onLoadStarted calls keep the charts visible.
        mLoaded = true;
    }

    @Override
    protected void onLoaderReset(Loader<MotionEntries> loader) {
        // The null checks cover a reset after destroyViews, and only charts that hold data are
        // cleared.
        if (mSleepChart != null && !mSleepChart.isEmpty()) {
            mSleepChart.clearValues();
        }
        if (mVarianceChart != null && !mVarianceChart.isEmpty()) {
            mVarianceChart.clearValues();
        }
        if (mSleepStateChart != null && !mSleepStateChart.isEmpty()) {
            mSleepStateChart.clearValues();
        }
        if (mSleepStateChart2 != null && !mSleepStateChart2.isEmpty()) {
            mSleepStateChart2.clearValues();
        }
    }
}

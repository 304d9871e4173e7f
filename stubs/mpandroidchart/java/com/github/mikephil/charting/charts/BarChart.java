// Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), written for this
// project: only the members the app calls; it keeps what it is given and draws no chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean fitBars;
    private float[] grouping;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
    }

    /** Keeps the grouping (start x, space between groups, space between bars); moves no bar. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        this.grouping = new float[]{fromX, groupSpace, barSpace};
    }
}

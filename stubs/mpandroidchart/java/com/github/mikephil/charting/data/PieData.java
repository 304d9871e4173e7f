// Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), written for this
// project: only the members the app calls; it keeps what it is given and draws no chart.
package com.github.mikephil.charting.data;

/** The one slice series of a pie chart. */
public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Turns the value texts of the data set on or off. */
    public void setDrawValues(boolean enabled) {
        dataSet.setDrawValues(enabled);
    }
}

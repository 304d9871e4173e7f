// Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), written for this
// project: only the members the app calls; it keeps what it is given and draws no chart.
package com.github.mikephil.charting.formatter;

/** Turns a value (an axis position or a data value) into the text shown for it. */
public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}

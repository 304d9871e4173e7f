/*
 * Applies one shared MPAndroidChart look to line, bar and pie charts, using colors from app
 * resources, and builds data sets that are colored and labelled to match. The apply*Style methods
 * set up each chart: touch, offsets, axes, no-data text and legend. The build*DataSet methods
 * create the series that go into those charts. The line and bar styles turn the legend off, so
 * showComparisonLegend must run after them if a legend is wanted. All value labels share
 * integerValueFormatter, while formatFaInt and buildPeriodSummary format totals in the default
 * locale. No state is kept between calls.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared visual styling for MPAndroidChart instances.
 */
public final class ChartStyleHelper {

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private ChartStyleHelper() {}

    /**
     * A null chart returns with nothing changed, but context must be non-null because every color
     * is resolved through it. The legend is disabled here, so calling showComparisonLegend before
     * this method would have its setEnabled undone.
     */
    public static void applyLineChartStyle(LineChart chart, Context context) {
        if (chart == null) {
            return;
        }

        int textPrimary = ContextCompat.getColor(context, R.color.text_primary);
        int textSecondary = ContextCompat.getColor(context, R.color.text_secondary);
        int gridColor = ContextCompat.getColor(context, R.color.chart_grid_line);
        int plotBg = ContextCompat.getColor(context, R.color.chart_plot_background);

        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(true);
        // The grid background paints only the plot area with the plot color, while the view itself
        // stays transparent so the surrounding layout shows through.
        chart.setDrawGridBackground(true);
        chart.setGridBackgroundColor(plotBg);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setDrawBorders(false);
        // The extra bottom offset leaves room for the x labels, which setYOffset(8f) below pushes
        // further down.
        chart.setExtraBottomOffset(14f);
        chart.setExtraTopOffset(10f);
        chart.setExtraLeftOffset(4f);
        chart.setExtraRightOffset(8f);

        // This placeholder text is drawn only while the chart has no data set.
        chart.setNoDataText("داده‌ای برای نمایش وجود ندارد");
        chart.setNoDataTextColor(textSecondary);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // A granularity of 1 keeps x labels on whole-number steps, so zooming in never yields
        // fractional index labels.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(textPrimary);
        xAxis.setTextSize(11f);
        xAxis.setAxisLineColor(gridColor);
        xAxis.setAxisLineWidth(1.2f);
        xAxis.setYOffset(8f);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(gridColor);
        leftAxis.setGridLineWidth(1f);
        leftAxis.setTextColor(textPrimary);
        leftAxis.setTextSize(11f);
        // Anchors the y axis at zero, so values between 40 and 60 are still plotted from 0 rather
        // than from an automatic minimum near 40.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisLineColor(gridColor);
        leftAxis.setZeroLineColor(gridColor);
        leftAxis.setDrawZeroLine(true);

        chart.getAxisRight().setEnabled(false);
    }

    /**
     * Applies the same setup as the line style, with three bar-specific differences: pinch zoom is
     * off, bars are fitted to the x range, and y labels step by whole numbers. No zero line is
     * configured.
     */
    public static void applyBarChartStyle(BarChart chart, Context context) {
        if (chart == null) {
            return;
        }

        int textPrimary = ContextCompat.getColor(context, R.color.text_primary);
        int textSecondary = ContextCompat.getColor(context, R.color.text_secondary);
        int gridColor = ContextCompat.getColor(context, R.color.chart_grid_line);
        int plotBg = ContextCompat.getColor(context, R.color.chart_plot_background);

        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        // With pinch zoom off, a pinch gesture scales the x and y axes independently.
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(true);
        chart.setGridBackgroundColor(plotBg);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        // Fitting bars pads the x range by half a bar width on each side, so the first and last
        // bars are not clipped at the edges.
        chart.setFitBars(true);
        chart.setExtraBottomOffset(14f);
        chart.setExtraTopOffset(10f);

        chart.setNoDataText("داده‌ای برای نمایش وجود ندارد");
        chart.setNoDataTextColor(textSecondary);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(textPrimary);
        xAxis.setTextSize(11f);
        xAxis.setAxisLineColor(gridColor);
        xAxis.setAxisLineWidth(1.2f);
        xAxis.setYOffset(8f);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(gridColor);
        leftAxis.setGridLineWidth(1f);
        leftAxis.setTextColor(textPrimary);
        leftAxis.setTextSize(11f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisLineColor(gridColor);
        // A y granularity of 1 stops labels such as 0.5 from appearing when the values are small
        // integer counts.
        leftAxis.setGranularity(1f);

        chart.getAxisRight().setEnabled(false);
    }

    /**
     * Unlike the line and bar styles, this keeps the legend on, at the bottom in circle form.
     * Slice labels are off, so category names appear only in the legend.
     */
    public static void applyPieChartStyle(PieChart chart, Context context) {
        if (chart == null) {
            return;
        }

        int textPrimary = ContextCompat.getColor(context, R.color.text_primary);
        int textSecondary = ContextCompat.getColor(context, R.color.text_secondary);
        int holeColor = ContextCompat.getColor(context, R.color.chart_plot_background);

        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDrawHoleEnabled(true);
        // The hole covers 52% of the radius, and a translucent ring in the same color, at alpha
        // 180, extends to 58%.
        chart.setHoleRadius(52f);
        chart.setTransparentCircleRadius(58f);
        chart.setHoleColor(holeColor);
        chart.setTransparentCircleColor(holeColor);
        chart.setTransparentCircleAlpha(180);
        chart.setDrawEntryLabels(false);
        chart.setEntryLabelColor(textPrimary);
        chart.setEntryLabelTextSize(11f);
        // Slices show raw values rather than percentages. buildPieDataSet then formats those
        // values as integers.
        chart.setUsePercentValues(false);
        chart.setExtraOffsets(8f, 8f, 8f, 8f);

        chart.setNoDataText("داده‌ای برای نمایش وجود ندارد");
        chart.setNoDataTextColor(textSecondary);
        chart.setBackgroundColor(Color.TRANSPARENT);

        Legend legend = chart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(textPrimary);
        legend.setTextSize(12f);
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setFormSize(10f);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setWordWrapEnabled(true);
    }

    /**
     * Slice colors repeat by index across the four listed colors, so a fifth slice reuses the
     * first color. A zero-valued slice gets an empty label from the shared formatter.
     */
    public static PieDataSet buildPieDataSet(Context context, List<PieEntry> entries, String label) {
        int valueColor = ContextCompat.getColor(context, R.color.text_primary);
        int[] colors = new int[]{
                ContextCompat.getColor(context, R.color.success_green),
                ContextCompat.getColor(context, R.color.accent_orange),
                ContextCompat.getColor(context, R.color.error_red),
                ContextCompat.getColor(context, R.color.primary_blue)
        };

        PieDataSet dataSet = new PieDataSet(entries, label);
        dataSet.setColors(colors);
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(6f);
        dataSet.setValueTextColor(valueColor);
        dataSet.setValueTextSize(11f);
        dataSet.setValueFormatter(integerValueFormatter());
        return dataSet;
    }

    /**
     * Call this after applyLineChartStyle. Passing enabled=false hides the legend but still
     * applies its styling. The line-shaped form, 3 wide, matches the plotted series, and the
     * legend sits at the top, outside the plot.
     */
    public static void showComparisonLegend(LineChart chart, Context context, boolean enabled) {
        if (chart == null) {
            return;
        }

        Legend legend = chart.getLegend();
        legend.setEnabled(enabled);
        legend.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        legend.setTextSize(12f);
        legend.setForm(Legend.LegendForm.LINE);
        legend.setFormSize(12f);
        legend.setFormLineWidth(3f);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setYOffset(4f);
    }

    /**
     * This bar-chart overload differs from the line version only in using a square form of size 10
     * with no form line width.
     */
    public static void showComparisonLegend(BarChart chart, Context context, boolean enabled) {
        if (chart == null) {
            return;
        }

        Legend legend = chart.getLegend();
        legend.setEnabled(enabled);
        legend.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        legend.setTextSize(12f);
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setFormSize(10f);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setYOffset(4f);
    }

    public static LineDataSet buildFilledLineDataSet(Context context, List<Entry> entries, String label,
                                                     int colorRes, boolean showValues, boolean dashed) {
        int lineColor = ContextCompat.getColor(context, colorRes);
        // The fill is the line color at alpha 55 out of 255, which gives a light tint of the same
        // hue under the curve.
        int fillColor = ColorUtils.setAlphaComponent(lineColor, 55);
        // Filling point holes with the card background color makes each point look like a colored
        // ring.
        int holeColor = ContextCompat.getColor(context, R.color.card_background);
        int valueColor = ContextCompat.getColor(context, R.color.text_primary);

        LineDataSet dataSet = new LineDataSet(entries, label);
        dataSet.setColor(lineColor);
        dataSet.setLineWidth(3.5f);
        dataSet.setCircleColor(lineColor);
        dataSet.setCircleRadius(5.5f);
        dataSet.setCircleHoleRadius(3.0f);
        dataSet.setDrawCircleHole(true);
        dataSet.setCircleHoleColor(holeColor);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(fillColor);
        dataSet.setFillAlpha(150);
        // Cubic smoothing at an intensity of 0.18 curves gently between points; lower values stay
        // closer to straight segments.
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setCubicIntensity(0.18f);
        dataSet.setDrawValues(showValues);
        dataSet.setValueTextColor(valueColor);
        dataSet.setValueTextSize(10f);
        dataSet.setValueFormatter(integerValueFormatter());
        dataSet.setHighLightColor(lineColor);
        dataSet.setHighlightLineWidth(1.5f);

        // A dashed series uses dashes 14 long with gaps of 10. It also drops its circles and
        // always hides values, which overrides showValues.
        if (dashed) {
            dataSet.enableDashedLine(14f, 10f, 0f);
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(false);
        }

        return dataSet;
    }

    /**
     * The highlight color is the bar color blended 25% toward black. For example, a white bar
     * (0xFFFFFFFF) highlights as 0xFFBFBFBF, because 255 × 0.75 ≈ 191.
     */
    public static BarDataSet buildBarDataSet(Context context, List<BarEntry> entries, String label,
                                             int colorRes, boolean showValues) {
        int barColor = ContextCompat.getColor(context, colorRes);
        int valueColor = ContextCompat.getColor(context, R.color.text_primary);

        BarDataSet dataSet = new BarDataSet(entries, label);
        dataSet.setColor(barColor);
        dataSet.setDrawValues(showValues);
        dataSet.setValueTextColor(valueColor);
        dataSet.setValueTextSize(10f);
        dataSet.setValueFormatter(integerValueFormatter());
        dataSet.setHighLightColor(ColorUtils.blendARGB(barColor, Color.BLACK, 0.25f));
        dataSet.setHighLightAlpha(200);
        return dataSet;
    }

    /**
     * Returns a new formatter on each call. A value of exactly 0 (including -0) gets an empty
     * label, so empty bars, points and slices stay unlabelled. Other values are rounded half-up
     * with no decimals, so 12.5 becomes "13", and the digits follow the default locale.
     */
    public static ValueFormatter integerValueFormatter() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value == 0f) {
                    return "";
                }
                return String.format(Locale.getDefault(), "%.0f", value);
            }
        };
    }

    /**
     * Groups thousands according to the default locale. For example, 1234567 gives "1,234,567" in
     * an English locale, while other locales change the separator and digits.
     */
    public static String formatFaInt(long value) {
        return String.format(Locale.getDefault(), "%,d", value);
    }

    /**
     * For example, ("Total", 12500, "steps") gives "Total: 12,500 steps" in an English locale.
     */
    public static String buildPeriodSummary(String label, long total, String unit) {
        return label + ": " + formatFaInt(total) + " " + unit;
    }

    /**
     * Missing fields add 0, and optInt turns numeric strings into numbers, so
     * [{"n":3},{"n":"4"},{}] sums to 7. An element that is not an object throws a JSONException to
     * the caller, and the int total wraps around if the sum overflows.
     */
    public static int sumIntFromJsonArray(JSONArray array, String field) throws Exception {
        int total = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            total += item.optInt(field, 0);
        }
        return total;
    }
}

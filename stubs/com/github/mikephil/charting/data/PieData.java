package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieData (the library is not served here).
 */
public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }
}

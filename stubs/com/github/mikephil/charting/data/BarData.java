package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarData (the library is not served here).
 */
public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet dataSet) {
        super(dataSet);
    }
}

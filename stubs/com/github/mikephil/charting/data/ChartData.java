package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's ChartData (the library is not served here): one data set and how its
 * values are labelled.
 */
public abstract class ChartData<S extends DataSet<?>> {
    private final S dataSet;
    private ValueFormatter valueFormatter = new ValueFormatter() { };
    private boolean drawValues = true;
    private float valueTextSize = 10f;

    public ChartData(S dataSet) {
        this.dataSet = dataSet;
    }

    public S getDataSet() {
        return dataSet;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /** In dp, as in the library. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }
}

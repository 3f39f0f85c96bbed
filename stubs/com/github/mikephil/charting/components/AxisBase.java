package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase (the library is not served here): the labels of one axis.
 * NaN in mAxisMinimum means the chart picks the minimum from its data.
 */
public abstract class AxisBase extends ComponentBase {
    public float mAxisMinimum = Float.NaN;
    private ValueFormatter valueFormatter = new ValueFormatter() { };
    private int labelCount = 6;
    private boolean forceLabels = false;
    private boolean granularityEnabled = false;
    private float granularity = 1f;

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMinimum(float min) {
        this.mAxisMinimum = min;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /**
     * Only the lower bound of 2 is applied here, while the library also caps the count at 25; the
     * force flag and granularity are only stored, and the chart never reads them.
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, count);
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        this.granularityEnabled = true;
    }
}

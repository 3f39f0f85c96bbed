package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's ValueFormatter (v3.1 API; the library is not served here), written
 * from the app's callers: turns axis values and entry values into the text the charts draw.
 */
public abstract class ValueFormatter {

    /** Text for an axis value, and the default for everything else. */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    /** Text drawn next to a data point. */
    public String getPointLabel(Entry entry) {
        return getFormattedValue(entry.getY());
    }
}

package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (the library is not served here): when enabled, the chart
 * lists each entry's color and label.
 */
public class Legend extends ComponentBase {
}

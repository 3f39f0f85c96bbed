package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served here).
 */
public class YAxis extends AxisBase {
}

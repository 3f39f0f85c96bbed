package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarChart (the library is not served here): draws one bar per entry,
 * scaled from the left axis minimum to the largest value, with the x axis labels under or over the
 * bars, left axis labels, and each bar's value label.
 */
public class BarChart extends Chart<BarData> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private boolean fitBars = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
    }

    @Override
    protected boolean isEmpty() {
        return getData().getDataSet().getEntries().isEmpty();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        List<BarEntry> entries = getData().getDataSet().getEntries();
        float max = 0f;
        float min = Float.isNaN(axisLeft.mAxisMinimum) ? 0f : axisLeft.mAxisMinimum;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (BarEntry e : entries) {
            max = Math.max(max, e.getY());
            if (Float.isNaN(axisLeft.mAxisMinimum)) min = Math.min(min, e.getY());
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
        }
        if (max <= min) max = min + 1f;
        float text = textPaint.getTextSize();
        float left = axisLeft.isEnabled() ? dp(48f) : dp(4f);
        // The right axis only reserves a 48dp margin here and its labels are never drawn, and no
        // grid lines or legend are drawn at all; the library draws right axis labels, grid lines
        // and the legend by default.
        float right = getWidth() - (axisRight.isEnabled() ? dp(48f) : dp(4f));
        boolean labelsBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = text * 2 + (labelsBottom ? 0 : text * 1.5f);
        float bottom = getHeight() - text * 2 - (labelsBottom ? text * 1.5f : 0);
        float slots = (maxX - minX) + 1f;
        float slot = (right - left) / slots;
        // Bars fill 0.7 of their slot, or 0.85 with fitBars; in the library the bar width defaults
        // to 0.85 and fitBars only pads the x range by half a bar.
        float barWidth = slot * (fitBars ? 0.85f : 0.7f);

        if (axisLeft.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            int count = axisLeft.getLabelCount();
            for (int i = 0; i < count; i++) {
                float value = min + (max - min) * i / (count - 1);
                float y = bottom - (bottom - top) * i / (count - 1);
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(value), left - dp(4f), y, textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float cx = left + (e.getX() - minX + 0.5f) * slot;
            float barTop = bottom - (bottom - top) * (e.getY() - min) / (max - min) * phaseY;
            paint.setColor(getData().getDataSet().getColor(i));
            canvas.drawRect(cx - barWidth / 2, barTop, cx + barWidth / 2, bottom, paint);
            if (getData().isDrawValuesEnabled()) {
                canvas.drawText(getData().getValueFormatter().getPointLabel(e), cx, barTop - dp(2f), textPaint);
            }
            if (xAxis.isEnabled()) {
                String label = xAxis.getValueFormatter().getFormattedValue(e.getX());
                canvas.drawText(label, cx, labelsBottom ? bottom + text * 1.2f : top - text * 1.5f, textPaint);
            }
        }
    }
}

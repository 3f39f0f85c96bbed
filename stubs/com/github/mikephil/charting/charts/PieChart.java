package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieChart (the library is not served here): draws one slice per entry
 * in its data set color, sized by its share of the total, with an optional hole (holeRadius percent
 * of the radius), value labels (as percent when asked), entry labels and a legend of color and label
 * under the pie.
 */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues = false;
    private boolean drawEntryLabels = true;
    private boolean drawHole = true;
    private float holeRadius = 50f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        this.drawEntryLabels = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return drawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    @Override
    protected boolean isEmpty() {
        return getData().getDataSet().getEntries().isEmpty();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = getData().getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0f;
        for (PieEntry e : entries) total += e.getValue();
        if (total <= 0f) return;
        float text = textPaint.getTextSize();
        float legendHeight = getLegend().isEnabled() ? entries.size() * text * 1.5f : 0f;
        float size = Math.min(getWidth(), getHeight() - legendHeight) - dp(8f);
        if (size <= 0) return;
        float cx = getWidth() / 2f;
        float cy = dp(4f) + size / 2f;
        RectF oval = new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        float angle = 270f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(getData().getValueTextSize()));
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = e.getValue() / total * 360f * phaseY;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            double mid = Math.toRadians(angle + sweep / 2);
            float lx = cx + (float) Math.cos(mid) * size * 0.35f;
            float ly = cy + (float) Math.sin(mid) * size * 0.35f;
            if (getData().isDrawValuesEnabled()) {
                float value = usePercentValues ? e.getValue() / total * 100f : e.getValue();
                canvas.drawText(getData().getValueFormatter().getFormattedValue(value), lx, ly, textPaint);
            }
            if (drawEntryLabels && e.getLabel() != null) {
                canvas.drawText(e.getLabel(), lx, ly + textPaint.getTextSize(), textPaint);
            }
            angle += sweep;
        }
        textPaint.setTextSize(text);
        // The hole is a plain white circle over the slices; the library by default also draws a
        // larger, semi-transparent circle around the hole, for which this stub has no setting.
        if (drawHole) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, size / 2 * holeRadius / 100f, paint);
        }
        if (getLegend().isEnabled()) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            float y = cy + size / 2 + text * 1.5f;
            for (int i = 0; i < entries.size(); i++) {
                paint.setColor(set.getColor(i));
                canvas.drawRect(dp(8f), y - text, dp(8f) + text, y, paint);
                String label = entries.get(i).getLabel();
                canvas.drawText(label == null ? "" : label, dp(12f) + text, y, textPaint);
                y += text * 1.5f;
            }
        }
    }
}

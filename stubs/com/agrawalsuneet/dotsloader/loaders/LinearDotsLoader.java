package com.agrawalsuneet.dotsloader.loaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for dotsloader's LinearDotsLoader (the library is not served here): a row of three dots
 * of which one, moving along the row while the view is shown, is drawn larger and darker.
 */
public class LinearDotsLoader extends View {
    private static final int DOTS = 3;
    private static final long STEP_MS = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selected = 0;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            selected = (selected + 1) % DOTS;
            invalidate();
            postDelayed(this, STEP_MS);
        }
    };

    public LinearDotsLoader(Context context) {
        super(context);
    }

    /**
     * The attributes are handed only to View; this stub reads none of them, so the loader always
     * shows three gray dots of a size set by the view, while the library takes its dot count,
     * radius and colors from the layout's custom attributes.
     */
    public LinearDotsLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (DOTS * 24 * d), widthMeasureSpec),
                resolveSize((int) (24 * d), heightMeasureSpec));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        removeCallbacks(step);
        if (visibility == VISIBLE && isShown()) postDelayed(step, STEP_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) DOTS;
        float radius = Math.min(cell, getHeight()) / 4f;
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == selected ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, i == selected ? radius * 1.4f : radius, paint);
        }
    }
}

/*
 * ScrollView that also lets the user drag the whole view sideways by setting its X position, kept
 * between 0 and minus maxX. Every touch first goes to ScrollView so vertical scrolling still
 * works. ACTION_DOWN records the offset between the view and the finger, and each ACTION_MOVE
 * repositions the view and reports the new position to an optional listener.
 */
package com.jalmetia.myme.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import androidx.core.view.MotionEventCompat;

public class TwoDirectionScrollView extends ScrollView {
    public TwoDirectionScrollView(Context context) {
        super(context);
    }

    public TwoDirectionScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoDirectionScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoDirectionScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Offset from the finger's raw screen X to the view's X, taken on ACTION_DOWN so that the grab
     * point stays under the finger during the drag.
     */
    private float mPosX;

    private OnAxisPointsChanged changesListener;

    /**
     * Furthest leftward drag distance. With the default of 0, the only allowed X is 0, so
     * horizontal dragging is off until this is set.
     */
    private float maxX = 0f;

    public float getMaxX() {
        return maxX;
    }

    public void setMaxX(float value) {
        this.maxX = value;
    }

    public void setOnAxisPointsChanged(OnAxisPointsChanged mListener) {
        this.changesListener = mListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // ScrollView handles every event first. Its result is returned only for up and other
        // actions, while down and move are always reported as consumed.
        boolean afterEvent = super.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);
        boolean ret;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // Remember where we started (for dragging)
                mPosX = this.getX() - ev.getRawX();
                ret = true;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float deltaX = ev.getRawX();
                // Example: with the view at X -50 and the finger down at raw X 200, mPosX is -250.
                // Moving to raw X 150 gives -100, which is applied only if maxX is at least 100.
                float mPosX = deltaX + this.mPosX;
                // A position outside the range is dropped rather than clamped, so the view stays
                // at its last valid X.
                if (mPosX <= 0f && mPosX >= -1f * maxX) {
                    this.setX(mPosX);
                    this.invalidate();
                    notifyChanges(mPosX, getY());
                }
                ret = true;
                break;
            }
            case MotionEvent.ACTION_UP:
                ret = afterEvent;
                break;

            default:
                ret = afterEvent;
        }

        return ret;
    }


    /**
     * Does nothing when no listener has been set.
     */
    public void notifyChanges(float x, float y) {
        if (changesListener != null) {
            changesListener.onChange(x, y);
        }
    }

    public interface OnAxisPointsChanged {
        public void onChange(float xPoint, float yPoint);
    }
}

package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for Android-Image-Cropper's CropImageView (the library is not served here): shows the
 * picked image fitted to the view with a crop window over it (a square when the aspect ratio is
 * fixed, else the whole image) that the user drags into place, and cuts out the window, masked to
 * an oval for the OVAL shape.
 */
public class CropImageView extends View {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    private Bitmap bitmap;
    /** The crop window in bitmap pixels. */
    private final RectF window = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Guidelines guidelines = Guidelines.ON_TOUCH;
    CropShape cropShape = CropShape.RECTANGLE;
    boolean fixAspectRatio = false;
    int borderLineColor = Color.argb(170, 255, 255, 255);
    int guidelinesColor = Color.argb(170, 255, 255, 255);
    int backgroundColor = Color.argb(119, 0, 0, 0);
    private boolean touching;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (fixAspectRatio) {
            int side = Math.min(w, h);
            window.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
        } else {
            window.set(0, 0, w, h);
        }
        invalidate();
    }

    /** Turns the image a quarter turn clockwise, keeping the window's size. */
    public void rotateClockwise() {
        if (bitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(90);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** The part of the image under the crop window; outside the oval it is transparent. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Bitmap rect = Bitmap.createBitmap(bitmap, Math.round(window.left), Math.round(window.top),
                Math.max(1, Math.round(window.width())), Math.max(1, Math.round(window.height())));
        if (cropShape != CropShape.OVAL) return rect;
        Bitmap oval = Bitmap.createBitmap(rect.getWidth(), rect.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oval);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, rect.getWidth(), rect.getHeight()), p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(rect, 0, 0, p);
        return oval;
    }

    private void updateMatrix() {
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float scale = matrix.mapRadius(1f);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, (event.getX() - lastX) / scale));
                float dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, (event.getY() - lastY) / scale));
                window.offset(dx, dy);
                break;
            default:
                touching = false;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        updateMatrix();
        canvas.drawBitmap(bitmap, matrix, paint);
        RectF shown = new RectF();
        matrix.mapRect(shown, window);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (cropShape == CropShape.OVAL) outside.addOval(shown, Path.Direction.CW);
        else outside.addRect(shown, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawPath(outside, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            paint.setColor(guidelinesColor);
            for (int i = 1; i < 3; i++) {
                float x = shown.left + shown.width() * i / 3f;
                float y = shown.top + shown.height() * i / 3f;
                canvas.drawLine(x, shown.top, x, shown.bottom, paint);
                canvas.drawLine(shown.left, y, shown.right, y, paint);
            }
        }
        paint.setColor(borderLineColor);
        if (cropShape == CropShape.OVAL) canvas.drawOval(shown, paint);
        else canvas.drawRect(shown, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}

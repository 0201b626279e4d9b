/*
 * Linear layout that renders itself and its children into an offscreen bitmap, draws a cached
 * alpha mask over that bitmap with a CLEAR-mode paint, and then copies the result to the real
 * canvas. The mask is opaque only in the corner areas outside a rounded rectangle, and a corner
 * that is not rounded has its quadrant cleared. Attributes read at construction choose the corners
 * and the radius, and the mask is rebuilt whenever the canvas size changes.
 */
package com.solmemex.calltimer.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solmemex.calltimer.AppResources;

public class RoundedCornerLinearLayout extends LinearLayout {

    private Paint contentPaint, maskPaint;
    private boolean roundTopLeft, roundTopRight, roundBottomRight, roundBottomLeft;
    /**
     * Radius in pixels when no attribute set is given; the attribute path overwrites it.
     */
    private int cornerRadius = 5;
    private BitmapShader shader = null;
    private Bitmap cornerMask;

    public RoundedCornerLinearLayout(Context context) {
        super(context);
        // With no attribute set, the four corner flags stay false, so every quadrant of the mask
        // is cleared.
        readAttributes(null);
    }

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private Bitmap createCornerMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width,height,Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The default paint is opaque black and ALPHA_8 keeps only alpha, so every pixel starts
        // fully opaque.
        canvas.drawRect(0, 0, width, height, paint); // start with an opaque rectangle

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // CLEAR erases the rounded interior, which leaves opaque pixels only in the curved slivers
        // at the four corners.
        canvas.drawRoundRect(new RectF(0,0,width,height), cornerRadius,cornerRadius, paint); // draw a mask rounded
        // rectangle that fills the layout

        // no rounded corners on selected sides
        if(!roundTopLeft)
            canvas.drawRect(0,0,width/2,height/2,paint);
        // Each flag that is false clears its quadrant, as for top-left above; e.g. a 200x100 view
        // has 100x50 quadrants, and clearing one removes that corner's sliver so the corner stays
        // square.
        if(!roundTopRight)
            canvas.drawRect(width/2,0,width,height/2,paint); // fill with transparency, not opaque
        if(!roundBottomRight)
            canvas.drawRect(width/2,height/2,width,height,paint); // fill with transparency, not opaque
        if(!roundBottomLeft)
            canvas.drawRect(0,height/2,width/2,height,paint); // fill with transparency, not opaque

        return mask;
    }

    private void readAttributes(AttributeSet attrs) {
        if(attrs!=null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppResources.Styleables.rounded_corner_linear_layout);

            roundTopLeft = typedArray.getBoolean(0, true);
            roundTopRight = typedArray.getBoolean(1, true);
            roundBottomRight = typedArray.getBoolean(2, true);
            roundBottomLeft = typedArray.getBoolean(3, true);
            // getDimension returns pixels, and the cast truncates them, e.g. 7.8 becomes 7; the 5f
            // default is also in pixels.
            cornerRadius = (int)typedArray.getDimension(4, 5f);

            typedArray.recycle();
        }

        contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);

        // The mask is reused across draws and rebuilt only when it is missing or its size no
        // longer matches the canvas.
        if (cornerMask == null || cornerMask.getWidth() != canvas.getWidth()
                || cornerMask.getHeight() != canvas.getHeight()) {
            cornerMask = createCornerMask(canvas.getWidth(), canvas.getHeight());
        }

        offscreenCanvas.drawBitmap(cornerMask, 0f, 0f, maskPaint);
        canvas.drawBitmap(offscreenBitmap, 0f, 0f, contentPaint);
    }

}

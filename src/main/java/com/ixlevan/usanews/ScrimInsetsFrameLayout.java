/*
 * Paints a drawable taken from the layout attributes over the edge bands of this FrameLayout that
 * the system window insets cover. fitSystemWindows stores the insets and enables drawing only when
 * a drawable exists; draw then runs the normal drawing first and paints the four bands afterwards,
 * so the scrim lies above all children.
 */
package com.ixlevan.usanews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;   //attr set

    /**
     * Last insets given to fitSystemWindows; null until then, and while null draw adds nothing.
     */
    private Rect insets;
    /**
     * Reused for each band so draw allocates no Rect per frame.
     */
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        // Index 0 of the ScrimInsetsFrameLayout styleable; null when the attribute is absent, in
        // which case no scrim is drawn.
        scrimDrawable = array.getDrawable(0);
        array.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and decides again from whether
        // a drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Example: a 1080×1920 view with insets top 63 and bottom 126 paints rows 0–63 and
        // 1794–1920 across the full width; the side bands span only 63–1794, so corners are not
        // painted twice, and zero side insets give empty rects.
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The canvas is in scrolled content coordinates here; shifting by the scroll offset
            // pins the bands to the visible edges of the view.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets; returning true consumes them, so they are not passed
        // on to children.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new bands appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable's own invalidations redraw this view while attached; detaching
            // clears the callback again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}

/*
 * A SeekBar drawn and touched bottom to top: the bottom end is 0 and the top end is the max. A
 * drag reports its progress to the listener with fromUser true, as a horizontal SeekBar does.
 */
package com.zennobex.dk206_view.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here as well as in SeekBar so that onTouchEvent can detach it during setProgress and
     * put it back afterwards.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs go in swapped and the measured sizes are swapped back, so SeekBar lays out its
        // track along the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SeekBar gets the sizes swapped, so its track length comes from the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90° turn, shifting by the height puts the drawing back onto the view, with
        // the track's start at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // falls through: the touch point itself sets the progress
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                float y = Math.max(0, Math.min(height, event.getY() - getPaddingTop()));
                // The y is measured from the top inside the padding, so the top gives max; with a
                // 100 px track and max 100, y 25 gives 100 − 25 = 75.
                int progress = getMax() - Math.round(getMax() * y / height);
                // Detached so that setProgress does not report the change with fromUser false; it
                // is reported once below with true.
                super.setOnSeekBarChangeListener(null);
                setProgress(progress);
                super.setOnSeekBarChangeListener(listener);
                // Passes the current size again, so SeekBar lays out the thumb for the new
                // progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (listener != null) {
                    listener.onProgressChanged(this, getProgress(), true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                break;
        }
        return true;
    }
}

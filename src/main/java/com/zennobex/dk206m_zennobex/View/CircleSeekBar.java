/*
 * Draws a rotary knob whose value, from minValue to maxValue, maps linearly onto an angle from
 * minAngle to maxAngle in canvas degrees, clockwise from the positive x axis. Touch moves turn the
 * knob by the angle swept around the view centre since the previous event, keep it inside the
 * range, recompute value and report it to OnCircleSeekBarChangeListener. draw paints the src
 * drawable rotated by the current angle, then a dot, ring or segmented-arc track chosen by
 * lineType. onLayout caches the size used by both touch and drawing, and onMeasure keeps the view
 * square so width alone can serve as the diameter.
 */
package com.zennobex.dk206m_zennobex.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zennobex.dk206m_zennobex.R;

public class CircleSeekBar extends View {
    private static final String TAG = "CircleSeekBar";
    private OnCircleSeekBarChangeListener onCircleSeekBarChangeListener = null;

    public void setOnCircleSeekBarChangeListener(OnCircleSeekBarChangeListener onCircleSeekBarChangeListener) {
        this.onCircleSeekBarChangeListener = onCircleSeekBarChangeListener;
    }

    // -----------------Instance fields ------------
    private final int LINE_TYPE_POINT = 0;
    private final int LINE_TYPE_LINE = 1;
    private final int LINE_TYPE_RING = 2;
    private final int LINE_TYPE_ARC = 3;

    /**
     * Current knob position in degrees, kept between minAngle and maxAngle, which may exceed 360.
     */
    private int angle = 45;
    private float minAngle = 135;
    private float maxAngle = 45;
    private float minValue = 0;
    private float maxValue = 100;
    private int value = 0;
    private int selectedColor = 0xffff0000;
    private int unselectedColor = 0xff888888;
    private Drawable src = null;
    private int lineWidth = 0xf;//Default is 15
    private int contextPadding = 80, lineType = LINE_TYPE_POINT;
    private int pointNum = 15;
    private Paint bitmapPaint = new Paint();
    private Paint linePaint = new Paint();

    /**
     * Previous touch point; each move measures rotation from it and then replaces it, so turns add
     * up step by step.
     */
    private float startTouchPointX = 0, startTouchPointY = 0;
    private float endTouchPointX = 0, endTouchPointY = 0;

    private float centerX = 0;
    private float centerY = 0;

    private float height = 0;
    private float width = 0;

    //Constructor
    public CircleSeekBar(Context context) {
        super(context);
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CircleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    public void init(Context context, AttributeSet attrs, int defStyle) {
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleSeekBar, defStyle, 0);

            minAngle = typedArray.getInteger(R.styleable.CircleSeekBar_csb_minAngle, (int) minAngle);
            maxAngle = typedArray.getInteger(R.styleable.CircleSeekBar_csb_maxAngle, (int) maxAngle);

            minValue = typedArray.getInteger(R.styleable.CircleSeekBar_csb_minValue, (int) minValue);
            maxValue = typedArray.getInteger(R.styleable.CircleSeekBar_csb_maxValue, (int) maxValue);
            value = typedArray.getInteger(R.styleable.CircleSeekBar_csb_value, value);

            selectedColor = typedArray.getColor(R.styleable.CircleSeekBar_csb_selectedColor, selectedColor);
            unselectedColor = typedArray.getColor(R.styleable.CircleSeekBar_csb_unselectedColor, unselectedColor);
            src = typedArray.getDrawable(R.styleable.CircleSeekBar_csb_src);

            lineWidth = typedArray.getDimensionPixelSize(R.styleable.CircleSeekBar_csb_lineWidth, lineWidth);
            contextPadding = typedArray.getDimensionPixelSize(R.styleable.CircleSeekBar_csb_contextPadding, contextPadding);
            lineType = typedArray.getInteger(R.styleable.CircleSeekBar_csb_lineType, LINE_TYPE_POINT);

            pointNum = typedArray.getInteger(R.styleable.CircleSeekBar_csb_pointNum, pointNum);

            typedArray.recycle();

            // Makes the range increase through 0°: with the defaults 135 and 45, maxAngle becomes
            // 405, a 270° sweep, and value 50 of 0–100 gives angle 0.5 × 270 + 135 = 270. Only
            // attribute-based construction applies this; setMaxAngle stores its argument as is.
            maxAngle = maxAngle > minAngle ? maxAngle : maxAngle + 360;
            angle = (int) (1.0f * (value - minValue) / (maxValue - minValue) * (maxAngle - minAngle) + minAngle);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouchPointX = event.getX();//left top coordinate is (0,0)
                startTouchPointY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                centerX = width / 2;
                centerY = height / 2;
                endTouchPointX = event.getX();
                endTouchPointY = event.getY();
                // atan2 returns −180..180 degrees, measured clockwise on screen because y grows
                // downward; the next lines shift both angles into (0, 360].
                double start = Math.atan2(startTouchPointY - centerY, startTouchPointX - centerX) * 180 / Math.PI;
                double end = Math.atan2(endTouchPointY - centerY, endTouchPointX - centerX) * 180 / Math.PI;

                start = start > 0 ? start : 360 + start;
                end = end > 0 ? end : 360 + end;

                // Always positive: a 10° counterclockwise drag gives 350, which the wrap below
                // turns back into a decrease.
                double rotatedAngle = (end - start) > 0 ? (end - start) : (360 + (end - start));

                startTouchPointX = event.getX();
                startTouchPointY = event.getY();

                float tempAngle;
                tempAngle = (float) (angle + rotatedAngle);

                // Example with range 135–405 and angle 270: a 350 step gives 620, reduced to 260,
                // a 10° decrease; no movement gives 360 and lands back on 270.
                if (tempAngle > maxAngle) {
                    tempAngle = tempAngle % 360;
                }
                if (tempAngle >= minAngle && tempAngle <= maxAngle) {
                    // At 260° with values 0–100, value = round(125 / 270 × 100) = 46.
                    value = Math.round(1.0f * (tempAngle - minAngle) / (maxAngle - minAngle) * (maxValue - minValue) + minValue);
                    angle = Math.round(tempAngle);
                    invalidate();
                    if (onCircleSeekBarChangeListener != null) {
                        onCircleSeekBarChangeListener.onValueChanged(CircleSeekBar.this, value);
                    }
                } else if (tempAngle < minAngle) {
                    // Only a modulo result can fall below minAngle; adding 360 restores it, and a
                    // result still above maxAngle is dropped, so the knob stops at the ends, e.g.
                    // 400 plus 10 becomes 50, then 410, and is ignored.
                    tempAngle = tempAngle + 360;
                    if (tempAngle <= maxAngle) {
                        value = Math.round(1.0f * (tempAngle - minAngle) / (maxAngle - minAngle) * (maxValue - minValue) + minValue);
                        angle = Math.round(tempAngle);
                        invalidate();
                        if (onCircleSeekBarChangeListener != null) {
                            onCircleSeekBarChangeListener.onValueChanged(CircleSeekBar.this, value);
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Returns true so the view keeps receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    public void drawPoint(Canvas canvas) {
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);
        float centerX = width / 2;
        // Whole degrees between dots; 270 / 15 gives 18, and the loop runs pointNum + 1 times so
        // dots sit at both ends, 135 through 405.
        int intervalAngle = (int) (Math.abs(maxAngle - minAngle) / pointNum);

        for (int i = 0; i <= pointNum; i++) {
            double tempAngle = minAngle + i * intervalAngle;
            if (angle > tempAngle) {
                linePaint.setColor(selectedColor);
            } else {
                linePaint.setColor(unselectedColor);
            }
            // Overrides the comparison at the range ends, so the minimum shows no selected dots
            // and the maximum also lights the last dot, which angle > tempAngle would leave off.
            if (minValue == value) {
                linePaint.setColor(unselectedColor);
            } else if (maxValue == value) {
                linePaint.setColor(selectedColor);
            }

            double radian = Math.PI * tempAngle / 180;

            // Uses centerX for both axes and width for the radius, relying on onMeasure keeping
            // the view square; cos gives x and sin gives y, so dots advance clockwise.
            long markY = Math.round(centerX + (centerX - contextPadding / 2 - lineWidth / 2) * Math.sin(radian));
            long markX = Math.round(centerX + (centerX - contextPadding / 2 - lineWidth / 2) * Math.cos(radian));

            canvas.drawCircle(markX, markY, lineWidth, linePaint);
        }
    }

    public void drawRing(Canvas canvas) {
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);

        float total = Math.abs(maxAngle - minAngle);
        // Inset by half the stroke plus half of contextPadding so the stroke stays inside the view
        // bounds.
        RectF rectF = new RectF(lineWidth / 2 + contextPadding / 2,
                lineWidth / 2 + contextPadding / 2,
                width - (lineWidth / 2 + contextPadding / 2),
                height - (lineWidth / 2 + contextPadding / 2));
        // Paints the whole track in unselectedColor, then overlays the sweep from minAngle to the
        // current angle in selectedColor.
        linePaint.setColor(unselectedColor);
        canvas.drawArc(rectF, minAngle, maxAngle - minAngle, false, linePaint);

        linePaint.setColor(selectedColor);
        canvas.drawArc(rectF, minAngle, angle - minAngle, false, linePaint);
    }
    public void drawArc(Canvas canvas) {  //相邻间距2°
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);

        float total = Math.abs(maxAngle - minAngle);
        // Each of the pointNum segments spans total / pointNum degrees, 18 with the defaults, and
        // is drawn from 2° past its start with a sweep 2° shorter, leaving a 2° gap.
        float oneAngle = total * 1f / pointNum;
        float startAngle;
        RectF rectF = new RectF(lineWidth / 2 + contextPadding / 2,
                lineWidth / 2 + contextPadding / 2,
                width - (lineWidth / 2 + contextPadding / 2),
                height - (lineWidth / 2 + contextPadding / 2));

        for (int i = 0; i < pointNum; i++) {
            startAngle = minAngle + i * oneAngle;

            // A segment lights once the knob passes its start; the value checks below force all
            // segments off at minValue and all on at maxValue.
            if (angle > startAngle) {
                linePaint.setColor(selectedColor);
            } else {
                linePaint.setColor(unselectedColor);
            }
            if (minValue == value) {
                linePaint.setColor(unselectedColor);
            } else if (maxValue == value) {
                linePaint.setColor(selectedColor);
            }

            canvas.drawArc(rectF, startAngle + 2f, oneAngle - 2f, false, linePaint);
        }
    }

    Bitmap adjustPhotoRotation(Bitmap bm, final float orientationDegree) {

        Matrix m = new Matrix();
        // Rotates about the bitmap centre into a new bitmap whose width and height are swapped;
        // drawImage passes a square, so the size is unchanged and corners turned outside it are
        // clipped.
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
                (float) bm.getHeight() / 2);
        float values[] = new float[9];
        m.getValues(values);

        Bitmap bm1 = Bitmap.createBitmap(bm.getHeight(), bm.getWidth(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(bm1);
        canvas.drawBitmap(bm, m, paint);

        return bm1;
    }

    private void drawImage(Canvas canvas) {
        Drawable imageDrawable = src;
        // Image side is the width minus lineWidth + contextPadding on each side: a 600 px view
        // with 15 and 80 gives 410, drawn at offset 95 so it sits centred.
        int imageWidth = (int) (width - (lineWidth + contextPadding) * 2);//Must converted to integer, Because drawable.setBounds(int left, int top, int right, int bottom);
        // With no image, or no room left for one inside the track, only the track is drawn.
        if (imageDrawable == null || imageWidth <= 0) {
            return;
        }

        Bitmap finalPic = Bitmap.createBitmap(imageWidth, imageWidth, Bitmap.Config.ARGB_8888);
        Canvas comCanvas = new Canvas(finalPic);

        imageDrawable.setBounds(0, 0, imageWidth, imageWidth);

        imageDrawable.draw(comCanvas);

        Bitmap rotatedPic = adjustPhotoRotation(finalPic, angle);
        canvas.drawBitmap(rotatedPic, lineWidth + contextPadding, lineWidth + contextPadding, bitmapPaint);

        // Both temporary bitmaps are created and released on every draw call.
        finalPic.recycle();
        rotatedPic.recycle();

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.save();

        // The image is painted before the track, so the track lies on top; lineType values with no
        // case here, including LINE_TYPE_LINE, draw the image only.
        drawImage(canvas);
        switch (lineType) {
            case LINE_TYPE_POINT:
                drawPoint(canvas);
                break;
            case LINE_TYPE_RING:
                drawRing(canvas);
                break;
            case LINE_TYPE_ARC:
                drawArc(canvas);
                break;
            default:
                break;
        }
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Caches the size that onTouchEvent uses for the centre and the draw methods use for
        // radius and bounds.
        height = getHeight();
        width = getWidth();

        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;

        // Picks an exact width, then an exact height, else the smaller size offered; for example,
        // wrap width with 1080 available and exact height 600 gives 600.
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            width = widthSize;
        } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            width = heightSize;
        } else {
            width = widthSize < heightSize ? widthSize : heightSize;
        }

        // square view: same exact spec for both dimensions
        int sizeSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(sizeSpec, sizeSpec);
    }

    // -----------------set/get method------

    public int getAngle() {
        return angle;
    }

    /**
     * Moves the knob without updating value or notifying the listener.
     */
    public void setAngle(int angle) {
        this.angle = angle;
        invalidate();
    }

    public float getMinAngle() {
        return minAngle;
    }

    /**
     * Range setters here and below only store the bound; angle, value and the drawing are not
     * refreshed until setValue or a touch.
     */
    public void setMinAngle(float minAngle) {
        this.minAngle = minAngle;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public void setMaxAngle(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;

    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;

    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        // Same mapping as init; the listener is not called for programmatic changes.
        angle = (int) (1.0f * (value - minValue) / (maxValue - minValue) * (maxAngle - minAngle) + minAngle);
        invalidate();
    }

    //回调接口
    public interface OnCircleSeekBarChangeListener {
        /**
         * Called only from onTouchEvent, after value and angle have been updated and a redraw
         * requested.
         */
        public void onValueChanged(CircleSeekBar seekBar, int value);
    }

}

/*
 * Draws a vertical range selector with two right-pointing triangles on the left edge, marking a
 * lower and an upper value between min and max, and a numbered ruler beside them with max at the
 * top. Attributes read in init set colors, sizes and the range, and initPaint then applies them to
 * the paints. onDraw maps the stored values to y coordinates; onTouchEvent does the reverse by
 * picking a triangle, clamping its new value against the other, notifying the listener and
 * redrawing. Both directions share height and triangleHeight, which define the usable track.
 */
package com.zennobex.dk206_view.View;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zennobex.dk206_view.R;

public class RangeWithNumber extends View {
    /**
     * 默认选中的颜色
     */
    public static final int DEFAULT_SELECTED_COLOR = 0xffb3b2b2;
    /**
     * 默认未选中的颜色
     */
    public static final int DEFAULT_UNSELECTED_COLOR = 0xff000000;

    public static final int DEFAULT_RULER_TEXT_COLOR = 0xff404040;
    public static final int DEFAULT_RULER_LINE_COLOR = 0xff606060;

    public static final int DEFAULT_MIN_SCALE_VALUE = 0;
    public static final int DEFAULT_MAX_SCALE_VALUE = 100;
    public static final int DEFAULT_SCALE_WIDTH_VALUE = 30;
    public static final int DEFAULT_TEXT_SIZE = 24;


    final String TAG = "RangeWithNumber";
    private RangeWithNumberListener rangeWithNumberListener = null;
    private int width = 0, height = 0;
    /**
     * Interval in value units for labels and long ticks: every 10th value gets a number and a full
     * tick, and every 5th a three-quarter tick. maxStep / 2 is used as a divisor, so this must be
     * at least 2.
     */
    private int maxStep = 10;//以理论最大的标准刻度为准
    private int
            selectedColor = DEFAULT_SELECTED_COLOR,//选中的颜色
            unselectedColor = DEFAULT_UNSELECTED_COLOR,//未选中颜色
            rulerTextColor = DEFAULT_RULER_TEXT_COLOR,//标尺字的颜色
            rulerLineColor = DEFAULT_RULER_LINE_COLOR;//标尺的颜色
    private float triangleHeight = dp2Px(15), triangleWidth = (int) dp2Px(15);//三角形的高和宽
    private int
            min = DEFAULT_MIN_SCALE_VALUE,//滑动条最小值
            max = DEFAULT_MAX_SCALE_VALUE;//滑动条最大值

    private float
            rulerTextSize = sp2Px(8),//标尺文字的大小
            rulerLineSize = (int) dp2Px(0.5f);//标尺线宽
    private int rulerMaxStep = 10;//理论最大刻度步长值
    private float rulerScaleWidth = (int) dp2Px(15);//刻度线长度

    private boolean isTouch = false;//是否触屏
    /**
     * Stored in value units, not pixels; touch handling keeps min <= minPosition <= maxPosition <=
     * max, but setMinPosition and setMaxPosition do not enforce it.
     */
    private float minPosition = min;//最小滑块的位置
    private float maxPosition = max;//最大滑块的位置
    private Paint
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int margin = (int) dp2Px(4);
    /**
     * Marks which triangle the current gesture drags; at most one is true at a time, and it
     * decides which triangle is painted in selectedColor.
     */
    private boolean
            isTouchingMin = false,
            isTouchingMax = false;
    /**
     * The finger that grabbed the triangle; moves follow it, not the first finger down.
     */
    private int touchingPointerId = 0;

    public RangeWithNumber(Context context) {
        super(context);
    }

    public RangeWithNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RangeWithNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void setRangeWithNumberListener(RangeWithNumberListener rangeWithNumberListener) {
        this.rangeWithNumberListener = rangeWithNumberListener;
    }

    /**
     * Reads every styled attribute, using the current field values as defaults, then configures
     * the paints; only the constructors that receive an AttributeSet call it.
     */
    public void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RangeWithNumber, 0, 0);
        selectedColor = a.getColor(R.styleable.RangeWithNumber_rn_selectedColor, DEFAULT_SELECTED_COLOR);
        unselectedColor = a.getColor(R.styleable.RangeWithNumber_rn_unselectedColor, DEFAULT_UNSELECTED_COLOR);
        rulerTextColor = a.getColor(R.styleable.RangeWithNumber_rn_rulerTextColor, DEFAULT_RULER_TEXT_COLOR);
        rulerLineColor = a.getColor(R.styleable.RangeWithNumber_rn_rulerLineColor, DEFAULT_RULER_LINE_COLOR);

        triangleHeight = a.getDimension(R.styleable.RangeWithNumber_rn_triangleHeight, triangleHeight);
        triangleWidth = a.getDimension(R.styleable.RangeWithNumber_rn_triangleWidth, triangleWidth);

        min = a.getInteger(R.styleable.RangeWithNumber_rn_min, min);
        max = a.getInteger(R.styleable.RangeWithNumber_rn_max, max);
        rulerTextSize = a.getDimension(R.styleable.RangeWithNumber_rn_rulerTextSize, rulerTextSize);
        rulerLineSize = a.getDimension(R.styleable.RangeWithNumber_rn_rulerLineSize, rulerLineSize);
        rulerMaxStep = a.getInteger(R.styleable.RangeWithNumber_rn_rulerMaxStep, rulerMaxStep);
        //标尺长度
        rulerScaleWidth = a.getDimension(R.styleable.RangeWithNumber_rn_scaleWidth, rulerScaleWidth);

        // The starting values are read as integers even though the fields hold floats; without
        // them the triangles start at the ends of the range read above.
        minPosition = a.getInt(R.styleable.RangeWithNumber_rn_minPosition, min);
        maxPosition = a.getInt(R.styleable.RangeWithNumber_rn_maxPosition, max);
        a.recycle();
        initPaint();
    }

    //画笔初始化
    private void initPaint() {
        trianglePaint.setStrokeWidth(1);
        trianglePaint.setColor(selectedColor);
        textPaint.setStrokeWidth(rulerTextSize);
        textPaint.setColor(rulerTextColor);
        linePaint.setStrokeWidth(rulerLineSize);
        linePaint.setColor(rulerLineColor);
    }

    /**
     * Keeps the spec sizes as drawing extents; height is the track length used by every
     * value-to-pixel and pixel-to-value conversion.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTriangle(canvas);
        drawRuler(canvas);
    }


    /**
     * 画三角形
     * 正面
     * 1       3
     * 2
     *
     * @param canvas 画布
     */
    private void drawTriangle(Canvas canvas) {
        // Fraction of the track from the top; with min 0, max 100 and maxPosition 75, p2 = 25 /
        // 100 = 0.25, and with min 10, max 110 and maxPosition 85 it is the same.
        float p2 = (max - maxPosition) / (max - min);
        float p1 = (max - minPosition) / (max - min);
        // Center of the triangle, inset by half its height so that the tip stays on screen: with
        // height 400 and triangleHeight 40, p3y = 0.25 * 360 + 20 = 110.
        int p3x = 0, p3y = (int) (p2 * (height - triangleHeight) + triangleHeight / 2.0);
        Point p11 = new Point(p3x, (int) (p3y - triangleHeight / 2.0)),
                p21 = new Point(p3x, (int) (p3y + triangleHeight / 2.0)),
                p31 = new Point((int) triangleWidth, (int) (p3y));
        triangle(p11, p21, p31, isTouchingMax, canvas);


        int p3x1 = 0, p3y1 = (int) (p1 * (height - triangleHeight) + triangleHeight / 2.0);
        Point p11_1 = new Point(p3x1, (int) (p3y1 - triangleHeight / 2.0)),
                p21_1 = new Point(p3x1, (int) (p3y1 + triangleHeight / 2.0)),
                p31_1 = new Point((int) triangleWidth, (int) (p3y1));
        triangle(p11_1, p21_1, p31_1, isTouchingMin, canvas);
    }

    /**
     * 将三个点传进来用，isSelected判断当前点的选中情况
     * 并画三角形，以闭合的形式
     *
     * @param p1         point1
     * @param p2         point2
     * @param p3         point3
     * @param isSelected 当前点位置
     * @param canvas
     */
    private void triangle(Point p1, Point p2, Point p3, boolean isSelected, Canvas canvas) {
        // Paints the triangle in selectedColor only while the gesture is dragging it. The points
        // form a closed path whose vertical base lies at x = 0 and whose tip points right toward
        // the ruler.
        if (isSelected) {
            trianglePaint.setColor(selectedColor);
        } else trianglePaint.setColor(unselectedColor);
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.close();
        canvas.drawPath(path, trianglePaint);
    }

    /**
     * 画一把刻度尺
     *
     * @param canvas
     */
    private void drawRuler(Canvas canvas) {


        // Finds the widest label bounds across all values, so that each label can be centered in
        // one shared column and all ticks start at the same x.
        Rect rect2 = new Rect();
        for (int i = min; i <= max; i++) {
            String text = "" + i;
            Rect rect = new Rect();
            textPaint.setTextSize(rulerTextSize);
            textPaint.getTextBounds(text, 0, text.length(), rect);
            if (rect.width() > rect2.width())
                rect2 = rect;
        }
        // The label column starts just right of the triangles, separated by margin.
        int x = (int) ((triangleWidth + margin));

        int maxCount = max - min;
        for (int p = 0; p <= maxCount; p++) {
            // Uses the same spacing as the triangles, so p = 0 sits at triangleHeight / 2 and p =
            // maxCount at height - triangleHeight / 2; with 0..100, a height of 400 and a triangle
            // height of 40, p = 10 gives y = 0.1 * 360 + 20 = 56.
            int y = (int) ((float) p / maxCount * (height - triangleHeight)
                    + triangleHeight / 2.0);
            if (p % maxStep == 0) {
                // The labels count down from the top: p = 0 is labelled max, and p = maxCount is
                // labelled min.
                String text = "" + (max - p);
                Rect textRect = new Rect();
                textPaint.setTextSize(rulerTextSize);
                textPaint.getTextBounds(text, 0, text.length(), textRect);
                canvas.drawText(text,
                        x+(rect2.width()-textRect.width())/2
                        , (int) (y + rect2.height()/2)
                        , textPaint);
                // A full-length tick; every tick ends at the same x as the vertical spine and
                // extends left by a fraction of rulerScaleWidth.
                canvas.drawLine(x + rect2.width() + margin + rulerScaleWidth
                                - rulerScaleWidth * 4f / 4, y
                        , x + rect2.width() + margin + rulerScaleWidth, y
                        , linePaint);
            } else if (p % (maxStep / 2) == 0) {
                // A three-quarter-length tick on each half interval, such as 5, 15 and 25.
                canvas.drawLine(x + rect2.width() + margin + rulerScaleWidth
                                - 3f * rulerScaleWidth / 4, y
                        , x + rect2.width() + margin + rulerScaleWidth, y
                        , linePaint);
            } else {
                // A quarter-length tick on every other value.
                canvas.drawLine(x + rect2.width() + margin + rulerScaleWidth
                                - 1f * rulerScaleWidth / 4, y
                        , x + rect2.width() + margin + rulerScaleWidth, y
                        , linePaint);
            }

        }
        // The vertical spine spans exactly the track range that the tick positions use.
        canvas.drawLine(x + rect2.width() + margin + rulerScaleWidth
                , triangleHeight / 2f
                , x + rect2.width() + margin + rulerScaleWidth
                , height - triangleHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes no touches, so the triangles cannot move and no callbacks fire.
        if (!isEnabled()) {
            return false;
        }
        final int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                isTouch = true;
                // Checks the upper triangle first; its hit test accepts anything above a point one
                // triangle height below it, so touches in the shared zone go to the max value.
                if (isTouchingMaxTarget(index, event)) {
                    isTouchingMax = true;
                    isTouchingMin = false;
                    touchingPointerId = event.getPointerId(index);
                    clampMaxPosition(index, event);
                    callMaxChangedCallbacks();

                } else if (isTouchingMinTarget(index, event)) {
                    isTouchingMax = false;
                    isTouchingMin = true;
                    touchingPointerId = event.getPointerId(index);
                    clampMinPosition(index, event);
                    callMinChangedCallbacks();
                }
                invalidate();
                break;
            }
            // Moves only the triangle that was grabbed on down; a move without a grab changes
            // nothing but still redraws.
            case MotionEvent.ACTION_MOVE: {
                isTouch = true;
                if (isTouchingMax) {
                    clampMaxPosition(event.findPointerIndex(touchingPointerId), event);
                    callMaxChangedCallbacks();
                } else if (isTouchingMin) {
                    clampMinPosition(event.findPointerIndex(touchingPointerId), event);
                    callMinChangedCallbacks();
                }
                invalidate();
                break;
            }
            // Ends the drag so that both triangles return to unselectedColor on the next draw.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isTouchingMax = false;
                isTouchingMin = false;
                isTouch = false;
                invalidate();
                break;
            }
            // A second finger can take over the drag with the same hit tests that ACTION_DOWN
            // uses.
            case MotionEvent.ACTION_POINTER_DOWN: {
                isTouch = true;
                if (isTouchingMaxTarget(index, event)) {
                    isTouchingMax = true;
                    isTouchingMin = false;
                    touchingPointerId = event.getPointerId(index);
                    clampMaxPosition(index, event);
                    callMaxChangedCallbacks();
                } else if (isTouchingMinTarget(index, event)) {
                    isTouchingMax = false;
                    isTouchingMin = true;
                    touchingPointerId = event.getPointerId(index);
                    clampMinPosition(index, event);
                    callMinChangedCallbacks();
                }
                invalidate();
                break;
            }
            // Lifting any one finger ends the drag for the whole gesture.
            case MotionEvent.ACTION_POINTER_UP: {
                isTouchingMax = false;
                isTouchingMin = false;
                isTouch = false;
                invalidate();
                break;
            }
        }
        return true;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Sets the value directly without clamping or calling the listener, then redraws.
     */
    public void setMinPosition(float minPosition) {
        this.minPosition = minPosition;
        invalidate();
    }

    public void setMaxPosition(float maxPosition) {
        this.maxPosition = maxPosition;
        invalidate();
    }

    /**
     * Converts a value to the center y of its triangle with the same inset as the ruler; a value
     * of max maps to triangleHeight / 2.
     */
    private int positionToPointY(float p) {
        float p2 = (float) (max - min - (p - min)) / (max - min);
        return (int) (p2 * (height - triangleHeight)
                + triangleHeight / 2.0);
    }

    private void clampMaxPosition(int index, MotionEvent event) {
        double y = event.getY(index);
        // Inverts the draw mapping: with a height of 400, a triangle height of 40 and a range of
        // 0..100, y = 110 gives 100 - 90 / 360 * 100 = 75. The value is then capped at max and
        // kept from dropping below minPosition.
        maxPosition = (float) (max - (y - triangleHeight / 2.0) / (height - triangleHeight) * (max - min));
        if (maxPosition > max) maxPosition = max;
        else if (maxPosition < minPosition) maxPosition = minPosition;
    }

    private void clampMinPosition(int index, MotionEvent event) {
        double y = event.getY(index);
        minPosition = (float) (max - (y - triangleHeight / 2.0) / (height - triangleHeight) * (max - min));
        // The mirror of the max clamp: the value cannot rise above maxPosition or fall below min,
        // so the two triangles can meet but never cross.
        if (minPosition > maxPosition) minPosition = maxPosition;
        else if (minPosition < min) minPosition = min;
    }

    //true 代表最小值
    private boolean isTouchingMinTarget(int index, MotionEvent event) {
        int yMin = positionToPointY(minPosition);
        // Accepts any touch below a point one triangle height above the lower triangle's center.
        return event.getY(index) > yMin - triangleHeight;
    }

    //true 代表最大值
    private boolean isTouchingMaxTarget(int index, MotionEvent event) {
        int yMax = positionToPointY(maxPosition);
        // Accepts any touch above a point one triangle height below the upper triangle's center.
        return event.getY(index) < yMax + triangleHeight;
    }

    private void callMinChangedCallbacks() {
        if (rangeWithNumberListener != null) {
            // The listener gets the value truncated toward zero, so 74.9 is reported as 74.
            rangeWithNumberListener.onMinChanged(this, (int) minPosition);
        }
    }

    private void callMaxChangedCallbacks() {
        if (rangeWithNumberListener != null) {
            rangeWithNumberListener.onMaxChanged(this, (int) maxPosition);
        }
    }

    /**
     * dp转px，使用系统的显示参数
     *
     * @param dp dp值
     * @return px值
     */
    private static float dp2Px(float dp) {
        // Uses system display metrics rather than the view's context, so it can run in field
        // initializers; at 480 dpi, dp2Px(15) is 15 * 3 = 45.
        return (dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));  // density = dpi / 160
    }

    /**
     * sp转px
     *
     * @param spValue sp值
     * @return int
     */
    public int sp2Px(int spValue) {
        // The result is truncated to an int, and it needs getContext(), so it is usable only after
        // the View constructor has run.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, getContext().getResources().getDisplayMetrics());
    }


    /**
     * Receives the truncated value each time a drag moves or grabs a triangle, including on the
     * initial touch.
     */
    public interface RangeWithNumberListener {
        void onMinChanged(View view, int newValue);

        void onMaxChanged(View view, int newValue);
    }

    public float getMinPosition() {
        return minPosition;
    }

    public float getMaxPosition() {
        return maxPosition;
    }
}

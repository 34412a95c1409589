/*
 * Draws a ring of 15 dots spread over a 270 degree arc and colors the dots the current progress
 * has reached. setMax and setProgress store the range and the clamped value, then call invalidate.
 * onDraw turns progress into an angle out of 270 and compares it with each dot's angle. The
 * geometry comes from the view size on the first draw that sees a nonzero width and height, and is
 * reused after that. setMax should be called before setProgress, because clamping uses the max
 * held at that moment.
 */
package com.zennobex.dk206m_zennobex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBarView extends View {
    private static final String TAG = "ProgressBarView";

    /**
     * Number of steps between dots: 14 steps over 270 degrees gives 15 dots (i from 0 to 14), each
     * about 19.29 degrees apart.
     */
    private static final int SCALE_MAX = 14;                  // 刻度
    private static final float ARC_FULL_DEGREE = 270f;              // 完整弧度

    private RectF circleRectF;  // 圆的外矩形
    private Paint progressPaint;
    private Paint thumbPaint;
    private Paint scalePaint;

    private float progress;                 // 当前进度
    private float max;                      // 最大进度
    private float degrees;          // 进度弧度
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    private int circleRadius;       // 圆的半径
    private int scaleRadius;        // 滑块半径
    private int TOUCH_WIDTH;        // 可触摸的宽度


    public ProgressBarView(Context context) {
        super(context);
        init();
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        scalePaint = new Paint();
        scalePaint.setAntiAlias(true);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fields start at 0, so this block runs on the first draw with a laid-out size; a
        // later size change does not recompute these values.
        if (width == 0 || height == 0) {     // 初始化各坐标参数
            width = this.getWidth();
            height = this.getHeight();

            centerX = width / 2;
            centerY = height / 2;

            // 计算圆弧半径
            int temp = Math.min(width, height);
            circleRadius = temp / 2;

            // For a 600x400 view the smaller side is 400, so the radius is 200 and scaleRadius is
            // 200/13 = 15 in integer math. The dots then sit on a circle of radius 185, and each
            // is drawn with radius 15/2 = 7.
            scaleRadius = circleRadius / 13;
            // Shrinking the radius by scaleRadius keeps the dots on the circle inside the view
            // edges.
            circleRadius = circleRadius - scaleRadius;

            circleRectF = new RectF();
            circleRectF.left = centerX - circleRadius;
            circleRectF.top = centerY - circleRadius;
            circleRectF.right = centerX + circleRadius;
            circleRectF.bottom = centerY + circleRadius;

            TOUCH_WIDTH = circleRadius / (SCALE_MAX - 1);
        }

        // Maps progress onto the 0..270 arc; progress 40 with max 100 gives 108 degrees.
        float pro = progress/max*ARC_FULL_DEGREE;                              //实际可显示进度

        float x;    //水平坐标
        float y;    //垂直坐标

        for(int i=0;i<15;i++){
            float scaleDegree = i * (ARC_FULL_DEGREE / SCALE_MAX);          // 第i个刻度的角度
            // Angles start 45 degrees from straight down. With x = cx - r·sin and y = cy + r·cos,
            // the first dot is lower left, 180 is the top and the last dot at 315 is lower right,
            // which leaves a 90 degree gap at the bottom.
            float radian = (float)((45 + scaleDegree) / 180 * Math.PI);
            x = Math.abs(centerX - circleRadius * (float)Math.sin(radian));
            y = Math.abs(centerY + circleRadius * (float)Math.cos(radian));
            // A dot is highlighted once progress reaches its angle. At 108 degrees, dots 0 to 5
            // (up to about 96.4) qualify, and dot 6 at about 115.7 does not.
            if(pro>=scaleDegree){
                // Only dot 0 has angle 0, so below 2 degrees of progress it keeps the first color,
                // and zero progress shows no highlighted dot.
                if(pro<2){
                    scalePaint.setColor(Color.parseColor("#ff505050"));
                    canvas.drawCircle(x, y, scaleRadius/2, scalePaint);
                }else {
                    scalePaint.setColor(Color.parseColor("#fffd1b41"));
                    canvas.drawCircle(x, y, scaleRadius / 2, scalePaint);
                }
            }else{
                scalePaint.setColor(Color.parseColor("#ff505050"));
                canvas.drawCircle(x, y, scaleRadius / 2, scalePaint);
            }
        }
    }

    /* 设置最大进度 */
    public void setMax(int max) {
        // Stored as a float so that progress/max in onDraw is a float division.
        this.max = max;
        invalidate();
    }

    /* 设置当前进度 */
    public void setProgress(float progress) {
        // Clamped to 0..max using the max set so far; while max is still 0 every value becomes 0.
        progress = checkProgress(progress);
        degrees = progress / max * ARC_FULL_DEGREE;
        this.progress = checkProgress(progress);

        invalidate();
    }

    /* 检查进度参数，避免越界 */
    private float checkProgress(float progress) {
        // Returns the bound itself: values below 0 become 0 and values above max become max.
        if(progress < 0){
            return 0;
        }else if(progress > max){
            return max;
        }else{
            return progress;
        }
    }
}

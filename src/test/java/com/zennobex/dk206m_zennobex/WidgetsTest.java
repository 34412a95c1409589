/*
 * Drives the app's spare custom widgets under Robolectric the way a layout would build them, from
 * attribute sets and a themed context, and checks what they report and draw. Each test builds a
 * widget and sizes it with layout. It then feeds the widget touches, setter calls or clicks.
 * Listener callbacks are collected into events, and draw calls are caught by a recording Canvas.
 * The last test starts testActivity and reads the one line it logs.
 */
package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennobex.dk206_view.View.RangeWithNumber;
import com.zennobex.dk206m_zennobex.Dialog.LoadingDialog;
import com.zennobex.dk206m_zennobex.View.CheckedViewLinerLayout;
import com.zennobex.dk206m_zennobex.View.CircleSeekBar;
import com.zennobex.dk206m_zennobex.View.EqScrollViewLinerLayout;
import com.zennobex.dk206m_zennobex.View.ModeSelectLinerLayout;
import com.zennobex.dk206m_zennobex.View.ProgressBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parts no screen shows: the spare widgets, built as a layout would build them, and testActivity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Themed with AppTheme, so widgets built here resolve theme attributes from it rather than
     * from the bare application. JUnit makes a new instance for each test, so events starts empty
     * in every one.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final List<String> events = new ArrayList<>();

    /**
     * EXACTLY specs force the measured size to width by height, whatever the view asks for. Layout
     * then places the view at the origin, so touch y values and drawn coordinates are in the
     * view's own frame.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Every touch lands at x 5, with down time equal to event time and no meta state; only the
     * action and y change between calls.
     */
    private static void touch(View view, int action, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 5, y, 0));
    }

    @Test
    public void rangeWithNumberDragsEitherTriangleAndClampsAgainstTheOther() {
        // Range 0 to 100 with the thumbs at 20 and 80, all given as strings, as layout XML would
        // give them.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rn_min, "0").addAttribute(R.attr.rn_max, "100")
                .addAttribute(R.attr.rn_minPosition, "20").addAttribute(R.attr.rn_maxPosition, "80")
                .addAttribute(R.attr.rn_triangleHeight, "20px").build();
        RangeWithNumber range = new RangeWithNumber(context, attrs);
        range.setRangeWithNumberListener(new RangeWithNumber.RangeWithNumberListener() {
            public void onMinChanged(View view, int value) { events.add("min " + value); }
            public void onMaxChanged(View view, int value) { events.add("max " + value); }
        });
        // a 400 px track between y 10 and 410: value v sits at y = 10 + (100 - v) * 4
        layout(range, 100, 420);
        // y 90 = 10 + 20 * 4 is where 80 sits, so this down grabs the max triangle and reports its
        // current value, max 80.
        touch(range, MotionEvent.ACTION_DOWN, 90);
        // y 50 maps to 100 - 40 / 4 = 90.
        touch(range, MotionEvent.ACTION_MOVE, 50);
        // y 400 would be 2.5, below the min thumb at 20, so max stops at 20.
        touch(range, MotionEvent.ACTION_MOVE, 400);
        // y -10 would be 105, above the range, so max stops at 100.
        touch(range, MotionEvent.ACTION_MOVE, -10);
        touch(range, MotionEvent.ACTION_UP, -10);
        // y 330 = 10 + 80 * 4 is where min 20 sits, so this drag moves the min triangle instead.
        touch(range, MotionEvent.ACTION_DOWN, 330);
        // y 0 would be 102.5; min is held at the max thumb, which is now at 100.
        touch(range, MotionEvent.ACTION_MOVE, 0);
        // y 420 would be -2.5, so min is clamped to the range floor, 0.
        touch(range, MotionEvent.ACTION_MOVE, 420);
        touch(range, MotionEvent.ACTION_UP, 420);
        assertEquals(Arrays.asList("max 80", "max 90", "max 20", "max 100", "min 20", "min 100", "min 0"), events);
    }

    @Test
    public void rangeWithNumberDrawsANonZeroMinimumOnItsTrack() {
        // No positions are given, so the thumbs are expected at the range ends, 10 and 110, and
        // the labels must count down from 110 rather than from 100.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rn_min, "10").addAttribute(R.attr.rn_max, "110")
                .addAttribute(R.attr.rn_triangleHeight, "20px").build();
        RangeWithNumber range = new RangeWithNumber(context, attrs);
        layout(range, 100, 420);
        assertEquals(10, range.getMinPosition(), 0);
        assertEquals(110, range.getMaxPosition(), 0);
        List<Float> triangleTops = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // A Canvas with no bitmap that records the bounds of each path and the text of each label
        // instead of drawing them.
        range.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                triangleTops.add(bounds.top);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        // the upper triangle at the top of the 400 px track, the lower one at its bottom
        assertEquals(Arrays.asList(0f, 400f), triangleTops);
        // Eleven labels, one per tenth of the range, from the top of the track to its bottom.
        assertEquals(Arrays.asList("110", "100", "90", "80", "70", "60", "50", "40", "30", "20", "10"), labels);
    }

    @Test
    public void modeSelectReportsPickCallAndSave() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ms_entries, "@array/ModeNameArray").addAttribute(R.attr.ms_title, "Modes").build();
        ModeSelectLinerLayout modes = new ModeSelectLinerLayout(context, attrs);
        modes.setOnModeListener(new ModeSelectLinerLayout.OnModeListener() {
            public void onModeSelect(View view, int position) { events.add("select " + position); }
            public void callMode(View view, int position) { events.add("call " + position); }
            public void saveMode(View view, int position, String name) { events.add("save " + position + " " + name); }
        });
        layout(modes, 300, 300);
        assertEquals("Modes", ((TextView) modes.findViewById(R.id.tv_title)).getText().toString());
        Spinner spinner = modes.findViewById(R.id.sp_select_mode);
        assertEquals(9, spinner.getCount());
        spinner.setSelection(3);
        // The spinner reports a new selection only after a layout pass and through a posted
        // callback. The test therefore lays out again and runs the main looper before expecting
        // select 3.
        layout(modes, 300, 300);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) modes.findViewById(R.id.edt_mode_name)).setText("Club");
        modes.findViewById(R.id.btn_call_mode).performClick();
        modes.findViewById(R.id.btn_save_mode).performClick();
        // Only the last three events are checked, because the spinner's first layout may already
        // have reported its initial selection.
        assertEquals(Arrays.asList("select 3", "call 3", "save 3 Club"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void progressBarHighlightsTheDotsTheProgressReached() {
        ProgressBarView bar = new ProgressBarView(context);
        layout(bar, 140, 140);
        // Max 14 gives the expected 15 dots, one for each step from 0 to 14.
        bar.setMax(14);
        List<Integer> colors = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        };
        bar.setProgress(7);
        bar.draw(canvas);
        assertEquals(15, colors.size());
        // At progress 7, dots 0 to 7 are expected in the highlight color and the other 7 in the
        // grey.
        assertEquals(8, colors.stream().filter(c -> c == 0xfffd1b41).count());
        assertEquals(7, colors.stream().filter(c -> c == 0xff505050).count());

        colors.clear();
        bar.setProgress(0);
        bar.draw(canvas);
        // At progress 0, every dot, the first one included, is expected to be grey.
        assertEquals(15, colors.stream().filter(c -> c == 0xff505050).count());
    }

    @Test
    public void eqScrollViewMapsDragsToGainAndReportsButtons() {
        // esv_num 4 is expected to give four strips, which are the layout's four children.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.esv_num, "4").build();
        EqScrollViewLinerLayout eq = new EqScrollViewLinerLayout(context, attrs);
        eq.setEqValueChangeListener(new EqScrollViewLinerLayout.EqValueChangeListener() {
            public void gainChange(float gain, int pos) { events.add("gain " + gain + " " + pos); }
            public void freqOnClick(float freq, int pos) { events.add("freq " + freq + " " + pos); }
            public void qOnClick(float q, int pos) { events.add("q " + q + " " + pos); }
            public void gainOnClick(float gain, int pos) { events.add("gainClick " + gain + " " + pos); }
        });
        layout(eq, 400, 400);
        assertEquals(4, eq.getChildCount());
        View strip = eq.getChildAt(2);
        View bar = strip.findViewById(R.id.vsb_gain);
        // A press at the top of strip 2's bar is expected to report +12 dB, and a release at its
        // bottom -24 dB. The bar therefore spans 36 dB, and each report carries the strip index 2.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_UP, bar.getHeight());
        assertEquals(Arrays.asList("gain 12.0 2", "gain -24.0 2"), events);

        // 20 lies above the bar's +12 top, and the gain button is expected to show it clamped to
        // 12.0.
        eq.setGainValue(20, 2);
        eq.setFreqValue(1000, 2);
        eq.setQValue(1.41f, 2);
        assertEquals("12.0db", ((Button) strip.findViewById(R.id.btn_ch_gain)).getText().toString());
        assertEquals("1000Hz", ((Button) strip.findViewById(R.id.btn_ch_freq)).getText().toString());
        assertEquals("1.41", ((Button) strip.findViewById(R.id.btn_ch_q)).getText().toString());
        events.clear();
        // Each button click reports the value last set on its strip, with the gain already
        // clamped.
        strip.findViewById(R.id.btn_ch_gain).performClick();
        strip.findViewById(R.id.btn_ch_freq).performClick();
        strip.findViewById(R.id.btn_ch_q).performClick();
        assertEquals(Arrays.asList("gainClick 12.0 2", "freq 1000.0 2", "q 1.41 2"), events);
    }

    @Test
    public void partsMadeInCodeOrNeverShownTakeTheirCalls() {
        // Built from code with no attribute set; the setters must still reach the inflated title
        // and checkbox.
        CheckedViewLinerLayout checked = new CheckedViewLinerLayout(context);
        checked.setChecked(true);
        checked.setTitle("Echo mode");
        assertEquals("Echo mode", ((TextView) checked.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((CheckBox) checked.findViewById(R.id.cb_mute)).isChecked());

        // a knob with no image, and a knob too small to fit its image inside the track
        CircleSeekBar bare = new CircleSeekBar(context);
        layout(bare, 300, 300);
        // Drawn into a real bitmap; the knobs pass as long as layout and draw finish without
        // throwing.
        bare.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        CircleSeekBar small = new CircleSeekBar(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.csb_src, "@drawable/knob").build());
        layout(small, 150, 150);
        small.draw(new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));

        // The dialog is created and dismissed without ever being shown.
        new LoadingDialog(context).dismiss();
    }

    @Test
    public void testActivityLogsTheSampleAsOnePacket() {
        // Cleared so that only this activity's start is counted.
        ShadowLog.clear();
        // setup takes the activity through create, start and resume.
        Robolectric.buildActivity(testActivity.class).setup();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BT");
        assertEquals(1, logs.size());
        // Each byte is written as two hex digits and a space, the last byte included.
        assertEquals("sendData: 01 02 03 04 05 06 07 08 ", logs.get(0).msg);
    }
}

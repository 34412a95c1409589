/*
 * Dialog for editing one EQ parameter, chosen by type: gain, frequency or Q. Each value maps to a
 * SeekBar index. Gain is linear in 0.1 dB steps from an offset of -24, while frequency and Q are
 * positions in the TabMainUtil tables. Slider drags and the +/- buttons, including press-and-hold
 * repeat, all go through setIndex, which recomputes the value, updates the label and notifies
 * OnEqChangeListener. setTitleText and setValue may be called before the dialog is shown; their
 * values are stored and applied in init.
 */
package com.zennobex.dk206m_zennobex.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;

public class EqSettingDialog extends Dialog {
    public static final int TYPE_EQ_GAIN = 1;
    public static final int TYPE_EQ_FRQ = 2;
    public static final int TYPE_EQ_Q = 3;
    /**
     * 360 steps of 0.1 give a 36 dB range on the slider.
     */
    private static final int GAIN_SLIDER_MAX = 360;
    /**
     * With this offset, index 0 is -24.0 and index 360 is +12.0.
     */
    private static final int GAIN_OFFSET = 24;
    /**
     * Static, so it is shared by every instance; dismiss, ACTION_UP and ACTION_CANCEL clear it to
     * stop the repeat runnables.
     */
    private static boolean pressFlag = false;

    private TextView titleText, valueText;
    private SeekBar seekBar;
    private Button addBtn, subBtn;
    private Context context;
    private int type = TYPE_EQ_FRQ;
    /**
     * index is the slider position; value is the corresponding physical quantity shown in
     * valueText.
     */
    private int index = 0;
    private double value = 0.;
    private String text = "";
    private Handler handler = new Handler();

    private OnEqChangeListener onEqChangeListener = null;

    public void setOnEqChangeListener(OnEqChangeListener onEqChangeListener) {
        this.onEqChangeListener = onEqChangeListener;
    }

    public EqSettingDialog(Context context, int type) {
        super(context, R.style.dialog);
        this.context = context;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_eq_setting);

        init();
    }


    /**
     * The change listener is attached only after the initial setProgress, so building the dialog
     * does not report a change. An unknown type leaves the SeekBar at its default range.
     */
    private void init() {
        addBtn = findViewById(R.id.btn_add);
        addBtn.setOnTouchListener(onTouchListener);
        subBtn = findViewById(R.id.btn_sub);
        subBtn.setOnTouchListener(onTouchListener);
        titleText = findViewById(R.id.tv_title);
        titleText.setText(text);
        valueText = findViewById(R.id.tv_value);
        seekBar = findViewById(R.id.sb_seekBar);
        switch (type) {
            case TYPE_EQ_GAIN:
                seekBar.setMax(GAIN_SLIDER_MAX);
                valueText.setText(TextFormatUtil.gainFormat(value));
                seekBar.setProgress(index);
                break;
            case TYPE_EQ_FRQ:
                seekBar.setMax(TabMainUtil.TAB_FREQ.length - 1);
                valueText.setText(TextFormatUtil.freqFormat(value));
                seekBar.setProgress(index);
                break;
            case TYPE_EQ_Q:
                seekBar.setMax(TabMainUtil.TAB_Q.length - 1);
                valueText.setText(TextFormatUtil.qFormat(value));
                seekBar.setProgress(index);
                break;
            default:
                break;
        }

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    @Override
    public void dismiss() {
        pressFlag = false;
        handler.removeCallbacks(addRunnable);
        handler.removeCallbacks(subRunnable);
        super.dismiss();
    }

    public void setTitleText(String text) {
        this.text = text;
    }

    /**
     * Before onCreate the views are null, so only index and value are stored for init to apply.
     * After onCreate, setProgress with a different position triggers onProgressChanged, so the
     * listener is notified with the value recomputed from the index.
     */
    public void setValue(double value) {
        this.value = value;
        switch (type) {
            case TYPE_EQ_GAIN:
                // Example: -3.5 dB gives (20.5)*10 = 205. It is rounded to the nearest 0.1 dB step,
                // since -23.3 dB gives 6.99999... in binary, which a cut would make step 6.
                index = (int) Math.round((value + GAIN_OFFSET) * 10);
                if (valueText != null) {
                    valueText.setText(TextFormatUtil.gainFormat(value));
                }
                if (seekBar != null) {
                    seekBar.setProgress(index);
                }
                break;
            case TYPE_EQ_FRQ:
                index = DataTransformUtil.getFreqTabIndex(value);
                if (valueText != null) {
                    valueText.setText(TextFormatUtil.freqFormat(value));
                }
                if (seekBar != null) {
                    seekBar.setProgress(index);
                }
                break;
            case TYPE_EQ_Q:
                index = DataTransformUtil.getQTabIndex(value);
                if (valueText != null) {
                    valueText.setText(TextFormatUtil.qFormat(value));
                }
                if (seekBar != null) {
                    seekBar.setProgress(index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * index must lie within 0..seekBar max: 0..360 for gain, or a valid table position for
     * frequency and Q. add, sub and the slider's max keep it there.
     */
    private void setIndex(int index) {
        this.index = index;
        if (seekBar.getProgress() != index) {
            // The slider's listener comes back here with this index, and that call notifies.
            seekBar.setProgress(index);
            return;
        }
        switch (type) {
            case TYPE_EQ_GAIN:
                // Example: index 205 gives 20.5 - 24 = -3.5 dB.
                value = index / 10. - GAIN_OFFSET;
                valueText.setText(TextFormatUtil.gainFormat(value));
                break;
            case TYPE_EQ_FRQ:
                value = TabMainUtil.TAB_FREQ[index];
                valueText.setText(TextFormatUtil.freqFormat(value));
                break;
            case TYPE_EQ_Q:
                value = TabMainUtil.TAB_Q[index];
                valueText.setText(TextFormatUtil.qFormat(value));
                break;
            default:
                break;
        }

        if (onEqChangeListener != null) {
            onEqChangeListener.valueChange(value, type);
        }
    }

    /**
     * ++index updates the field before setIndex stores the same number. At the top bound it
     * returns without notifying.
     */
    private void add() {
        switch (type) {
            case TYPE_EQ_GAIN:
                if (index >= GAIN_SLIDER_MAX) {
                    return;
                }
                setIndex(++index);
                break;
            case TYPE_EQ_FRQ:
                if (index >= TabMainUtil.TAB_FREQ.length - 1) {
                    return;
                }
                setIndex(++index);
                break;
            case TYPE_EQ_Q:
                if (index >= TabMainUtil.TAB_Q.length - 1) {
                    return;
                }
                setIndex(++index);
                break;
            default:
                break;
        }
    }

    /**
     * Stops at index 0 for every type, without notifying the listener.
     */
    private void sub() {
        switch (type) {
            case TYPE_EQ_GAIN:
                if (index <= 0) {
                    return;
                }
                setIndex(--index);
                break;
            case TYPE_EQ_FRQ:
                if (index <= 0) {
                    return;
                }
                setIndex(--index);
                break;
            case TYPE_EQ_Q:
                if (index <= 0) {
                    return;
                }
                setIndex(--index);
                break;
            default:
                break;
        }
    }

    /**
     * fromUser is ignored, so programmatic setProgress changes notify the listener just like drags
     * do.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setIndex(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Press steps once immediately and starts auto-repeat after 200 ms; release stops it.
     * Returning false lets the button keep its normal pressed-state handling.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.btn_add:
                            add();
                            pressFlag = true;
                            handler.postDelayed(addRunnable, 200);
                            break;
                        case R.id.btn_sub:
                            sub();
                            pressFlag = true;
                            handler.postDelayed(subRunnable, 200);
                            break;
                        default:
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cleared so a runnable already running does not post itself again.
                    pressFlag = false;
                    switch (v.getId()) {
                        case R.id.btn_add:
                            handler.removeCallbacks(addRunnable);
                            break;
                        case R.id.btn_sub:
                            handler.removeCallbacks(subRunnable);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Steps every 50 ms while held. At a bound add returns early, but the runnable keeps reposting
     * until release or dismiss.
     */
    private Runnable addRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressFlag) {
                add();
                handler.postDelayed(this, 50);
            }
        }
    };

    private Runnable subRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressFlag) {
                sub();
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * value is in physical units (dB, frequency or Q), and type is one of the TYPE_EQ_ constants.
     */
    public interface OnEqChangeListener {
        void valueChange(double value, int type);
    }
}

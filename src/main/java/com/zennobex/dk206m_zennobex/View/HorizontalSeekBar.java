/*
 * Wraps a horizontal SeekBar together with a title, a value text and an optional phase toggle, all
 * inflated from one layout and configured from six styleable attributes. Both user drags and
 * toggle flips are reported through OnDataChangeListener.onProgressChanged with the current
 * progress and phase. The programmatic setters detach the relevant listener while they change the
 * bar or toggle, so they never trigger callbacks. The value text normally follows the progress
 * plus unit, unless auto display is turned off and the caller sets the text itself.
 */
package com.zennobex.dk206m_zennobex.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennobex.dk206m_zennobex.R;

/**
 * 带标题、数值和相位开关的水平seekBar
 */
public class HorizontalSeekBar extends LinearLayout {

    private SeekBar seekBar;
    private TextView titleTextView;
    private TextView valueTextView;
    private ToggleButton phaseToggleButton;

    /**
     * -1 marks "not given"; with attributes present it is read with default 0, so only
     * attribute-less construction leaves it at -1.
     */
    private int progress = -1;
    /**
     * Applied to the bar only when positive; otherwise the SeekBar keeps its own default max.
     */
    int max = -1;

    private boolean isShowPhase = false;
    private boolean isAutoShowValue=true;

    /**
     * True means inverted, which the toggle shows as unchecked.
     */
    private boolean isPhase = false;

    private String unit;
    private String title;
    private String value;
    /**
     * Points at this view so the anonymous listeners can pass the outer view to callbacks.
     */
    private HorizontalSeekBar horizontalSeekBar;
    private OnDataChangeListener onDataChangeListener;


    /**
     * Does not call init, so no child views are inflated and the inner fields stay null.
     */
    public HorizontalSeekBar(Context context) {
        super(context);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
        this.onDataChangeListener = onDataChangeListener;
    }


    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        horizontalSeekBar=this;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HorizontalSeekBar, defStyleAttr, 0);
            // Attribute indices: 0 max, 1 show phase, 2 progress, 3 title, 4 unit, 5 value text.
            max = typedArray.getInteger(R.styleable.HorizontalSeekBar_hsb_max, 0);
            progress = typedArray.getInteger(R.styleable.HorizontalSeekBar_hsb_progress, 0);
            unit = typedArray.getString(R.styleable.HorizontalSeekBar_hsb_unit);
            title = typedArray.getString(R.styleable.HorizontalSeekBar_hsb_title);
            isShowPhase = typedArray.getBoolean(R.styleable.HorizontalSeekBar_hsb_showPhase, false);
            value= typedArray.getString(R.styleable.HorizontalSeekBar_hsb_value);
            typedArray.recycle();
        }

        View linearLayout = LayoutInflater.from(context).inflate(R.layout.view_horizontal_seek_bar_3, this, false);
        seekBar = linearLayout.findViewById(R.id.sb_seekBar);
        titleTextView = linearLayout.findViewById(R.id.tv_title);
        valueTextView = linearLayout.findViewById(R.id.tv_value);
        phaseToggleButton = linearLayout.findViewById(R.id.tb_phase);
        phaseToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);

        titleTextView.setText(title);
        // Shows the raw progress first; later steps may replace it with the clamped progress or an
        // explicit value text.
        setTextWithUnit("" + progress);
        if (isShowPhase) {
            phaseToggleButton.setVisibility(VISIBLE);
        }else {
            phaseToggleButton.setVisibility(GONE);
        }
        if(max>0)seekBar.setMax(max);
        if (progress >= 0) {
            // Set before the change listener is attached at the next steps, so initialisation
            // fires no callback.
            seekBar.setProgress(progress);
            setTextWithUnit("" + progress);
        }
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // An explicit value attribute overrides the progress-based text and is shown without the
        // unit.
        if(value!=null)setText(value);
        // Synchronises the toggle with the default non-inverted phase, leaving it checked.
        setPhase(isPhase);

        addView(linearLayout);

    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // Copies the tag onto the inner SeekBar so code handed that bar through getSeekBar or a
        // raw callback can tell instances apart.
        seekBar.setTag(tag);
    }

    /**
     * 监听phasetogglebutton
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //togglebutton未选中时表示反相
            isPhase = !isChecked;
            if (onDataChangeListener != null) {
                onDataChangeListener.onProgressChanged(horizontalSeekBar,seekBar.getProgress(),isPhase);
            }
        }
    };


    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setText(String value) {
        valueTextView.setText(value);
    }

    public void setTextWithUnit(String value){
        // A null unit shows the value alone, with no suffix.
        if(unit!=null)valueTextView.setText(value + unit);
        else valueTextView.setText(value);
    }

    public void setPhase(boolean isPhase) {
        this.isPhase = isPhase;
        // Detached so the setChecked calls below do not flip isPhase back or notify the listener.
        phaseToggleButton.setOnCheckedChangeListener(null);
        if (isPhase) {
            phaseToggleButton.setChecked(false);
        } else {
            phaseToggleButton.setChecked(true);
        }
        phaseToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setMax(int max) {
        this.max = max;
        // SeekBar.setMax can adjust the progress; detaching the listener keeps that adjustment
        // from reaching onDataChangeListener or changing the value text.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public int getMax(){
        return seekBar.getMax();
    }

    public SeekBar getSeekBar(){
        return seekBar;
    }

    /**
     * Silent update: the bar moves and the text refreshes, but no callback is fired.
     */
    public void setProgressRefresh(int progress){
        this.progress = progress;
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(progress);
        if(isAutoShowValue)setTextWithUnit("" + progress);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    public void setAutoShowValue(boolean autoShowValue) {
        isAutoShowValue = autoShowValue;
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for drags and for any programmatic change made while the listener is attached,
            // reporting the current phase.
            if(isAutoShowValue)setTextWithUnit("" + progress);
            if (onDataChangeListener != null) {
                onDataChangeListener.onProgressChanged(horizontalSeekBar,progress,isPhase);
            }
        }
    };

    public interface OnDataChangeListener {
        void onProgressChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean isPhase);

        /**
         * Not invoked anywhere in this class; phase flips are reported through onProgressChanged
         * instead.
         */
        void onPhaseChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean isPhase);
    }

}

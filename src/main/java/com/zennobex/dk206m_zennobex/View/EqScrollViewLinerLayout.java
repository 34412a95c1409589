/*
 * Builds a row of per-channel EQ strips, one inflated strip per channel, with the channel count
 * read once from an XML attribute. All of a strip's views carry the channel index as their tag, so
 * the shared click and seek listeners use that index to reach the matching slot in the parallel
 * value arrays and view lists. A user drag on a gain bar maps progress linearly into
 * [minGainValue, maxGainValue], stores it, shows it through TextFormatUtil and notifies the
 * listener. Button clicks only highlight the channel and pass the stored value to the listener,
 * which is expected to edit it and return it through the setters. The setters keep the stored
 * values, button text and bar position in step.
 */
package com.zennobex.dk206m_zennobex.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennobex.dk206_view.View.VerticalSeekBar;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 多通道EQ的LinearLayout，每个通道包含增益seekBar以及增益、频率点、Q值按钮
 */
public class EqScrollViewLinerLayout extends LinearLayout {
    /**
     * Number of channels, read from the styleable at index 0; it sizes every array, list and
     * inflated strip. It is 0 when no attributes are given.
     */
    private int num = 0;
    private Context context;
    /**
     * Currently highlighted channel label; null until a channel is first touched or clicked.
     */
    private TextView currTagTextView = null;
    private EqValueChangeListener eqValueChangeListener;

    /**
     * Parallel per-channel values indexed by channel number; they hold 0f until written by a
     * setter or, for gain, by a drag.
     */
    private float[] gainValues;
    private float[] freqValues;
    private float[] qValues;
    /**
     * Default gain range is -24 to 12, a span of 36. The setters for the bounds do not move seek
     * bars already positioned.
     */
    private float maxGainValue = 12;
    private float minGainValue = -24;

    /**
     * 控件列表
     **/
    private List<TextView> tagTextViewLists;
    /**
     * Filled together in init, so position i in each list is channel i.
     */
    private List<VerticalSeekBar> gainSeekBarLists;
    private List<Button> gainBtnLists;
    private List<Button> freqBtnLists;
    private List<Button> qBtnLists;

    /**
     * Does not call init: num stays 0, the arrays and lists stay null, and no channel strip is
     * created.
     */
    public EqScrollViewLinerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public EqScrollViewLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs, 0);
    }

    public EqScrollViewLinerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs, defStyleAttr);
    }

    /**
     * 设置增益最大值
     * @param maxGainValue
     */
    public void setMaxGainValue(float maxGainValue) {
        this.maxGainValue = maxGainValue;
    }

    /**
     * 设置增益最小值
     * @param minGainValue
     */
    public void setMinGainValue(float minGainValue) {
        this.minGainValue = minGainValue;
    }

    public void setEqValueChangeListener(EqValueChangeListener eqValueChangeListener){
        this.eqValueChangeListener = eqValueChangeListener;
    }

    /**
     * 当前控件的初始化
     * @param context
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            // Channel count defaults to 0 when the attribute is absent; the TypedArray is recycled
            // right after use.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EqScrollViewLinerLayout, defStyleAttr, 0);
            num = typedArray.getInteger(R.styleable.EqScrollViewLinerLayout_esv_num, 0);
            typedArray.recycle();
        }
        // Allocated even for zero channels, so a zero-channel view still holds empty, non-null
        // arrays.
        gainValues = new float[num];
        freqValues = new float[num];
        qValues = new float[num];

        tagTextViewLists = new ArrayList<TextView>(num);
        gainSeekBarLists = new ArrayList<VerticalSeekBar>(num);
        gainBtnLists = new ArrayList<Button>(num);
        freqBtnLists = new ArrayList<Button>(num);
        qBtnLists = new ArrayList<Button>(num);

        for (int i = 0; i < num; i++) {
            //加载布局
            View linearLayout = LayoutInflater.from(context).inflate(R.layout.view_track_seek_bar, this, false);
            TextView tagTextView= linearLayout.findViewById(R.id.tv_ch_num);
            tagTextView.setText(String.format("%d",i+1));
            // Channel index stored as a boxed Integer and unboxed with (int) by the listeners.
            tagTextView.setTag(i);
            tagTextView.setOnClickListener(onClickListener);

            //增益seekBar
            VerticalSeekBar gainSeekBar= linearLayout.findViewById(R.id.vsb_gain);
            gainSeekBar.setTag(i);
            gainSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

            //btn
            //增益
            Button gainButton= linearLayout.findViewById(R.id.btn_ch_gain);
            // Initial texts come from the same TextFormatUtil formatters the setters use, so the
            // first display matches later updates.
            gainButton.setText(TextFormatUtil.gainFormat(0));
            gainButton.setTag(i);
            gainButton.setOnClickListener(onClickListener);

            //频率点
            Button freqButton= linearLayout.findViewById(R.id.btn_ch_freq);
            freqButton.setText(TextFormatUtil.freqFormat(0));
            freqButton.setTag(i);
            freqButton.setOnClickListener(onClickListener);

            //Q值
            Button qButton= linearLayout.findViewById(R.id.btn_ch_q);
            qButton.setText(TextFormatUtil.qFormat(0));
            qButton.setTag(i);
            qButton.setOnClickListener(onClickListener);

            tagTextViewLists.add(tagTextView);
            gainSeekBarLists.add(gainSeekBar);
            gainBtnLists.add(gainButton);
            freqBtnLists.add(freqButton);
            qBtnLists.add(qButton);

            // Strips are added in channel order, leftmost or topmost first depending on the
            // layout's orientation.
            addView(linearLayout);
        }

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Highlighting happens for every click, including the channel label, whose id falls
            // through the switch without a callback.
            selectedTag(view);
            int pos=(int)view.getTag();
            switch (view.getId()){
                case R.id.btn_ch_gain:
                    if(eqValueChangeListener!=null){
                        eqValueChangeListener.gainOnClick(gainValues[pos],pos);
                    }
                    break;
                case R.id.btn_ch_freq:
                    if(eqValueChangeListener!=null){
                        eqValueChangeListener.freqOnClick(freqValues[pos],pos);
                    }
                    break;
                case R.id.btn_ch_q:
                    if(eqValueChangeListener!=null){
                        eqValueChangeListener.qOnClick(qValues[pos],pos);
                    }
                    break;
            }
        }
    };

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Returns early for programmatic changes, so setGainValue's setProgress does not
            // report a gain change.
            if(!b){
                return;
            }
            //将进度换算为增益值
            float progress=i;
            int seekBarMax=seekBar.getMax();
            // Example: with bar max 100 and range -24..12, progress 25 gives 25*36/100 - 24 =
            // -15.0; the ends 0 and 100 map to -24 and 12.
            float gainValue=(progress*(maxGainValue-minGainValue))/seekBarMax+minGainValue;

            int index=(int)seekBar.getTag();
            //保存txt对应的值
            gainValues[index]=gainValue;
            gainBtnLists.get(index).setText(TextFormatUtil.gainFormat(gainValue));

            if(eqValueChangeListener!=null&&b){
                eqValueChangeListener.gainChange(gainValues[index],index);
            }

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touching a bar selects its channel, as clicking its buttons does.
            selectedTag(seekBar);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    //高亮当前通道标签，恢复上一个标签的背景
    private void selectedTag(View view){
        // Returns the previous label to its selector background before the new one is highlighted.
        if(currTagTextView!=null){
            currTagTextView.setBackgroundResource(R.drawable.selector_eq_title);
        }
        int pos=(int)view.getTag();
        currTagTextView=tagTextViewLists.get(pos);
        currTagTextView.setBackgroundResource(R.color.color_title_background);
    }

    public float getqValue(int pos){
        return qValues[pos];
    }

    public float getGainValue(int pos){
        return gainValues[pos];
    }

    public float getFreqValue(int pos){
        return freqValues[pos];
    }

    /**
     * Updates storage and text only; the listener is not notified.
     */
    public void setQValue(float qValue,int pos){
        qValues[pos] = qValue;
        qBtnLists.get(pos).setText(TextFormatUtil.qFormat(qValue));
    }

    public void setGainValue(float gainValue,int pos){
        // Clamp keeps stored gain inside the range, so the progress computed below falls within
        // 0..max.
        if(gainValue>maxGainValue){
            gainValue = maxGainValue;
        }
        if(gainValue<minGainValue){
            gainValue = minGainValue;
        }
        gainValues[pos] = gainValue;
        gainBtnLists.get(pos).setText(TextFormatUtil.gainFormat(gainValue));
        int seekBarMax=gainSeekBarLists.get(pos).getMax();
        // Inverse of the drag formula, truncated by the int cast. With max 100, gain 3 gives
        // 27/36*100 = 75, while 3.1 gives 75.28 and still lands on 75.
        int progress=(int)((gainValue-minGainValue)/(maxGainValue-minGainValue)*seekBarMax);
        // The resulting progress callback arrives with fromUser false and is ignored by the seek
        // listener.
        gainSeekBarLists.get(pos).setProgress(progress);
    }

    public void setFreqValue(float freqValue,int pos){
        freqValues[pos] = freqValue;
        freqBtnLists.get(pos).setText(TextFormatUtil.freqFormat(freqValue));
    }

    /**
     * 增益改变回调
     */
    public interface EqValueChangeListener{

        /**
         * Called only for user drags, after the value has been stored and displayed.
         */
        void gainChange(float gainValue, int pos);

        /**
         * Reports a frequency button click with the stored value; updates come back through
         * setFreqValue.
         */
        void freqOnClick(float freqValue, int pos);

        /**
         * Reports a Q button click with the stored value; updates come back through setQValue.
         */
        void qOnClick(float qValue, int pos);

        /**
         * Reports a gain button click with the stored gain; updates come back through
         * setGainValue, which clamps.
         */
        void gainOnClick(float gainValue, int pos);
    }



}

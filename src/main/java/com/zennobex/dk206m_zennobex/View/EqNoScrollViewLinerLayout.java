/*
 * Builds a fixed set of EQ channel strips in a row, one inflated strip per channel, with the
 * channel count read once from an XML attribute. Each strip's label, vertical gain bar and gain,
 * frequency and Q buttons carry the channel index as their view tag, so the shared listeners use
 * that index to reach the matching slot in the parallel value arrays and view lists. Dragging a
 * gain bar maps its progress linearly onto [minGainValue, maxGainValue], stores the result,
 * updates the gain button and notifies the listener. Button clicks only highlight the channel and
 * hand the stored value to the listener, which is expected to edit it and write it back through
 * the setters. The setters update both the stored value and the button text.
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
public class EqNoScrollViewLinerLayout extends LinearLayout {
    /**
     * Channel count, taken from the first styleable attribute; it sizes every array and list and
     * the number of strips added. It stays 0 when there are no attributes.
     */
    private int num = 0;
    private Context context;
    /**
     * Label of the channel last touched or clicked; null until the first selection, so there is
     * nothing to restore the first time.
     */
    private TextView currTagTextView = null;
    private EqValueChangeListener eqValueChangeListener;

    /**
     * Per-channel values indexed by channel number. Entries start at 0f until the matching setter
     * or a gain drag writes them.
     */
    private float[] gainValues;
    private float[] freqValues;
    private float[] qValues;
    /**
     * Default gain range spans 36 (from -24 to 12). Changing it later affects only later
     * conversions; seek bars already positioned are not re-mapped.
     */
    private float maxGainValue = 12;
    private float minGainValue = -24;

    /**
     * 控件列表
     **/
    private List<TextView> tagTextViewLists;
    /**
     * These lists are filled in step in init, so index i in every list belongs to channel i.
     */
    private List<VerticalSeekBar> gainSeekBarLists;
    private List<Button> gainBtnLists;
    private List<Button> freqBtnLists;
    private List<Button> qBtnLists;

    /**
     * This constructor skips init, so num stays 0 and the arrays and lists remain null; no channel
     * strips are built.
     */
    public EqNoScrollViewLinerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public EqNoScrollViewLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context,attrs,0);
    }

    public EqNoScrollViewLinerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context,attrs,defStyleAttr);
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
            // Reads the channel count through the EqScrollViewLinerLayout styleable at index 0,
            // defaulting to 0. The TypedArray is recycled right after the read.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EqScrollViewLinerLayout, defStyleAttr, 0);
            num = typedArray.getInteger(R.styleable.EqScrollViewLinerLayout_esv_num, 0);
            typedArray.recycle();
        }
        // Arrays are allocated even when num is 0, so a view with zero channels still has
        // non-null, empty storage.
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
            View linearLayout = LayoutInflater.from(context).inflate(R.layout.view_track_seek_bar_2, this, false);
            TextView tagTextView= linearLayout.findViewById(R.id.tv_ch_num);
            tagTextView.setText(String.format("%d",i+1));
            // The tag is a boxed Integer; every listener unboxes it with (int) to recover the
            // channel index.
            tagTextView.setTag(i);
            tagTextView.setOnClickListener(onClickListener);

            //增益seekBar
            VerticalSeekBar gainSeekBar= linearLayout.findViewById(R.id.vsb_gain);
            gainSeekBar.setTag(i);
            gainSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

            //btn
            //增益
            Button gainButton= linearLayout.findViewById(R.id.btn_ch_gain);
            gainButton.setText(String.format("0.0db"));
            gainButton.setTag(i);
            gainButton.setOnClickListener(onClickListener);

            //频率点
            Button freqButton= linearLayout.findViewById(R.id.btn_ch_freq);
            freqButton.setText("0.0Hz");
            freqButton.setTag(i);
            freqButton.setOnClickListener(onClickListener);

            //Q值
            Button qButton= linearLayout.findViewById(R.id.btn_ch_q);
            qButton.setText("1.0");
            qButton.setTag(i);
            qButton.setOnClickListener(onClickListener);

            tagTextViewLists.add(tagTextView);
            gainSeekBarLists.add(gainSeekBar);
            gainBtnLists.add(gainButton);
            freqBtnLists.add(freqButton);
            qBtnLists.add(qButton);

            // Strips are appended in loop order, so the label showing "1" is the first child.
            addView(linearLayout);
        }

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Highlighting runs before the switch, so a click on the channel label only changes
            // the highlight; the label's id matches no case and sends no callback.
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
            // Skips programmatic changes, so setProgress from setGainValue does not echo back as a
            // gain change.
            if(!b){
                return;
            }
            //将进度换算为增益值
            float progress=i;
            int seekBarMax=seekBar.getMax();
            // Linear map from progress to gain. With max 100, range -24..12 and progress 50:
            // 50*36/100 - 24 = -6.0; progress 0 gives -24 and progress 100 gives 12.
            float gainValue=(progress*(maxGainValue-minGainValue))/seekBarMax+minGainValue;

            int index=(int)seekBar.getTag();
            //保存txt对应的值
            gainValues[index]=gainValue;
            gainBtnLists.get(index).setText(String.format("%.1fdb",gainValue));

            if(eqValueChangeListener!=null&&b){
                eqValueChangeListener.gainChange(gainValues[index],index);
            }

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touching a gain bar highlights its channel in the same way as clicking one of its
            // buttons.
            selectedTag(seekBar);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    //高亮当前通道标签，恢复上一个标签的背景
    private void selectedTag(View view){
        // Restores the previous label's selector background before the new label is highlighted.
        if(currTagTextView!=null){
            currTagTextView.setBackgroundResource(R.drawable.selector_eq_title);
        }
        // Works for any of the strip's views because they all carry the same channel index as
        // their tag.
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
     * Stores the value and refreshes the button only; no listener callback is fired.
     */
    public void setQValue(float qValue,int pos){
        qValues[pos] = qValue;
        qBtnLists.get(pos).setText(TextFormatUtil.qFormat(qValue));
    }

    public void setGainValue(float gainValue,int pos){
        // Clamps the value into the current gain range before storing it.
        if(gainValue>maxGainValue){
            gainValue = maxGainValue;
        }
        if(gainValue<minGainValue){
            gainValue = minGainValue;
        }
        gainValues[pos] = gainValue;
        int seekBarMax=gainSeekBarLists.get(pos).getMax();
        // Reverse of the drag mapping, truncated toward zero. With range -24..12 and max 100, -6
        // gives 18/36*100 = 50, and -5.9 gives 50.27, which becomes 50.
        int progress=(int)((gainValue-minGainValue)/(maxGainValue-minGainValue)*seekBarMax);
        // This programmatic change reaches onProgressChanged with fromUser false, so gainChange is
        // not fired.
        gainSeekBarLists.get(pos).setProgress(progress);
        gainBtnLists.get(pos).setText(TextFormatUtil.gainFormat(gainValue));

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
         * Fired only while the user drags a gain bar; the value is already stored and shown.
         */
        void gainChange(float gainValue, int pos);

        /**
         * Fired when a frequency button is clicked, with the stored frequency; the receiver
         * applies any new value through setFreqValue.
         */
        void freqOnClick(float freqValue, int pos);

        /**
         * Fired on a Q button click with the stored Q; a new value goes back through setQValue.
         */
        void qOnClick(float qValue, int pos);

        /**
         * Fired on a gain button click with the stored gain; a new value goes back through
         * setGainValue, which clamps it.
         */
        void gainOnClick(float gainValue, int pos);
    }



}

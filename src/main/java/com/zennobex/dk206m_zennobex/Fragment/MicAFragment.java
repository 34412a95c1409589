/*
 * Drives the first microphone's seven-band parametric EQ, its high-pass frequency and slope, and
 * its EQ pass switch. Each control, when changed, converts its value with DataTransformUtil and
 * writes a command packet through the shared DataThread. updateUi reads the same addresses back
 * from DataBuf into the widgets, and init calls it once right after binding the views. Per-band
 * addresses are the base G, F or Q ordinal plus band times four, so the gain, frequency and Q for
 * one band lie a fixed stride apart.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Dialog.EqSettingDialog;
import com.zennobex.dk206m_zennobex.MainActivity;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.BaseDataUtil;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.EqNoScrollViewLinerLayout;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;
import com.zennobex.dk206m_zennobex.View.SpinnerViewLinerLayout;

public class MicAFragment extends BaseFragment {
    private View view;
    /**
     * Band count used by reset and updateUi. Both index BaseDataUtil.EQ_TAB_FREQ_7 and step
     * addresses by i*4 over this range.
     */
    private int eqNum = 7;

    private SpinnerViewLinerLayout hpfSlopeSpinner;
    private HorizontalSeekBar hpfFreqSeekBar;

    private EqNoScrollViewLinerLayout eqScrollViewLinerLayout;
    private TextView eqPassTextView;

    private DataThread dataThread = DataThread.getSingleton();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mic_a,container,false);
        this.init(view);
        return view;
    }
    @Override
    public void hide() {

    }

    @Override
    public void show() {

    }

    /**
     * Views and listeners must be bound before the updateUi call at the end, since updateUi writes
     * into them.
     */
    public void init(View view){
        eqPassTextView = view.findViewById(R.id.tv_eq_pass);
        eqScrollViewLinerLayout = view.findViewById(R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);//EQ

        hpfFreqSeekBar = view.findViewById(R.id.hsb_hpf_freq);
        hpfFreqSeekBar.setTag(1);//固定-1 为 高通频率
        hpfFreqSeekBar.setOnDataChangeListener(onDataChangeListener);
        // The seek bar's progress is an index into TAB_HPF_FREQ, so the maximum is the last index.
        hpfFreqSeekBar.setMax(TabMainUtil.TAB_HPF_FREQ.length - 1);
        // Starts at index 0, shown as OFF, until updateUi loads the stored frequency.
        hpfFreqSeekBar.setProgressRefresh(0);
        hpfFreqSeekBar.setText("OFF");

        hpfSlopeSpinner = view.findViewById(R.id.svll_hpf_slope);
        hpfSlopeSpinner.setOnItemSelectedChangeListener(onItemSelectedChangeListener);

        /**
         * 此处开始更新UI
         */
        updateUi();

    }
    /**
     * Handles the high-pass frequency bar. Its progress picks a TAB_HPF_FREQ entry, which is
     * converted with FreqToNum and written to ID_IIR14_1_F.
     */
    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar view, int progress, boolean usr) {
            int tag = (int) view.getTag();
            PacketBean packetBean;
            int packetRs;
            switch(tag){
                case 1:
                    // Index 0 only changes the label to OFF. The table's first frequency is still
                    // converted and sent below like any other index.
                    if(progress == 0){
                        setPfValue(progress,hpfFreqSeekBar,TabMainUtil.TAB_HPF_FREQ,true);
                    }else{
                        setPfValue(progress,hpfFreqSeekBar,TabMainUtil.TAB_HPF_FREQ,false);
                    }
                    packetRs =DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ[progress]);
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR14_1_F.ordinal(),packetRs);
                    dataThread.write(packetBean);
                    break;
            }
        }

        @Override
        public void onPhaseChanged(HorizontalSeekBar view, int progress, boolean usr) {

        }
    };
    /**
     * Sets the bar's label: OFF when isOff is set, otherwise the table frequency at progress with
     * units. An out-of-range progress leaves the label untouched.
     */
    private synchronized void setPfValue(int progress, HorizontalSeekBar seekBar, double[] tabArray,boolean isOff){
        //关闭时显示 OFF，否则显示对应频率
        if(isOff){
            seekBar.setText("OFF");
        }else{
            if(progress < tabArray.length)
                seekBar.setTextWithUnit(TextFormatUtil.numFormat(tabArray[progress]));
        }
    }
    /**
     * Maps the slope spinner's selected index through TAB_HPF_SLOPE. The table value is cast to
     * int and sent to ID_IIR14_1_TYPE.
     */
    private SpinnerViewLinerLayout.OnItemSelectedChangeListener onItemSelectedChangeListener = new SpinnerViewLinerLayout.OnItemSelectedChangeListener() {
        @Override
        public void onSelectedItemChange(SpinnerViewLinerLayout svllView, int selectItemIndex) {
            int id =  svllView.getId();
            PacketBean packetBean ;
            switch(id){
                case R.id.svll_hpf_slope:
                    // The spinner index must be within TAB_HPF_SLOPE. updateUi selects the index
                    // whose table entry equals the stored value.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR14_1_TYPE.ordinal(),(int)TabMainUtil.TAB_HPF_SLOPE[selectItemIndex]);
                    dataThread.write(packetBean);
                    break;
            }

        }
    };

    @Override
    public void eqPass() {

        int eqPass;
        if(DataBuf.getValue(ADDRESS_ID.ID_Switch21_6.ordinal()) == 0){
            eqPass = 1;
        }else{
            eqPass = 0;
        }
        if(eqPass == 0){
            eqPassTextView.setVisibility(View.VISIBLE);
        }else{
            eqPassTextView.setVisibility(View.GONE);
        }
        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_Switch21_6.ordinal(),eqPass);
        dataThread.write(packetBean);
    }

    /**
     * EQ 按键事件
     */
    EqNoScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqNoScrollViewLinerLayout.EqValueChangeListener() {
        @Override
        public void gainChange(float value, final int position) {

            // Band gain address: for example, position 2 writes to ID_IIR14_2_G.ordinal() + 8.
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR14_2_G.ordinal()+position*4,DataTransformUtil.GainToNum(value));
            dataThread.write(packetBean);
        }

        @Override
        public void gainOnClick(float value, final int position) {
            // The second constructor argument differs per dialog: 1 here for gain, 2 for frequency
            // and 3 for Q, matching each title. Confirming the dialog updates the band on screen
            // and sends the converted value.
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_GAIN);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int selectedItemIndex) {
                    // The dialog only reports a value, so the EQ view is updated here to keep it
                    // in step with what is sent.
                    eqScrollViewLinerLayout.setGainValue((float)value,position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR14_2_G.ordinal()+position*4,DataTransformUtil.GainToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // Titles number bands from one while position is zero-based. For example, position 0
            // is titled as EQ 1.
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq)+(position+1)+" "+getActivity().getResources().getString(R.string.gain));
            eqSettingDialog.setValue(value);
            eqSettingDialog.show();
        }

        @Override
        public void freqOnClick(float value, final int position) {
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_FRQ);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int selectedItemIndex) {
                    eqScrollViewLinerLayout.setFreqValue((float)value,position);
                    // Frequency uses the same band stride of four from ID_IIR14_2_F and is
                    // converted with FreqToNum.
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR14_2_F.ordinal()+position*4,DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq)+(position+1)+" "+getActivity().getResources().getString(R.string.freq));
            eqSettingDialog.setValue(value);
            eqSettingDialog.show();
        }

        @Override
        public void qOnClick(float value, final int position) {
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_Q);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int selectedItemIndex) {
                    eqScrollViewLinerLayout.setQValue((float)value,position);
                    // Q is converted with QToNum and written at ID_IIR14_2_Q plus the band stride.
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR14_2_Q.ordinal()+position*4,DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq)+(position+1)+" "+getActivity().getResources().getString(R.string.qValue));
            eqSettingDialog.setValue(value);
            eqSettingDialog.show();
        }
    };

    @Override
    public void reset() {

        for(int i=0;i<eqNum;i++){

            // The address and value arrays line up by index, so each band's gain and frequency go
            // out together in a single packet.
            int addressIds[] = {ADDRESS_ID.ID_IIR14_2_G.ordinal()+i*4,ADDRESS_ID.ID_IIR14_2_F.ordinal()+i*4};
            eqScrollViewLinerLayout.setGainValue(0.0F,i);
            eqScrollViewLinerLayout.setFreqValue((float)BaseDataUtil.EQ_TAB_FREQ_7[i],i);
            PacketBean packetBean = Utils.writeCMDPacket(addressIds,new int[]{DataTransformUtil.GainToNum(0.0),DataTransformUtil.FreqToNum(BaseDataUtil.EQ_TAB_FREQ_7[i])});
            dataThread.write(packetBean);
        }
    }

    @Override
    public void moreSet() {
        //更多设置
        MainActivity mainActivity = (MainActivity)getActivity();
        // The cast assumes the host activity is MainActivity, which opens the microphone
        // extra-settings screen.
        mainActivity.showMicAMoreFragment();
    }

    @Override
    public void updateUi() {
        // updateUi can be called before onCreateView has bound the views; a null EQ view means
        // init has not run yet.
        if(eqScrollViewLinerLayout == null)
            return ;
        float gainValue,freqValue,qValue;
        int ptValue;
        for(int i=0;i<eqNum;i++){

            gainValue = (float)DataTransformUtil.NumToGain(DataBuf.getValue(ADDRESS_ID.ID_IIR14_2_G.ordinal()+i*4));
            freqValue = (float)DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_IIR14_2_F.ordinal()+i*4));
            qValue =  (float)DataTransformUtil.NumToQ(DataBuf.getValue(ADDRESS_ID.ID_IIR14_2_Q.ordinal()+i*4));
            eqScrollViewLinerLayout.setGainValue(gainValue,i);
            eqScrollViewLinerLayout.setFreqValue(freqValue,i);
            eqScrollViewLinerLayout.setQValue(qValue,i);
        }

        //高通频率
        if(hpfFreqSeekBar != null){
            float dataTabFreq = (float)DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_IIR14_1_F.ordinal()));
            // The stored frequency is converted to Hz and matched to a TAB_HPF_FREQ index. The
            // bar's position and the OFF label then follow from that index, just as they do when
            // the user drags it.
            int freqIndex = DataTransformUtil.getTabIndex(TabMainUtil.TAB_HPF_FREQ,dataTabFreq);
            hpfFreqSeekBar.setProgressRefresh(freqIndex);
            if(freqIndex == 0){
                setPfValue(freqIndex,hpfFreqSeekBar,TabMainUtil.TAB_HPF_FREQ,true);
            }else{
                setPfValue(freqIndex,hpfFreqSeekBar,TabMainUtil.TAB_HPF_FREQ,false);
            }

        }

        //高通斜率滤波器
        ptValue =DataBuf.getValue(ADDRESS_ID.ID_IIR14_1_TYPE.ordinal());
        // Looks up the slope table for the entry equal to the stored type and selects that spinner
        // index.
        hpfSlopeSpinner.setItemSelected(DataTransformUtil.getTabIndexWithEquals(TabMainUtil.TAB_HPF_SLOPE,ptValue));

        //eq pass
        if(DataBuf.getValue(ADDRESS_ID.ID_Switch21_6.ordinal()) == 0){
            eqPassTextView.setVisibility(View.VISIBLE);
        }else{
            eqPassTextView.setVisibility(View.GONE);
        }

    }


}

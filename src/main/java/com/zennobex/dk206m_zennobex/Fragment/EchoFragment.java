/*
 * Edits echo filter settings on the device: a high-pass and a low-pass frequency slider, and three
 * EQ bands that each have gain, frequency and Q. Every user change is sent at once as a command
 * packet through the shared DataThread singleton. updateUi reads the stored values back from
 * DataBuf and redraws the controls. Each EQ band spans four consecutive addresses, so band i's
 * gain, frequency and Q lie i*4 past the band-0 ordinals. AdvancedFragment calls eqPass, reset and
 * moreSet when its shared buttons are pressed while this page is selected.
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

public class EchoFragment extends BaseFragment {

    private EqNoScrollViewLinerLayout eqScrollViewLinerLayout;
    private HorizontalSeekBar hpfFreqSeekBar;
    private HorizontalSeekBar lpfFreqSeekBar;
    private View view;
    /**
     * Number of EQ bands that reset and updateUi loop over. Band i uses addresses offset by i*4.
     */
    private int eqNum=3;
    private DataThread dataThread = DataThread.getSingleton();
    private TextView eqPassTextView;

    @Override
    public void show() {}

    @Override
    public void hide() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_echo, container, false);
        init(view);
        return view;
    }

    public void init(View view){
        eqPassTextView = view.findViewById(R.id.tv_eq_pass);
        eqScrollViewLinerLayout = view.findViewById(R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);

        hpfFreqSeekBar = view.findViewById(R.id.hsb_hpf_freq);
        // The tag tells the shared slider listener which slider fired: 1 for high-pass, 2 for
        // low-pass.
        hpfFreqSeekBar.setTag(1);
        hpfFreqSeekBar.setOnDataChangeListener(onDataChangeListener);
        // Slider progress is an index into the frequency table. The maximum is the last index, and
        // the packet sends table[progress].
        hpfFreqSeekBar.setMax(TabMainUtil.TAB_HPF_FREQ.length-1);
        // Both sliders start at index 0 with a fixed label. The updateUi call at the end of init
        // then loads the stored values.
        hpfFreqSeekBar.setProgressRefresh(0);
        hpfFreqSeekBar.setText("OFF");

        lpfFreqSeekBar = view.findViewById(R.id.hsb_lpf_freq);
        lpfFreqSeekBar.setTag(2);
        lpfFreqSeekBar.setOnDataChangeListener(onDataChangeListener);
        lpfFreqSeekBar.setMax(TabMainUtil.TAB_LPF_FREQ.length-1);
        lpfFreqSeekBar.setProgressRefresh(0);
        lpfFreqSeekBar.setText("19.7Hz");

        updateUi();
    }

    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onPhaseChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onProgressChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean fromUser) {
            // The tag was stored as an Integer in init, so this unboxing cast depends on every
            // slider wired to this listener having a tag set.
            int index=(int) horizontalSeekBar.getTag();
            PacketBean packetBean=null;
            switch (index){
                case 1:
                    // Index 0 of the high-pass table is labelled OFF, yet the packet below still
                    // carries TAB_HPF_FREQ[0] converted by FreqToNum.
                    if(progress==0) {
                        setPfValue(progress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, true);
                    }else {
                        setPfValue(progress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ,false);
                    }
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_1_F.ordinal(),
                            DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                case 2:
                    // The low-pass slider has no OFF position, so every index shows its table
                    // frequency.
                    setPfValue(progress,lpfFreqSeekBar,TabMainUtil.TAB_LPF_FREQ,false);
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_2_F.ordinal(),
                            DataTransformUtil.FreqToNum(TabMainUtil.TAB_LPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * When off is true, the label is always OFF. Otherwise the label changes only when progress is
     * inside the table; an out-of-range index leaves the old text.
     */
    private synchronized void setPfValue(int progress,HorizontalSeekBar horizontalSeekBar,double array[],boolean off){
        if(off){
            horizontalSeekBar.setText("OFF");
        }else {
            if (progress<array.length) {
                horizontalSeekBar.setTextWithUnit(TextFormatUtil.numFormat(array[progress]));
            }
        }
    }

    /**
     * 参数改变监听
     */
    EqNoScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqNoScrollViewLinerLayout.EqValueChangeListener() {
        @Override
        public void gainChange(float value,int index) {
            // Band i's gain address is the band-0 gain ordinal plus i*4. For example, index 2
            // writes to ID_IIR20_3_G.ordinal()+8 with the gain converted by GainToNum.
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_3_G.ordinal()+index*4,
                    DataTransformUtil.GainToNum(value));
            dataThread.write(packetBean);
        }

        // Clicking a gain value opens EqSettingDialog type 1. Each value the dialog reports first
        // updates the on-screen band, then sends the same packet a drag would. The offset argument
        // is not used.
        @Override
        public void gainOnClick(float value,int index){
            // dialog type 1: gain
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_GAIN);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int offset) {
                    eqScrollViewLinerLayout.setGainValue((float) value,index);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_3_G.ordinal()+index*4,
                            DataTransformUtil.GainToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // The title joins the eq string, the 1-based band number and the gain label, so index
            // 0 is shown as band 1.
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (index + 1) + " " + getActivity().getResources().getString(R.string.gain));
            eqSettingDialog.setValue(value);
            eqSettingDialog.show();
        }

        @Override
        public void freqOnClick(float value,int index) {
            // dialog type 2: frequency
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_FRQ);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int offset) {
                    // Frequency edits follow the gain pattern, but use the band's frequency
                    // address and FreqToNum.
                    eqScrollViewLinerLayout.setFreqValue((float) value,index);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_3_F.ordinal()+index*4,
                            DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (index + 1) + " " + getActivity().getResources().getString(R.string.freq));
            eqSettingDialog.setValue(value);
            eqSettingDialog.show();
        }

        @Override
        public void qOnClick(float value,int index) {
            // dialog type 3: Q
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_Q);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int offset) {
                    // Q edits use the band's Q address and QToNum, so the UI and the packet stay
                    // in step.
                    eqScrollViewLinerLayout.setQValue((float) value,index);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_3_Q.ordinal()+index*4,
                            DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (index + 1) + " " + getActivity().getResources().getString(R.string.qValue));
            eqSettingDialog.setValue(value);
            eqSettingDialog.show();
        }
    };

    @Override
    public void eqPass() {
        // Toggles from the stored switch value: 0 becomes 1, and any other value becomes 0. The
        // pass indicator is shown when the value sent is 0, which matches the rule in updateUi.
        int eqPass = (DataBuf.getValue(ADDRESS_ID.ID_Switch21_10.ordinal()) == 0) ? 1 : 0;
        if(eqPass==0){
            eqPassTextView.setVisibility(View.VISIBLE);
        }else {
            eqPassTextView.setVisibility(View.GONE);
        }
        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_Switch21_10.ordinal(), eqPass);
        dataThread.write(packetBean);
    }

    @Override
    public void reset() {
        for (int i = 0; i < eqNum; i++) {
            // Each packet pairs band i's gain and frequency addresses. Q is not part of the reset
            // and keeps its value.
            int address[]={ADDRESS_ID.ID_IIR20_3_G.ordinal()+i*4,ADDRESS_ID.ID_IIR20_3_F.ordinal()+i*4};
            eqScrollViewLinerLayout.setGainValue(0,i);
            eqScrollViewLinerLayout.setFreqValue((float) BaseDataUtil.EQ_TAB_FREQ_3[i],i);
            // Gain resets to 0 and frequency to EQ_TAB_FREQ_3[i], so that table needs at least
            // eqNum entries.
            int cmdValue[]={DataTransformUtil.GainToNum(0.0),DataTransformUtil.FreqToNum(BaseDataUtil.EQ_TAB_FREQ_3[i])};
            PacketBean packetBean = Utils.writeCMDPacket(address,cmdValue);
            dataThread.write(packetBean);
        }
    }

    @Override
    public void moreSet() {
        // Assumes the host activity is MainActivity; the cast fails under any other host.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showEchoMoreFragment();
    }

    @Override
    public void updateUi() {
        // The layout field is null until onCreateView has run. AdvancedFragment.updateUi can call
        // this before then, so the method exits early.
        if(eqScrollViewLinerLayout==null){
            return;
        }
        for (int i = 0; i < eqNum; i++) {
            int address[]={ADDRESS_ID.ID_IIR20_3_G.ordinal()+i*4,ADDRESS_ID.ID_IIR20_3_F.ordinal()+i*4,ADDRESS_ID.ID_IIR20_3_Q.ordinal()+i*4};
            // Raw stored numbers are turned back into display units with the Num-to conversions,
            // the reverse of what the edit handlers send.
            float gainValue  = (float) DataTransformUtil.NumToGain(DataBuf.getValue(address[0]));
            float freqValue  = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(address[1]));
            float qValue = (float) DataTransformUtil.NumToQ(DataBuf.getValue(address[2]));
            eqScrollViewLinerLayout.setGainValue(gainValue,i);
            eqScrollViewLinerLayout.setFreqValue(freqValue,i);
            eqScrollViewLinerLayout.setQValue(qValue,i);
        }

        if(hpfFreqSeekBar!=null)
        {
            float value = (float) DataTransformUtil.NumToFreq((DataBuf.getValue(ADDRESS_ID.ID_IIR20_1_F.ordinal())));
            // getTabIndex maps the stored frequency back to a slider index, and index 0 is again
            // shown as OFF.
            int progress = DataTransformUtil.getTabIndex(TabMainUtil.TAB_HPF_FREQ, value);
            hpfFreqSeekBar.setProgressRefresh(progress);
            if(progress==0) {
                setPfValue(progress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, true);
            }else {
                setPfValue(progress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ,false);

            }
        }
        if(lpfFreqSeekBar!=null)
        {

            float value = (float) DataTransformUtil.NumToFreq((DataBuf.getValue(ADDRESS_ID.ID_IIR20_2_F.ordinal())));
            int i = DataTransformUtil.getTabIndex(TabMainUtil.TAB_LPF_FREQ, value);
            lpfFreqSeekBar.setProgressRefresh(i);
            setPfValue(i,lpfFreqSeekBar,TabMainUtil.TAB_LPF_FREQ,false);
        }
        // A stored switch value of 0 shows the pass indicator; any other value hides it.
        if(DataBuf.getValue(ADDRESS_ID.ID_Switch21_10.ordinal())==0){
            eqPassTextView.setVisibility(View.VISIBLE);
        }else {
            eqPassTextView.setVisibility(View.GONE);
        }
    }
}

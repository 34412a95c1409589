/*
 * Provides the music-mode screen, which edits a seven-band EQ, a high-pass filter frequency and
 * slope, and an EQ bypass switch. Each user change is encoded through DataTransformUtil and sent
 * through the shared DataThread twice: once to an IIR2 address and once to the matching IIR8
 * address. updateUi reads only the IIR2 addresses and Switch21_8 back from DataBuf to redraw the
 * controls. init must assign the views before updateUi can do anything, because updateUi returns
 * early while the EQ view is null.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.util.Log;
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

/**
 * Description：音乐模式界面
 */

@SuppressWarnings({"Convert2Lambda", "CanBeFinal", "MismatchedReadAndWriteOfArray", "StatementWithEmptyBody", "ConstantConditions"})
public class MusicFragment extends BaseFragment {
    private View view; // 总控件
    // Number of EQ bands handled by reset and updateUi. Band i sits at a base ordinal plus i*4, so
    // bands 0 to 6 use offsets 0 to 24, and reset also indexes EQ_TAB_FREQ_7 with it.
    private int eqNum = 7;  // eq的组数
    private HorizontalSeekBar hpfFreqSeekBar; // HPF频率
    private SpinnerViewLinerLayout hpfSlopeSpinner;   // hpf的斜率
    private EqNoScrollViewLinerLayout eqScrollViewLinerLayout; // eq控件
    private TextView eqPassTextView;        // 旁通控件

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    // Singleton channel that every packet from this screen is written through.
    private DataThread dataThread = DataThread.getSingleton(); //串口

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_music, container, false);
        init(view);
        return view;
    }

    /**
     * 初始化UI
     *
     * @param view 总控件
     */
    public void init(View view) {
        // 获取旁通控件
        eqPassTextView = view.findViewById(R.id.tv_eq_pass);
        // EQ设置
        eqScrollViewLinerLayout = view.findViewById(R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);
        // hpf频率 logic
        hpfFreqSeekBar = view.findViewById(R.id.hsb_hpf_freq);
        // The tag marks this bar as the HPF control, and the shared listener ignores any bar whose
        // tag is not 1.
        hpfFreqSeekBar.setTag(1);
        hpfFreqSeekBar.setOnDataChangeListener(onDataChangeListener);
        // With max set to the table length minus one, every progress value from 0 to max is a
        // valid index into TAB_HPF_FREQ.
        hpfFreqSeekBar.setMax(TabMainUtil.TAB_HPF_FREQ.length - 1);
        // The bar starts at position 0 labelled OFF, which matches the rule that index 0 is
        // displayed as off; the updateUi call at the end of init then moves it to the stored
        // value.
        hpfFreqSeekBar.setProgressRefresh(0);
        hpfFreqSeekBar.setText("OFF");
        // hpf斜率 SPINNER
        hpfSlopeSpinner = view.findViewById(R.id.svll_hpf_slope);
        hpfSlopeSpinner.setOnItemSelectedChangeListener(onItemSelectedChangeListener);

        // This runs last, so the null guard at the top of updateUi passes.
        updateUi();
    }

    /**
     * seekbar值改变的时候
     */
    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int showProgress, boolean fromUser) {
            if ((int) seekBar.getTag() == 1) {
                // hpf
                if (showProgress == 0) {
                    setPfValue(showProgress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, true);
                } else {
                    setPfValue(showProgress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, false);
                }
                // The same encoded frequency goes to both the IIR2 and the IIR8 first-filter
                // frequency addresses, so the two groups stay equal.
                PacketBean packetBean1 = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR2_1_F.ordinal(),
                        DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ[showProgress]));
                dataThread.write(packetBean1);
                PacketBean packetBean2 = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR8_1_F.ordinal(),
                        DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ[showProgress]));
                dataThread.write(packetBean2);
            }
        }

        @Override
        public void onPhaseChanged(HorizontalSeekBar seekBar, int phase, boolean isRight) {

        }
    };

    /**
     * 设置频率显示值
     */
    private synchronized void setPfValue(int position, HorizontalSeekBar seekBar, double[] tab, boolean isOff) {
        if (isOff) {
            seekBar.setText("OFF");
        } else {
            if (position < tab.length) {
                seekBar.setTextWithUnit(TextFormatUtil.numFormat(tab[position]));
            }
        }
    }

    /**
     * 旁通
     */
    @Override
    public void eqPass() {
        // 旁通开关值，取反
        int value = DataBuf.getValue(ADDRESS_ID.ID_Switch21_8.ordinal());
        // Toggles the stored bypass value: 0 becomes 1, and any nonzero value (for example 5)
        // becomes 0.
        if (value == 0) {
            value = 1;
        } else {
            value = 0;
        }
        // The bypass label is shown when the new value is 0, which is the same rule updateUi
        // applies to the stored value.
        if (value == 0) {
            eqPassTextView.setVisibility(View.VISIBLE);
        } else {
            eqPassTextView.setVisibility(View.GONE);
        }
        // The same toggled value is written to Switch21_8 and Switch21_9, although updateUi reads
        // back only Switch21_8.
        PacketBean packetBean1 = Utils.writeCMDPacket(ADDRESS_ID.ID_Switch21_8.ordinal(), value);
        dataThread.write(packetBean1);
        PacketBean packetBean2 = Utils.writeCMDPacket(ADDRESS_ID.ID_Switch21_9.ordinal(), value);
        dataThread.write(packetBean2);
    }

    /**
     * 恢复默认
     */
    @Override
    public void reset() {
        // Puts every band back to gain 0 and its default frequency from EQ_TAB_FREQ_7. Q is
        // neither changed nor sent here.
        for (int i = 0; i < eqNum; i++) {
            // The gain and frequency addresses for band i share the i*4 offset; for example, band
            // 2 uses IIR2_2_G+8 and IIR2_2_F+8. value_eq below is built in the same
            // gain-then-frequency order.
            int[] address_eq = new int[]{ADDRESS_ID.ID_IIR2_2_G.ordinal() + i * 4, ADDRESS_ID.ID_IIR2_2_F.ordinal() + i * 4};
            // EQ逻辑值改变，重绘自定义曲线
            eqScrollViewLinerLayout.setGainValue(0.0F, i);
            eqScrollViewLinerLayout.setFreqValue((float) BaseDataUtil.EQ_TAB_FREQ_7[i], i);
            // EQ 增益 频率默认值
            int[] value_eq = new int[]{DataTransformUtil.GainToNum(0.0), DataTransformUtil.FreqToNum(BaseDataUtil.EQ_TAB_FREQ_7[i])};
            PacketBean packetBean3 = Utils.writeCMDPacket(address_eq, value_eq);
            dataThread.write(packetBean3);


            // The IIR8 pair reuses the same encoded values as the IIR2 pair.
            int[] address_eq1 = new int[]{ADDRESS_ID.ID_IIR8_2_G.ordinal() + i * 4, ADDRESS_ID.ID_IIR8_2_F.ordinal() + i * 4};
            PacketBean packetBean4 = Utils.writeCMDPacket(address_eq1, value_eq);
            dataThread.write(packetBean4);
        }
    }

    /**
     * 设置更多界面
     */
    @Override
    public void moreSet() {
        ((MainActivity) getActivity()).showMusicMoreFragment();
    }

    /**
     * 滤波斜率Spinner改变监听
     */
    private SpinnerViewLinerLayout.OnItemSelectedChangeListener onItemSelectedChangeListener = new SpinnerViewLinerLayout.OnItemSelectedChangeListener() {
        @Override
        public void onSelectedItemChange(SpinnerViewLinerLayout view, int newPosition) {
            int value;
            // Only the HPF slope spinner is handled; the selection of any other spinner id is
            // ignored.
            switch (view.getId()) {
                // HPF斜率
                case R.id.svll_hpf_slope:
                    // The spinner position indexes TAB_HPF_SLOPE, and the table entry, cast to
                    // int, is the type code written to both the IIR2 and IIR8 first filters.
                    value = (int) TabMainUtil.TAB_HPF_SLOPE[newPosition];
                    PacketBean slopePacket = Utils.writeCMDPacket(
                            ADDRESS_ID.ID_IIR2_1_TYPE.ordinal(), value);
                    dataThread.write(slopePacket);
                    PacketBean slopePacket8 = Utils.writeCMDPacket(
                            ADDRESS_ID.ID_IIR8_1_TYPE.ordinal(), value);
                    dataThread.write(slopePacket8);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 当自定义EQ值改变的时候
     */
    EqNoScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqNoScrollViewLinerLayout.EqValueChangeListener() {

        @Override
        public void gainOnClick(float value, final int position) {
            // The second constructor argument differs for each dialog: 1 for gain here, 2 for
            // frequency and 3 for Q.
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_GAIN);
            // position is captured as final, so a confirmed value moves that band's point and is
            // sent to both gain addresses at offset position*4.
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double newValue, int type) {
                    Log.d("Address", "valueChange: " + newValue);
                    float fNewValue = (float) newValue;
                    eqScrollViewLinerLayout.setGainValue(fNewValue, position);
                    // 增益逻辑值
                    PacketBean packetBean1 = Utils.writeCMDPacket(
                            ADDRESS_ID.ID_IIR2_2_G.ordinal() + position * 4,
                            DataTransformUtil.GainToNum(newValue));
                    dataThread.write(packetBean1);
                    PacketBean packetBean2 = Utils.writeCMDPacket(
                            ADDRESS_ID.ID_IIR8_2_G.ordinal() + position * 4,
                            DataTransformUtil.GainToNum(newValue));
                    dataThread.write(packetBean2);
                }
            });
            // The title numbers bands from 1, so position 0 appears as band 1.
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.gain));
            eqSettingDialog.setValue(value);
            eqSettingDialog.show();
        }

        @Override
        public void freqOnClick(float value, final int position) {
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_FRQ);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double newValue, int type) {
                    float fNewValue = (float) newValue;
                    eqScrollViewLinerLayout.setFreqValue(fNewValue, position);
                    // 频率逻辑值
                    PacketBean packetBean1 = Utils.writeCMDPacket(
                            ADDRESS_ID.ID_IIR2_2_F.ordinal() + position * 4,
                            DataTransformUtil.FreqToNum(newValue));
                    dataThread.write(packetBean1);

                    PacketBean packetBean2 = Utils.writeCMDPacket(
                            ADDRESS_ID.ID_IIR8_2_F.ordinal() + position * 4,
                            DataTransformUtil.FreqToNum(newValue));
                    dataThread.write(packetBean2);
                }
            });
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.freq));
            eqSettingDialog.setValue(value);
            eqSettingDialog.show();
        }

        // Drag path: the encoded gain is sent straight to both groups without a dialog and without
        // calling setGainValue here.
        @Override
        public void gainChange(float progress, int position) {
            PacketBean packetBean1 = Utils.writeCMDPacket(
                    ADDRESS_ID.ID_IIR2_2_G.ordinal() + position * 4,
                    DataTransformUtil.GainToNum(progress));
            dataThread.write(packetBean1);
            PacketBean packetBean2 = Utils.writeCMDPacket(
                    ADDRESS_ID.ID_IIR8_2_G.ordinal() + position * 4,
                    DataTransformUtil.GainToNum(progress));
            dataThread.write(packetBean2);
        }

        @Override
        public void qOnClick(float q, final int position) {
            // Q is stored at ID_IIR2_2_Q and ID_IIR8_2_Q plus position*4 and is encoded with
            // QToNum.
            EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_Q);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double newValue, int type) {
                    float fNewValue = (float) newValue;
                    eqScrollViewLinerLayout.setQValue(fNewValue, position);
                    // q逻辑值
                    PacketBean packetBean1 = Utils.writeCMDPacket(
                            ADDRESS_ID.ID_IIR2_2_Q.ordinal() + position * 4,
                            DataTransformUtil.QToNum(newValue));
                    dataThread.write(packetBean1);
                    PacketBean packetBean2 = Utils.writeCMDPacket(
                            ADDRESS_ID.ID_IIR8_2_Q.ordinal() + position * 4,
                            DataTransformUtil.QToNum(newValue));
                    dataThread.write(packetBean2);
                }
            });
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.qValue));
            eqSettingDialog.setValue(q);
            eqSettingDialog.show();
        }
    };

    /**
     * 更新UI
     */
    @Override
    public void updateUi() {
        // Returns until init has assigned the EQ view, for example when this is called before
        // onCreateView.
        if (eqScrollViewLinerLayout == null) {
            return;
        }

        // 1.刷新EQ
        for (int i = 0; i < eqNum; i++) {
            // 1.1 增益
            float gainValue = (float) DataTransformUtil.NumToGain(
                    DataBuf.getValue(ADDRESS_ID.ID_IIR2_2_G.ordinal() + i * 4));
            // 1.2 中心频率
            float freqValue = (float) DataTransformUtil.NumToFreq(
                    DataBuf.getValue(ADDRESS_ID.ID_IIR2_2_F.ordinal() + i * 4));
            // 1.3 Q值
            float qValue = (float) DataTransformUtil.NumToQ(
                    DataBuf.getValue(ADDRESS_ID.ID_IIR2_2_Q.ordinal() + i * 4));
            // 改变显示坐标点
            eqScrollViewLinerLayout.setGainValue(gainValue, i);
            // Only the IIR2 addresses are decoded for display; band 3, for instance, reads G+12,
            // F+12 and Q+12.
            eqScrollViewLinerLayout.setFreqValue(freqValue, i);
            eqScrollViewLinerLayout.setQValue(qValue, i);
        }

        // 1.HPF
        if (hpfFreqSeekBar != null) {
            // 1.4 hpf频率
            int hpfFreqNum = DataBuf.getValue(ADDRESS_ID.ID_IIR2_1_F.ordinal());
            // The stored HPF frequency is decoded and mapped back to a position in TAB_HPF_FREQ,
            // and that position becomes the seek bar progress.
            float hpfFreq = (float) DataTransformUtil.NumToFreq(hpfFreqNum);
            int index = DataTransformUtil.getTabIndex(TabMainUtil.TAB_HPF_FREQ, hpfFreq);
            hpfFreqSeekBar.setProgressRefresh(index);
            // Index 0 is labelled OFF, the same rule the seek bar listener applies.
            if (index == 0) {
                setPfValue(index, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, true);
            } else {
                setPfValue(index, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, false);
            }
        }
        // 1.5 hpf斜率
        int hpfType = DataBuf.getValue(ADDRESS_ID.ID_IIR2_1_TYPE.ordinal());
        // The stored type code is matched by equality against TAB_HPF_SLOPE to find the spinner
        // position to select.
        hpfSlopeSpinner.setItemSelected(DataTransformUtil.getTabIndexWithEquals(TabMainUtil.TAB_HPF_SLOPE, hpfType));
        // 1.6 旁通
        if (DataBuf.getValue(ADDRESS_ID.ID_Switch21_8.ordinal()) == 0) {
            // The bypass label is visible when Switch21_8 is 0, matching eqPass.
            eqPassTextView.setVisibility(View.VISIBLE);
        } else {
            eqPassTextView.setVisibility(View.GONE);
        }
    }
}

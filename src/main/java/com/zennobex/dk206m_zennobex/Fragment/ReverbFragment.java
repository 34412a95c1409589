/*
 * Shows and edits three EQ bands, a high-pass and a low-pass filter frequency, and the switch
 * behind the EQ-pass label. Changes come from the filter seek bars, from the EQ layout's listener
 * or from an EqSettingDialog. Each change becomes a PacketBean built by Utils.writeCMDPacket and
 * is handed to the shared DataThread singleton; nothing here writes DataBuf directly. updateUi
 * runs the other way: it reads each address from DataBuf, converts it with DataTransformUtil and
 * pushes it into the widgets. init wires the widgets and their tags, then calls updateUi once.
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

public class ReverbFragment extends BaseFragment {
    private HorizontalSeekBar hpfFreqSeekBar;
    private HorizontalSeekBar lpfFreqSeekBar;
    private EqNoScrollViewLinerLayout eqScrollViewLinerLayout;
    private TextView eqPassTextView;
    private View view;
    /**
     * Number of EQ bands. Every loop runs i from 0 to 2, and EQ_TAB_FREQ_3 is indexed with the
     * same i, so the two must stay in step.
     */
    private int eqNum = 3;
    private DataThread dataThread = DataThread.getSingleton();


    /**
     * Shared by both filter seek bars. The integer tag set in init picks the branch (1 for HPF, 2
     * for LPF), and any other tag is ignored. Progress is an index into the matching frequency
     * table, so the value written is that table entry converted by FreqToNum, not the raw
     * progress.
     */
    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar view, int progress, boolean phase) {
            PacketBean packetBean;
            switch ((int) view.getTag()) {
                case 1:
                    // Index 0 of the HPF table is labelled OFF, yet the packet below still carries
                    // TAB_HPF_FREQ[0]; only the text differs.
                    if (progress == 0) {
                        setPfValue(progress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, true);
                    } else {
                        setPfValue(progress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, false);
                    }
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_6_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                case 2:
                    // The LPF has no off position, so every index, including 0, shows its
                    // frequency.
                    setPfValue(progress, lpfFreqSeekBar, TabMainUtil.TAB_LPF_FREQ, false);
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_7_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_LPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
            }
        }

        @Override
        public void onPhaseChanged(HorizontalSeekBar view, int progress, boolean phase) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reverb, container, false);
        init(view);
        return view;
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    public void init(View v) {
        eqPassTextView = v.findViewById(R.id.tv_eq_pass);

        eqScrollViewLinerLayout = v.findViewById(R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);

        hpfFreqSeekBar = v.findViewById(R.id.hsb_hpf_freq);
        // The tag is read back with an int cast in onDataChangeListener, so it must stay an
        // Integer.
        hpfFreqSeekBar.setTag(1);
        hpfFreqSeekBar.setOnDataChangeListener(onDataChangeListener);
        // The max is length - 1 so that every progress value is a valid table index.
        hpfFreqSeekBar.setMax(TabMainUtil.TAB_HPF_FREQ.length - 1);
        hpfFreqSeekBar.setProgressRefresh(0);
        hpfFreqSeekBar.setText("OFF");

        lpfFreqSeekBar = v.findViewById(R.id.hsb_lpf_freq);
        lpfFreqSeekBar.setTag(2);
        lpfFreqSeekBar.setOnDataChangeListener(onDataChangeListener);
        lpfFreqSeekBar.setMax(TabMainUtil.TAB_LPF_FREQ.length - 1);
        lpfFreqSeekBar.setProgressRefresh(0);
        lpfFreqSeekBar.setText("19.7Hz");

        updateUi();
    }


    /**
     * Sets only the label: OFF when isOff, otherwise the table entry at progress formatted by
     * TextFormatUtil. A progress past the end of the table leaves the old text in place.
     */
    private synchronized void setPfValue(int progress, HorizontalSeekBar seekBar, double[] tabs, boolean isOff) {
        if (isOff) {
            seekBar.setText("OFF");
        } else if (progress < tabs.length) {
            seekBar.setTextWithUnit(TextFormatUtil.numFormat(tabs[progress]));
        }
    }


    /**
     * Toggles ID_Switch21_7 from the value held in DataBuf: 0 becomes 1 and the label is hidden,
     * and any other value becomes 0 and the label is shown. This matches updateUi, which shows the
     * label while the switch is 0.
     */
    @Override
    public void eqPass() {
        int value;
        if (DataBuf.getValue(ADDRESS_ID.ID_Switch21_7.ordinal()) == 0) {
            value = 1;
        } else {
            value = 0;
        }

        if (value == 0) {
            eqPassTextView.setVisibility(View.VISIBLE);
        } else {
            eqPassTextView.setVisibility(View.GONE);
        }
        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_Switch21_7.ordinal(), value);
        dataThread.write(packetBean);
    }

    /**
     * Returns every band to 0 gain at its default frequency from EQ_TAB_FREQ_3. The layout is
     * updated first, then gain and frequency go out together in one two-address packet per band; Q
     * is left as it is.
     */
    @Override
    public void reset() {
        for (int i = 0; i < eqNum; i++) {
            // Each band owns a block of four addresses, so band i's fields sit 4 * i after band
            // 0's. For i = 2, the gain address is ID_IIR20_8_G.ordinal() + 8.
            int[] address = {ADDRESS_ID.ID_IIR20_8_G.ordinal() + i * 4, ADDRESS_ID.ID_IIR20_8_F.ordinal() + i * 4};
            eqScrollViewLinerLayout.setGainValue(0, i);
            eqScrollViewLinerLayout.setFreqValue((float) BaseDataUtil.EQ_TAB_FREQ_3[i], i);
            PacketBean packetBean = Utils.writeCMDPacket(address,
                    new int[]{
                            DataTransformUtil.GainToNum(0.0),
                            DataTransformUtil.FreqToNum(BaseDataUtil.EQ_TAB_FREQ_3[i])});
            dataThread.write(packetBean);
        }
    }


    @Override
    public void moreSet() {
        ((MainActivity) getActivity()).showReverbMoreFragment();
    }

    @Override
    public void updateUi() {
        // With no layout yet, this returns at once and skips the filters and the label as well.
        if (eqScrollViewLinerLayout == null) {
            return;
        }
        for (int i = 0; i < eqNum; i++) {
            // Reads gain, frequency and Q with the same four-address stride that is used when
            // writing.
            float gain = (float) DataTransformUtil.NumToGain(DataBuf.getValue(ADDRESS_ID.ID_IIR20_8_G.ordinal() + i * 4));
            float freq = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_IIR20_8_F.ordinal() + i * 4));
            float q = (float) DataTransformUtil.NumToQ(DataBuf.getValue(ADDRESS_ID.ID_IIR20_8_Q.ordinal() + i * 4));

            eqScrollViewLinerLayout.setGainValue(gain, i);
            eqScrollViewLinerLayout.setFreqValue(freq, i);
            eqScrollViewLinerLayout.setQValue(q, i);
        }

        if (hpfFreqSeekBar != null) {
            float hpfF = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_IIR20_6_F.ordinal()));
            // getTabIndex turns the stored frequency back into a seek bar index. The OFF label
            // then follows the same index-0 rule as the listener.
            int hpfProgress = DataTransformUtil.getTabIndex(TabMainUtil.TAB_HPF_FREQ, hpfF);
            hpfFreqSeekBar.setProgressRefresh(hpfProgress);
            if (hpfProgress == 0) {
                setPfValue(hpfProgress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, true);
            } else {
                setPfValue(hpfProgress, hpfFreqSeekBar, TabMainUtil.TAB_HPF_FREQ, false);
            }
        }

        if (lpfFreqSeekBar != null) {
            float lpfF = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_IIR20_7_F.ordinal()));
            int lpfProgress = DataTransformUtil.getTabIndex(TabMainUtil.TAB_LPF_FREQ, lpfF);
            lpfFreqSeekBar.setProgressRefresh(lpfProgress);
            setPfValue(lpfProgress, lpfFreqSeekBar, TabMainUtil.TAB_LPF_FREQ, false);
        }

        if (DataBuf.getValue(ADDRESS_ID.ID_Switch21_7.ordinal()) == 0) {
            eqPassTextView.setVisibility(View.VISIBLE);
        } else {
            eqPassTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Gain moves from the layout are sent straight away. The three click handlers instead open an
     * EqSettingDialog, whose second constructor argument is 1 for gain, 2 for frequency and 3 for
     * Q.
     */
    EqNoScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqNoScrollViewLinerLayout.EqValueChangeListener() {
        @Override
        public void gainChange(float gain, int position) {
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_8_G.ordinal() + position * 4, DataTransformUtil.GainToNum(gain));
            dataThread.write(packetBean);
        }

        @Override
        public void qOnClick(float q, int position) {
            final EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_Q);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    // The layout is updated before the packet is sent, so the display shows the
                    // dialog value; DataBuf is not touched here.
                    eqScrollViewLinerLayout.setQValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_8_Q.ordinal() + position * 4, DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // The band number in the title is 1-based, so position 0 reads as band 1.
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.qValue));
            eqSettingDialog.setValue(q);
            eqSettingDialog.show();
        }

        @Override
        public void freqOnClick(float freq, int position) {
            final EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_FRQ);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setFreqValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_8_F.ordinal() + position * 4, DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.freq));
            eqSettingDialog.setValue(freq);
            eqSettingDialog.show();
        }

        @Override
        public void gainOnClick(float gain, int position) {
            final EqSettingDialog eqSettingDialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_GAIN);
            eqSettingDialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setGainValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_8_G.ordinal() + position * 4, DataTransformUtil.GainToNum(value));
                    dataThread.write(packetBean);
                }
            });
            eqSettingDialog.setTitleText(getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.gain));
            eqSettingDialog.setValue(gain);
            eqSettingDialog.show();
        }
    };
}

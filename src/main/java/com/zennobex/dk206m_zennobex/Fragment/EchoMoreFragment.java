/*
 * Shows and edits echo settings for the connected device. onCreateView inflates the layout and
 * init binds each slider, drop-down and toggle to one shared listener, then calls updateUi.
 * updateUi reads each setting from DataBuf by its ADDRESS_ID ordinal and shows it. When the user
 * moves a control, the listener turns the value into a command packet with Utils.writeCMDPacket
 * and sends it through the DataThread singleton. init must run before updateUi, because updateUi
 * uses several controls without a null check.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.CheckedViewLinerLayout;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;
import com.zennobex.dk206m_zennobex.View.SpinnerViewLinerLayout;

/**
 * 回声更多设置碎片
 */
public class EchoMoreFragment extends BaseFragment {
    // 映射数据交换线程类
    private DataThread dataThread = DataThread.getSingleton();

    /**
     * Root view from onCreateView, kept for the life of the fragment.
     */
    private View view;

    // 回声音量
    private HorizontalSeekBar echoVolSeekBar;
    /**
     * Volume slider for the ID_MIX21_1_5 value, shown as a magnitude and a phase like the echo
     * volume.
     */
    private HorizontalSeekBar driVolSeekBar;
    // 预延时
    private HorizontalSeekBar echoPreDelaySeekBar;
    // 回声延时时间
    private HorizontalSeekBar echoTimeSeekBar;
    // 重复次数
    private HorizontalSeekBar echoRepeatRatioSeekBar;
    /**
     * Slider for the ID_Delay1 value; its label shows the converted time with decimals.
     */
    private HorizontalSeekBar echoRDelaySeekBar;
    // 滤波低切
    private SpinnerViewLinerLayout hpfSlopeSpinner;
    // 滤波高切
    private SpinnerViewLinerLayout lpfSlopeSpinner;
    // 回声/混响选择
    private CheckedViewLinerLayout echoEchoCheckedViewLinerLayout;
    // 回声B音量
    private HorizontalSeekBar echoBVolSeekBar;
    // 回声A重复次数
    private HorizontalSeekBar echoARepeatSeekBar;
    // 回声A延时
    private HorizontalSeekBar echoADelaySeekBar;
    // 回声B重复次数
    private HorizontalSeekBar echoBRepeatSeekBar;
    // 回声B延时
    private HorizontalSeekBar echoBDelaySeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_echo_moreset, container, false);
        // Binds every control and fills it from DataBuf before the view is returned.
        init(view);
        return view;
    }

    /**
     * 初始化布局，控件
     *
     * @param view 布局
     */
    public void init(View view) {

        echoVolSeekBar = view.findViewById(R.id.hsb_echo_vol);
        echoVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        // Volume bars use a 0 to 100 scale; the real value comes from the later updateUi call.
        echoVolSeekBar.setMax(100);
        echoVolSeekBar.setProgressRefresh(0);
        echoVolSeekBar.setTextWithUnit("0");

        driVolSeekBar = view.findViewById(R.id.hsb_dri_vol);
        driVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        driVolSeekBar.setMax(100);
        driVolSeekBar.setProgressRefresh(0);
        driVolSeekBar.setTextWithUnit("0");

        echoPreDelaySeekBar = view.findViewById(R.id.hsb_echo_pre_delay);
        echoPreDelaySeekBar.setOnDataChangeListener(onDataChangeListener);
        // The progress of this bar is the raw stored number, 0 to 500; only the label is converted
        // with NumToTime.
        echoPreDelaySeekBar.setMax(500);
        echoPreDelaySeekBar.setProgressRefresh(0);
        echoPreDelaySeekBar.setTextWithUnit("0");

        echoTimeSeekBar = view.findViewById(R.id.hsb_echo_time);
        echoTimeSeekBar.setOnDataChangeListener(onDataChangeListener);
        // Raw range 0 to 5000; the label is converted the same way.
        echoTimeSeekBar.setMax(5000);
        echoTimeSeekBar.setProgressRefresh(0);
        echoTimeSeekBar.setTextWithUnit("0");

        echoRepeatRatioSeekBar = view.findViewById(R.id.hsb_echo_repeat_ratio);
        echoRepeatRatioSeekBar.setOnDataChangeListener(onDataChangeListener);
        // Repeat ratio goes from 0 to 90 and is sent unchanged.
        echoRepeatRatioSeekBar.setMax(90);
        echoRepeatRatioSeekBar.setProgressRefresh(0);
        echoRepeatRatioSeekBar.setTextWithUnit("0");

        echoRDelaySeekBar = view.findViewById(R.id.hsb_echo_RDelay);
        echoRDelaySeekBar.setOnDataChangeListener(onDataChangeListener);
        echoRDelaySeekBar.setMax(400);
        echoRDelaySeekBar.setProgressRefresh(0);
        // Starts at "0.0" because this label shows NumToTime as a double, not cast to int.
        echoRDelaySeekBar.setTextWithUnit("0.0");

        hpfSlopeSpinner = view.findViewById(R.id.svll_hpf_slope);
        hpfSlopeSpinner.setOnItemSelectedChangeListener(onItemSelectedChangeListener);

        lpfSlopeSpinner = view.findViewById(R.id.svll_lpf_slope);
        lpfSlopeSpinner.setOnItemSelectedChangeListener(onItemSelectedChangeListener);


        echoEchoCheckedViewLinerLayout = view.findViewById(R.id.cvll_echo_echo);
        echoEchoCheckedViewLinerLayout.setOnValueChangeListener(onValueChangeListener);

        // No max or starting label is set here for this slider or the A/B sliders below, unlike
        // the sliders above.
        echoBVolSeekBar = view.findViewById(R.id.hsb_echo_b_vol);
        echoBVolSeekBar.setOnDataChangeListener(onDataChangeListener);

        echoARepeatSeekBar = view.findViewById(R.id.hsb_echo_a_repeat);
        echoARepeatSeekBar.setOnDataChangeListener(onDataChangeListener);

        echoADelaySeekBar = view.findViewById(R.id.hsb_echo_a_delay);
        echoADelaySeekBar.setOnDataChangeListener(onDataChangeListener);

        echoBRepeatSeekBar = view.findViewById(R.id.hsb_echo_b_repeat);
        echoBRepeatSeekBar.setOnDataChangeListener(onDataChangeListener);

        echoBDelaySeekBar = view.findViewById(R.id.hsb_echo_b_delay);
        echoBDelaySeekBar.setOnDataChangeListener(onDataChangeListener);

        // Runs last, because it uses spinners and sliders that are only assigned above.
        updateUi();
    }

    /**
     * 更新版面数据
     */
    @Override
    public void updateUi() {
        // These locals are reused for each control in turn.
        int value = 0;
        boolean phase = false;
        int num = 0;
        double time = 0;

        // 滤波低切
        value = DataBuf.getValue(ADDRESS_ID.ID_IIR20_1_TYPE.ordinal());
        // Finds the index of the TAB_HPF_SLOPE entry equal to the stored value; the drop-down
        // listener does the reverse lookup by position.
        hpfSlopeSpinner.setItemSelected(DataTransformUtil.getTabIndexWithEquals(TabMainUtil.TAB_HPF_SLOPE, value));

        // 滤波高切
        value = DataBuf.getValue(ADDRESS_ID.ID_IIR20_2_TYPE.ordinal());
        lpfSlopeSpinner.setItemSelected(DataTransformUtil.getTabIndexWithEquals(TabMainUtil.TAB_LPF_SLOPE, value));


        // Only some controls are null-checked; the spinners, echoRDelaySeekBar, the toggle and the
        // A/B sliders are used directly.
        if (echoVolSeekBar != null) {
            value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_4.ordinal());
            // One stored number holds both parts: NumToVol gives the slider magnitude and
            // getVolPhase gives the phase flag. The listener rebuilds it with VolToNum.
            num = DataTransformUtil.NumToVol(value);
            phase = DataTransformUtil.getVolPhase(value);
            echoVolSeekBar.setProgressRefresh(num);
            echoVolSeekBar.setPhase(phase);
        }

        if (driVolSeekBar != null) {
            value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_5.ordinal());
            num = DataTransformUtil.NumToVol(value);
            phase = DataTransformUtil.getVolPhase(value);
            driVolSeekBar.setProgressRefresh(num);
            driVolSeekBar.setPhase(phase);
        }

        if (echoPreDelaySeekBar != null) {
            value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_1.ordinal());
            time = DataTransformUtil.NumToTime(value);
            // The progress is the raw value and the label is the converted time cut to a whole
            // number.
            echoPreDelaySeekBar.setProgressRefresh(value);
            echoPreDelaySeekBar.setTextWithUnit("" + (int)time);
        }

        if (echoTimeSeekBar != null) {
            value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_3.ordinal());
            time = DataTransformUtil.NumToTime(value);
            echoTimeSeekBar.setProgressRefresh(value);
            echoTimeSeekBar.setTextWithUnit("" + (int)time);
        }

        if (echoRepeatRatioSeekBar != null) {
            value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_2.ordinal());
            echoRepeatRatioSeekBar.setProgressRefresh(value);
        }

        // Unlike the sliders above, this label shows the full double from NumToTime.
        value = DataBuf.getValue(ADDRESS_ID.ID_Delay1.ordinal());
        time = DataTransformUtil.NumToTime(value);
        echoRDelaySeekBar.setProgressRefresh(value);
        echoRDelaySeekBar.setTextWithUnit("" + time);

        value = DataBuf.getValue(ADDRESS_ID.ID_Switch21_5.ordinal());
        // Only exactly 1 means echo mode; 0 or any other value shows reverb.
        boolean checked = (value == 1);
        echoEchoCheckedViewLinerLayout.setChecked(checked);

        // The titles follow the mode in the same way as the toggle listener, so a refresh and a
        // user click label things alike.
        if (checked) {
            echoEchoCheckedViewLinerLayout.setTitle(getString(R.string.echo_echo));
            echoBVolSeekBar.setTitle(getString(R.string.echoBVol));
        }else {
            echoEchoCheckedViewLinerLayout.setTitle(getString(R.string.echo_reverb));
            echoBVolSeekBar.setTitle(getString(R.string.reverbVol));
        }

        if (echoBVolSeekBar != null) {
            value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_2_1.ordinal());
            num = DataTransformUtil.NumToVol(value);
            phase = DataTransformUtil.getVolPhase(value);
            echoBVolSeekBar.setProgressRefresh(num);
            echoBVolSeekBar.setPhase(phase);
        }

        // ID_MIX21_1_2 also feeds echoRepeatRatioSeekBar, so both sliders show the same stored
        // value and either one writes it.
        value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_2.ordinal());
        echoARepeatSeekBar.setProgressRefresh(value);

        value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_3.ordinal());
        // Here the progress is the converted time cut to int, while echoTimeSeekBar shows the raw
        // value from the same address.
        echoADelaySeekBar.setProgressRefresh((int)DataTransformUtil.NumToTime(value));

        value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_6.ordinal());
        echoBRepeatSeekBar.setProgressRefresh(value);


        value = DataBuf.getValue(ADDRESS_ID.ID_MIX21_1_7.ordinal());
        // Shows the converted time; the listener turns it back with TimeToNum before sending.
        echoBDelaySeekBar.setProgressRefresh((int)DataTransformUtil.NumToTime(value));



    }

    /**
     * Re-reads DataBuf each time the fragment is shown, so the controls match the current buffer.
     */
    @Override
    public void show() {
        updateUi();
    }

    /**
     * Nothing is released or paused when the fragment is hidden.
     */
    @Override
    public void hide() {

    }



    /**
     * 滑动条数据更改监听
     */
    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        // Chooses the target address by the slider's view id. Each case builds one packet and
        // writes it at once, so every progress callback sends a packet. Only the volume cases pass
        // isUser on to VolToNum.
        @Override
        public void onProgressChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean isUser) {
            PacketBean packet = null;
            int vol = 0;

            // An id not listed here builds no packet and sends nothing.
            switch (horizontalSeekBar.getId()) {
                case R.id.hsb_echo_vol:
                    vol = DataTransformUtil.VolToNum(isUser, progress);
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_4.ordinal(), vol);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_dri_vol:
                    vol = DataTransformUtil.VolToNum(isUser, progress);
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_5.ordinal(), vol);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_pre_delay:
                    // The label is updated from the new progress before the raw value is sent.
                    horizontalSeekBar.setTextWithUnit("" + (int)DataTransformUtil.NumToTime(progress));
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_1.ordinal(), progress);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_time:
                    horizontalSeekBar.setTextWithUnit("" + (int)DataTransformUtil.NumToTime(progress));
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_3.ordinal(), progress);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_repeat_ratio:
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_2.ordinal(), progress);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_RDelay:
                    horizontalSeekBar.setTextWithUnit("" + DataTransformUtil.NumToTime(progress));
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_Delay1.ordinal(), progress);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_b_vol:
                    vol = DataTransformUtil.VolToNum(isUser, progress);
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_2_1.ordinal(), vol);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_a_repeat:
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_2.ordinal(), progress);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_a_delay:
                    // The progress was shown as converted time, so TimeToNum maps it back to the
                    // stored number before sending, as for the B delay.
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_3.ordinal(),
                            DataTransformUtil.TimeToNum(progress));
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_b_repeat:
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_6.ordinal(), progress);
                    dataThread.write(packet);
                    break;

                case R.id.hsb_echo_b_delay:
                    // The progress was shown as converted time, so TimeToNum maps it back to the
                    // stored number before sending.
                    int num = DataTransformUtil.TimeToNum(progress);
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_1_7.ordinal(), num);
                    dataThread.write(packet);
                    break;
            }

        }

        // Phase changes send no packet.
        @Override
        public void onPhaseChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean isUser) {

        }
    };


    /**
     * 下拉框选择更改监听
     */
    private SpinnerViewLinerLayout.OnItemSelectedChangeListener onItemSelectedChangeListener = new SpinnerViewLinerLayout.OnItemSelectedChangeListener() {
        // Maps the selected position to its slope table entry and sends that entry, cast to int,
        // as the stored value.
        @Override
        public void onSelectedItemChange(SpinnerViewLinerLayout spinnerViewLinerLayout, int position) {
            PacketBean packet = null;
            int value;
            switch (spinnerViewLinerLayout.getId()) {
                case R.id.svll_hpf_slope:
                    value = (int)TabMainUtil.TAB_HPF_SLOPE[position];
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_1_TYPE.ordinal(), value);
                    break;

                case R.id.svll_lpf_slope:
                    value = (int)TabMainUtil.TAB_LPF_SLOPE[position];
                    packet = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_2_TYPE.ordinal(), value);
                    break;
            }
            // packet stays null for an id that matches neither case, so nothing is written then.
            if (packet != null) {
                dataThread.write(packet);
            }
        }
    };

    /**
     * Switches between echo and reverb mode, updates both titles and writes the mode to
     * ID_Switch21_5.
     */
    private CheckedViewLinerLayout.OnValueChangeListener onValueChangeListener = new CheckedViewLinerLayout.OnValueChangeListener() {
        @Override
        public void valueChange(CheckedViewLinerLayout checkedViewLinerLayout, Boolean value) {
            int num = 0;
            if (value) {
                checkedViewLinerLayout.setTitle(getString(R.string.echo_echo));
                echoBVolSeekBar.setTitle(getString(R.string.echoBVol));
                // 1 for echo and 0 for reverb, which matches the value == 1 check in updateUi.
                num = 1;
            }else {
                checkedViewLinerLayout.setTitle(getString(R.string.echo_reverb));
                echoBVolSeekBar.setTitle(getString(R.string.reverbVol));
                num = 0;
            }
            PacketBean packet = Utils.writeCMDPacket(ADDRESS_ID.ID_Switch21_5.ordinal(), num);
            dataThread.write(packet);
        }
    };

}

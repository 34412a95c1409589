/*
 * Edits the reverb mix levels, pre-delay, reverb time and the slopes of the high- and low-pass
 * filters. Seek bar and spinner listeners convert each UI value and send one PacketBean per change
 * through the shared DataThread. updateUi does the reverse: it reads DataBuf and sets the widgets
 * without sending anything. show() calls updateUi, so the page reloads the stored values each time
 * it is shown, and init calls it once after wiring the widgets.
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
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;
import com.zennobex.dk206m_zennobex.View.SpinnerViewLinerLayout;

public class ReverbMoreFragment extends BaseFragment {
    /**
     * reverbVolSeekBar drives hsb_reverb_vol (ID_MIX21_2_1), and driVolSeekBar drives hsb_dri_vol
     * (ID_MIX21_2_4).
     */
    private HorizontalSeekBar reverbVolSeekBar;
    private HorizontalSeekBar driVolSeekBar;
    private HorizontalSeekBar reverbPreDelaySeekBar;
    private HorizontalSeekBar reverbTimeSeekBar;
    private SpinnerViewLinerLayout hpfSlopeSpinner;
    private SpinnerViewLinerLayout lpfSlopeSpinner;
    private View view;
    private DataThread dataThread = DataThread.getSingleton();

    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar view, int progress, boolean phase) {
            PacketBean packetBean = null;
            // Routes by layout id rather than by tag; ids outside the four cases send nothing.
            switch (view.getId()) {
                case R.id.hsb_reverb_vol:
                    // VolToNum packs volume and phase into one value, and updateUi splits them
                    // again with NumToVol and getVolPhase.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_2_1.ordinal(), DataTransformUtil.VolToNum(phase, progress));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_dri_vol:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_2_4.ordinal(), DataTransformUtil.VolToNum(phase, progress));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_reverb_pre_delay:
                    // Pre-delay sends the raw progress (0 to 500); only the label is converted
                    // through NumToTime.
                    int time = (int) DataTransformUtil.NumToTime(progress);
                    view.setTextWithUnit(time + "");
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_2_2.ordinal(), progress);
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_reverb_time:
                    // time is the variable declared in the pre-delay case, because switch cases
                    // share one scope, so here it is reassigned rather than redeclared. Reverb
                    // time sends 62.5 units per step: progress 4 writes 250 and the maximum of 80
                    // writes 5000. Odd steps are truncated, so progress 1 writes 62.
                    time = (int) (62.5 * progress);
                    view.setTextWithUnit(time + "");
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_2_3.ordinal(), time);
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
        view = inflater.inflate(R.layout.fragment_reverb_moreset, container, false);
        init(view);
        return view;
    }


    @Override
    public void show() {
        updateUi();
    }

    @Override
    public void hide() {

    }


    public void init(View v) {
        reverbVolSeekBar = v.findViewById(R.id.hsb_reverb_vol);
        reverbVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        reverbVolSeekBar.setMax(100);
        reverbVolSeekBar.setProgressRefresh(0);
        reverbVolSeekBar.setTextWithUnit("0");

        driVolSeekBar = v.findViewById(R.id.hsb_dri_vol);
        driVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        driVolSeekBar.setMax(100);
        driVolSeekBar.setProgressRefresh(0);
        driVolSeekBar.setTextWithUnit("0");

        reverbPreDelaySeekBar = v.findViewById(R.id.hsb_reverb_pre_delay);
        reverbPreDelaySeekBar.setOnDataChangeListener(onDataChangeListener);
        // The pre-delay range matches the raw value range written, since the progress itself is
        // sent.
        reverbPreDelaySeekBar.setMax(500);
        reverbPreDelaySeekBar.setProgressRefresh(0);
        reverbPreDelaySeekBar.setTextWithUnit("0");

        reverbTimeSeekBar = v.findViewById(R.id.hsb_reverb_time);
        reverbTimeSeekBar.setOnDataChangeListener(onDataChangeListener);
        // 80 steps of 62.5 give the 0 to 5000 range of written reverb time values.
        reverbTimeSeekBar.setMax(80);
        reverbTimeSeekBar.setProgressRefresh(0);
        reverbTimeSeekBar.setTextWithUnit("0");

        hpfSlopeSpinner = v.findViewById(R.id.svll_hpf_slope);
        hpfSlopeSpinner.setOnItemSelectedChangeListener(onItemSelectedChangeListener);

        lpfSlopeSpinner = v.findViewById(R.id.svll_lpf_slope);
        lpfSlopeSpinner.setOnItemSelectedChangeListener(onItemSelectedChangeListener);

        updateUi();
    }

    /**
     * position indexes the slope table, and the table value cast to int is what gets written. An
     * unknown view id leaves packetBean null, so nothing is sent.
     */
    private SpinnerViewLinerLayout.OnItemSelectedChangeListener onItemSelectedChangeListener = new SpinnerViewLinerLayout.OnItemSelectedChangeListener() {
        @Override
        public void onSelectedItemChange(SpinnerViewLinerLayout view, int position) {
            PacketBean packetBean = null;
            switch (view.getId()) {
                case R.id.svll_hpf_slope:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_6_TYPE.ordinal(), (int) TabMainUtil.TAB_HPF_SLOPE[position]);
                    break;
                case R.id.svll_lpf_slope:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IIR20_7_TYPE.ordinal(), (int) TabMainUtil.TAB_LPF_SLOPE[position]);
                    break;
            }
            if (packetBean != null) {
                dataThread.write(packetBean);
            }
        }
    };

    @Override
    public void updateUi() {
        int type = DataBuf.getValue(ADDRESS_ID.ID_IIR20_6_TYPE.ordinal());
        // getTabIndexWithEquals maps the stored slope value back to a spinner position, the
        // inverse of the listener's table lookup.
        hpfSlopeSpinner.setItemSelected(DataTransformUtil.getTabIndexWithEquals(TabMainUtil.TAB_HPF_SLOPE, type));

        type = DataBuf.getValue(ADDRESS_ID.ID_IIR20_7_TYPE.ordinal());
        lpfSlopeSpinner.setItemSelected(DataTransformUtil.getTabIndexWithEquals(TabMainUtil.TAB_LPF_SLOPE, type));

        if (reverbVolSeekBar != null) {
            int data = DataBuf.getValue(ADDRESS_ID.ID_MIX21_2_1.ordinal());
            int progress = DataTransformUtil.NumToVol(data);
            boolean phase = DataTransformUtil.getVolPhase(data);
            reverbVolSeekBar.setProgressRefresh(progress);
            reverbVolSeekBar.setPhase(phase);
        }

        if (driVolSeekBar != null) {
            int data = DataBuf.getValue(ADDRESS_ID.ID_MIX21_2_4.ordinal());
            int progress = DataTransformUtil.NumToVol(data);
            boolean phase = DataTransformUtil.getVolPhase(data);
            driVolSeekBar.setProgressRefresh(progress);
            driVolSeekBar.setPhase(phase);
        }


        if (reverbPreDelaySeekBar != null) {
            int data = DataBuf.getValue(ADDRESS_ID.ID_MIX21_2_2.ordinal());
            int time = (int) DataTransformUtil.NumToTime(data);
            // The stored pre-delay value is the raw progress, so it goes to the bar unchanged,
            // while the label shows its NumToTime conversion.
            reverbPreDelaySeekBar.setProgressRefresh(data);
            reverbPreDelaySeekBar.setTextWithUnit(time + "");
        }

        if (reverbTimeSeekBar != null) {
            int data = DataBuf.getValue(ADDRESS_ID.ID_MIX21_2_3.ordinal());
            // Divides by the 62.5 units per step used when writing, so a stored 250 gives progress
            // 4; rounding gives the odd steps back too, as 62 for step 1. The label shows the
            // stored value itself.
            reverbTimeSeekBar.setProgressRefresh((int) Math.round(data / 62.5));
            reverbTimeSeekBar.setTextWithUnit(data + "");
        }
    }
}

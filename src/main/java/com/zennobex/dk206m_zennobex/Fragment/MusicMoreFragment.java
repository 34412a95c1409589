/*
 * Shows a single shift control on a seek bar ranging from 0 to 20, where 10 is the centre and is
 * shown as 0. Moving the bar writes the raw progress to both ID_MIX21_2_5 and ID_MIX21_2_8 through
 * the shared DataThread. updateUi runs from init and from show, and reads ID_MIX21_2_5 back from
 * DataBuf to reposition the bar and relabel it.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

/**
 * Description：音乐模式更多界面
 */

@SuppressWarnings("ConstantConditions")
public class MusicMoreFragment extends BaseFragment {
    private View view;
    private DataThread dataThread = DataThread.getSingleton();
    private HorizontalSeekBar shiftSeekBar;     // 移频
    @Override
    public void show() {
        updateUi();
    }

    @Override
    public void hide() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_music_moreset, container, false);
        init(view);
        return view;
    }

    /**
     * 初始化UI
     */
    public void init(View view) {
        // 移频
        shiftSeekBar = view.findViewById(R.id.hsb_shift);
        shiftSeekBar.setOnDataChangeListener(onDataChangeListener);
        // The range of 0 to 20 with a start at 10 gives ten steps on each side of zero.
        shiftSeekBar.setMax(20);
        shiftSeekBar.setProgressRefresh(10);
        shiftSeekBar.setText("0");
        updateUi();
    }

    @SuppressWarnings("RedundantIfStatement")
    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {

        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int showProgress, boolean fromUser) {
            // The listener acts only on the bar with id hsb_shift.
            if (seekBar.getId() == R.id.hsb_shift) {
                seekBar.setText(showShiftText(showProgress));
                // The raw progress from 0 to 20 is sent, not the signed offset shown in the label.
                PacketBean packetBean1 = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_2_5.ordinal(), showProgress);
                dataThread.write(packetBean1);
                PacketBean packetBean2 = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX21_2_8.ordinal(), showProgress);
                dataThread.write(packetBean2);
            }
        }

        @Override
        public void onPhaseChanged(HorizontalSeekBar seekBar, int phase, boolean isRight) {

        }
    };

    /**
     * 显示移频字符串
     */
    private String showShiftText(int position) {
        String text;
        // The position minus 10 gives the signed step. For example, 13 gives "3#", 10 gives "0"
        // and 7 gives -3, shown as "3b" through Math.abs.
        if (position > 10) {
            position -= 10;
            text = String.valueOf(Math.abs(position)) + '#';
        } else if (position == 10) {
            text = String.valueOf(0);
        } else {
            position -= 10;
            text = String.valueOf(Math.abs(position)) + 'b';
        }
        return text;
    }

    /**
     * 更新UI
     */
    @Override
    public void updateUi() {
        // 更新音乐模式UI
        if (shiftSeekBar != null) {
            // 移频
            int shift = DataBuf.getValue(ADDRESS_ID.ID_MIX21_2_5.ordinal());
            // The stored value is used directly as the progress, which matches the raw value the
            // listener writes.
            shiftSeekBar.setProgressRefresh(shift);
            shiftSeekBar.setText(showShiftText(shift));
        }
    }
}

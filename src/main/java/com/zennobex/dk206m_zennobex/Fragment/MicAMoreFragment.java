/*
 * Extra settings screen for the first microphone with a single spinner. The selected index is
 * written directly as the ID_Pitchshift value through the shared DataThread. updateUi selects the
 * stored value as the index in the other direction, so spinner items must be ordered by the device
 * value they stand for.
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
import com.zennobex.dk206m_zennobex.View.SpinnerViewLinerLayout;

public class MicAMoreFragment extends BaseFragment {

    private View view;

    private DataThread dataThread = DataThread.getSingleton();
    private SpinnerViewLinerLayout micFbeSpinner;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mic_a_moreset,container,false);
        this.init(view);
        return view;
    }
    @Override
    public void hide() {

    }

    @Override
    public void show() {

    }

    public void init(View view){

        micFbeSpinner = view.findViewById(R.id.svll_mic_fbe);
        // The listener is set before updateUi runs, so the selection made by updateUi goes through
        // setItemSelected on an already wired spinner.
        micFbeSpinner.setOnItemSelectedChangeListener(onItemSelectedChangeListener);


        /**
         * 此处开始更新UI
         */
        updateUi();
    }
    private SpinnerViewLinerLayout.OnItemSelectedChangeListener onItemSelectedChangeListener = new SpinnerViewLinerLayout.OnItemSelectedChangeListener() {
        @Override
        public void onSelectedItemChange(SpinnerViewLinerLayout svllView, int selectItemIndex) {
            int id =  svllView.getId();
            // Starts as null so that a spinner id not handled by the switch sends nothing.
            PacketBean packetBean =null;
            switch(id){
                case R.id.svll_mic_fbe:
                    // No table mapping: spinner index 0 sends 0, index 1 sends 1, and so on.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_Pitchshift.ordinal(),selectItemIndex);
                    break;
            }
            if(packetBean != null)
                dataThread.write(packetBean);
        }
    };

    @Override
    public void updateUi() {
        // Skips the update until init has bound the spinner.
        if(micFbeSpinner == null)
            return ;


        int dataValue = DataBuf.getValue(ADDRESS_ID.ID_Pitchshift.ordinal());
        // The stored value is used unchanged as the item index, the exact inverse of the write in
        // the listener.
        micFbeSpinner.setItemSelected(dataValue);
    }

}

/*
 * Connects the main screen's three round volume knobs and six input-source buttons to the device.
 * Turning a knob updates its percentage label and sends the converted level through the shared
 * DataThread. Picking a source sends its one-based position in radioButtonTab. updateUi goes the
 * other way: it reads the cached DataBuf values back into the knobs, labels and selected button.
 * Views are bound by a Runnable that init posts to a Handler, so they stay null until that
 * Runnable has run; updateUi depends on them being bound.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.MainActivity;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.CircleSeekBar;

public class MainFragment extends BaseFragment {
    private CircleSeekBar musicSeekBar,micASeekBar,effectSeekBar;
    private TextView musicTitleTextView,musicValueTextView;
    private TextView micATitleTextView,micAValueTextView;
    private TextView effectTitleTextView,effectValueTextView;
    private RadioButton radioButtonInputBt,radioButtonInput1,radioButtonInput2,
        radioButtonInputUsb,radioButtonInputOpt,radioButtonInputCoax;
    /**
     * Order matters: a button's index here plus one is the value sent for the input source, and
     * updateUi maps the stored value back through the same order.
     */
    private RadioButton[] radioButtonTab;

    /**
     * One singleton writer is shared with the other fragments, so every packet from every screen
     * goes out through the same DataThread.
     */
    private DataThread dataThread = DataThread.getSingleton();
    private View view;
    @Override
    public void hide() {

    }

    @Override
    public void show() {

    }

    /**
     * One listener serves all three knobs. The Integer tag set in init decides which label to
     * update and which mix address to write.
     */
    CircleSeekBar.OnCircleSeekBarChangeListener onCircleSeekBarChangeListener = new CircleSeekBar.OnCircleSeekBarChangeListener() {
        @Override
        public void onValueChanged(CircleSeekBar view, int volume) {

            // Tags are 1, 2 and 4 as set in init. Any other tag falls through the switch, so
            // nothing is shown or sent.
            int type = (int)view.getTag();
            // The level is converted once before the switch, so all three channels use the same
            // mapping. The label shows the raw percentage, not the converted gain.
            int gain = DataTransformUtil.VolToNum(false,volume);
            PacketBean packetBean ;
            switch(type){
                case 1://music
                    musicValueTextView.setText(volume+"%");
                    // The music knob writes ID_MIX11_1, the mic knob ID_MIX11_2 and the effect
                    // knob ID_MIX11_3. updateUi reads these same three addresses back.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX11_1.ordinal(),gain);
                    dataThread.write(packetBean);
                    break;
                case 2://micA
                    micAValueTextView.setText(volume+"%");
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX11_2.ordinal(),gain);
                    dataThread.write(packetBean);
                    break;
                case 4://effect
                    effectValueTextView.setText(volume+"%");
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIX11_3.ordinal(),gain);
                    dataThread.write(packetBean);
                    break;
            }
        }
    };

    /**
     * 切换输入源
     */
    View.OnClickListener inputOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast assumes the listener is only registered on the six input buttons wired in
            // init.
            CompoundButton radioButton = (CompoundButton)v;
            // The group is made exclusive by hand first, so the clicked button is checked before
            // the state test below.
            setSelectedRadio(radioButton);

            if(radioButton.isChecked()){
                sendInputData(radioButton);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment's container attaches the returned view
            // itself.
            view = inflater.inflate(R.layout.fragment_mian,container,false);
        this.init(view);
        return view;
    }
    public void init(final View view){
       // The Handler is created on the calling thread's looper. The wiring therefore runs on a
       // later pass of that thread's queue, after onCreateView has returned the view.
       final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                //标题
                MainActivity mainActivity = (MainActivity) getActivity();
                // getActivity() can be null if the fragment is already detached when the posted
                // Runnable runs. In that case only the title is skipped.
                if(mainActivity!= null){
                    mainActivity.setTitle(mainActivity.getResources().getString(R.string.main));
                }

                //音乐
                musicTitleTextView = view.findViewById(R.id.layout_music).findViewById(R.id.tv_name);
                musicTitleTextView.setText(R.string.music);
                musicValueTextView = view.findViewById(R.id.layout_music).findViewById(R.id.tv_value);
                musicSeekBar  = view.findViewById(R.id.layout_music).findViewById(R.id.progressbar_view);
                musicSeekBar.setOnCircleSeekBarChangeListener(onCircleSeekBarChangeListener);
                // This tag is what onValueChanged switches on; changing it here without changing
                // the switch stops the knob from sending.
                musicSeekBar.setTag(1);

                //话筒
                micATitleTextView = view.findViewById(R.id.layout_mic_a).findViewById(R.id.tv_name);
                micATitleTextView.setText(R.string.micA);
                micAValueTextView = view.findViewById(R.id.layout_mic_a).findViewById(R.id.tv_value);
                micASeekBar  = view.findViewById(R.id.layout_mic_a).findViewById(R.id.progressbar_view);
                micASeekBar.setOnCircleSeekBarChangeListener(onCircleSeekBarChangeListener);
                micASeekBar.setTag(2);

                //音效
                effectTitleTextView = view.findViewById(R.id.layout_effect).findViewById(R.id.tv_name);
                effectTitleTextView.setText(R.string.eff);
                effectValueTextView = view.findViewById(R.id.layout_effect).findViewById(R.id.tv_value);
                effectSeekBar  = view.findViewById(R.id.layout_effect).findViewById(R.id.progressbar_view);
                effectSeekBar.setOnCircleSeekBarChangeListener(onCircleSeekBarChangeListener);
                effectSeekBar.setTag(4);

                //输入源
                radioButtonInputBt = view.findViewById(R.id.rb_input_bt);
                radioButtonInput1 = view.findViewById(R.id.rb_input_1);
                radioButtonInput2 = view.findViewById(R.id.rb_input_2);
                radioButtonInputUsb = view.findViewById(R.id.rb_input_usb);
                radioButtonInputOpt = view.findViewById(R.id.rb_input_opt);
                radioButtonInputCoax = view.findViewById(R.id.rb_input_coax);
                radioButtonInputBt.setOnClickListener(inputOnClickListener);
                radioButtonInput1.setOnClickListener(inputOnClickListener);
                radioButtonInput2.setOnClickListener(inputOnClickListener);
                radioButtonInputUsb.setOnClickListener(inputOnClickListener);
                radioButtonInputOpt.setOnClickListener(inputOnClickListener);
                radioButtonInputCoax.setOnClickListener(inputOnClickListener);
                // The order is Bluetooth, 1, 2, USB, optical, coax. Bluetooth is sent as 1 and
                // coax as 6.
                radioButtonTab = new RadioButton[]{radioButtonInputBt, radioButtonInput1, radioButtonInput2,
                        radioButtonInputUsb, radioButtonInputOpt, radioButtonInputCoax};

            }
        });
    }

    /**
     * Checks exactly one button, the one passed in, and unchecks the others by reference
     * comparison. A button not in radioButtonTab leaves every button unchecked.
     */
    private void setSelectedRadio(CompoundButton compoundButton){
        for(int i=0;i<radioButtonTab.length;i++){
            if(radioButtonTab[i] != compoundButton){
                radioButtonTab[i].setChecked(false);
            }else{
                radioButtonTab[i].setChecked(true);
            }
        }
    }
    /**
     * Sends the clicked button's one-based position in radioButtonTab to ID_M0_8. Example: the USB
     * button sits at index 3, so the value sent is 4.
     */
    private void sendInputData(CompoundButton compoundButton){
        int i=0;
        int size = radioButtonTab.length;
        for(i=0;i<size;i++){
            if(radioButtonTab[i] == compoundButton){
                break;
            }
        }
        //未找到对应的输入源
        if(i >= size){
            return;
        }
        // The plus one makes the value one-based. updateUi subtracts one before indexing.
        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_8.ordinal(),i+1);
        dataThread.write(packetBean);
    }

    @Override
    public void updateUi() {

        int cache;

        //音乐
        cache = DataTransformUtil.NumToVol(DataBuf.getValue(ADDRESS_ID.ID_MIX11_1.ordinal()));
        musicSeekBar.setValue(cache);
        musicValueTextView.setText(cache+"%");

        //话筒
        cache = DataTransformUtil.NumToVol(DataBuf.getValue(ADDRESS_ID.ID_MIX11_2.ordinal()));
        micASeekBar.setValue(cache);
        micAValueTextView.setText(cache+"%");

        //音效
        cache = DataTransformUtil.NumToVol(DataBuf.getValue(ADDRESS_ID.ID_MIX11_3.ordinal()));
        effectSeekBar.setValue(cache);
        effectValueTextView.setText(cache+"%");

        //输入源
        cache = DataBuf.getValue(ADDRESS_ID.ID_M0_8.ordinal()) - 1;
        //校验
        if(cache >= 0 && cache < 6){
            // Only values 1 to 6 select a button. Anything else leaves the current selection
            // unchanged instead of indexing outside the six-element array.
            setSelectedRadio(radioButtonTab[cache]);
        }

    }

}

/*
 * Shows a mode screen where the user picks a numbered mode from a spinner, reads and edits its
 * name, calls the mode, or saves a new name. Selections and button presses build packets with
 * Utils and send them through the shared DataThread singleton. Name reads and save confirmations
 * come back through a ModeNameListener and are posted to the handler before they touch any view.
 * currMode is the shared 1-based mode number that every outgoing packet uses. init must run before
 * updateUi or any listener, because they all use the views it looks up.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.MainActivity;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.Utils;

import java.io.UnsupportedEncodingException;

public class SystemFragment extends BaseFragment {

    private View view;
    private Spinner modeSelectSpinner;
    private EditText modeNameEdit;
    private Button callModeBtn,saveModeBtn;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the listener callbacks use it to reach the views from there.
     */
    private Handler handler = new Handler();
    private DataThread dataThread = DataThread.getSingleton();
    /**
     * One-based mode number used in every packet; 0 means no mode is chosen, and the call button
     * then sends nothing.
     */
    private int currMode = 0;

    @Override
    public void show() {
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.system));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_system, container, false);
        init(view);
        return view;
    }

    @Override
    public void hide() {

    }

    public void init(View view){
        modeSelectSpinner = view.findViewById(R.id.sp_select_mode);
        modeNameEdit = view.findViewById(R.id.edt_mode_name);
        callModeBtn = view.findViewById(R.id.btn_call_mode);
        saveModeBtn = view.findViewById(R.id.btn_save_mode);

        callModeBtn.setOnClickListener(onClickListener);
        saveModeBtn.setOnClickListener(onClickListener);

        // The adapter is filled in resource-array order, so spinner position p stands for mode p +
        // 1.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.simple_spinner_show_item);
        String [] names = getResources().getStringArray(R.array.ModeNameArray);
        for (String name:names) {
            adapter.add(name);
        }
        adapter.setDropDownViewResource(R.layout.simple_spinner_drop_down_item);

        modeSelectSpinner.setAdapter(adapter);
        modeSelectSpinner.setOnItemSelectedListener(onItemSelectedListener);
        // Replaces whatever listener the singleton held before, so from now on name replies and
        // save confirmations reach this fragment.
        dataThread.setModeNameListener(modeNameListener);
        updateUi();
    }

    @Override
    public void updateUi() {
        // The buffered value is taken as the current mode. The spinner is zero-based, so mode 3
        // selects position 2, while 0 or a negative value falls back to position 0 and currMode
        // keeps the raw value.
        currMode = DataBuf.getValue(ADDRESS_ID.ID_M0_16.ordinal());
        int position = (currMode > 0)? (currMode - 1):0;
        modeSelectSpinner.setSelection(position);

        // Asks the device for the name of currMode; the reply arrives later in readModeName.
        dataThread.write(Utils.readNamePacket(currMode));
    }

    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Position 0 maps to mode 1, keeping currMode in step with the adapter order.
            currMode = i + 1;
            // Only the first eight positions (modes 1 to 8) get a name read and a visible save
            // button; later positions clear the name field and hide saving.
            if(i < 8){
                saveModeBtn.setVisibility(View.VISIBLE);
                dataThread.write(Utils.readNamePacket(currMode));
            } else{
                modeNameEdit.setText("");
                saveModeBtn.setVisibility(View.GONE);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_call_mode:
                    if(currMode > 0){
                        MainActivity activity = (MainActivity)getActivity();
                        // The loading dialog appears only with a live connection, but the call
                        // packet below is written either way.
                        if(activity.btService.isConnected()){
                            String string = getContext().getResources().getString(R.string.calling_mode);
                            activity.showLoadingDialog(string,-1);
                        }
                        dataThread.write(Utils.callModeCmdPacket(currMode));
                    }
                    break;
                case R.id.btn_save_mode:
                    String modeName = modeNameEdit.getText().toString();
                    // An empty name is rejected with a toast. Any other text is ASCII-encoded and
                    // sent for currMode, and Utils pads or cuts it to 20 bytes.
                    if(!modeName.equals("")){
                        byte [] nameBytes = stringToBytes(modeName);
                        dataThread.write(Utils.writeModeNamePacket(currMode,nameBytes));
                    }else{
                        Toast.makeText(getActivity(), R.string.please_save_mode_name, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    DataThread.ModeNameListener modeNameListener = new DataThread.ModeNameListener() {
        @Override
        public void readModeName(int modeNum, byte[] b) {
            // Every byte of the reply is converted, so any padding it carries also shows in the
            // edit field.
            final String name = bytesToString(b,b.length);
            // Posting through the handler moves the setText onto the handler's thread rather than
            // the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    modeNameEdit.setText(name);
                }
            });
        }

        @Override
        public void writeModeNameSuccess(int modeNum, byte[] b) {
            // The toast is posted the same way, so it is shown on the handler's thread rather than
            // the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.save_mode_success, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void callModeSuccess(int modeNum) {

        }
    };

    /**
     * Maps each of the first num bytes straight to one char with no charset decoding; num must not
     * exceed b.length, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public String bytesToString(byte[] b, int num) {
        StringBuffer ret = new StringBuffer();
        char[] buf = new char[num];
        for(int i = 0; i < num ;i++){
            buf[i] = (char)b[i];
        }
        ret.append(buf);
        return ret.toString();
    }

    /**
     * Encodes with US-ASCII, so characters outside ASCII become the charset's replacement byte;
     * returns null if the charset is reported as unsupported.
     */
    public byte [] stringToBytes(String str){
        byte [] bytes = null;
        try {
            bytes = str.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }
}

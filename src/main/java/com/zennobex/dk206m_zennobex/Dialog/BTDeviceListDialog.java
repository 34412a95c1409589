/*
 * Dialog that runs a 30-second Bluetooth LE scan and lists each named device once, with its RSSI
 * and address. The user can pick a device from the list. A device whose address matches the one
 * stored in PreferenceUtil is picked automatically. The chosen address is passed to
 * OnSearchBTDeviceListener.connect, and cancel is reported when the user backs out. Scanning is
 * started through serviceHandler messages, so the first scan starts only after onCreate returns.
 * State is kept in the isScanning, isDoDiscovery, isReceiverRegistered and isDoDestroy flags.
 * dismiss always routes through doDestroy, which stops the scan, unregisters the receiver and
 * drops pending handler work once.
 */
package com.zennobex.dk206m_zennobex.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennobex.dk206_library.Utils.PreferenceUtil;
import com.zennobex.dk206m_zennobex.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索设备
 */
public class BTDeviceListDialog extends Dialog {
    /**
     * Handled by serviceHandler; only the first such message per dialog actually starts a scan.
     */
    public static final int MSG_DO_DISCOVERY = 0;   //开始搜索
    private static final String TAG = "BTDeviceListDialog";
    /**
     * In milliseconds: 30000 ms is 30 s, after which the timeout runnable in doDiscovery stops the
     * scan and retitles the dialog.
     */
    private static final long SCAN_PERIOD = 30000;  //扫描时间
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;   //新搜索到的设备列表
    /**
     * Used only for duplicate detection; the display strings live separately in
     * mNewDevicesArrayAdapter.
     */
    private ArrayList<BluetoothDevice> mLeDevices;     //新搜索到的设备
    private BluetoothDevice mBtDevice;
    private Context context;
    private Activity activity;

    /**
     * Needed because dismiss can be reached several times (cancel listener, Cancel button, item
     * click, auto-match), and teardown must run only once.
     */
    private boolean isDoDestroy;   //是否已经解除registerReceiver、stopLeScan和closeProfileProxy等操作
    private boolean isReceiverRegistered;  //标记是否已调用了registerReceiver，若未调用是不能unregisterReceiver的
    private boolean isDoDiscovery;         //标记已尝试开启搜索流程过一次
    private boolean isScanning;            //标记是否正处于扫描过程

    TextView tvTitle;

    private OnSearchBTDeviceListener onSearchBTDeviceListener = null;

    public void setOnSearchBTDeviceListener(OnSearchBTDeviceListener onSearchBTDeviceListener) {
        this.onSearchBTDeviceListener = onSearchBTDeviceListener;
    }

    public BTDeviceListDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        // The context must be an Activity, otherwise this cast throws; the Activity is needed to
        // register and unregister mReceiver.
        this.activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_btdevice_list);

        // Initialize the array adapter for the discovered devices
        mNewDevicesArrayAdapter = new ArrayAdapter<>(context, R.layout.item_btdevice);
        mLeDevices = new ArrayList<>();

        tvTitle = findViewById(R.id.tv_title);
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        //取消
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSearchBTDeviceListener != null) {
                    onSearchBTDeviceListener.cancel();
                }
                dismiss();
            }
        });
        //点击空白
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (onSearchBTDeviceListener != null) {
                    onSearchBTDeviceListener.cancel();
                }
                dismiss();
            }
        });

        BluetoothManager mBtMgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBtMgr.getAdapter();

        isDoDiscovery = false;//标记已尝试开启搜索流程过一次
        isScanning = false;   //标记是否正处于扫描过程
        isReceiverRegistered = false;//标记是否已调用了registerReceiver
        isDoDestroy = false;
        // An audio device connected over A2DP is disconnected before the scan (btProfileListener).
        mBtAdapter.getProfileProxy(context, btProfileListener, BluetoothProfile.A2DP);

        // Queued rather than called directly, so the scan starts on serviceHandler's looper after
        // onCreate has finished setting up views and flags.
        setMessage(MSG_DO_DISCOVERY);
    }

    private synchronized void setMessage(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        serviceHandler.sendMessage(msg);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the dialog. isDoDiscovery is set here and never cleared in this class, so every later
     * MSG_DO_DISCOVERY is ignored.
     */
    private Handler serviceHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DO_DISCOVERY:
                    if (!isDoDiscovery) {
                        isDoDiscovery = true;
                        doDiscovery();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    //解除registerReceiver、stopLeScan和closeProfileProxy等操作
    private void doDestroy()
    {
        // Teardown is delayed 200 ms and so runs after super.dismiss has returned. The isDoDestroy
        // check keeps repeated dismiss calls from unregistering the receiver twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDoDestroy) {
                    isDoDestroy = true;

                    Log.i(TAG, "doDestroy");
                    if(mBtAdapter != null && isScanning) {
                        isScanning = false;
                        mBtAdapter.stopLeScan(mLeScanCallback);
                    }
                    if (a2dp != null) {
                        mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
                    }
                    if (isReceiverRegistered){
                        activity.unregisterReceiver(mReceiver);
                    }

                    // Drops the pending 30 s scan-timeout runnable and any queued discovery
                    // message, so neither touches the list or title after dismissal.
                    serviceHandler.removeCallbacksAndMessages(null);
                }
            }
        }, 200);
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        Log.i(TAG, "doDiscovery");

        tvTitle.setText(context.getResources().getString(R.string.device_searching));

        // Prevents a second concurrent scan and a second timeout runnable.
        if (!isScanning){
            // Stops scanning after a predefined scan period.
            serviceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "doDiscovery finish!!!" );
                    isScanning = false;
                    mBtAdapter.stopLeScan(mLeScanCallback);
                    tvTitle.setText(context.getResources().getString(R.string.select_device));

                    // An empty result is shown as a single placeholder row rather than an empty
                    // list.
                    if (mNewDevicesArrayAdapter.getCount() == 0) {
                        String noDevices = context.getResources().getString(R.string.no_new_device);
                        mNewDevicesArrayAdapter.add(noDevices);
                    }
                }
            }, SCAN_PERIOD);
            isScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Devices are compared by address, so repeated advertisements from one device
                    // add only one row. Devices that report no name are never listed.
                    if (!mLeDevices.contains(device) && device.getName() != null) {
                        mLeDevices.add(device);
                        // The address is kept as the last part of the row text, because the click
                        // handler recovers it by taking the final 17 characters.
                        mNewDevicesArrayAdapter.add(device.getName() + "     RSSI: " + rssi + "dB\n" + device.getAddress());
                        Log.i(TAG, device.getName() + "\n" + device.getAddress());
                        String address = PreferenceUtil.getBtAddress();
                        // A match against the saved address connects immediately and closes the
                        // dialog without user input.
                        if (device.getAddress().equals(address)){
                            if (onSearchBTDeviceListener != null) {
                                onSearchBTDeviceListener.connect(device.getAddress());
                            }
                            dismiss();
                        }
                    }
                }
            });

        }
    };


    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // With no device found the only row is the placeholder, which carries no address.
            if (mLeDevices.isEmpty()) {
                return;
            }
            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();
            // A Bluetooth address in colon form is six hex pairs plus five colons, which is 17
            // characters.
            String address = info.substring(info.length() - 17);

            if (mBtAdapter != null) {
                // The scan is stopped before handing the address to the listener so it doesn't
                // keep running while a connection is attempted.
                if (isScanning) {
                    isScanning = false;
                    mBtAdapter.stopLeScan(mLeScanCallback);
                }
            }

            if (onSearchBTDeviceListener != null) {
                onSearchBTDeviceListener.connect(address);
            }

            dismiss();
        }
    };

    /**
     * Non-null only after the A2DP proxy has connected; doDestroy closes it through mBtAdapter.
     */
    private BluetoothA2dp a2dp = null;
    /**
     * When the A2DP proxy connects with a device already connected, it registers for ACL
     * disconnects and then asks that device to disconnect. The ACL-disconnect broadcast then
     * restarts discovery. With no connected device, it goes straight to discovery.
     */
    private BluetoothProfile.ServiceListener btProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.i(TAG, "onServiceConnected profile: " + profile);
            List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();

            if (profile == BluetoothProfile.A2DP) {
                a2dp = (BluetoothA2dp) proxy;

                if (!connectedDevices.isEmpty()) {
                    mBtDevice = connectedDevices.iterator().next();
                    Log.i(TAG, "connectedDevices: " + mBtDevice.getName());
                    if (a2dp.getConnectionState(mBtDevice) == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "A2DP Connected!");
                        IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                        // Registered before the disconnect call so the resulting broadcast is
                        // caught. isReceiverRegistered lets doDestroy unregister only when this
                        // has happened.
                        activity.registerReceiver(mReceiver, disconnectFilter);
                        isReceiverRegistered = true;
                        try {
                            // disconnect is looked up by reflection; any failure is only printed
                            // and leaves discovery unstarted.
                            a2dp.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(a2dp, mBtDevice);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    setMessage(MSG_DO_DISCOVERY);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.i(TAG, "onServiceDisconnected profile: " + profile);
        }
    };

    //A2DP断开后延时重新开始搜索
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i(TAG, "A2DP Disconnected!");

                // Waits 200 ms after the ACL disconnect before queuing the discovery message.
                serviceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(MSG_DO_DISCOVERY);
                    }
                }, 200);
            }
        }
    };

    @Override
    public void dismiss() {
        // doDestroy only schedules teardown, so the dialog closes at once while cleanup follows
        // 200 ms later.
        doDestroy();
        super.dismiss();
    }

    /**
     * connect receives the address string from either a list click or an auto-match; cancel is
     * only sent when the user backs out.
     */
    public interface OnSearchBTDeviceListener {
        void connect(String address);

        void cancel();
    }
}

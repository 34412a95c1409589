/*
 * Runs the device control screen: it stacks seven fragments in one container, binds BTService, and
 * registers a listener whose callbacks drive the connection and data-loading flow. Pressing the
 * connect toggle leads to btReady. That step either asks for Bluetooth to be enabled or opens the
 * device list, and a chosen address starts the connection. After that, onThreadStart sends the
 * machine-ID read and queues a read of all addresses, checkIdListener can abort, and load reports
 * progress until every fragment is refreshed. Navigation only shows and hides fragments, with the
 * advanced and back buttons marking the level. UI work from callbacks is posted to the main-thread
 * handler.
 */
package com.zennobex.dk206m_zennobex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zennobex.dk206_library.Ble.BTService;
import com.zennobex.dk206m_zennobex.Dialog.BTDeviceListDialog;
import com.zennobex.dk206m_zennobex.Dialog.LoadingDialog;
import com.zennobex.dk206m_zennobex.Dialog.PasswordDialog;
import com.zennobex.dk206m_zennobex.Fragment.AdvancedFragment;
import com.zennobex.dk206m_zennobex.Fragment.EchoMoreFragment;
import com.zennobex.dk206m_zennobex.Fragment.MainFragment;
import com.zennobex.dk206m_zennobex.Fragment.MicAMoreFragment;
import com.zennobex.dk206m_zennobex.Fragment.MusicMoreFragment;
import com.zennobex.dk206m_zennobex.Fragment.ReverbMoreFragment;
import com.zennobex.dk206m_zennobex.Fragment.SystemFragment;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.preference.MyPreference;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private final String TAG = MainActivity.class.getSimpleName();
    private Context context;

    private Button advancedBtn;
    private Button backBtn;
    private ToggleButton bleBtn;//蓝牙连接按键
    private TextView titleView;

    /**
     * Null until onServiceConnected runs, and set back to null on disconnect; click handlers and
     * listener callbacks dereference it directly, so they rely on the bind having completed.
     */
    public BTService btService;

    /**
     * Each fragment is created once in onCreate and kept for the activity's lifetime; navigation
     * only toggles visibility, so hidden fragments keep their state, and updateUi refreshes all of
     * them.
     */
    public MainFragment mainFragment;
    public AdvancedFragment advancedFragment;
    public SystemFragment systemFragment;
    public MusicMoreFragment musicMoreFragment;
    public MicAMoreFragment micAMoreFragment;
    public EchoMoreFragment echoMoreFragment;
    public ReverbMoreFragment reverbMoreFragment;

    private ServiceOperator serviceOperator;
    /**
     * At most one dialog at a time: showLoadingDialog creates it lazily, and dismissLoadDialog
     * drops the reference so the next show builds a fresh one.
     */
    private LoadingDialog loadingDialog;

    /**
     * Created with the activity on the main thread, so posted Runnables run on the UI thread; this
     * matters because some service callbacks, such as onThreadStart, arrive on a worker thread.
     */
    Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved fragments are not restored: the seven below are added anew each time, so a
        // recreated activity holds each of them once.
        super.onCreate(null);
        context = this;
        setContentView(R.layout.activity_main);

        bleBtn = findViewById(R.id.btn_dev_connect);
        bleBtn.setOnClickListener(this);

        titleView = findViewById(R.id.tv_title);

        advancedBtn = findViewById(R.id.btn_advanced_set);
        advancedBtn.setOnClickListener(this);
        backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);

        mainFragment = new MainFragment();
        advancedFragment = new AdvancedFragment();
        systemFragment = new SystemFragment();
        musicMoreFragment = new MusicMoreFragment();
        micAMoreFragment = new MicAMoreFragment();
        echoMoreFragment = new EchoMoreFragment();
        reverbMoreFragment = new ReverbMoreFragment();

        // All seven fragments are added in a single transaction with only mainFragment left
        // visible; later navigation never adds or replaces, it only shows and hides these
        // instances.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_contain, mainFragment)
                .add(R.id.fl_contain, advancedFragment)
                .add(R.id.fl_contain, systemFragment)
                .add(R.id.fl_contain, musicMoreFragment)
                .add(R.id.fl_contain, micAMoreFragment)
                .add(R.id.fl_contain, echoMoreFragment)
                .add(R.id.fl_contain, reverbMoreFragment)

                .hide(advancedFragment)
                .hide(systemFragment)
                .hide(musicMoreFragment)
                .hide(micAMoreFragment)
                .hide(echoMoreFragment)
                .hide(reverbMoreFragment)
                .commit();

        // Binding starts here so that btService is normally set before the user can press the
        // connect toggle, whose handler uses it without a null check.
        serviceOperator = new ServiceOperator(this);
        serviceOperator.startService();

        // Location permissions are requested at start-up; on Android 6 and later, Bluetooth device
        // scanning depends on them.
        requestLocationPermissions(MainActivity.this);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        //解绑service
        serviceOperator.stopService();
        super.onDestroy();
    }

    /**
     * Passed to BTService through a static setter and called by the service; callbacks that touch
     * views either post to handler themselves or go through the posting helpers below.
     */
    BTService.OnBtServiceListener onBtServiceListener = new BTService.OnBtServiceListener() {

        /**
         * 开始连接蓝牙
         */
        @Override
        public void onConnecting() {
            //显示loading对话框
            showLoadingDialog(context.getResources().getString(R.string.dev_connecting), -1);
        }

        /**
         * 蓝牙连接完成
         * @param status true表示连接成功，false表示连接失败
         */
        @Override
        public void onConnectedBle(final boolean status) {
            // setChecked changes a view, so it is posted to the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bleBtn.setChecked(status);
                    // On success the dialog is not closed but relabelled with progress -1, which
                    // leaves the bar unchanged; it stays up until load reaches 1.0 or
                    // checkIdListener reports a mismatch.
                    if (status){
                        showToast(R.string.dev_connect_ok);
                        //开始获取所有数据
                        showLoadingDialog(context.getResources().getString(R.string.reloading), -1);
                    }else {
                        dismissLoadDialog();
                        showToast(R.string.dev_connect_fail);
                    }
                }
            });
        }

        /**
         * 蓝牙连接成功之后，获取数据线程准备启动，在子线程中触发
         */
        @Override
        public void onThreadStart() {
            // Order matters: the expected ID is set first, then the read-ID request is written,
            // then all addresses are queued for reading; the ID check result comes back through
            // checkIdListener.
            btService.getDataThread().setMachineId(Utils.MACHINE_ID);
            btService.getDataThread().write(Utils.readMachineId());
            btService.getDataThread().loadData(Utils.readAllAddress());

        }

        /**
         * 校验蓝牙连接的硬件是不是当前软件适用的
         * @param status true表示连接成功，false表示连接失败
         */
        @Override
        public void checkIdListener(boolean status) {
            // Only a failed check acts here; on success nothing is done and loading continues
            // through load callbacks.
            if (!status){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.dev_connect_fail);
                        // Closes the link and resets the toggle and dialog, so the screen returns
                        // to the disconnected state.
                        btService.btDeviceClose();
                        bleBtn.setChecked(false);
                        dismissLoadDialog();
                    }
                });
            }
        }

        /**
         * 获取数据，该状态表示获取到的总数据量占比，单位是1.0f
         * @param progress 进度值，单位是1.0f
         */
        @Override
        public void load(float progress) {
            Log.i(TAG, "load: 进度：" + progress);
            // The fraction is turned into a percentage by truncation: 0.37 gives 37 and 0.999
            // gives 99; a progress of 0 gives 0, which showLoadingDialog ignores.
            showLoadingDialog(context.getResources().getString(R.string.reloading),
                    (int)( progress * 100));

            // Uses >= so a value slightly above 1 still finishes. The toast, dismiss and refresh
            // are each posted, so they run in this order after the progress update.
            if (progress >= 1){
                showToast(R.string.reloading_ok);
                //关闭对话框
                dismissLoadDialog();
                //刷新ui
                updateUi();
            }
        }

        /**
         * 同步切换模式
         */
        @Override
        public void onCallModeSuccess() {
            // Progress 0 shows the dialog without moving the bar; the reload that follows reports
            // through load, which closes the dialog and refreshes the UI at 1.0.
            showLoadingDialog(context.getResources().getString(R.string.reloading),0);
            //开始读取数据
            btService.getDataThread().loadData(Utils.readAllAddress());
        }

        // Intentionally empty; saving a mode needs no UI change.
        @Override
        public void onSaveModeSuccess() {

        }
    };


    /**
     * btn_dev_connect 蓝牙连接按键
     * btn_advanced_set 二级Ui跳转按键
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_dev_connect:
                // A ToggleButton flips its own checked state before onClick runs, so the
                // disconnect branch sets it explicitly, and the connect path unchecks it again on
                // cancel or failure.
                if (!btService.isConnected()) {
                    //蓝牙连接初始化工作
                    serviceOperator.btReady();
                } else {
                    //断开蓝牙连接
                    btService.btStopService();
                    bleBtn.setChecked(false);
                }
                break;
            case R.id.btn_advanced_set:
                // Until the right password has been entered once, the page opens through the
                // password dialog; its success comes back here with the dialog no longer asked for.
                if (MyPreference.isShowPasswordDialog()) {
                    PasswordDialog passwordDialog = new PasswordDialog(context);
                    passwordDialog.setOnCheckPasswordListener(new PasswordDialog.OnCheckPasswordListener() {
                        @Override
                        public void checkPasswordSuccess() {
                            onClick(advancedBtn);
                        }

                        @Override
                        public void checkPasswordFail() {
                            showToast(R.string.password_wrong);
                        }
                    });
                    passwordDialog.show();
                    break;
                }
                //跳转二级菜单Ui
                getSupportFragmentManager().beginTransaction()
                        .hide(mainFragment)
                        .show(advancedFragment)
                        .hide(systemFragment)
                        .commit();
                advancedBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_back:
                backFragment();
                break;
        }
    }

    /**
     * 控制Ui从二级菜单Ui返回到一级菜单Ui，或者隐藏二级菜单Ui
     */
    public void backFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // All third-level fragments are hidden, so the user is at the second level or the top. The
        // check on advancedFragment means a back press at the top does nothing here, and only this
        // path resets the title.
        if (systemFragment.isHidden() && musicMoreFragment.isHidden()
                && micAMoreFragment.isHidden() && echoMoreFragment.isHidden() && reverbMoreFragment.isHidden()){
            //隐藏二级菜单Ui
            if (!advancedFragment.isHidden()){
                transaction.show(mainFragment)
                        .hide(advancedFragment)
                        .hide(systemFragment)
                        .commit();
                advancedBtn.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.GONE);
                titleView.setText(R.string.main_title);
            }
        }else {
            //隐藏从二级菜单跳转的系统三级界面，从三级菜单返回到二级菜单
            transaction.hide(mainFragment)
                    .show(advancedFragment)
                    .hide(systemFragment)
                    .hide(musicMoreFragment)
                    .hide(micAMoreFragment)
                    .hide(echoMoreFragment)
                    .hide(reverbMoreFragment)
                    .commit();
            advancedBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示三级菜单
     */
    public void showSystemFragment(){
        // The third-level show methods hide only main and advanced and show one fragment; they
        // leave other third-level fragments as they are and rely on backFragment to hide them all
        // together.
        getSupportFragmentManager().beginTransaction()
                .hide(mainFragment)
                .hide(advancedFragment)
                .show(systemFragment)
                .commit();
        advancedBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
    }
    public void showMusicMoreFragment(){
        getSupportFragmentManager().beginTransaction()
                .hide(mainFragment)
                .hide(advancedFragment)
                .show(musicMoreFragment)
                .commit();
        advancedBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
    }
    public void showMicAMoreFragment(){
        getSupportFragmentManager().beginTransaction()
                .hide(mainFragment)
                .hide(advancedFragment)
                .show(micAMoreFragment)
                .commit();
        advancedBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
    }

    public void showEchoMoreFragment(){
        getSupportFragmentManager().beginTransaction()
                .hide(mainFragment)
                .hide(advancedFragment)
                .show(echoMoreFragment)
                .commit();
        advancedBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
    }
    public void showReverbMoreFragment(){
        getSupportFragmentManager().beginTransaction()
                .hide(mainFragment)
                .hide(advancedFragment)
                .show(reverbMoreFragment)
                .commit();
        advancedBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 蓝牙相关操作类
     */
    public class ServiceOperator {

        /**
         * REQUEST_ENABLE_BT tags the enable-Bluetooth request; REQUEST_CONNECT_DEVICE appears only
         * as an empty case in onBtResult.
         */
        public final static int REQUEST_ENABLE_BT = 1;
        public final static int REQUEST_CONNECT_DEVICE = 2;

        private Context context;

        public ServiceOperator(Context context) {
            // The activity itself, passed in onCreate; it is used to build the intent and the
            // device list dialog.
            this.context = context;
        }

        /**
         * 开启蓝牙服务
         */
        public void startService() {
            Intent intent = new Intent(context, BTService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; binding is asynchronous,
            // so btService is set later in serviceConnection.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            //设置蓝牙服务监听
            BTService.setOnBtServiceListener(onBtServiceListener);
        }

        /**
         * 停止蓝牙服务
         */
        public void stopService() {
            unbindService(serviceConnection);
            // The static listener would otherwise keep this activity and hear the service's calls.
            BTService.setOnBtServiceListener(null);
        }

        /**
         * service连接监听
         */
        private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast expects the service to return its BTBinder, which holds a direct
                // reference to the service instance.
                btService = ((BTService.BTBinder) iBinder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };

        /**
         * 判断是否支持蓝牙功能，并判断是否开启蓝牙功能。未开启蓝牙功能，则提示开起蓝牙。
         */
        private void btReady() {
            // Get local Bluetooth adapter
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // If the adapter is null, then Bluetooth is not supported
            if (bluetoothAdapter == null) {
                // getDefaultAdapter returns null when the device has no Bluetooth hardware.
                showToast(getResources().getString(R.string.bt_useless));
                bleBtn.setChecked(false);
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                // Shows the system prompt to enable Bluetooth; the user's answer comes back
                // through onActivityResult to onBtResult with REQUEST_ENABLE_BT.
                Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intentBtEnabled, REQUEST_ENABLE_BT);
            } else {
                // Bluetooth is already on, so the device list opens straight away.
                startBTDeviceListActivity();
                showToast(getResources().getString(R.string.bt_opened));
            }
        }


        /**
         * 蓝牙相关处理结果反馈
         */
        private void onBtResult(int requestCode, int resultCode, Intent data) {
            // Result codes other than OK and CANCELED are ignored, and the toggle is then left as
            // the click set it.
            switch (requestCode) {
                case REQUEST_ENABLE_BT:
                    // When the request to enable Bluetooth returns
                    if (resultCode == Activity.RESULT_OK) {
                        // Bluetooth is now enabled,采集本机所有搜索到蓝牙设备
                        startBTDeviceListActivity();
                        showToast(getResources().getString(R.string.bt_open_successful));
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // User did not enable Bluetooth or an error occurred
                        bleBtn.setChecked(false);
                        showToast(getResources().getString(R.string.bt_open_fail));
                    }
                    break;
                case REQUEST_CONNECT_DEVICE:
                    break;
            }
        }

        /**
         * 采集本机所有搜索到蓝牙设备
         */
        private void startBTDeviceListActivity() {
            //设备展示列表
            BTDeviceListDialog btDeviceListDialog = new BTDeviceListDialog(context);
            // A non-null address starts the connection and shows the connecting dialog; a null
            // address or cancel clears the toggle, so the button matches the real link state.
            btDeviceListDialog.setOnSearchBTDeviceListener(new BTDeviceListDialog.OnSearchBTDeviceListener() {
                @Override
                public void connect(String address) {
                    if (address != null) {
                        btService.btStartService(address);
                        showLoadingDialog(context.getResources().getString(R.string.dev_connecting), -1);
                        bleBtn.setChecked(true);
                    } else {
                        bleBtn.setChecked(false);
                    }
                }

                @Override
                public void cancel() {
                    bleBtn.setChecked(false);
                }
            });
            btDeviceListDialog.show();

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; onBtResult ignores request codes it does not know.
        serviceOperator.onBtResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestLocationPermissions(Activity activity) {
        // Each permission is checked and requested separately with request code 1; below API 23
        // both branches are skipped because permissions are granted at install.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (activity.checkSelfPermission
                (Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)) {
            activity.requestPermissions(new String[]{Manifest.permission
                    .ACCESS_FINE_LOCATION}, 1);
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (activity.checkSelfPermission
                (Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)) {
            activity.requestPermissions(new String[]{Manifest.permission
                    .ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: at the top level it asks before exiting, otherwise it steps up
        // one level through backFragment, so the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mainFragment.isHidden()){
                exitDialogShow();
            }else {
                backFragment();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出app对话框
     */
    public void exitDialogShow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.exit_warn));

        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * 设置UI
     * @param str
     */
    public void setTitle(final String str){
        titleView.setText(str);
    }

    /**
     * 显示等待对话框
     * @param msg
     */
    public void showLoadingDialog(final String msg, final int progress){
        // Callable from any thread because all dialog work is posted to the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null){
                    loadingDialog = new LoadingDialog(context);
                    loadingDialog.show();
                }
                if (!loadingDialog.isShowing()){
                    loadingDialog.show();
                }
                // A null msg keeps the current text, and progress of 0 or below keeps the current
                // bar; callers pass -1 or 0 to change only the text.
                if (msg != null){
                    loadingDialog.setText(msg);
                }
                if (progress > 0){
                    loadingDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * 关闭等待对话框
     */
    public void dismissLoadDialog(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The reference is cleared even when no dialog exists, so the next
                // showLoadingDialog always starts from a new dialog.
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
                loadingDialog = null;

            }
        });
    }

    /**
     * 显示消息内容
     * @param msg
     */
    public void showToast(final String msg){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Same as the String overload but takes a string resource ID; callbacks use this form
     * directly.
     */
    public void showToast(final int resId){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * 更新Ui显示
     */
    public void updateUi(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Hidden fragments are refreshed too, so every level shows the newly loaded data
                // when it is opened.
                mainFragment.updateUi();
                advancedFragment.updateUi();
                musicMoreFragment.updateUi();
                micAMoreFragment.updateUi();
                echoMoreFragment.updateUi();
                reverbMoreFragment.updateUi();
                systemFragment.updateUi();
            }
        });
    }

}

/*
 * Runs a bound Android service that keeps one BLE GATT link to a device address and connects it to
 * the shared DataThread. A caller binds, gets the service through BTBinder, registers the static
 * OnBtServiceListener and calls btStartService. GATT callbacks post codes through setMessage to
 * serviceHandler, so listener calls run on the handler's thread. After discovery,
 * initCharacteristic picks the write and notify characteristics and turns notifications on.
 * Notified bytes go into DataThread.read, and DataThread sends back through dataListener.writeData
 * into sendData, which splits output into 20-byte writes; btDeviceClose tears the link down and
 * stops the thread.
 */
package com.zennobex.dk206_library.Ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.PreferenceUtil;

import java.util.List;
import java.util.UUID;

public class BTService extends Service {
  private final static String TAG = "BTService";

    /**
     * Codes posted to serviceHandler through setMessage; a code with no case in handleMessage
     * produces no listener call.
     */
    public static final int MSG_BT_CONNECTING = 0x00;
    public static final int MSG_BT_CONNECTED = 0x01;
    public static final int MSG_BT_DISCONNECT = 0x02;
    public static final int MSG_RELOAD_START = 0x03;
    public static final int MSG_RELOAD_SUCCESS = 0x04;
    public static final int MSG_BT_THREAD_START = 0x05;
    public static final int MSG_SAVE_MODE_SUCCESS = 0x09;

  /**
   * Static, so one listener is shared by every instance of the service and stays set across
   * rebinding until doDestroy clears it.
   */
  private static OnBtServiceListener mListener;
  private BTBinder btBinder;

  /**
   * These use the Bluetooth base UUID; initCharacteristic takes uuidChar1 as the characteristic
   * written to and uuidChar2 as the one notifications arrive on.
   */
  private static UUID uuidServer    =  UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
  private static UUID uuidChar1     =  UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
  private static UUID uuidChar2     =  UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
  /**
   * Standard Client Characteristic Configuration Descriptor, written in
   * setCharacteristicNotification to turn on notifications at the peripheral.
   */
  private static UUID uuidCCCD      =  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private BluetoothAdapter btAdapter = null;
  private BluetoothDevice btDevice = null;
  private BluetoothGatt btGatt = null;
  private BluetoothGattCharacteristic writeCharacteristic = null;
  private BluetoothGattCharacteristic readCharacteristic = null;
  private String address;

  private int revCount = 0;
  /**
   * The same DataThread singleton serves every connection; onCreate hooks dataListener into it, it
   * is started after services are found and stopped in btDeviceClose.
   */
  private DataThread dataThread = DataThread.getSingleton();

  // Implements callback methods for GATT events that the app cares about.  For example,
  // connection change and services discovered.
  BluetoothGattCallback btGattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      super.onConnectionStateChange(gatt, status, newState);
      // GATT callbacks run on a Bluetooth thread, not the main thread, so they reach the listener
      // only through handler messages.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        // CONNECTED is set before discovery, while writeCharacteristic is only assigned later in
        // initCharacteristic, so sendData relies on DataThread not writing until
        // MSG_BT_THREAD_START has started it.
        btStatus = newState;
        setMessage(MSG_BT_CONNECTED);
        Log.i(TAG, "Connected to GATT server.");
        // Attempts to discover services after successful connection.
        Log.i(TAG, "Attempting to start service discovery:" +
          btGatt.discoverServices());

      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // A drop from the peripheral side reaches the listener as MSG_BT_DISCONNECT, but the gatt
        // object stays open until btDeviceClose runs.
        btStatus = newState;
        setMessage(MSG_BT_DISCONNECT);
        Log.i(TAG, "Disconnected from GATT server.");
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      super.onServicesDiscovered(gatt, status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // True means the service and both characteristics exist; only then is the data thread
        // started, on the handler thread.
        if (initCharacteristic()) {
          setMessage(MSG_BT_THREAD_START);
          Log.i(TAG,"onServicesDiscovered Success");
        } else {
          setMessage(MSG_BT_DISCONNECT);
          Log.i(TAG,"initCharacteristic Fail!");
        }

      } else {
        // A failed discovery is reported the same way as a lost link.
        setMessage(MSG_BT_DISCONNECT);
        Log.i(TAG, "onServicesDiscovered received: " + status);
      }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicWrite(gatt, characteristic, status);
      if (status == BluetoothGatt.GATT_SUCCESS) {

      } else if (status == BluetoothGatt.GATT_FAILURE) {
        Log.i(TAG,"Gatt Write Fail!");

      } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
        Log.i(TAG,"Gatt Write Not Permitted!");

      }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      super.onCharacteristicChanged(gatt, characteristic);
      // Each notification value goes straight to DataThread with no framing here; putting packets
      // back together is left to DataThread.read.
      readByte(characteristic.getValue());
    }
  };
  // Code to manage Service lifecycle.
  public class BTBinder extends Binder {
    /**
     * Lets a bound client call btStartService, sendData and the other public methods directly on
     * this instance.
     */
    public BTService getService() {
      return BTService.this;
    }
  }

  public DataThread getDataThread() {
    return dataThread;
  }

  /**
   * Created with no Looper argument, so it is bound to the thread that constructs the service, and
   * every listener call it makes runs there.
   */
  private Handler serviceHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Messages still queued when doDestroy has cleared the listener are dropped.
      if (mListener == null) {
        return;
      }
      switch (msg.what) {
        case MSG_BT_CONNECTING:
          mListener.onConnecting();
          break;

        case MSG_BT_CONNECTED:
            mListener.onConnectedBle(true);
          break;

        case MSG_BT_DISCONNECT:
            mListener.onConnectedBle(false);
          btConnect(msg.what);
          break;

        case MSG_BT_THREAD_START:
          // Started only after notifications are set up, so DataThread's first writes find
          // writeCharacteristic assigned.
          dataThread.start();
          mListener.onThreadStart();
          break;

        case MSG_SAVE_MODE_SUCCESS:
          mListener.onSaveModeSuccess();
          break;
      }
      super.handleMessage(msg);
    }
  };

  /**
   * A listener must be set before btStartService, since handleMessage drops every code while none
   * is set.
   */
  public static void setOnBtServiceListener(OnBtServiceListener listener) {
    mListener = listener;
  }

  public interface OnBtServiceListener{
     void onConnecting();
     void onConnectedBle(boolean connect);
     void onSaveModeSuccess();
     void checkIdListener(boolean isServiceId);
     void load(float progress);
     void onCallModeSuccess();
     void onThreadStart();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    PreferenceUtil.init(this);
    // Registering dataListener here, before any connection, routes all DataThread output to this
    // instance's sendData.
    dataThread.setDataListener(dataListener);
    btBinder = new BTBinder();
  }

  private DataThread.DataListener dataListener = new DataThread.DataListener() {
    @Override
    public void readData(byte[] packetBuf, int size) {

    }

    @Override
    public void writeData(byte[] packetBuf, int size) {
      // DataThread's outbound packets go to the link; sendData drops them without notice when
      // btStatus is not CONNECTED.
      sendData(packetBuf, size);
    }

    @Override
    public void load(float progress) {
        if (mListener != null) {
            mListener.load(progress);
        }
    }

    @Override
    public void timeOut() {
      // On a DataThread timeout the whole link is closed and the listener is told directly on the
      // calling thread, not through serviceHandler.
      btDeviceClose();
        if (mListener != null) {
            mListener.onConnectedBle(false);
        }
    }

    @Override
    public void checkIdListener(boolean isServiceId) {
        if (mListener != null) {
            mListener.checkIdListener(isServiceId);
        }

      // Only a device that passes the id check has its address saved through PreferenceUtil.
      if (isServiceId) {
        PreferenceUtil.setBtAddress(address);
      }
    }

    @Override
    public void saveModeSuccess(int mode) {
        if (mListener != null) {
            mListener.onSaveModeSuccess();
        }
    }

    @Override
    public void callModeSuccess(int mode) {
        if (mListener != null) {
            mListener.onCallModeSuccess();
        }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return btBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.i(TAG, "onUnbind");
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    // Closing the link before super.onDestroy keeps the gatt client and data thread from outliving
    // the service.
    doDestroy();
    super.onDestroy();
  }

  public void doDestroy() {
    btStopService();
    // Clearing the static listener drops the reference to the client that set it.
    mListener = null;
    Log.i(TAG, "onDestroy");
  }

  /**
   * Holds one of the BluetoothProfile states; btDeviceOpen, the GATT callback and btDeviceClose
   * write it, and sendData and isConnected read it.
   */
  private int btStatus = BluetoothProfile.STATE_DISCONNECTED;
  public boolean isConnected() {
      return btStatus == BluetoothProfile.STATE_CONNECTED;
  }

  /**
   * The address is kept for reconnects through btDeviceOpen and for saving once checkIdListener
   * passes.
   */
  public void btStartService(String address) {
    this.address = address;
    Log.i(TAG, "btStartService - address: " + this.address);
    btDeviceOpen();
  }

  public void btDeviceOpen() {
    // Posted first, so onConnecting reaches the listener before any connection result.
    setMessage(MSG_BT_CONNECTING);

    BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    btAdapter = btManager.getAdapter();
    // getRemoteDevice throws IllegalArgumentException for a malformed address.
    btDevice = btAdapter.getRemoteDevice(address);
    // Discovery is cancelled because an active scan slows down connecting.
    if (btAdapter.isDiscovering()) {
      btAdapter.cancelDiscovery();
    }

    // A gatt kept after a drop belongs to the device it was made for; another address needs a
    // new one.
    if (btGatt != null && !btGatt.getDevice().getAddress().equals(address)) {
      btDeviceClose();
    }
    // A first connect needs both no gatt and DISCONNECTED status; autoConnect false makes it a
    // direct attempt, and the status stays CONNECTING until the callback reports.
    if (btGatt == null && btStatus == BluetoothProfile.STATE_DISCONNECTED) {
      Log.i(TAG,"try to connect with connectGatt");
      btGatt = btDevice.connectGatt(this, false, btGattCallback);
      btStatus = BluetoothProfile.STATE_CONNECTING;
    } else if (btGatt != null) {
      Log.i(TAG,"try to re-connect with connectGatt");
      btGatt.connect();
      btGatt.discoverServices();
    } else {
      Log.i(TAG,"status error!");
      setMessage(MSG_BT_DISCONNECT);
    }
  }

  /**
   * Can be called in any state: it drops both characteristics, closes and releases the gatt, stops
   * DataThread and resets the status, so the next btDeviceOpen takes the first-connect path. It
   * holds the lock sendData holds, so no send finds the characteristic gone but the link still up.
   */
  public synchronized void btDeviceClose() {

      Log.i(TAG, "设备关闭中...");

      if (writeCharacteristic != null) {
          writeCharacteristic = null;
      }

      if (readCharacteristic != null) {
          readCharacteristic = null;
      }
      //关闭Gatt连接
      if (btGatt != null) {
          if (btStatus != BluetoothProfile.STATE_DISCONNECTING && btStatus != BluetoothProfile.STATE_DISCONNECTED) {
              btGatt.disconnect();
          }
          // After close the callback gets no more events, so the status is reset here instead of
          // waiting for a disconnect callback.
          btGatt.close();
          btGatt = null;
      }

      dataThread.stop();
      btStatus = BluetoothProfile.STATE_DISCONNECTED;
  }

  public void btStopService() {
    Log.i(TAG, "btStopService");
    btDeviceClose();
  }

  /**
   * Needs btGatt set and discovery finished; returns true only when both characteristics are found
   * under uuidServer, and in that case enables notifications on the read one.
   */
  public boolean initCharacteristic() {
    boolean found = false;
    List<BluetoothGattService> gattServices = btGatt.getServices();
    Log.i(TAG, gattServices.toString());
    // Logs every service and characteristic found, for diagnosis only; it changes no state.
    displayGattServices(gattServices);

    BluetoothGattService gattService = btGatt.getService(uuidServer);
    // A device without the service leaves both null, and the result false.
    if (gattService != null) {
      writeCharacteristic = gattService.getCharacteristic(uuidChar1);
      readCharacteristic = gattService.getCharacteristic(uuidChar2);
    }

    if (writeCharacteristic != null && readCharacteristic != null) {
      Log.i(TAG, "writeCharacteristic UUID: " + writeCharacteristic.getUuid());
      Log.i(TAG, "readCharacteristic UUID: " + readCharacteristic.getUuid());
      // Without this, onCharacteristicChanged never fires and no data reaches DataThread.
      setCharacteristicNotification(readCharacteristic, true);
      found = true;
    }
    return found;
  }

  private void displayGattServices(List<BluetoothGattService> gattServices) {
    String uuid;
    for (BluetoothGattService gattService : gattServices) {
      uuid = gattService.getUuid().toString();
      Log.i(TAG, "Service ID: " + gattService.getInstanceId() + " String: " + uuid);
      List<BluetoothGattCharacteristic> gattCharacteristics =
        gattService.getCharacteristics();
      for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
        uuid = gattCharacteristic.getUuid().toString();
        Log.i(TAG, "Characteristic ID: " + gattCharacteristic.getInstanceId() + " String: " + uuid);
      }
    }
  }

  /**
   * Notifications need two steps: enabling them in the local gatt client and writing
   * ENABLE_NOTIFICATION_VALUE to the peripheral's CCCD; the local result is only logged.
   */
  public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                               boolean enabled) {

    if (btGatt.setCharacteristicNotification(characteristic, enabled)) {
      Log.i(TAG, "设置通知成功！");
    } else {
      Log.i(TAG, "设置通知失败！");
    }

    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuidCCCD);
    Log.i(TAG, "descriptor: " + descriptor);
    if (descriptor != null) {
        Log.i(TAG, "write descriptor: " + descriptor.getUuid().toString());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        btGatt.writeDescriptor(descriptor);
      } else {
        // A characteristic without a CCCD cannot notify, so the link is reported as lost, even
        // though initCharacteristic still returns true.
        setMessage(MSG_BT_DISCONNECT);
      }
  }

  /**
   * Locks on the service, the same lock sendData holds, so posts from GATT callbacks and sends
   * never run at the same time.
   */
  private synchronized void setMessage(int msg) {
    Message message = Message.obtain();
    message.what = msg;
    serviceHandler.sendMessage(message);
  }

  /**
   * Builds a hex dump of the whole notification for the log, then passes the full buffer to
   * DataThread.
   */
  private void readByte(byte[] buffer) {
    String str = "";
    for (int i = 0; i < buffer.length; i++) {
      str += String.format("%02x ", buffer[i]);
    }
    Log.i(TAG, "readByte: " + str);
    dataThread.read(buffer, 0, buffer.length);
  }

  /**
   * Holds the service lock while slicing; data is sent only in the CONNECTED state, and size must
   * not exceed buffer.length.
   */
  public void sendData(final byte[] buffer, int size) {
    synchronized (BTService.this) {
      if (btStatus == BluetoothProfile.STATE_CONNECTED) {
        byte[] sendBuffer;
        // Splits into 20-byte chunks with a shorter last one: size 45 gives j=5 and k=2, raised to
        // 3, so chunks of 20, 20 and 5 bytes from offsets 0, 20 and 40.
        int j = size % 20;
        int k = size / 20;
        if (j > 0) {
          k++;
        }
        for (int i = 0; i < k; i++) {
          if (i == k - 1 && j > 0) {
            sendBuffer = new byte[j];
          } else {
            sendBuffer = new byte[20];
          }
          final byte[] charBuffer = sendBuffer;
          System.arraycopy(buffer, i * 20, sendBuffer, 0, charBuffer.length);
          byteToString(charBuffer, charBuffer.length);
          // Later chunks are written from new threads that sleep i*20 ms, so three chunks go out
          // at about 0, 20 and 40 ms; the spacing is needed because a gatt client runs one write
          // at a time, and each thread keeps its own final chunk array. Each thread also keeps the
          // gatt and characteristic, which btDeviceClose may clear while it sleeps, and writes
          // under the service lock, so no other chunk changes the value before it is written.
          if (i > 0) {
            final int finalI = i;
            final BluetoothGatt gatt = btGatt;
            final BluetoothGattCharacteristic characteristic = writeCharacteristic;
            new Thread(new Runnable() {
              @Override
                public void run () {
                  try {
                    Thread.sleep(finalI * 20);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  synchronized (BTService.this) {
                    characteristic.setValue(charBuffer);
                    gatt.writeCharacteristic(characteristic);
                  }
                }
            }).start();
          } else {
            // The first chunk is written at once on the caller's thread.
            writeCharacteristic.setValue(charBuffer);
            btGatt.writeCharacteristic(writeCharacteristic);
          }
        }
      }
    }
  }

  /**
   * Logs the first size bytes as space-separated hex; it only traces outgoing chunks.
   */
  public void byteToString(byte[] buffer, int size) {
    String str = "";
    for (int i = 0; i < size; i++) {
      str += String.format("%02x ", buffer[i]);
    }
    Log.i(TAG, "sendData: " + str);
  }

  public void btConnect(final int msg) {

  }
}

/*
 * Stand-in for the DSP amplifier hardware, for the tests and the start. It advertises over the
 * Robolectric Bluetooth shadows (ShadowAmpAdapter, ShadowAmpGatt) and is a GATT peripheral as
 * BTService expects: service 0000ae00, write characteristic 0000ae01, notify characteristic 0000ae02
 * with its CCCD. It keeps a real register table and nine mode names, joins the pieces the app writes,
 * checks each frame's CRC-16/Modbus, acts on it and answers in 20-byte notifications:
 * 0x03 write (echoed), 0x00 read ID, 0x61 read 85 registers, 0x01 call mode, 0x04 read name,
 * 0x10 write name. Frames are 80 LEN CMD DATA CRCH CRCL, LEN being the frame length less 2.
 */
package amp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Amplifier {
    static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Register that holds the current mode (ADDRESS_ID.ID_M0_16). */
    static final int MODE_REGISTER = 16;
    private static final int BLOCK = 85;

    private static volatile Amplifier inRange;

    public final String name;
    public final String address;
    public final int rssi;
    private final int[] registers = new int[0x2000];
    private final byte[][] modeNames = new byte[9][];
    private volatile int id = 3004;
    private volatile boolean switchedOn = true;
    private volatile UUID service = SERVICE;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The amplifier's own side of the radio: it takes writes and sends notifications in order. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public Amplifier(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        registers[MODE_REGISTER] = 1;
        for (int i = 0; i < modeNames.length; i++) {
            modeNames[i] = ("Mode " + (i + 1)).getBytes(StandardCharsets.US_ASCII);
        }
    }

    /** Makes this amplifier the one that scans find and connectGatt to its address reaches. */
    public Amplifier putInRange() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        inRange = this;
        return this;
    }

    static Amplifier inRange() {
        return inRange;
    }

    public Amplifier setId(int id) {
        this.id = id;
        return this;
    }

    public synchronized Amplifier preload(int address, int value) {
        registers[address] = value;
        return this;
    }

    public synchronized int register(int address) {
        return registers[address];
    }

    public synchronized String modeName(int mode) {
        return new String(modeNames[mode - 1], StandardCharsets.US_ASCII);
    }

    /** Offers its characteristics under another service, as a device of another kind would. */
    public Amplifier setService(UUID service) {
        this.service = service;
        return this;
    }

    /** Stops answering, as a device that lost power would. */
    public void switchOff() {
        switchedOn = false;
    }

    /** Drops the link from the amplifier's side: the app gets a disconnect callback. */
    public void dropLink() {
        final BluetoothGatt linked = gatt;
        gatt = null;
        main.post(() -> shadowOf(linked).notifyDisconnection(address));
    }

    public boolean isLinked() {
        return gatt != null;
    }

    private void attach(BluetoothGatt newGatt) {
        BluetoothGattService offered = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        offered.addCharacteristic(write);
        offered.addCharacteristic(notifyCharacteristic);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(offered);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        notify = notifyCharacteristic;
        relink(newGatt);
    }

    /** Links the amplifier to a gatt that connectGatt made before; called by ShadowAmpGatt.connect. */
    void relink(BluetoothGatt kept) {
        gatt = kept;
        // Reported after connectGatt or connect has returned, as a device does, unless the app has
        // closed that gatt by then.
        main.post(() -> {
            if (gatt == kept) {
                shadowOf(kept).notifyConnection(address);
            }
        });
    }

    void closed(BluetoothGatt closedGatt) {
        if (gatt == closedGatt) {
            gatt = null;
        }
    }

    /** Takes one written piece; called by ShadowAmpGatt on the writer's thread. */
    void receive(BluetoothGatt from, byte[] piece) {
        final byte[] copy = piece.clone();
        radio.execute(() -> {
            if (switchedOn && from == gatt) {
                received.write(copy, 0, copy.length);
                parse();
            }
        });
    }

    private void parse() {
        byte[] buf = received.toByteArray();
        int start = 0;
        while (start < buf.length) {
            if (buf[start] != (byte) 0x80) {
                start++;
                continue;
            }
            if (buf.length - start < 2) {
                break;
            }
            int length = (buf[start + 1] & 0xFF) + 2;
            if (buf.length - start < length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, start, start + length);
            if (length >= 5 && crc(frame, length - 2) == ((frame[length - 2] & 0xFF) << 8 | (frame[length - 1] & 0xFF))) {
                answer(frame);
                start += length;
            } else {
                start++;
            }
        }
        received.reset();
        received.write(buf, start, buf.length - start);
    }

    private synchronized void answer(byte[] frame) {
        int mode = frame.length > 5 ? frame[3] & 0xFF : 0;
        switch (frame[2]) {
            case 0x03:
                for (int i = 3; i + 4 <= frame.length - 2; i += 4) {
                    registers[word(frame, i) % registers.length] = word(frame, i + 2);
                }
                send(frame);
                break;
            case 0x00:
                send(frame(0x00, new byte[]{(byte) (id >> 8), (byte) id}));
                break;
            case 0x61: {
                int start = word(frame, 3);
                byte[] data = new byte[2 + BLOCK * 2];
                data[0] = frame[3];
                data[1] = frame[4];
                for (int i = 0; i < BLOCK; i++) {
                    int value = registers[(start + i) % registers.length];
                    data[2 + i * 2] = (byte) (value >> 8);
                    data[3 + i * 2] = (byte) value;
                }
                send(frame(0x61, data));
                break;
            }
            case 0x01:
                registers[MODE_REGISTER] = mode;
                send(frame(0x01, new byte[]{(byte) mode}));
                break;
            case 0x10:
                if (mode >= 1 && mode <= modeNames.length && frame.length >= 26) {
                    modeNames[mode - 1] = Arrays.copyOfRange(frame, 4, 24);
                }
                // falls through: a name write is answered like a name read
            case 0x04:
                if (mode >= 1 && mode <= modeNames.length) {
                    byte[] name = modeNames[mode - 1];
                    byte[] data = new byte[1 + name.length];
                    data[0] = (byte) mode;
                    System.arraycopy(name, 0, data, 1, name.length);
                    send(frame(frame[2], data));
                }
                break;
        }
    }

    /** Notifies in 20-byte pieces, once the app has turned notifications on. */
    private void send(byte[] frame) {
        BluetoothGatt linked = gatt;
        if (linked == null || !Arrays.equals(notify.getDescriptor(CCCD).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (int i = 0; i < frame.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            shadowOf(linked).getGattCallback().onCharacteristicChanged(linked, notify);
        }
    }

    private static int word(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    private static byte[] frame(int cmd, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0x80;
        frame[1] = (byte) (frame.length - 2);
        frame[2] = (byte) cmd;
        System.arraycopy(data, 0, frame, 3, data.length);
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** CRC-16/Modbus: initial 0xFFFF, reflected polynomial 0xA001. */
    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}

/*
 * Robolectric shadow for the stand-in amplifier (see Amplifier): connecting a kept gatt again links
 * it to the amplifier, service discovery and disconnects are reported after the call has returned,
 * written characteristic values reach the amplifier, and closing the client ends the amplifier's
 * link.
 */
package amp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowAmpGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean connect() {
        Amplifier amp = Amplifier.inRange();
        if (amp == null || !amp.address.equals(gatt.getDevice().getAddress())) {
            return super.connect();
        }
        amp.relink(gatt);
        return true;
    }

    /** The disconnect is reported after the call has returned; a gatt closed by then hears nothing. */
    @Implementation
    @Override
    protected void disconnect() {
        new Handler(Looper.getMainLooper()).post(ShadowAmpGatt.super::disconnect);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        new Handler(Looper.getMainLooper()).post(ShadowAmpGatt.super::discoverServices);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Amplifier amp = Amplifier.inRange();
        if (amp == null || !isConnected() || !Amplifier.WRITE.equals(characteristic.getUuid())) {
            return false;
        }
        amp.receive(gatt, characteristic.getValue());
        return true;
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        Amplifier amp = Amplifier.inRange();
        if (amp != null) {
            amp.closed(gatt);
        }
    }
}

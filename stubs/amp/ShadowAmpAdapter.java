/*
 * Robolectric shadow for the stand-in amplifier (see Amplifier): an LE scan reports the amplifier
 * in range, with its name, address and RSSI, on the main thread once the scan call has returned.
 */
package amp;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowAmpAdapter extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        Amplifier amp = Amplifier.inRange();
        if (started && amp != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(adapter.getRemoteDevice(amp.address), amp.rssi, new byte[0]);
                }
            });
        }
        return started;
    }
}

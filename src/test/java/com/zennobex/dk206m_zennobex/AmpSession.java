package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zennobex.dk206m_zennobex.Dialog.BTDeviceListDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import amp.Amplifier;
import host.AppHost;

/** Test helper: the app started with the stand-in amplifier in range, driven as a user does. */
class AmpSession {
    static final String NAME = "DSP-AMP";
    static final String ADDRESS = "12:34:56:78:9A:BC";
    final Amplifier amp = new Amplifier(NAME, ADDRESS, -52);
    MainActivity activity;

    AmpSession start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        amp.putInRange();
        activity = AppHost.<MainActivity>start().get();
        return this;
    }

    /** Taps the connect toggle and, when the device list shows the amplifier, taps it. */
    ListView tapConnect() {
        activity.findViewById(R.id.btn_dev_connect).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BTDeviceListDialog);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.new_devices);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    static void pick(ListView list) {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    AmpSession connect() {
        pick(tapConnect());
        waitForToast(R.string.reloading_ok);
        return this;
    }

    /** Waits until the stand-in amplifier's register holds the value. */
    void expect(int address, int value) {
        waitFor(() -> amp.register(address) == value);
    }

    /** Presses, drags through the given points and lets go, as a finger does. */
    static void drag(View view, float... points) {
        long time = SystemClock.uptimeMillis();
        int last = points.length - 2;
        for (int i = 0; i <= last + 2; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int at = Math.min(i, last);
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, points[at], points[at + 1], 0));
        }
    }

    /** Disconnects and taps the toggle again: the saved amplifier is picked without a tap. */
    void reconnect() {
        activity.findViewById(R.id.btn_dev_connect).performClick();
        ShadowToast.reset();
        activity.findViewById(R.id.btn_dev_connect).performClick();
        waitForToast(R.string.reloading_ok);
    }

    void waitForToast(int text) {
        String expected = activity.getString(text);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the main looper and the clock run until the condition holds, for at most 15 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Closes the link and lets DataThread's threads end before the next test starts it again. */
    void close() throws InterruptedException {
        if (activity != null && activity.btService != null) {
            activity.btService.btStopService();
        }
        Thread.sleep(700);
    }
}

/*
 * Drives the connect flow through the real screen, using AmpSession and an Amplifier object that
 * answers like the device. Each test preloads the amplifier's registers or changes its behaviour,
 * starts the app, connects, and then checks the toggle, the dialogs, the toasts, DataBuf and the
 * widgets. The amplifier can refuse by id, offer another service, drop the link or stop answering,
 * and each of these paths must end with the toggle unchecked and no link. The @After step stops
 * the service and waits, so that background threads from one test do not reach into the next.
 */
package com.zennobex.dk206m_zennobex;

import static com.zennobex.dk206m_zennobex.AmpSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.PreferenceUtil;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Dialog.BTDeviceListDialog;
import com.zennobex.dk206m_zennobex.Dialog.LoadingDialog;
import com.zennobex.dk206m_zennobex.View.CircleSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import amp.Amplifier;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own session and amplifier.
     */
    private final AmpSession session = new AmpSession();

    /**
     * This runs after failing tests too, so a broken test still stops the service before the next
     * one starts.
     */
    @After
    public void closeLink() throws InterruptedException {
        session.close();
    }

    /**
     * This reads the current activity, so it only works once session.start() has set it.
     */
    private ToggleButton toggle() {
        return session.activity.findViewById(R.id.btn_dev_connect);
    }

    @Test
    public void connectLoadsEveryRegisterAndShowsTheDeviceValues() throws Exception {
        // This is the last register before the end marker, so finding its preloaded value in
        // DataBuf shows that the load covered the whole range.
        int last = ADDRESS_ID.ID_M0_END.ordinal() - 1;
        // The test expects raw 540 to show as 40 on the music knob. Input code 4 selects the USB
        // radio, the fourth of bt, 1, 2, usb, opt and coax, each of which writes its position plus
        // one.
        session.amp.preload(ADDRESS_ID.ID_MIX11_1.ordinal(), 540).preload(ADDRESS_ID.ID_M0_8.ordinal(), 4)
                .preload(last, 77);
        session.start();
        ListView list = session.tapConnect();
        // The row shows the name, the RSSI and the address given to the Amplifier constructor.
        assertEquals("DSP-AMP     RSSI: -52dB\n12:34:56:78:9A:BC", list.getAdapter().getItem(0));

        AmpSession.pick(list);
        // Stepping one task at a time catches the LoadingDialog as soon as it becomes the latest
        // dialog, while its tip still reads the connecting text.
        while (!(ShadowDialog.getLatestDialog() instanceof LoadingDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting…", ((TextView) loading.findViewById(R.id.tv_tip)).getText().toString());
        session.waitForToast(R.string.reloading_ok);

        // After the reload toast, the same dialog must read 100% and be closed.
        assertEquals("100%", ((TextView) loading.findViewById(R.id.tv_progress)).getText().toString());
        assertFalse(loading.isShowing());
        assertTrue(toggle().isChecked());
        assertEquals(77, DataBuf.getValue(last));
        View music = session.activity.findViewById(R.id.layout_music);
        assertEquals(40, ((CircleSeekBar) music.findViewById(R.id.progressbar_view)).getValue());
        assertEquals("40%", ((TextView) music.findViewById(R.id.tv_value)).getText().toString());
        assertTrue(((RadioButton) session.activity.findViewById(R.id.rb_input_usb)).isChecked());
        assertFalse(((RadioButton) session.activity.findViewById(R.id.rb_input_bt)).isChecked());
        // A successful connect saves the address; theSavedDeviceIsPickedWithoutATap relies on
        // this.
        assertEquals(AmpSession.ADDRESS, PreferenceUtil.getBtAddress());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDeviceListRowReadsOnTheDialog() throws Exception {
        ListView list = session.start().tapConnect();
        waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's top-left pixel is taken as the background.
        double background = Color.luminance(drawn.getPixel(at[0], at[1]));
        double text = background;
        for (int y = at[1]; y < at[1] + row.getHeight(); y++) {
            for (int x = at[0]; x < at[0] + row.getWidth(); x++) {
                double pixel = Color.luminance(drawn.getPixel(x, y));
                // This keeps the pixel whose luminance lies farthest from the background. On a
                // tie, the earlier pixel stays.
                text = Math.abs(pixel - background) > Math.abs(text - background) ? pixel : text;
            }
        }
        // The contrast ratio is (lighter + 0.05) / (darker + 0.05). For example, luminance 0.2
        // against 0.0 gives 0.25 / 0.05 = 5, which passes the 4.5 floor.
        assertTrue((Math.max(text, background) + 0.05) / (Math.min(text, background) + 0.05) >= 4.5);
    }

    @Test
    public void aDeviceWithAnotherIdIsRefused() throws Exception {
        // An amplifier that reports another id must be refused after the pick.
        session.amp.setId(1234);
        session.start();
        AmpSession.pick(session.tapConnect());
        session.waitForToast(R.string.dev_connect_fail);
        // Both conditions are polled, because the refusal closes the link after the toast appears.
        waitFor(() -> !toggle().isChecked() && !session.amp.isLinked());
        assertFalse(session.activity.btService.isConnected());
    }

    @Test
    public void tappingTheToggleAgainDisconnects() throws Exception {
        session.start().connect();
        assertTrue(session.amp.isLinked());
        // The asserts follow the click with no wait, so the disconnect must take effect within the
        // click itself.
        toggle().performClick();
        assertFalse(toggle().isChecked());
        assertFalse(session.amp.isLinked());
        assertFalse(session.activity.btService.isConnected());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        session.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turning the adapter off makes the toggle request ACTION_REQUEST_ENABLE instead of
        // scanning.
        shadowOf(adapter).setEnabled(false);
        toggle().performClick();
        Intent request = shadowOf(session.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // A cancelled request must show a toast and leave the toggle unchecked.
        shadowOf(session.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        waitFor(() -> "Bluetooth was not turned on".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(toggle().isChecked());

        toggle().performClick();
        request = shadowOf(session.activity).getNextStartedActivityForResult().intent;
        // The adapter is switched on before RESULT_OK arrives, so the scan that follows finds it
        // enabled.
        shadowOf(adapter).setEnabled(true);
        shadowOf(session.activity).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BTDeviceListDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheDeviceListUnchecksTheToggle() throws Exception {
        session.start().tapConnect();
        assertTrue(toggle().isChecked());
        // The cancel button unchecks the toggle at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        assertFalse(toggle().isChecked());

        session.tapConnect();
        assertTrue(toggle().isChecked());
        // The back press is checked with waitFor, and it must not link the amplifier either.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFor(() -> !toggle().isChecked());
        assertFalse(session.amp.isLinked());
    }

    @Test
    public void theSavedDeviceIsPickedWithoutATap() throws Exception {
        session.start().connect();
        // reconnect() clicks twice and never picks a row, so only the address saved by connect()
        // can bring the link back.
        session.reconnect();
        assertTrue(session.amp.isLinked());
        assertTrue(toggle().isChecked());
    }

    @Test
    public void aDroppedLinkShowsTheDisconnectedStateAndConnectsAgain() throws Exception {
        session.start().connect();
        // The drop comes from the amplifier side, and the app must notice it unprompted.
        session.amp.dropLink();
        waitFor(() -> !toggle().isChecked());
        assertFalse(session.activity.btService.isConnected());

        int last = ADDRESS_ID.ID_M0_END.ordinal() - 1;
        // New values are loaded before reconnecting, so the checks below prove the registers were
        // read again. Code 6 is coax, the sixth input.
        session.amp.preload(ADDRESS_ID.ID_M0_8.ordinal(), 6).preload(last, 55);
        ShadowToast.reset();
        // A single tap is enough here, because the address is still saved from the first connect.
        toggle().performClick();
        session.waitForToast(R.string.reloading_ok);
        assertTrue(toggle().isChecked());
        assertTrue(((RadioButton) session.activity.findViewById(R.id.rb_input_coax)).isChecked());
        assertEquals(55, DataBuf.getValue(last));
        // A writer left from before the drop would time the new link out: only one may run.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().equals(DataThread.class.getName() + "$WriteThread")).count() == 1);
    }

    @Test
    public void aDeviceThatStopsAnsweringTimesOut() throws Exception {
        session.start().connect();
        // The amplifier stops answering while the link stays up, so only the app's own timeout can
        // end it. waitFor's looper idling moves the clock forward for that.
        session.amp.switchOff();
        waitFor(() -> !toggle().isChecked() && !session.amp.isLinked());
        assertFalse(session.activity.btService.isConnected());
    }

    @Test
    public void aDeviceWithoutTheAmplifierServiceIsReportedAsAFailedConnection() throws Exception {
        // The amplifier offers a service other than the one the app looks for.
        session.amp.setService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        session.start();
        AmpSession.pick(session.tapConnect());
        session.waitForToast(R.string.dev_connect_fail);
        assertFalse(toggle().isChecked());
        // No dialog may stay open after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void afterADroppedLinkAnotherAmplifierGetsALinkOfItsOwn() throws Exception {
        session.start().connect();
        session.amp.dropLink();
        waitFor(() -> !toggle().isChecked());
        // The second amplifier has its own address.
        Amplifier other = new Amplifier("DSP-AMP 2", "AB:CD:EF:01:23:45", -60).putInRange();
        ShadowToast.reset();
        // The first row is picked, and the asserts require that this row is the new amplifier.
        AmpSession.pick(session.tapConnect());
        session.waitForToast(R.string.reloading_ok);
        assertTrue(other.isLinked());
        // The saved address must move to the new amplifier.
        assertEquals(other.address, PreferenceUtil.getBtAddress());
    }

    @Test
    public void aLinkClosedWhileALongFrameIsStillGoingOutEndsQuietly() throws Exception {
        session.start().connect();
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads would not fail the test, so a process-wide
        // handler collects them. It is restored in the finally block, so later tests keep the
        // normal handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            // three 20-byte pieces: the second and third go out 20 and 40 ms later
            session.activity.btService.sendData(new byte[45], 45);
            session.activity.btService.btDeviceClose();
            // 300 ms of real time outlasts the 40 ms over which the last piece would go out.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print the collected exceptions.
        assertEquals(Collections.emptyList(), thrown);
    }

    @Test
    public void messagesStillQueuedWhenTheServiceIsDestroyedAreDropped() throws Exception {
        session.start();
        AmpSession.pick(session.tapConnect());
        // The service is destroyed right after the pick, while connect messages are still queued.
        // Idling for a second then runs whatever is left.
        session.activity.btService.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(session.amp.isLinked());
        assertFalse(session.activity.btService.isConnected());
    }

    @Test
    public void theRowSayingNoDeviceWasFoundConnectsNothing() throws Exception {
        session.start();
        // an amplifier that advertises no name is not listed
        new Amplifier(null, "00:11:22:33:44:55", -60).putInRange();
        toggle().performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BTDeviceListDialog);
        BTDeviceListDialog dialog = (BTDeviceListDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.new_devices);
        // Advancing the clock 31 s lets the scan end with no listed device, so the list falls back
        // to its placeholder row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("No device found", list.getAdapter().getItem(0));
        AmpSession.pick(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the placeholder must leave the list open and start no loading.
        assertTrue(dialog.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
    }
}

/*
 * Exercises the DataThread singleton's reader and writer by feeding it byte pieces with short
 * pauses and recording id checks, sent frames and callbacks through its listener. Setup installs
 * the listener, the app's machine id and heartbeat packet, then starts the thread; teardown stops
 * it and waits before the next test reuses the singleton. Replies are built with
 * DataComUtil.packetData and with the packet builders in the app's Utils.
 */
package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.DataComUtil;
import com.zennobex.dk206m_zennobex.Utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * DataThread's reader: it joins pieces, skips garbage and frames with a bad CRC, and knows the heartbeat echo;
 * and the answers, resends and time-outs that the writer rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataThreadReaderTest {
    private final DataThread thread = DataThread.getSingleton();
    /**
     * The result of each id check in order; a single entry means exactly one id frame was
     * recognised.
     */
    private final List<Boolean> idChecks = new ArrayList<>();
    private final List<byte[]> sent = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final DataThread.DataListener listener = new DataThread.DataListener() {
        public void readData(byte[] b, int n) { }
        public void writeData(byte[] b, int n) { sent.add(Arrays.copyOf(b, n)); }
        public void callModeSuccess(int mode) { events.add("callMode " + mode); }
        public void saveModeSuccess(int mode) { }
        public void checkIdListener(boolean ok) { idChecks.add(ok); }
        public void load(float progress) { }
        public void timeOut() { events.add("timeOut"); }
    };

    @Before
    public void startThread() {
        thread.setDataListener(listener);
        thread.setMachineId(Utils.MACHINE_ID);
        thread.setHeartPacketBean(Utils.heartPacket());
        thread.start();
    }

    @After
    public void stopThread() throws InterruptedException {
        thread.stop();
        Thread.sleep(700);
    }

    /**
     * An id answer: command 0x00 with the id as two bytes, high byte first.
     */
    private static byte[] idAnswer(int id) {
        return DataComUtil.packetData((byte) 0x00, new byte[]{(byte) (id >> 8), (byte) id}, 2);
    }

    /**
     * Each piece is a separate read 30 ms apart, followed by a 100 ms pause before assertions.
     */
    private void feed(byte[]... pieces) throws InterruptedException {
        for (byte[] piece : pieces) {
            thread.read(piece, 0, piece.length);
            Thread.sleep(30);
        }
        Thread.sleep(100);
    }

    @Test
    public void aFrameSplitAcrossNotificationsIsJoined() throws Exception {
        byte[] frame = idAnswer(Utils.MACHINE_ID);
        // Cut after three bytes, neither half is a frame, so one true check shows the halves were
        // joined.
        feed(Arrays.copyOf(frame, 3), Arrays.copyOfRange(frame, 3, frame.length));
        assertEquals(Arrays.asList(true), idChecks);
    }

    @Test
    public void garbageBeforeTheHeaderAndBadCrcFramesAreSkipped() throws Exception {
        byte[] bad = idAnswer(Utils.MACHINE_ID);
        // A two-byte payload gives a 7-byte frame, so byte 6 is the CRC's low byte, and flipping
        // it breaks the check.
        bad[6] ^= 1;
        byte[] good = idAnswer(1234);
        byte[] stream = new byte[2 + bad.length + good.length];
        stream[0] = 0x11;
        stream[1] = 0x22;
        System.arraycopy(bad, 0, stream, 2, bad.length);
        System.arraycopy(good, 0, stream, 2 + bad.length, good.length);
        feed(stream);
        // Only the good frame is checked, and id 1234 does not match, so the single entry is
        // false.
        assertEquals(Arrays.asList(false), idChecks);
    }

    @Test
    public void theHeartbeatEchoIsNotTakenAsData() throws Exception {
        // The heartbeat frame fed back is taken as its own echo and leaves register 18 at 5, while
        // an ordinary write frame to it sets 2.
        int heartbeatRegister = 18;
        DataBuf.setValue(heartbeatRegister, 5);
        feed(Utils.heartPacket().data);
        assertEquals(5, DataBuf.getValue(heartbeatRegister));
        feed(Utils.writeCMDPacket(heartbeatRegister, 2).data);
        assertEquals(2, DataBuf.getValue(heartbeatRegister));
    }

    @Test
    public void aModeCallAnswerWaitsForTheDeviceWithoutHoldingUpWrites() throws Exception {
        // After a mode-call reply, write must still return within a second, and callModeSuccess
        // arrives only after about four seconds.
        feed(DataComUtil.packetData((byte) 0x01, new byte[]{3}, 1));
        long start = System.currentTimeMillis();
        thread.write(Utils.writeCMDPacket(5, 1));
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(Collections.emptyList(), events);
        Thread.sleep(4200);
        assertEquals(Arrays.asList("callMode 3"), events);
    }

    @Test
    public void aMultiPairWriteIsClearedByItsEchoAlsoWithoutAHeartbeat() throws Exception {
        // With no heartbeat set, the fed-back echo must still clear the pending write, so it is
        // sent only once in 1.8 s.
        thread.setHeartPacketBean(null);
        PacketBean pair = Utils.writeCMDPacket(new int[]{20, 21}, new int[]{530, 7});
        thread.write(pair);
        Thread.sleep(300);
        feed(pair.data);
        // an echo that is not matched leaves the write pending, and it is sent again after about 600 ms
        Thread.sleep(1500);
        assertEquals(1, sent.stream().filter(bytes -> Arrays.equals(bytes, pair.data)).count());
    }

    @Test
    public void silenceTimesOutOnceAPeriodAndNotWhileNoListenerIsSet() throws Exception {
        // No time-out is reported during 8 s without a listener; once it is restored, one timeOut
        // comes within 5 s and no second one in the next second.
        thread.setDataListener(null);
        Thread.sleep(8000);
        thread.setDataListener(listener);
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains("timeOut") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(1000);
        assertEquals(Arrays.asList("timeOut"), events);
    }
}

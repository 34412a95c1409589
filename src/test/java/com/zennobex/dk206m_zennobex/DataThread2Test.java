/*
 * Drives the DataThread2 singleton through listeners that record every outgoing frame and every
 * callback as a string, and feeds it device replies built with DataComUtil.packetData. Each test
 * starts the engine with a heartbeat packet, machine address 0 and machine id 7, then waits with
 * fixed sleeps so its threads can send, resend and parse before the assertions run. The assertions
 * count exact byte matches in the sent list, so the timing of resends and heartbeats is what the
 * sleeps make visible. Teardown stops the engine and pauses before the next test reuses the same
 * singleton.
 */
package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Thread.DataThread2;
import com.zennobex.dk206_library.Utils.DataComUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The second link engine, driven with frames built by DataComUtil. */
@RunWith(RobolectricTestRunner.class)
public class DataThread2Test {
    /**
     * One instance is shared by every test, so setup installs fresh listeners each time.
     */
    private final DataThread2 thread = DataThread2.getSingleton();
    /**
     * These are synchronized lists because the listener callbacks may run on the engine's threads
     * while the test thread reads the lists.
     */
    private final List<byte[]> sent = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Command 0x03 with data 0x00 0x12 0x00 0x01; the first test expects it to be the last frame
     * sent once the queue is empty.
     */
    private final PacketBean heartbeat = packet(0x03, 0x00, 0x12, 0x00, 0x01);

    /**
     * Each int is narrowed to a byte, so callers can pass 0x80 or 170 without casts, before the
     * bytes are wrapped in a full frame.
     */
    private static byte[] frame(int cmd, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return DataComUtil.packetData((byte) cmd, bytes, bytes.length);
    }

    /**
     * The bean's data holds the whole frame, which is what count compares against.
     */
    private static PacketBean packet(int cmd, int... data) {
        byte[] frame = frame(cmd, data);
        PacketBean bean = new PacketBean();
        bean.setData(frame, 0, frame.length);
        return bean;
    }

    /**
     * Concatenating frames imitates several frames arriving in a single read notification.
     */
    private static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            byte[] next = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, next, all.length, part.length);
            all = next;
        }
        return all;
    }

    @Before
    public void startThread() {
        thread.setDataListener(new DataThread2.DataListener() {
            public void writeData(byte[] buf, int length) { sent.add(Arrays.copyOf(buf, length)); }
            public void timeOut() { events.add("timeOut"); }
            public void readData(byte[] buf, int length) { }
            public void callModeSuccess(int mode) { events.add("callMode " + mode); }
            public void saveModeSuccess(int mode) { }
            public void load(float percent) { events.add("load " + percent); }
            public void checkIdError() { events.add("idError"); }
        });
        thread.setModeNameListener(new DataThread2.ModeNameListener() {
            public void callModeSuccess(int mode) { }
            public void readModeName(int mode, byte[] name) { events.add("name " + mode + " " + new String(name, StandardCharsets.US_ASCII)); }
            public void writeModeNameSuccess(int mode, byte[] name) { events.add("saved " + mode + " " + new String(name, StandardCharsets.US_ASCII)); }
        });
        thread.setHeartPacketBean(heartbeat);
        thread.setMachineAddress(0);
        thread.setMachineId(7);
        thread.start();
    }

    @After
    public void stopThread() throws InterruptedException {
        // The pause after stopping gives the engine's threads time to wind down before the next
        // test starts it again.
        thread.stop();
        Thread.sleep(700);
    }

    /**
     * The bytes go to the reader as one notification, then the sleep lets the engine react before
     * anything is checked.
     */
    private void feed(byte[] bytes, long waitMillis) throws InterruptedException {
        thread.read(bytes, 0, bytes.length);
        Thread.sleep(waitMillis);
    }

    private int count(PacketBean packet) {
        synchronized (sent) {
            int n = 0;
            for (byte[] bytes : sent) {
                n += Arrays.equals(bytes, packet.data) ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void theWriterSendsTheHeadUntilAnsweredAndANewerWriteReplacesTheQueuedOne() throws Exception {
        // older and newer both carry data 0x00 0x05 and differ only in the value, 1 or 2; read is
        // a block read.
        PacketBean older = packet(0x03, 0x00, 0x05, 0x00, 0x01);
        PacketBean read = packet(0x61, 0x00, 0x00);
        PacketBean newer = packet(0x03, 0x00, 0x05, 0x00, 0x02);
        thread.write(older);
        thread.write(read);
        thread.write(newer);
        Thread.sleep(1400);
        // While unanswered, the read is sent at least twice in 1.4 s, and newer has not gone out
        // yet.
        assertTrue(count(read) >= 2);
        assertEquals(0, count(newer));

        // A block-read reply: two start bytes (0, 0), then 170 bytes, that is 85 two-byte values.
        int[] block = new int[2 + 170];
        feed(frame(0x61, block), 300);
        // the write echo comes with the next frame in one notification
        feed(join(newer.data, frame(0x06, 0x00, 0x01, 0x00, 0x07)), 1500);
        // older was never sent, because newer took its queued place, and newer went out exactly
        // once.
        assertEquals(0, count(older));
        assertEquals(1, count(newer));
        assertArrayEquals(heartbeat.data, sent.get(sent.size() - 1));
    }

    @Test
    public void theReaderCutsFramesOutOfSplitGarbledAndBrokenInput() throws Exception {
        // A 0x06 frame ending in 8 while the machine id is 7; split after four bytes, the halves
        // must still be joined and reported as one id error.
        byte[] wrongId = frame(0x06, 0x00, 0x00, 0x00, 0x08);
        feed(Arrays.copyOf(wrongId, 4), 150);
        feed(Arrays.copyOfRange(wrongId, 4, wrongId.length), 300);
        assertEquals(Arrays.asList("idError"), events);

        byte[] badCrc = frame(0x06, 0x00, 0x00, 0x00, 0x09);
        // Flipping the last CRC bit makes this frame fail its check.
        badCrc[badCrc.length - 1] ^= 1;
        // Garbage, the bad-CRC frame, two stray bytes starting with the header value 0x80, a frame
        // ending in 7 and the mismatching frame arrive together, and only the last adds an id
        // error.
        feed(join(new byte[]{0x11, 0x22}, badCrc, new byte[]{(byte) 0x80, (byte) 0xFB}, frame(0x06, 0x00, 0x00, 0x00, 0x07), wrongId), 2500);
        assertEquals(Arrays.asList("idError", "idError"), events);
    }

    @Test
    public void repliesReachTheListeners() throws Exception {
        // A 0x01 reply carrying 3 reports callMode 3.
        feed(frame(0x01, 3), 1200);
        // A 0x03 reply with data 0x04 0x87 0x00 0x04 is expected to report callMode 4.
        feed(frame(0x03, 0x04, 0x87, 0x00, 0x04), 1200);
        // A 0x04 reply carries a mode and its name, and a 0x10 reply reports a saved name; both
        // reach the ModeNameListener.
        feed(frame(0x04, 2, 'H', 'a', 'l', 'l'), 300);
        feed(frame(0x10, 2, 'C', 'l', 'u', 'b'), 900);
        assertEquals(Arrays.asList("callMode 3", "callMode 4", "name 2 Hall", "saved 2 Club"), events);
    }

    @Test
    public void loadDataReportsProgressPerAnsweredBlock() throws Exception {
        // Two block reads start at registers 0 and 85; progress is answered blocks over all, so
        // the first reply gives 0.5.
        thread.loadData(Arrays.asList(packet(0x61, 0x00, 0x00), packet(0x61, 0x00, 85)));
        Thread.sleep(300);
        int[] block = new int[2 + 170];
        feed(frame(0x61, block), 400);
        // The second reply names start register 85, matching the second request.
        block[1] = 85;
        feed(frame(0x61, block), 400);
        assertEquals(Arrays.asList("load 0.5", "load 1.0"), events);
    }

    @Test
    public void nothingAnsweringTimesOut() throws Exception {
        // Nothing answers this read: there is no timeOut after 4 s, but there is one by 6.5 s.
        thread.write(packet(0x61, 0x00, 0x00));
        Thread.sleep(4000);
        assertTrue(events.isEmpty());
        Thread.sleep(2500);
        assertTrue(events.contains("timeOut"));
    }

    @Test
    public void startingRightAfterAStopLeavesOneWriter() throws Exception {
        // The check counts live threads of class DataThread2$WriteThread and expects one after
        // restarting straight after a stop.
        thread.stop();
        thread.start();
        Thread.sleep(1000);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals(DataThread2.class.getName() + "$WriteThread")).count());
    }
}

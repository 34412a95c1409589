package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertEquals;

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
import java.util.List;

/** DataThread's reader: it joins pieces, skips garbage and frames with a bad CRC, and knows the heartbeat echo. */
@RunWith(RobolectricTestRunner.class)
public class DataThreadReaderTest {
    private final DataThread thread = DataThread.getSingleton();
    private final List<Boolean> idChecks = new ArrayList<>();

    @Before
    public void startThread() {
        thread.setDataListener(new DataThread.DataListener() {
            public void readData(byte[] b, int n) { }
            public void writeData(byte[] b, int n) { }
            public void callModeSuccess(int mode) { }
            public void saveModeSuccess(int mode) { }
            public void checkIdListener(boolean ok) { idChecks.add(ok); }
            public void load(float progress) { }
            public void timeOut() { }
        });
        thread.setMachineId(Utils.MACHINE_ID);
        thread.setHeartPacketBean(Utils.heartPacket());
        thread.start();
    }

    @After
    public void stopThread() throws InterruptedException {
        thread.stop();
        Thread.sleep(700);
    }

    private static byte[] idAnswer(int id) {
        return DataComUtil.packetData((byte) 0x00, new byte[]{(byte) (id >> 8), (byte) id}, 2);
    }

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
        feed(Arrays.copyOf(frame, 3), Arrays.copyOfRange(frame, 3, frame.length));
        assertEquals(Arrays.asList(true), idChecks);
    }

    @Test
    public void garbageBeforeTheHeaderAndBadCrcFramesAreSkipped() throws Exception {
        byte[] bad = idAnswer(Utils.MACHINE_ID);
        bad[6] ^= 1;
        byte[] good = idAnswer(1234);
        byte[] stream = new byte[2 + bad.length + good.length];
        stream[0] = 0x11;
        stream[1] = 0x22;
        System.arraycopy(bad, 0, stream, 2, bad.length);
        System.arraycopy(good, 0, stream, 2 + bad.length, good.length);
        feed(stream);
        assertEquals(Arrays.asList(false), idChecks);
    }

    @Test
    public void theHeartbeatEchoIsNotTakenAsData() throws Exception {
        int heartbeatRegister = 18;
        DataBuf.setValue(heartbeatRegister, 5);
        feed(Utils.heartPacket().data);
        assertEquals(5, DataBuf.getValue(heartbeatRegister));
        feed(Utils.writeCMDPacket(heartbeatRegister, 2).data);
        assertEquals(2, DataBuf.getValue(heartbeatRegister));
    }
}

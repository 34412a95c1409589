/*
 * Checks the frame layout that DataComUtil builds and accepts, the packet builders in Utils, and
 * DataBuf's parsing of write and block-read frames into register values. A frame is 0x80, a length
 * byte, a command, the payload and a two-byte CRC; the tests read fields back by index, so a
 * layout change shows up here.
 */
package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Utils.DataComUtil;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Frame building and checking, the packet builders and DataBuf's frame parsing. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Test
    public void framesCarryHeaderLengthAndModbusCrcHighByteFirst() {
        // 0x4B37 is the standard Modbus CRC-16 check value for the ASCII digits 1 to 9, and empty
        // input returns the 0xFFFF start value.
        assertEquals(0x4B37, DataComUtil.CRC16_Check("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        assertEquals(0xFFFF, DataComUtil.CRC16_Check(new byte[0], 0));

        // Four data bytes give 9 in all: header, length 7 counting everything before the CRC,
        // command, data, then the CRC over those 7 bytes, high byte first.
        byte[] frame = DataComUtil.packetData((byte) 0x03, new byte[]{0x01, 0x2C, 0x00, 0x01}, 4);
        assertEquals(9, frame.length);
        assertArrayEquals(new byte[]{(byte) 0x80, 7, 3, 0x01, 0x2C, 0x00, 0x01}, Arrays.copyOf(frame, 7));
        int crc = DataComUtil.CRC16_Check(frame, 7);
        assertEquals((byte) (crc >> 8), frame[7]);
        assertEquals((byte) crc, frame[8]);
        assertTrue(DataComUtil.check_packet(frame, frame.length));

        // The data bit is restored before the CRC bit is flipped, so each failing check has
        // exactly one fault.
        frame[4] ^= 1;
        assertFalse(DataComUtil.check_packet(frame, frame.length));
        frame[4] ^= 1;
        frame[8] ^= 1;
        assertFalse(DataComUtil.check_packet(frame, frame.length));
    }

    @Test
    public void readAddressAsksOneBlockPerEightyFiveRegisters() {
        // 200 registers from 0 need blocks starting at 0, 85 and 170, each as command 0x61 with
        // the start high byte first.
        List<PacketBean> packets = Utils.readAddress(0, 200);
        assertEquals(3, packets.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(0x61, packets.get(i).data[2]);
            assertEquals(i * 85, (packets.get(i).data[3] & 0xFF) << 8 | (packets.get(i).data[4] & 0xFF));
        }
        // The end is inclusive: 0 to 169 is exactly two blocks, and 300 to 300 is one block
        // starting at 0x01 0x2C.
        assertEquals(2, Utils.readAddress(0, 169).size());
        assertEquals(1, Utils.readAddress(300, 300).size());
        assertEquals(0x01, Utils.readAddress(300, 300).get(0).data[3]);
        assertEquals(0x2C, Utils.readAddress(300, 300).get(0).data[4]);

        // readAllAddress covers registers 0 through ID_M0_END, divided by 85 and rounded up.
        int registers = ADDRESS_ID.ID_M0_END.ordinal() + 1;
        assertEquals((registers + 84) / 85, Utils.readAllAddress().size());
    }

    @Test
    public void multiPairWritesKeepTheirOrder() {
        // Two pairs give 8 payload bytes and 13 in all: register then value, each high byte first,
        // in the given order, so 540 becomes 0x02 0x1C.
        byte[] data = Utils.writeCMDPacket(new int[]{0x0102, 300}, new int[]{540, 1}).data;
        assertEquals(13, data.length);
        assertEquals(11, data[1]);
        assertArrayEquals(new byte[]{0x01, 0x02, 0x02, 0x1C, 0x01, 0x2C, 0x00, 0x01}, Arrays.copyOfRange(data, 3, 11));
        assertTrue(DataComUtil.check_packet(data, data.length));
    }

    @Test
    public void modeNamesArePaddedWithSpacesOrCutToTwentyBytes() {
        // Command 0x10, the mode number, then a fixed 20-byte name: short names are padded with
        // spaces and longer ones cut to their first 20 bytes.
        byte[] data = Utils.writeModeNamePacket(3, "Hall".getBytes(StandardCharsets.US_ASCII)).data;
        assertEquals(26, data.length);
        assertEquals(0x10, data[2]);
        assertEquals(3, data[3]);
        assertEquals("Hall                ", new String(data, 4, 20, StandardCharsets.US_ASCII));

        data = Utils.writeModeNamePacket(9, "ABCDEFGHIJKLMNOPQRSTUVWXY".getBytes(StandardCharsets.US_ASCII)).data;
        assertEquals(26, data.length);
        assertEquals("ABCDEFGHIJKLMNOPQRST", new String(data, 4, 20, StandardCharsets.US_ASCII));
    }

    @Test
    public void dataBufTakesWriteAndBlockReadFrames() {
        DataBuf.setValueWithPacket(Utils.writeCMDPacket(new int[]{20, 21}, new int[]{530, 7}).data, 0, 13);
        assertEquals(530, DataBuf.getValue(20));
        assertEquals(7, DataBuf.getValue(21));

        // A block-read reply: start register 100 as two bytes, then 85 values, so register 100
        // gets 1000 and the last one, 184, gets 1084.
        byte[] block = new byte[2 + 170];
        block[0] = 0;
        block[1] = 100;
        for (int i = 0; i < 85; i++) {
            // A shift binds looser than +, so this is (1000 + i) >> 8, the high byte.
            block[2 + i * 2] = (byte) (1000 + i >> 8);
            block[3 + i * 2] = (byte) (1000 + i);
        }
        byte[] frame = DataComUtil.packetData((byte) 0x61, block, block.length);
        DataBuf.setValueWithPacket(frame, 0, frame.length);
        assertEquals(1000, DataBuf.getValue(100));
        assertEquals(1084, DataBuf.getValue(184));
    }
}

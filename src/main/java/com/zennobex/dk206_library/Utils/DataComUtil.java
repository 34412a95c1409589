/*
 * Builds and checks command frames: packetData lays out a head byte, a length byte, a command
 * byte, the payload and a two-byte CRC from CRC16_Check, high byte first. check_packet recomputes
 * that CRC over a received buffer to accept or reject it. The POS_ constants fix where each field
 * sits, and the command constants pair each command byte with its frame length.
 */
package com.zennobex.dk206_library.Utils;

public class DataComUtil {
//帧结构
    //         字节    1                  1                   1           x             2
    //         名称    帧头          帧长度              命令字        数据       校验码
public static final byte FRAME_HEAD = (byte)0x80;
public static final int POS_FRAME_HEAD = 0;                                                    //帧头位置
public static final int POS_FRAME_LEN = 1;                                                //帧长度位置
public static final int POS_FRAME_CMD = 2;                                                //帧命令字位置（用于区别不同的命令）
public static final int POS_FRAME_DAT = 3;                                                //帧数据位置

public static final int POS_FRAME_MODE_NO = POS_FRAME_DAT + 0;
public static final int POS_FRAME_MODE_NAME = POS_FRAME_DAT + 1;

public static final byte CMD_CHECK_CUSTOM_ID = (byte)0x00;
public static final int CHECK_CUSTOM_ID_LEN = 6;
public static final byte CMD_CALL_MODE = (byte)0x01;
public static final int CALL_MODE_LEN = 6;
public static final byte CMD_READ_DATA = (byte)0x06;
public static final int DATA_READ_LEN_MAX = 14;
public static final byte CMD_WRITE_DATA = (byte)0x03;
public static final int DATA_WRITE_LEN_MAX = 12;

public static final byte CMD_UPLOAD_MODE = (byte)0xF0;
public static final int UPLOAD_MODE_LEN = 6;
public static final byte CMD_DOWNLOAD_SECT_MODE = (byte)0x31;
public static final int DOWNLOAD_SECT_MODE_REV_LEN = 7;
public static final int DOWNLOAD_SECT_MODE_GP_MAX = 6;
public static final byte CMD_UPLOAD_SECT_MODE = (byte)0x61;
public static final int UPLOAD_SECT_MODE_LEN = 7;
public static final byte CMD_READ_MODE_NAME = (byte)0x04;
public static final int READ_MODE_NAME_LEN = 6;
public static final byte CMD_WRITE_MODE_NAME = (byte)0x10;
public static final int WRITE_MODE_NAME_LEN = 6;
public static final byte CMD_SAVE_MODE = (byte)0x11;
public static final int SAVE_MODE_LEN = 6;

public static final int DATA_LEN_MAX = 250;



    // CRC-16 (Modbus): 初值0xFFFF，多项式0xA001，低位先移
    public static int CRC16_Check(byte[] data , int length)
    {
        // The register starts at all ones, so with length 0 the loop is skipped and 0xFFFF is
        // returned.
        int crc = 0xFFFF;   //CRC寄存器
        for (int i=0;i<length;i++)
        {
            int byte_to_int;
            byte_to_int = data[i];
            // Java bytes are signed, so 0x80 arrives as -128 and is brought back to 128 before it
            // is mixed in.
            if (byte_to_int<0)
                byte_to_int+=256;
            crc ^= byte_to_int & 0xff; //每一个数据与CRC寄存器进行异或
            for (int j=0;j<8;j++)
            {
                // The bit about to be shifted out decides whether the polynomial is folded in; the
                // register never grows past 16 bits.
                byte lsb = (byte) (crc & 0x01);
                crc >>= 1;
                if (lsb == 1)
                    crc ^= 0xA001;
            }
        }
        return crc;
    }

    public static byte[] packetData(byte cmd, byte[] data, int length)
    {
        // Example: 2 data bytes give a 7-byte frame; byte 1 holds 5, the count without the CRC,
        // and the CRC covers bytes 0 to 4.
        int len = length+5; //帧头，帧长度，校验码

        byte[] rec=new byte[len];
        rec[POS_FRAME_HEAD] =FRAME_HEAD; //帧头
        rec[POS_FRAME_LEN] =(byte)(len - 2); //帧长度
        rec[POS_FRAME_CMD] =cmd;
        // data must hold at least length bytes or arraycopy throws.
        System.arraycopy(data, 0, rec, 3, length); //复制数据
        int crc = CRC16_Check(rec,len-2);
        rec[len-2] = (byte) ((crc >>8)&0xff); //CRC高位在前
        rec[len-1] = (byte) ((crc >>0)&0xff);
        return rec;
    }
    public static boolean check_packet(byte[] data,int length)
    {
        boolean ok=false;
        if (data!=null&&data.length>=3)
        {
            // Only the first length bytes count: the last two of them must equal the CRC of the
            // bytes before them, high byte first as packetData writes it.
            int crc =CRC16_Check(data, length-2);
            if (data[length-2] == ((byte) ((crc >>8)&0xff))) //CRC高位在前
              if (data[length-1] == ((byte) ((crc >>0)&0xff)))
                  ok=true;
        }
        return ok;
    }
}

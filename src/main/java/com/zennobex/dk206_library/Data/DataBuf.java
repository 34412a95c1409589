/*
 * Keeps a shared image of 0x2000 register values indexed by address, plus nine 20-byte mode-name
 * rows, all guarded by the class lock. Frames are decoded by the function code in byte 2 and their
 * address/value words are written into the image, while getValue and setValue read and write
 * single registers.
 */
package com.zennobex.dk206_library.Data;

import android.util.Log;

import com.zennobex.dk206_library.Utils.DataComUtil;

/**
 * DataBuf.java
 *
 * 模拟焊机的数据缓存
 */
public class DataBuf {
    private static final int ADDRESS_LEN = 0x2000; //定义数据缓存区的大小。
    private static final int[] datas = new int[ADDRESS_LEN];//模拟焊机整个寄存器空间

    private static final byte[][] modeNameBytes = new byte[9][20]; //保存机器自定义的用户名称（‘\0’ 结束符）

    /**
     * 根据数据包修改与之对应的地址的数据。
     * 必须包含特定功能码：03功能码修改寄存器值回应帧；6功能码读取数据回应帧；97功能码读取一组寄存器的值（扩展）回应帧
     */
    public static void setValueWithPacket(byte[] bytes,int offset,int len){
        synchronized (DataBuf.class){
            switch (bytes[2]){
                case DataComUtil.CMD_UPLOAD_SECT_MODE://连续读取寄存器的值
                {
                    int length = bytes[1] & 0xfa;//数据区的长度占一字节。  1~250
                    // The start address is big-endian in bytes 3-4, and values follow as
                    // big-endian pairs from byte 5; for example, 0x00 0x2A stores 42.
                    int addr = ((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF);//定义报文数据中存放的起始寄存器地址
                    int[] values = new int[length/2];
                    for (int i = 0; i < length/2; i++) {//更新对应地址的数据
                        values[i] = ((bytes[5+i*2] & 0xFF) << 8 ) | (bytes[6+i*2] & 0xFF);
                    }
                    setValue(addr,values,values.length);
                }
                break;
                case DataComUtil.CMD_READ_DATA://读取设置参数
                case DataComUtil.CMD_WRITE_DATA://写入设置参数
                {
                    // Masking with 0xfc rounds the length down to a multiple of 4: each group is
                    // an address word then a value word, starting at byte 3.
                    int length = bytes[1] & 0xfc;
                    for (int i = 0; i < length; i+=4) {//更新对应地址的数据
                        int addr = ((bytes[3+i] & 0xFF)<< 8) | (bytes[3+i+1] & 0xFF);
                        int val = ((bytes[3+i+2] & 0xFF) << 8 ) | (bytes[3+i+3] & 0xFF);
                        // Addresses above 0x1FFF are skipped.
                        if (addr < ADDRESS_LEN) {
                            setValue(addr,val);
                        }
                    }
                }
                break;
            }
        }

    }

    /**
     * 读缓存对应地址的数据
     */
    public static int getValue(int addr) {
        synchronized (DataBuf.class) {
            // Out-of-range addresses throw ArrayIndexOutOfBoundsException.
            return datas[addr];
        }
    }

    public static void setValue(int addr,int value){
        synchronized (DataBuf.class) {
            datas[addr] = value;
        }
        String msg = String.format("addr:%04x %04x   %04d %04d",addr,value,addr,value);
        Log.d("Address",msg);

    }

    private static void setValue(int addr,int[] values,int lenreg){
        synchronized (DataBuf.class) {
            if (values != null && addr >= 0 && addr < ADDRESS_LEN) {
                // Copies only what fits in the space left: five values written at 0x1FFE copy just
                // two.
                int count = Math.min(Math.min(lenreg, values.length), ADDRESS_LEN - addr);
                if (count > 0) {
                    System.arraycopy(values, 0, datas, addr, count);
                }
            }
        }
    }

    private static  byte[] getModeName(int machineId) {
        synchronized (DataBuf.class) {
            // Machine ids 1 to 9 select rows 0 to 8, and the stored row itself is returned.
            return modeNameBytes[(machineId-1)];
        }
    }
}

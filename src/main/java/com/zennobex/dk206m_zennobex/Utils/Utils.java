/*
 * Builds the request packets sent to the device. Each method packs its arguments into a small
 * big-endian byte array and passes it, with a one-byte command code, to DataComUtil.packetData,
 * then wraps the framed bytes in a PacketBean. Reads, parameter writes, mode calls, and mode-name
 * reads and writes each use their own command code. The methods keep no state, so they can be
 * called in any order.
 */
package com.zennobex.dk206m_zennobex.Utils;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Utils.DataComUtil;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static int MACHINE_ID = 3004;

    public static PacketBean heartPacket(){
        // The heartbeat is a plain parameter write of 1 to the ID_M0_18 address.
        return Utils.writeCMDPacket(ADDRESS_ID.ID_M0_18.ordinal(),1);
    }

    public static List<PacketBean> readAllAddress(){
        // Covers every address from 0 through ID_M0_END inclusive.
        return Utils.readAddress(0,ADDRESS_ID.ID_M0_END.ordinal());
    }

    public static PacketBean readMachineId(){
        byte[] cmd = new byte[2];
        cmd[0] = 0;
        cmd[1] = 0;
        byte[] data = DataComUtil.packetData(DataComUtil.CMD_CHECK_CUSTOM_ID,cmd, 2);
        PacketBean sendBean = new PacketBean();
        sendBean.setData(data,0,data.length);
        return sendBean;
    }

    public static List<PacketBean> readAddress(int start, int end) {
        List<PacketBean> data_list = new ArrayList<PacketBean>();

        // The count is rounded up so a partial last block still gets its own request. For example,
        // readAddress(0, 200) gives len 201, and 201 % 85 = 31, so three requests start at 0, 85
        // and 170.
        int len = (end - start + 1);
        int addr;
        int number;
        // one read request per block of 85 addresses
        if ((len % 85) != 0) {
            number = len / 85 + 1;
        } else {
            number = len / 85;
        }
        for (int j = 0; j < number; j++) {
            addr = start + j * 85;
            byte cmd[] = new byte[2];
            // Each request carries only its start address, high byte first; 300 becomes 0x01,
            // 0x2C.
            cmd[0] = (byte) ((addr >> 8) & 0xFF);
            cmd[1] = (byte) (addr & 0xFF);

            byte[] data = DataComUtil.packetData(DataComUtil.CMD_UPLOAD_SECT_MODE, cmd, 2);
            PacketBean sendBean = new PacketBean();

            sendBean.setData(data, 0, data.length);

            data_list.add(sendBean);
        }
        return data_list;
    }

    //参数
    public static PacketBean writeCMDPacket(int addr,int value){
        // Address and value are each sent as 16 bits, high byte first, so anything above 0xFFFF
        // loses its upper bits; addr 300 with value 1 gives 01 2C 00 01.
        byte cmd[] = new byte[4];
        cmd[0] = (byte) ((addr >> 8 ) &0xFF);
        cmd[1] = (byte) (addr & 0xFF);
        cmd[2] = (byte) ((value >> 8) & 0xFF);
        cmd[3] = (byte) (value & 0xFF);
        byte[] data = DataComUtil.packetData(DataComUtil.CMD_WRITE_DATA, cmd, 4);
        PacketBean sendBean = new PacketBean();
        sendBean.setData(data, 0, data.length);
        return sendBean;
    }

    /**
     * Packs several address/value pairs into one packet, four bytes each, in array order; value
     * must have at least addr.length entries.
     */
    public static PacketBean writeCMDPacket(int [] addr,int [] value){
        byte cmd[] = new byte[4*addr.length];
        for(int i = 0;i < addr.length;i++){
            cmd[i*4+0] = (byte) ((addr[i] >> 8 ) &0xFF);
            cmd[i*4+1] = (byte) (addr[i] & 0xFF);
            cmd[i*4+2] = (byte) ((value[i] >> 8) & 0xFF);
            cmd[i*4+3] = (byte) (value[i] & 0xFF);
        }
        byte[] data = DataComUtil.packetData(DataComUtil.CMD_WRITE_DATA, cmd, cmd.length);
        PacketBean sendBean = new PacketBean();
        sendBean.setData(data, 0, data.length);
        return sendBean;
    }

    //模式调用
    public static PacketBean callModeCmdPacket(int mode){
        // The mode number goes out as a single byte, so only its low 8 bits are kept.
        byte [] cmd = new byte[1];
        cmd[0] = (byte)mode;
        byte[] data = DataComUtil.packetData(DataComUtil.CMD_CALL_MODE, cmd, 1);
        PacketBean sendBean = new PacketBean();
        sendBean.setData(data, 0, data.length);
        return sendBean;
    }

    //读取模式名称
    public static PacketBean readNamePacket(int mode){
        byte [] cmd = new byte[1];
        // Same one-byte mode layout as callModeCmdPacket, but sent under a different command code.
        cmd[0] = (byte)mode;
        byte[] data = DataComUtil.packetData(DataComUtil.CMD_READ_MODE_NAME, cmd, 1);
        PacketBean sendBean = new PacketBean();
        sendBean.setData(data, 0, data.length);
        return sendBean;
    }

    public static PacketBean writeModeNamePacket(int mode,byte [] modeName){
        // The body has a fixed length of 21 bytes: the mode byte followed by a 20-byte name field.
        byte []cmd = new byte[21];
        cmd[0] = (byte)mode;
        // pad the name field with spaces
        for(int i = 1;i < cmd.length;i++){
            cmd[i] = (byte) 0x20;
        }
        // Longer names are cut to 20 bytes, and shorter ones keep the space padding after them;
        // "Hall" gives the mode byte, then H, a, l, l and 16 spaces.
        if(modeName.length > 20){
            System.arraycopy(modeName, 0, cmd, 1, 20);
        }else{
            System.arraycopy(modeName, 0, cmd, 1, modeName.length);
        }
        byte[] data = DataComUtil.packetData(DataComUtil.CMD_WRITE_MODE_NAME, cmd, 21);
        PacketBean sendBean = new PacketBean();
        sendBean.setData(data, 0, data.length);
        return sendBean;
    }

}

/*
 * Holds one packet copied out of a larger buffer: the command byte at offset+2 and a big-endian
 * 16-bit address at offset+3 and offset+4, with cmd, address and length joined into mapKey.
 */
package com.zennobex.dk206_library.Bean;

public class PacketBean {
  public byte[] data = null;
  public boolean isSendSuccess = false;
  public boolean isSent = false;
  public int sendTime = 0;

  public byte cmd = 0;
  public int addrKey = -1;
  public String mapKey = null;
  public void setData(byte[] buff, int offset, int size) {
    cmd = buff[offset + 2];
    addrKey = (buff[offset + 3] & 0xFF) << 8 | buff[offset + 4] & 0xFF;
    // For cmd 5, address 0x0102 and size 10 the key is "050258_10".
    mapKey = String.format("%02d%04d_%d", cmd, addrKey, size);
    data = new byte[size];
    System.arraycopy(buff, offset, data, 0 , data.length);
  }
}

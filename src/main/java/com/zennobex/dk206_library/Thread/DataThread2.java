/*
 * Runs a framed link between the app and a device. Outgoing PacketBeans wait in a shared queue,
 * and WriteThread sends the head first. ReadThread collects incoming bytes, cuts out 0x80-headed
 * frames and hands each one to parsedPacket. A reply removes its matching queued packet so the
 * next one goes out at once. Otherwise the head is resent every counted second, and an empty queue
 * sends the heartbeat packet instead. Results reach the app through DataListener and
 * ModeNameListener. start() must run before read(), and the heartbeat packet must be set before
 * frames arrive.
 */
package com.zennobex.dk206_library.Thread;

import android.util.Log;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Utils.DataComUtil;

import java.util.LinkedList;
import java.util.List;

public class DataThread2 {
    /**
     * Volatile so the double-checked getSingleton never hands out a partly built instance.
     */
    private static volatile DataThread2 singleton = null;

    private DataThread2() {

    }

    /**
     * Loop flag for both worker threads; stop() clears it, each thread leaves its loop on the next
     * pass, and write() ignores packets while it is false. A writer that start() has replaced
     * leaves its loop too.
     */
    private volatile boolean isRun = false;
    private boolean isLoadData = false;//是否在加载数据
    private int loadDataSum = 0;//加载数据时，要发送数据包的总数量
    private int loadDataSuccessCount = 0;//加载数据时，数据包发送成功的数量
    /**
     * Send queue shared by write(), WriteThread and the parser: only the head is transmitted, and
     * it stays queued until a matching reply removes it.
     */
    private List<PacketBean> listsBuff = new LinkedList<>();
    private ReadThread readThread = null;
    private WriteThread writeThread = null;
    /**
     * Raised when the next send should happen without waiting for the one-second resend tick, e.g.
     * after a reply or a heartbeat echo.
     */
    private Boolean sendFlag = true;
    /**
     * Sent when the queue is empty; parsedPacket reads its data on every frame, so it must be set
     * before data arrives.
     */
    private PacketBean heartPacketBean = null;
    private int writeModeAddress = 0x487;//(默认值)写模号命令的寄存器地址
    private int machineId = 0;//(默认值)操作面板识别码
    private int machineAddress = 0;//(默认值)操作面板识别码的地址

    public void setWriteModeAddress(int address) {
        this.writeModeAddress = address;
    }

    public void setMachineAddress(int machineAddress) {
        this.machineAddress = machineAddress;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public static DataThread2 getSingleton() {
        if (singleton == null) {
            synchronized (DataThread2.class) {
                if (singleton == null) {
                    singleton = new DataThread2();
                }
            }
        }
        return singleton;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    private DataListener dataListener = null;

    public void setHeartPacketBean(PacketBean heartPacketBean) {
        this.heartPacketBean = heartPacketBean;
    }

    private ModeNameListener modeNameListener = null;

    public void setModeNameListener(ModeNameListener modeNameListener) {
        this.modeNameListener = modeNameListener;
    }

    /**
     * Each call clears the queue and creates fresh reader and writer threads, which read() and
     * parsedPacket rely on.
     */
    public void start() {
        isRun = true;
        listsBuff.clear();
        readThread = new ReadThread();
        writeThread = new WriteThread();
        readThread.start();
        writeThread.start();
    }

    public void stop() {
        isRun = false;
    }

    /**
     * Only copies bytes into the reader's buffer; they are parsed later on the reader thread, at
     * most one frame every 100 ms.
     */
    public synchronized void read(byte[] buf, int offset, int len) {
        readThread.read(buf, offset, len);
    }

    public synchronized void write(PacketBean packetBean) {
        if (!isRun) return;
        if (packetBean.cmd == DataComUtil.CMD_WRITE_DATA) {//写命令，其寄存器地址相同时必须只发一次，最新的数值覆盖掉旧数值
            int index = -1;
            for (int i = 0; i < listsBuff.size(); i++) {
                if (listsBuff.get(i).cmd == packetBean.cmd
                        && listsBuff.get(i).addrKey == packetBean.addrKey) {
                    index = i;
                    break;
                }
            }
            // The older write for that register is dropped and the new one is appended at the
            // tail, e.g. [A, W(0x0B87)=1, B] plus W(0x0B87)=2 becomes [A, B, W=2].
            if (index >= 0) {
                listsBuff.remove(index);
            }
        }
        listsBuff.add(packetBean);
    }

    /**
     * Handles one checked frame starting at buf[0]: a heartbeat echo only re-arms sending,
     * anything else updates DataBuf, clears the matching queued packet and then dispatches on the
     * command byte at index 2.
     */
    private synchronized void parsedPacket(byte[] buf, int offset, int len) {
        if (bytesEquals(buf, offset, len, heartPacketBean.data, 0, heartPacketBean.data.length)) {
            sendFlag = true;
            // Restarting the timeout count here means heartbeat echoes alone keep timeOut from
            // firing.
            writeThread.resetTime();
            return;
        } else {
            DataBuf.setValueWithPacket(buf, offset, len);
        }
        // Removing the answered packet before dispatch lets WriteThread send the next one while
        // the callbacks below run.
        removeSendSuccessPacket(buf, offset, len);
        switch (buf[2]) {
            case DataComUtil.CMD_CALL_MODE://1.调用模号（返回）e.g. check: 80 03 01 2B
                // The waits here let go of the lock, so read() and write() go on meanwhile.
                try {
                    wait(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The mode number is read as an unsigned byte, so 0xFF gives 255 rather than -1.
                int mode = buf[3] & 0xFF;
                if (dataListener != null) {
                    dataListener.callModeSuccess(mode);
                }
                break;
            case DataComUtil.CMD_WRITE_DATA://2.保存模号(返回)  e.g. check: 80 04 03 0B 87 2B
                // Address and value are big-endian 16-bit fields; with the example bytes 0B 87 the
                // address is 0x0B87 = 2951.
                int address = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
                int value = ((buf[5] & 0xFF) << 8) | (buf[6] & 0xFF);
                // Only a write echo for the mode register reports callModeSuccess, passing the
                // written value as the mode.
                if (address == writeModeAddress) {
                    try {
                        wait(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (dataListener != null) {
                        dataListener.callModeSuccess(value);
                    }
                }
                break;
            case DataComUtil.CMD_READ_MODE_NAME://4.读模号命名(返回)
                int modeNo = buf[3] & 0xFF;
                // The name length is the frame's length byte minus 4, and the name bytes start at
                // index 4, e.g. a length byte of 0x0C gives 8 name bytes.
                int length = (buf[1] & 0xFF) - 4;
                if (length < 0) {
                    break;
                }
                byte[] data = new byte[length];
                System.arraycopy(buf, offset + 3 + 1, data, 0, length);
                if (modeNameListener != null) {
                    modeNameListener.readModeName(modeNo, data);
                }
                break;
            case DataComUtil.CMD_READ_DATA://7.读参数（返回）

                address = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
                value = ((buf[5] & 0xFF) << 8) | (buf[6] & 0xFF);
                Log.i("123", "parsedPacket: address:" + address + "  value:" + value);

                // A reply for the panel ID register reports checkIdError when its value differs
                // from machineId; with both left at 0, a reply for register 0 with a nonzero value
                // triggers it.
                if (address == machineAddress) {//硬件模式下，这是操作面板识别码
                    if (value != machineId && dataListener != null) {
                        dataListener.checkIdError();
                    }
                }
                break;
            case DataComUtil.CMD_WRITE_MODE_NAME://3.写模号命名(返回)  e.g.check: 80 03 10 00 0E
                try {
                    wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Same layout as the read-name reply: mode number at index 3, name bytes from
                // index 4.
                modeNo = buf[3] & 0xFF;
                length = (buf[1] & 0xFF) - 4;
                if (length < 0) {
                    break;
                }
                data = new byte[length];
                System.arraycopy(buf, offset + 3 + 1, data, 0, length);
                if (modeNameListener != null) {
                    modeNameListener.writeModeNameSuccess(modeNo, data);
                }
                break;
        }
    }

    /**
     * Sends the queue head, resends it and reports timeouts, timing everything with a counter
     * advanced by sleepTime each loop rather than by wall time.
     */
    class WriteThread extends Thread {
        /**
         * All limits are counted milliseconds: timeout at 5000, and a resend whenever the count is
         * a multiple of 1000.
         */
        int timeOut = 5 * 1000;//超时时间
        int timeCount = 0;
        int reSendTime = 1000;
        int sleepTime = 10;

        public void resetTime() {
            timeCount = 0;
        }

        @Override
        public void run() {
            // Forces an immediate first send after the 100 ms start delay.
            sendFlag = true;
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (isRun && writeThread == this) {
                if (dataListener != null) {
                    // Sends on every 1000 counted ms or as soon as sendFlag is raised; with no
                    // DataListener nothing is sent, but the counter still advances.
                    if (timeCount % reSendTime == 0 || sendFlag) {
                        sendFlag = false;
                        // The head is taken under the lock that write() and the parser remove with.
                        PacketBean packetBean;
                        synchronized (DataThread2.this) {
                            packetBean = listsBuff.isEmpty() ? null : listsBuff.get(0);
                        }
                        if (packetBean != null) {
                            // Marks the head as sent so a matching reply may remove it; until then
                            // it is resent on every tick.
                            packetBean.isSent = true;
                            dataListener.writeData(packetBean.data, packetBean.data.length);
                        } else {
                            // An empty queue sends the heartbeat, then waits 500 ms while adding
                            // only one 10 ms step to the counter.
                            if (heartPacketBean != null) {
                                dataListener.writeData(heartPacketBean.data, heartPacketBean.data.length);
                            }
                            try {
                                timeCount += sleepTime;
                                sleep(sleepTime * 50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                try {
                    timeCount += sleepTime;
                    sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Fires on every loop once the count reaches 5000, until a reply or heartbeat echo
                // resets it, e.g. 500 loops of 10 ms with no answer.
                if (timeCount >= timeOut && dataListener != null) {//超时
                    dataListener.timeOut();
                }
            }
        }
    }

    /**
     * Gathers incoming bytes in a 10 KB buffer and, every 100 ms, tries to cut one frame from its
     * front.
     */
    class ReadThread extends Thread {
        final int BUF_SIZE = 1024 * 10;
        byte[] writeBuf = null;
        int len = 0;

        @Override
        public synchronized void start() {
            // Allocating here gives each start an empty buffer.
            writeBuf = new byte[BUF_SIZE];
            len = 0;
            super.start();
        }

        synchronized void read(byte[] buf, int offset, int length) {
            // Bytes beyond the free space are dropped, e.g. with 10000 bytes held and 500
            // arriving, only 240 are kept.
            int count = Math.min(length, BUF_SIZE - len);
            if (count <= 0) {
                return;
            }
            System.arraycopy(buf, offset, writeBuf, len, count);
            len += count;
        }

        @Override
        public void run() {
            while (isRun) {
                // The same lock as read(), so bytes are not appended while the buffer is shifted.
                synchronized (DataThread2.this) {
                    dataParsed();
                }
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Parses at most one frame per call: it aligns the buffer on the first 0x80 header, then
         * checks the length byte and checksum before passing the frame on.
         */
        private void dataParsed() {
            int index = -1;
            for (int i = 0; i < len; i++) {
                if (writeBuf[i] == DataComUtil.FRAME_HEAD) {
                    index = i;
                    break;
                }
            }
            if (len > 0) {
                if (index >= 0) {
                    // Discards the bytes before the header, so a frame always starts at index 0.
                    if (index > 0) {
                        len -= index;
                        System.arraycopy(writeBuf, index, writeBuf, 0, len);
                    }
                    if (len >= 5) {//5是根据最短协议包长度计算的，根据不同的包长度让此值稍微变换有利于增加效率
                        // The whole frame is this byte plus 2, e.g. 0x04 means a 6-byte frame.
                        int packetLength = (writeBuf[1] & 0xFF);
                        if (packetLength <= DataComUtil.DATA_LEN_MAX) {
                            // If the frame has not fully arrived, the buffer is left untouched and
                            // the next pass tries again.
                            if (packetLength <= len - 2) {
                                packetLength += 2;
                                if (DataComUtil.check_packet(writeBuf, packetLength)) {
                                    parsedPacket(writeBuf, 0, packetLength);
                                    //数据处理完了，更新长度，移除当前数据（this.len）
                                    len -= packetLength;
                                    System.arraycopy(writeBuf, packetLength, writeBuf, 0, len);
                                } else {
                                    // A failed check drops only the header byte, so the search
                                    // resumes at the next 0x80, which may lie inside this data.
                                    --len;
                                    System.arraycopy(writeBuf, 1, writeBuf, 0, len);
                                }
                            }
                        } else {
                            // A length byte above 250 is not accepted as a frame, so the header
                            // and the length byte are discarded.
                            len -= 2;
                            System.arraycopy(writeBuf, 2, writeBuf, 0, len);
                        }
                    }
                } else {
                    // With no header anywhere, nothing in the buffer can start a frame, so the
                    // buffer is emptied.
                    len = 0;//数据帧无头
                }
            }
        }
    }

    /**
     * Removes the first queued packet that a reply answers; only packets already marked isSent can
     * match. Removal raises sendFlag and resets the timeout count so the next packet goes out at
     * once.
     */
    private void removeSendSuccessPacket(byte[] buf, int offset, int len) {
        int index = -1;
        switch (buf[2]) {
            case DataComUtil.CMD_READ_DATA:
                for (int i = 0; i < listsBuff.size(); i++) {
                    if (listsBuff.get(i).cmd == DataComUtil.CMD_READ_DATA) {
                        // Read replies are matched by command and by the 16-bit register address
                        // in bytes 3 and 4.
                        int addrKey = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
                        if (listsBuff.get(i).addrKey == addrKey && listsBuff.get(i).isSent) {
                            index = i;
                            break;
                        }
                    }
                }
                break;
            case DataComUtil.CMD_UPLOAD_SECT_MODE:
                for (int i = 0; i < listsBuff.size(); i++) {
                    if (listsBuff.get(i).cmd == buf[2]) {
                        int addrKey = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
                        if (listsBuff.get(i).addrKey == addrKey && listsBuff.get(i).isSent) {
                            index = i;
                            break;
                        }
                    }
                }
                // During loadData each answered 0x61 packet advances progress, e.g. with 4 packets
                // the listener gets 0.25, 0.5, 0.75 and 1.0, and then loading ends.
                if (index >= 0 && isLoadData) {//开始加载u盘数据
                    loadDataSuccessCount++;
                    if (loadDataSuccessCount >= loadDataSum) {
                        isLoadData = false;
                    }
                    if (dataListener != null) {
                        dataListener.load(loadDataSuccessCount / (float) loadDataSum);
                    }
                }
                break;

            case DataComUtil.CMD_WRITE_DATA://写命令时，写相同的寄存器地址时，只写最后一个命令
                for (int i = 0; i < listsBuff.size(); i++) {
                    if (listsBuff.get(i).cmd == DataComUtil.CMD_WRITE_DATA) {
                        int addrKey = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
                        if (listsBuff.get(i).addrKey == addrKey && listsBuff.get(i).isSent) {
                            // A write is matched only when the reply is byte-for-byte equal to the
                            // packet that was sent.
                            if (bytesEquals(buf, offset, len, listsBuff.get(i).data, 0, listsBuff.get(i).data.length)) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                break;
            // Other commands match on the command byte alone, so the first sent packet with that
            // command is taken.
            default:
                for (int i = 0; i < listsBuff.size(); i++) {
                    if (listsBuff.get(i).cmd == buf[2] && listsBuff.get(i).isSent) {
                        index = i;
                        break;
                    }
                }
                break;
        }

        if (index >= 0) {
            listsBuff.remove(index);//移除发送成功的包(下次发送包时，index为要发送包的索引)
            sendFlag = true;
            writeThread.resetTime();
        }
    }

    /**
     * Compares two array ranges: the same array object counts as equal regardless of offsets,
     * while a null side or different lengths count as unequal.
     */
    private boolean bytesEquals(byte[] buf1, int offset1, int length1, byte[] buf2, int offset2, int length2) {
        if (buf1 == buf2) {
            return true;
        }
        if (buf1 == null || buf2 == null) {
            return false;
        }
        if (length2 != length1) {
            return false;
        }
        for (int i = 0; i < length1; i++) {
            if (buf1[i + offset1] != buf2[i + offset2]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Logs the bytes as space-separated hex; a zero or negative length logs nothing.
     */
    private void testLog(byte[] buf, int offset, int len) {
        if (len <= 0) return;
        String htx = "";
        for (int i = 0; i < len; i++) {
            htx += String.format("0x%x ", buf[i + offset]);
        }
        Log.i("123", "数据: " + htx);
    }


    /**
     * Called from both worker threads, not from the caller's thread; writeData is handed every
     * outgoing frame and heartbeat.
     */
    public interface DataListener {
        public void writeData(byte[] buf, int length);

        public void timeOut();

        public void readData(byte[] buf, int length);

        public void callModeSuccess(int modeNum);

        public void saveModeSuccess(int modeNum);

        public void load(float percent);

        public void checkIdError();
    }

    /**
     * readModeName and writeModeNameSuccess receive the mode number and the raw name bytes from
     * replies 0x04 and 0x10.
     */
    public interface ModeNameListener {
        public void callModeSuccess(int modeNum);

        public void readModeName(int modeNo, byte[] data);

        public void writeModeNameSuccess(int modeNo, byte[] data);
    }

    /**
     * Queues a batch through write() and resets the progress counters; only answered 0x61 packets
     * advance the progress reported to load().
     */
    public void loadData(List<PacketBean> packetBeans) {
        if (packetBeans == null || packetBeans.isEmpty()) return;
        loadDataSum = packetBeans.size();
        loadDataSuccessCount = 0;
        isLoadData = true;
        Log.i("123", "loadData: 加载数据包的数量：" + loadDataSum);
        for (PacketBean packetBean : packetBeans) {
            write(packetBean);
        }
    }
}

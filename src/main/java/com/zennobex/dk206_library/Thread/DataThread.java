/*
 * Runs the serial exchange for one device as a singleton with two worker threads. ReadThread
 * buffers the raw bytes passed to read(), cuts out checked frames and hands them to parsedPacket,
 * which updates DataBuf, clears the packet in flight and calls the listeners. Packets passed to
 * write() are cached in DataBuf and queued by key. WriteThread sends them one at a time through
 * DataListener.writeData, resends the one in flight, and sends a heartbeat when the queue is
 * empty. start() must run before read(), which uses the thread that start() creates.
 */
package com.zennobex.dk206_library.Thread;

import android.util.Log;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Utils.DataComUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DataThread.java
 * 数据解析、打包。线程类
 */
public class DataThread {
    /**
     * Volatile so the double-checked locking in getSingleton does not hand out a half-built
     * instance.
     */
    private static volatile DataThread singleton;
    private volatile boolean isRun = false;
    private boolean isLoadData = false;
    private int loadDataSum = 0;
    private int loadDataSuccessCount = 0;
    /**
     * An insertion-ordered queue keyed by mapKey; writing a packet whose key is already queued
     * replaces it but keeps its earlier place.
     */
    private LinkedHashMap<String,PacketBean> mapBuff = new LinkedHashMap<>();
    private ReadThread readThread = null;
    private WriteThread writeThread = null;
    /**
     * True lets the write thread send the next packet or a heartbeat, and each such send clears
     * it; once the thread has started, only a parsed reply sets it again.
     */
    private Boolean sendFlag = true;//写数据的标志
    /**
     * The packet awaiting its reply; the timer resends it until a reply clears it or the next send
     * replaces it.
     */
    private PacketBean currPacketBean = null;//新增现在将要写入总线的数据包
    private PacketBean heartPacketBean = null;//需要一直定时写入总线的心跳包。
    private int machineId = 0;//机器的编号

    private DataListener dataListener = null;
    private ModeNameListener modeNameListener = null;

    private DataThread() {

    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    //获取单例
    public static DataThread getSingleton() {
        if (singleton == null) {
            synchronized (DataThread.class) {
                if (singleton == null) {
                    singleton = new DataThread();
                }
            }
        }
        return singleton;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setHeartPacketBean(PacketBean heartPacketBean) {
        this.heartPacketBean = heartPacketBean;
    }

    public void setModeNameListener(ModeNameListener modeNameListener) {
        this.modeNameListener = modeNameListener;
    }

    /**
     * Clears the queue and starts fresh threads; a WriteThread from an earlier start() leaves its
     * loop once writeThread points at the new one.
     */
    public void start() {
        isRun = true;
        mapBuff.clear();
        readThread = new ReadThread();
        writeThread = new WriteThread();
        readThread.start();
        writeThread.start();
    }

    public void stop() {
        // Only clears the flag; both threads exit at their next loop check and are not joined.
        isRun = false;
    }

    public synchronized void read(byte[] bytes,int offset,int len){
      // Copies the slice so the caller may reuse its buffer.
      byte[] buf = new byte[len];
      System.arraycopy(bytes,offset,buf,0,len);
      readThread.read(buf,0,len);
    }

    /**
     * 准备写入总线的数据(将新增的数据包按照顺序放入队列中)
     */
    public synchronized void write(PacketBean packetBean) {
        // The cache is updated before the isRun check, so it changes even when the packet is not
        // queued.
        DataBuf.setValueWithPacket(packetBean.data,0,packetBean.data.length);
        if(!isRun)
            return;
        this.mapBuff.put(packetBean.mapKey,packetBean);
    }

    /**
     * 数据包分析
     */
    private synchronized void parsedPacket(byte[] data ,int offset,int len) {
        // A reply identical byte for byte to the heartbeat only re-enables sending and resets the
        // count; it does not touch the cache or the packet in flight.
        if (heartPacketBean != null && bytesEquals(data,offset,len,heartPacketBean.data,0,heartPacketBean.data.length)) {
            //收到心跳包
            sendFlag = true;
            writeThread.resetTime();
            return;
        }
        //更新数据
        DataBuf.setValueWithPacket(data,offset,len);

        //从队列中清除发送成功了的数据包
        removeSendSuccessPacket(data, offset, len);

        switch (data[2]) {
            case DataComUtil.CMD_CHECK_CUSTOM_ID:
                 int id = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                  if (dataListener != null) {
                      dataListener.checkIdListener(id == machineId);//是否连接成功
                  }
              break;
            case DataComUtil.CMD_CALL_MODE://模式的调用
            {
                // Frame parsing on the read thread pauses here for up to 4000 ms before the
                // listener gets the mode number.
                try {
                    // wait, unlike sleep, lets go of the lock meanwhile, so read() and write() go
                    // on while the device switches modes.
                    wait(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int modeNum = data[3] & 0xFF;//调用模式
                if (dataListener != null) {
                    dataListener.callModeSuccess(modeNum);
                }
            }
            break;
            case DataComUtil.CMD_READ_MODE_NAME://查询预设电流名称
            {
                int modeNum = data[3] & 0xFF;//查询哪个模式
                // Byte 1 counts the bytes after itself, so with 0x0E (14) the name is the 10 bytes
                // at indices 4-13, after the mode number at byte 3.
                int lenname = (data[1] & 0xFF) - 4;//减去对应帧头和帧尾的字节数。

                byte[] name = new byte[lenname];//保存电流模式的名字
                System.arraycopy(data, offset + 3 + 1, name, 0, lenname);
                if (modeNameListener != null) {
                    modeNameListener.readModeName(modeNum, name);
                }

            }
            break;
            case DataComUtil.CMD_WRITE_MODE_NAME://修改预设电流名称
            {
                try {
                    // Parsing pauses for up to 800 ms, then the name is taken with the same layout
                    // as in the read reply above.
                    wait(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int modeNum = data[3] & 0xFF;//修改哪个模式
                int lenname = (data[1] & 0xFF) - 4;//减去对应帧头和帧尾的字节数。

                byte[] name = new byte[lenname];//保存电流模式的名字
                System.arraycopy(data, offset + 3 + 1, name, 0, lenname);
                if (modeNameListener != null) {
                    modeNameListener.writeModeNameSuccess(modeNum, name);
                }

            }

            break;
        }
    }

    //从队列中清除发送成功了的数据包
    private void removeSendSuccessPacket(byte[] data, int offset, int len) {
        //将已经发送到总线上的数据，从队列中清除
        if (data[2] != DataComUtil.CMD_WRITE_DATA) {
            //非心跳包
            if (currPacketBean != null) {
                // For any code other than CMD_WRITE_DATA, a reply with the same function code as
                // the packet in flight counts as its answer.
                if (data[2] == currPacketBean.data[2]) {
                    currPacketBean = null;
                }
            }
        } else {
            //心跳包
            if (currPacketBean != null) {
                // A CMD_WRITE_DATA reply counts only if it equals the sent frame exactly, with the
                // same length and bytes.
                if (bytesEquals(data, offset, len, currPacketBean.data, 0, currPacketBean.data.length)) {
                    currPacketBean = null;
                }
            }
        }

        //判断加载数据的进度
        if (data[2] == DataComUtil.CMD_UPLOAD_SECT_MODE && isLoadData) {
            // Every CMD_UPLOAD_SECT_MODE reply counts while loading, matched or not; with four
            // packets the listener sees 0.25, 0.5, 0.75 and 1.0, and then loading ends.
            loadDataSuccessCount++;
            if (loadDataSuccessCount >= loadDataSum) {
                isLoadData = false;
            }
            if (dataListener != null) {
                dataListener.load((float) loadDataSuccessCount / loadDataSum);
            }
        }

        //发送标志
        sendFlag = true;
        // Runs for every non-heartbeat frame, whether or not it matched the packet in flight.
        writeThread.resetTime();
    }

    private void testLog(byte[] buf,int offset,int len){
        if(len <= 0)
            return;
        String out = "";
        for (int i = 0; i < len; i++)
            out += String.format("0x%x ", buf[i + offset]);
        Log.i("123", "数据: " + out);
    }

    //比较两个数组是否相等
    private boolean bytesEquals(byte[] data, int dataOffset, int dataLen, byte[] heartData,int heartDataOffset,int heartDataLen) {
        // The same array counts as equal without comparing ranges; otherwise the lengths must
        // match, and both ranges must lie within their arrays.
        if (data == heartData) {
            return true;
        }
        if (data == null || heartData == null) {
            return false;
        }
        if (heartDataLen != dataLen) {
            return false;
        }
        for (int i = 0; i < dataLen; i++) {
            if (data[i+dataOffset] != heartData[i+heartDataOffset]) {
                return false;
            }
        }
        return true;
    }

    public void loadData(List<PacketBean> packetBeans) {
        if(packetBeans == null || packetBeans.isEmpty()){
            return;
        }
        // Progress is measured against the list size; packets that share a mapKey collapse into
        // one queue entry.
        loadDataSum = packetBeans.size();
        loadDataSuccessCount = 0;
        isLoadData = true;
        Log.i("123","loadData: 加载数据包的数量："+ loadDataSum);
        for(PacketBean packetBean : packetBeans){
            write(packetBean);
        }
    }

    /**
     * 给串口写数据线程
     **/
    class WriteThread extends Thread {
        /**
         * The counts are in steps of 5, not measured time: each 5 ms sleep adds 5, and an idle 500
         * ms heartbeat pause adds only 5 more.
         */
        int timeOut = 7000;
        int timeCount = 0;
        int reSendTime = 600;
        int sleepTime = 5;//5ms耗时

        public void resetTime(){
            this.timeCount = 0;
        }

        @Override
        public void run() {
            String key = null;
            sendFlag = true;
            try {
                sleep(100);//延时发送
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Ends when stop() clears isRun or a later start() replaces writeThread.
            while (isRun && writeThread == this) {
                if(dataListener!=null) {
                    if (sendFlag ) {
                        sendFlag = false;
                        //读缓存，判断是否需要发送心跳包。
                        if (!mapBuff.isEmpty()) {
                            // Under the lock that write() and the parser take: only this thread
                            // removes from the queue, so it still holds the entry seen above.
                            synchronized (DataThread.this) {
                                // Takes the oldest entry and marks it sent; the writeData call
                                // runs while the lock is still held.
                                Iterator<Map.Entry<String, PacketBean>> iter = mapBuff.entrySet().iterator();
                                if (iter.hasNext()) {
                                    Map.Entry<String, PacketBean> entry = iter.next();
                                    key = entry.getKey();
                                    currPacketBean = entry.getValue();
                                }
                                mapBuff.remove(key);
                                currPacketBean.isSent = true;
                                dataListener.writeData(currPacketBean.data, currPacketBean.data.length);
                            }
                        } else {
                            //无数据，发送心跳包。
                            if (heartPacketBean != null) {
                                dataListener.writeData(heartPacketBean.data, heartPacketBean.data.length);
                            }
                            try {
                                timeCount+=sleepTime;//时间的计数
                                sleep(sleepTime * 100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                try {
                    timeCount+=sleepTime;//时间的计数
                    sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //超时重发
                synchronized (DataThread.this) {
                    // While a packet is in flight, it is resent each time the count reaches a
                    // multiple of 600, which is every 120 steps of 5.
                    if(currPacketBean!=null && timeCount % reSendTime ==0){
                        currPacketBean.isSent = true;
                        dataListener.writeData(currPacketBean.data, currPacketBean.data.length);
                    }
                }

                //超时写入总线失败
                // Reported once for each timeOut counted without an answer; the count then starts again.
                if(timeCount >= timeOut && dataListener != null){
                    dataListener.timeOut();
                    resetTime();
                }

            }

        }

    }

    /**
     * 数据包解析线程
     **/
    class ReadThread extends Thread {
        /**
         * Holds 100 KB of received bytes waiting to be framed.
         */
        final int BUF_SIZE = 1024 * 100;

        byte[] writeBuf = null;
        int len = 0;

        @Override
        public synchronized void start() {
            writeBuf = new byte[BUF_SIZE];
            len = 0;
            super.start();
        }

        synchronized void read(byte[] bytes, int offset, int lenr) {
            // Keeps only what fits: with 10 bytes free, 20 arriving bytes keep the first 10.
            int count = Math.min(lenr, writeBuf.length - len);
            if (count <= 0) {
                return;
            }
            System.arraycopy(bytes, offset, writeBuf, len, count);
            len += count;
        }

        @Override
        public void run() {
            while (isRun) {
                // The same lock as read(), so bytes are not appended while the buffer is shifted.
                synchronized (DataThread.this) {
                    // At most one frame is taken per pass, so a backlog drains at one frame per 10
                    // ms sleep.
                    dataParsed();
                }
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        private void dataParsed() {
            //查找起始字节 0x80
            int index = -1;
            for (int i = 0; i < len; i++) {
                if (writeBuf[i] == DataComUtil.FRAME_HEAD) {
                    index = i;
                    break;
                }
            }
            //len> 0有数据
            if (len > 0) {
                // With no head byte, nothing can start a frame, so everything is dropped;
                // otherwise the bytes before the head are shifted out.
                if (index < 0) {
                    //没有找到头码
                    len = 0;
                } else if (index > 0) {
                    len = len - index;
                    System.arraycopy(writeBuf, index, writeBuf, 0, len);
                }
                //数据量过少不解析
                if (len < 5) {
                    return;
                }
                // Byte 1 counts the bytes after itself, so a frame is lenr + 2 long; for example,
                // 0x80 0x06 needs 8 bytes and waits while fewer are buffered.
                int lenr = writeBuf[1] & 0xFF;
                //长度大于250，丢弃两个字节
                if (lenr > DataComUtil.DATA_LEN_MAX) {
                    // An impossible length drops the head and length bytes, and the next pass
                    // searches for a head again.
                    len = len - 2;
                    System.arraycopy(writeBuf, 2, writeBuf, 0, len);
                    return;
                } else if (lenr > len - 2) {
                    return;//数据未收全，等待后续数据
                }
                //校验收到了一个数据包
                if (DataComUtil.check_packet(writeBuf, lenr + 2)) {
                    //收到一个完整的数据包
                    parsedPacket(writeBuf,0,lenr + 2);
                    // The bytes after the frame move to the front for the next pass.
                    this.len = len - (lenr + 2);
                    System.arraycopy(writeBuf, lenr + 2, writeBuf, 0, len);
                } else {
                    // A failed check drops only the head byte, so a real frame that starts inside
                    // these bytes can still be found.
                    len = len - 1;
                    System.arraycopy(writeBuf, 1, writeBuf, 0, len);
                    return;
                }
            }
        }
    }

    /**
     * The read thread calls checkIdListener, callModeSuccess and load, and the write thread calls
     * writeData and timeOut; all but the heartbeat send and timeOut run while the DataThread
     * monitor is held.
     */
    public interface DataListener {
        void readData(byte[] bPkg, int nSize);

        void writeData(byte[] bPkg, int nSize);

        void callModeSuccess(int modeNum);

        void saveModeSuccess(int modeNum);

        void checkIdListener(boolean isSuccess);

        void load(float progress);

        void timeOut();
    }

    /**
     * Called from the read thread, under the DataThread monitor, with the mode number and the raw
     * name bytes from the reply.
     */
    public interface ModeNameListener {
        void readModeName(int modeNum, byte[] name);

        void callModeSuccess(int modeNum);

        void writeModeNameSuccess(int modeNum, byte[] name);
    }

}

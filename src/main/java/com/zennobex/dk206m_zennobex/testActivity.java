/*
 * Test screen that, on creation, splits an 8-byte sample array into packets of at most 20 bytes,
 * pauses 10 ms between packets, and logs each packet as text.
 */
package com.zennobex.dk206m_zennobex;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class testActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        byte[] bytes = {1,2,3,4,5,6,7,8};
        sendData(bytes, bytes.length);

    }

    /**
     * 发送数据，过长则分包发送
     * @param arrays
     * @param len
     */
    public void sendData(byte[] arrays, int len) {
        int lenSend = 20;

        // Packet count is the number of full packets plus one for any remainder: len 45 gives
        // fullPackets 2, remainder 5, count 3 (20, 20, 5 bytes); len 40 gives count 2; len 8 gives a single 8-byte
        // packet.
        int remainder = len % lenSend;
        int fullPackets = len / lenSend;
        int count = 0;

        count += fullPackets;
        if (remainder > 0) {
            count += 1;
        }


        for (int i = 0; i < count; i++) {
            //延时10毫秒
            if (i > 0) {
                try {
                    // The pause runs only between packets and blocks the calling thread, which
                    // here is the UI thread in onCreate.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //最后一包，数据长度小于20
            int tmp = lenSend;
            // Only the last packet can be short, and only when there is a remainder.
            if (i == (count - 1) && remainder > 0) {
                tmp = remainder;
            }


            byte[] data = new byte[tmp];
            //数据拷贝
            System.arraycopy(arrays, i * lenSend, data, 0, tmp);
            byteToString(data, tmp);

        }

    }

    public void byteToString(byte[] arrays, int len){
        String str = "";
        for (int i = 0; i < len; i++) {
            // Each byte is written as a signed decimal padded to at least two digits, followed by
            // a space.
            str += String.format("%02d ", arrays[i]);
        }
        Log.i("BT", "sendData: " + str);
    }
}

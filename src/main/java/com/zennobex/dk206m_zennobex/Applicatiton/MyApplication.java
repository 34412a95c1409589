/*
 * Application startup that runs once per process: preferences are initialized first, the shared
 * DataThread singleton then receives its heartbeat packet, and default switch values are written
 * into DataBuf.
 */
package com.zennobex.dk206m_zennobex.Applicatiton;

import android.app.Application;

import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.preference.MyPreference;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MyPreference.init(this);//preference初始化

        DataThread.getSingleton().setHeartPacketBean(Utils.heartPacket());   //设置心跳包
        initAddress();
    }

    /**
     * Writes 1 into DataBuf slots keyed by each ADDRESS_ID constant's ordinal, so slot positions
     * follow the enum's declaration order.
     */
    private void initAddress() {
        //开关21_6至21_10默认置1
        DataBuf.setValue(ADDRESS_ID.ID_Switch21_6.ordinal(), 1);
        DataBuf.setValue(ADDRESS_ID.ID_Switch21_7.ordinal(), 1);
        DataBuf.setValue(ADDRESS_ID.ID_Switch21_8.ordinal(), 1);
        DataBuf.setValue(ADDRESS_ID.ID_Switch21_9.ordinal(), 1);
        DataBuf.setValue(ADDRESS_ID.ID_Switch21_10.ordinal(), 1);
    }
}

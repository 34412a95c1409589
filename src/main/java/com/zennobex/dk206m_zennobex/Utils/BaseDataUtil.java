/*
 * Holds fixed default values as public constants for filter frequency, gain and Q settings, along
 * with several frequency tables.
 */
package com.zennobex.dk206m_zennobex.Utils;

public class BaseDataUtil {

    //HPF
    public static final double HPF_Freq = 19.7;
    public static final double HPF_Freq_0 = 0.0;
    public static final double LPF_Freq = 20600.0;
    public static final double LPF_Freq_20600 = 20600.0;
    public static final float EQ_GAIN = 0f;
    public static final double EQ_Q = 1.00;

    /**
     * Each EQ_TAB_FREQ_n table holds n values in ascending order, so its length matches its
     * suffix.
     */
    public static final double [] EQ_TAB_FREQ_15 = {19.7,31.9,51.6,83.4,135,214,347,561,891,1440,2330,3780,5990,9700,15700};
    public static final double [] EQ_TAB_FREQ_8 = {19.7,48.7,118,292,707,1750,4240,10300};
    public static final double [] EQ_TAB_FREQ_7 = {57.9,135,405,1000,2520,6350,18000};
    public static final double [] EQ_TAB_FREQ_3 = {101,1000,10100};
}

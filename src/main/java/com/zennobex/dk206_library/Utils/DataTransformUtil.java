/*
 * Converts between the integer codes sent to and from the device and user values such as
 * frequency, gain, threshold, delay distance, volume with phase, Q, time, attack and ratio. Most
 * conversions are fixed point, using an offset and a power of ten, and the to-number direction
 * truncates toward zero, but for Q, which rounds. The file also defines filter-type codes and
 * tables that group them by family. The index helpers snap a value to the nearest entry of an
 * ascending table, either one passed in or TabMainUtil's frequency and Q tables. All fields are
 * mutable statics read during class initialization.
 */
package com.zennobex.dk206_library.Utils;

public class DataTransformUtil
{
    //EQ,HL,LSF,HSF,LPF,HPF
    public static int LINK_START_INDEX = 18;
    public static int BESSEL_START_INDEX = 9;
    /**
     * Never assigned, so it keeps the int default 0. The Butter codes below are then their bare
     * offsets (Butter12_HPF is 8), and the Butter block starts at index 0.
     */
    public static int BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter6_HPF = 40;//FILTER_TYPE
    public static int IIR_TYPE_Butter6_LPF = 41;
    public static int IIR_TYPE_Butter12_HPF = 8+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter12_LPF = 9+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter18_HPF = 14+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter18_LPF = 15+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter24_HPF = 20+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter24_LPF = 21+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter30_HPF = 46+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter30_LPF = 47+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter36_HPF = 52+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter36_LPF = 53+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter42_HPF = 58+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter42_LPF = 59+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter48_HPF = 26+BUTTER_START_INDEX;
    public static int IIR_TYPE_Butter48_LPF = 27+BUTTER_START_INDEX;
    public static int IIR_TYPE_ButterOFF_HPF = 64+BUTTER_START_INDEX;
    public static int IIR_TYPE_ButterOFF_LPF = 65+BUTTER_START_INDEX;
    /**
     * Each Bessel code is its Butter code plus 2 and each Link code below is plus 4, e.g.
     * Butter12_HPF 8, Bessel12_HPF 10, Link12_HPF 12.
     */
    public static int IIR_TYPE_Bessel6_HPF = IIR_TYPE_Butter6_HPF+2;//FILTER_TYPE
    public static int IIR_TYPE_Bessel6_LPF =  IIR_TYPE_Butter6_LPF+2;
    public static int IIR_TYPE_Bessel12_HPF = IIR_TYPE_Butter12_HPF+2;
    public static int IIR_TYPE_Bessel12_LPF = IIR_TYPE_Butter12_LPF+2;
    public static int IIR_TYPE_Bessel18_HPF =  IIR_TYPE_Butter18_HPF+2;
    public static int IIR_TYPE_Bessel18_LPF =  IIR_TYPE_Butter18_LPF+2;
    public static int IIR_TYPE_Bessel24_HPF = IIR_TYPE_Butter24_HPF+2;
    public static int IIR_TYPE_Bessel24_LPF = IIR_TYPE_Butter24_LPF+2;
    public static int IIR_TYPE_Bessel30_HPF = IIR_TYPE_Butter30_HPF+2;
    public static int IIR_TYPE_Bessel30_LPF = IIR_TYPE_Butter30_LPF+2;
    public static int IIR_TYPE_Bessel36_HPF = IIR_TYPE_Butter36_HPF+2;
    public static int IIR_TYPE_Bessel36_LPF = IIR_TYPE_Butter36_LPF+2;
    public static int IIR_TYPE_Bessel42_HPF = IIR_TYPE_Butter42_HPF+2;
    public static int IIR_TYPE_Bessel42_LPF = IIR_TYPE_Butter42_LPF+2;
    public static int IIR_TYPE_Bessel48_HPF = IIR_TYPE_Butter48_HPF+2;
    public static int IIR_TYPE_Bessel48_LPF = IIR_TYPE_Butter48_LPF+2;
    public static int IIR_TYPE_BesselOFF_HPF = IIR_TYPE_ButterOFF_HPF+2;
    public static int IIR_TYPE_BesselOFF_LPF = IIR_TYPE_ButterOFF_LPF+2;
    public static int IIR_TYPE_Link6_HPF =  IIR_TYPE_Butter6_HPF+4;//FILTER_TYPE
    public static int IIR_TYPE_Link6_LPF =  IIR_TYPE_Butter6_LPF+4;
    public static int IIR_TYPE_Link12_HPF = IIR_TYPE_Butter12_HPF+4;
    public static int IIR_TYPE_Link12_LPF = IIR_TYPE_Butter12_LPF+4;
    public static int IIR_TYPE_Link18_HPF = IIR_TYPE_Butter18_HPF+4;
    public static int IIR_TYPE_Link18_LPF =  IIR_TYPE_Butter18_LPF+4;
    public static int IIR_TYPE_Link24_HPF = IIR_TYPE_Butter24_HPF+4;
    public static int IIR_TYPE_Link24_LPF = IIR_TYPE_Butter24_LPF+4;
    public static int IIR_TYPE_Link30_HPF = IIR_TYPE_Butter30_HPF+4;
    public static int IIR_TYPE_Link30_LPF = IIR_TYPE_Butter30_LPF+4;
    public static int IIR_TYPE_Link36_HPF = IIR_TYPE_Butter36_HPF+4;
    public static int IIR_TYPE_Link36_LPF = IIR_TYPE_Butter36_LPF+4;
    public static int IIR_TYPE_Link42_HPF = IIR_TYPE_Butter42_HPF+4;
    public static int IIR_TYPE_Link42_LPF = IIR_TYPE_Butter42_LPF+4;
    public static int IIR_TYPE_Link48_HPF = IIR_TYPE_Butter48_HPF+4;
    public static int IIR_TYPE_Link48_LPF = IIR_TYPE_Butter48_LPF+4;
    public static int IIR_TYPE_LinkOFF_HPF = IIR_TYPE_ButterOFF_HPF+4;
    public static int IIR_TYPE_LinkOFF_LPF = IIR_TYPE_ButterOFF_LPF+4;
    public static int IIR_TYPE_Bypass;
    public static int IIR_TYPE_Bypass1 = 38;
    public static int IIR_TYPE_Gen_1st_HPF = 1;
    public static int IIR_TYPE_Gen_1st_LPF = 2;
    public static int IIR_TYPE_Gen_2nd_HPF = 3;
    public static int IIR_TYPE_Gen_2nd_LPF = 4;
    public static int IIR_TYPE_HSHF = 5;
    public static int IIR_TYPE_LSHF = 6;
    public static int IIR_TYPE_EQ = 7;
    public static int IIR_TYPE_USER12_HPF = 32;
    public static int IIR_TYPE_USER12_LPF = 33;
    public static int IIR_TYPE_USER18_HPF = 34;
    public static int IIR_TYPE_USER18_LPF = 35;
    public static int IIR_TYPE_USER24_HPF = 36;
    public static int IIR_TYPE_USER24_LPF = 37;
    /**
     * Static initializers run top to bottom, so these arrays copy the code values present at class
     * load; reassigning a code field later does not change them.
     */
    public static int[] LPF_TYPE_TAB_1={IIR_TYPE_Butter12_LPF,IIR_TYPE_Butter24_LPF,IIR_TYPE_Butter36_LPF};
    public static int[] HPF_TYPE_TAB_1={IIR_TYPE_Butter12_HPF,IIR_TYPE_Butter24_HPF,IIR_TYPE_Butter36_HPF};
    public static int[] TYPE_START_INDEX_TAB={BUTTER_START_INDEX,BESSEL_START_INDEX,LINK_START_INDEX};
    public static int[] LPF_TYPE_TAB = {IIR_TYPE_Butter6_LPF,IIR_TYPE_Butter12_LPF,IIR_TYPE_Butter18_LPF,IIR_TYPE_Butter24_LPF,IIR_TYPE_Butter30_LPF,IIR_TYPE_Butter36_LPF,
            IIR_TYPE_Butter42_LPF,IIR_TYPE_Butter48_LPF,IIR_TYPE_ButterOFF_LPF,IIR_TYPE_Bessel6_LPF,IIR_TYPE_Bessel12_LPF,IIR_TYPE_Bessel18_LPF,
            IIR_TYPE_Bessel24_LPF,IIR_TYPE_Bessel30_LPF,IIR_TYPE_Bessel36_LPF,IIR_TYPE_Bessel42_LPF,IIR_TYPE_Bessel48_LPF,IIR_TYPE_BesselOFF_LPF,
            IIR_TYPE_Link6_LPF,IIR_TYPE_Link12_LPF,IIR_TYPE_Link18_LPF,IIR_TYPE_Link24_LPF,IIR_TYPE_Link30_LPF,IIR_TYPE_Link36_LPF,IIR_TYPE_Link42_LPF,
            IIR_TYPE_Link48_LPF,IIR_TYPE_LinkOFF_LPF};
    public static int[] HPF_TYPE_TAB = {IIR_TYPE_Butter6_HPF,IIR_TYPE_Butter12_HPF,IIR_TYPE_Butter18_HPF,IIR_TYPE_Butter24_HPF,IIR_TYPE_Butter30_HPF,IIR_TYPE_Butter36_HPF,
            IIR_TYPE_Butter42_HPF,IIR_TYPE_Butter48_HPF,IIR_TYPE_ButterOFF_HPF,IIR_TYPE_Bessel6_HPF,IIR_TYPE_Bessel12_HPF,IIR_TYPE_Bessel18_HPF,
            IIR_TYPE_Bessel24_HPF,IIR_TYPE_Bessel30_HPF,IIR_TYPE_Bessel36_HPF,IIR_TYPE_Bessel42_HPF,IIR_TYPE_Bessel48_HPF,IIR_TYPE_BesselOFF_HPF,
            IIR_TYPE_Link6_HPF,IIR_TYPE_Link12_HPF,IIR_TYPE_Link18_HPF,IIR_TYPE_Link24_HPF,IIR_TYPE_Link30_HPF,IIR_TYPE_Link36_HPF,IIR_TYPE_Link42_HPF,
            IIR_TYPE_Link48_HPF,IIR_TYPE_LinkOFF_HPF};
    public static int[] ATK_TAB = {2,4,6,8,16,32};
    public static double QRate = 1;


    public static double NumToFreq(int val)
    {
        // Bit 15 marks a value stored in tenths: 0x8000|505 gives 50.5, while a plain 1000 gives
        // 1000.0.
        if ((val&0x8000)>0)
            return (val&0x7fff)/10.0;
        else
            return (val&0x7fff);
    }
    public static int FreqToNum(double freq) {
        // Below 100 the value keeps one decimal, truncated: 50.55 becomes 505 with bit 15 set.
        // From 100 up the fraction is dropped, so 1234.7 becomes 1234.
        if (freq < 100)
            return (((int) (freq * 10)) | 0x8000);
        else
            return ((int) freq);
    }
    public static double NumToGain (int gain)
    {
        // Gain is stored in tenths offset by 500: 380 gives -12.0 and GainToNum(-12.0) gives 380
        // again; fractional products truncate toward zero.
        return (gain-500)/10.0;
    }
    public static double NumToThreshold (int gain)
    {
        return (gain-100);
    }
    public static double NumToDelayM (int dly)
    {
        // Scales dly/10000 by 346 and rounds to hundredths, adding 0.5 to the value times 100
        // before truncating: dly 100 gives 3.46.
        return ((int)(dly / 10.0 / 1000 * 346*100 + 0.5)) / 100.0;
    }
    public static int GainToNum (double gain) {
        return (int) (gain * 10 + 500);
    }
    public static int ThresholdToNum (double gain) {
        return (int) (gain + 100);
    }

    public static boolean getVolPhase(int vol)
    {
        // Phase is carried in the offset. VolToNum(false, 20) gives 520, which getVolPhase reads
        // as false and NumToVol turns back into 20. VolToNum(true, 20) gives 20, which reads as
        // true, so round trips hold only for db below 500.
        if(vol<500)
            return true;
        else
            return false;
    }
    public static int NumToVol(int dat)
    {
        if(dat>=500)
            return (dat-500);
        else
            return dat;
    }
    public static int VolToNum(boolean phase,int db)
    {
        if(!phase)
            return (db+500);
        else
            return db;
    }


    public static double NumToQ(int Q)
    {
        return Q/(100.0);
    }
    public static int QToNum(double Q)
    {
        // Rounds to hundredths: 1.414 becomes 141, so NumToQ returns 1.41, and 0.29 becomes 29,
        // where a cut would give 28 because 0.29 * 100 is just below 29 in binary.
        return (int) Math.round(Q*100);
    }

    public static double NumToTime(int rng)
    {
        return rng/(10.0);
    }
    public static int TimeToNum(double rng_set)
    {
        // Same tenths encoding as AttackToNum and RatioToNum: 2.57 becomes 25, which reads back as
        // 2.5.
        return (int)(rng_set*10);
    }

    public static double NumToAttack(int attack)
    {
        return attack/(10.0);
    }
    public static int AttackToNum(double rng_set)
    {
        return (int)(rng_set*10);
    }
    public static double NumToRatio(int ratio)
    {
        return ratio/(10.0);
    }
    public static int RatioToNum(double ratio)
    {
        return (int)(ratio*10);
    }
    public static int BoolToInt(boolean flag)
    {
        return flag ? 1:0;
    }
    public static boolean IntToBool(int i)
    {
        return i != 0;
    }


    // 返回第一个相等元素的下标，找不到时返回0
    public static int getTabIndexWithEquals(double[] TAB, double val) {
        // Compares doubles exactly, so a computed value that differs from the table entry in the
        // last bit is not found.
        int index = 0;
        for(int i=0;i<TAB.length;i++) {
            if (val == TAB[i]) {
                index = i;
                break;
            }
        }
        return index;
    }
    // 返回最接近val的元素下标（表按升序排列）
    public static int getTabIndex(double[] TAB, double val) {
        int i = 0;
        for(i=0;i<TAB.length;i++) {
            // Stops at the first entry not below val, then takes the lower neighbour unless the
            // upper one is strictly closer. With {1,2,4} and 3 the distances tie at 1, so index 1
            // is returned.
            if (val<=TAB[i]) {
                if(i!=0) {
                    if (!((TAB[i] - val) < (val - TAB[i - 1]))) {
                        i = i - 1;
                    }
                }
                break;
            }
        }
        // A val above every entry leaves i at TAB.length, which maps to the last index. A val at
        // or below TAB[0] gives 0, and an empty table gives -1.
        if(i==TAB.length)
            i=i-1;
        return i;
    }
    /**
     * Same nearest-entry search as getTabIndex, here over TabMainUtil.TAB_FREQ and in getQTabIndex
     * over TAB_Q; both expect those tables to be ascending.
     */
    public static int getFreqTabIndex( double val) {
        int i = 0;
        for(i=0;i<TabMainUtil.TAB_FREQ.length;i++) {
            if (val<=TabMainUtil.TAB_FREQ[i]) {
                if(i!=0) {
                    if (!((TabMainUtil.TAB_FREQ[i] - val) < (val - TabMainUtil.TAB_FREQ[i - 1]))) {
                        i = i - 1;
                    }
                }
                break;
            }
        }
        if(i==TabMainUtil.TAB_FREQ.length)
            i=i-1;
        return i;
    }
    public static int getQTabIndex( double val) {
        int i = 0;
        for(i=0;i<TabMainUtil.TAB_Q.length;i++) {
            if (val<=TabMainUtil.TAB_Q[i]) {
                if(i!=0) {
                    if (!((TabMainUtil.TAB_Q[i] - val) < (val - TabMainUtil.TAB_Q[i - 1]))) {
                        i = i - 1;
                    }
                }
                break;
            }
        }
        if(i==TabMainUtil.TAB_Q.length)
            i=i-1;
        return i;
    }
}

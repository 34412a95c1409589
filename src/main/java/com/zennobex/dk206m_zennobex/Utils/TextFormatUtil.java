/*
 * Turns numeric settings into display strings, showing more decimals for small values and whole
 * numbers for large ones, with a unit suffix where one applies; String.format uses the default
 * locale, so the decimal separator can vary.
 */
package com.zennobex.dk206m_zennobex.Utils;

public class TextFormatUtil {
    public static String freqFormat(double value){
        // 51.6 prints "51.6Hz"; from 100 up the value is truncated rather than rounded, so 891.9
        // prints "891Hz".
        if(value <100){
            return String.format("%.1fHz",value);
        }else{
            return String.format("%dHz",(int)value);
        }
    }
    public static String qFormat(double value){
        // 1.0 prints "1.00", 12.34 prints "12.3", and 150.7 prints "150".
        if(value < 10){
            return String.format("%.2f",value);
        }else if(value < 100){
            return String.format("%.1f",value);
        }else{
            return String.format("%d",(int)value);
        }
    }
    public static String gainFormat(double value){
        return String.format("%.1fdb",value);
    }

    public static String numFormat(double value){
        if(value < 100){
            return String.format("%.1f",value);
        }else{
            return String.format("%d",(int)value);
        }
    }

    public static String delayFormatMs(double value){
        // The cutoff is inclusive: 49.9 prints "49.9ms", while 50.7 prints "50ms".
        if(value >= 50){
            return String.format("%dms",(int)value);
        }else{
            return String.format("%.1fms",value);
        }
    }
}

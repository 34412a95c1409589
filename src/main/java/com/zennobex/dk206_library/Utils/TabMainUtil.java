/*
 * The value tables that the sliders and spinners index. TAB_FREQ runs from 19.7 Hz to 20600 Hz in
 * 240 log-spaced steps (about 1/24 octave) and TAB_Q from 0.397 to 128 in twelfth-octave steps,
 * both rounded to three significant digits and ascending, as DataTransformUtil's nearest-entry
 * search expects. The slope tables hold DataTransformUtil's filter type codes, one per spinner
 * entry.
 */
package com.zennobex.dk206_library.Utils;

import java.math.BigDecimal;
import java.math.MathContext;

public class TabMainUtil {
    public static final double[] TAB_FREQ = logTable(19.7, 20600.0, 240);
    public static final double[] TAB_Q = logTable(Math.pow(2, -16 / 12.0), 128.0, 100);
    public static final double[] TAB_HPF_FREQ = TAB_FREQ;
    public static final double[] TAB_LPF_FREQ = TAB_FREQ;
    public static final double[] TAB_HPF_SLOPE = toDoubles(DataTransformUtil.HPF_TYPE_TAB_1);
    public static final double[] TAB_LPF_SLOPE = toDoubles(DataTransformUtil.LPF_TYPE_TAB_1);

    private static double[] logTable(double first, double last, int steps) {
        double[] tab = new double[steps + 1];
        for (int i = 0; i <= steps; i++) {
            double value = first * Math.pow(last / first, (double) i / steps);
            tab[i] = new BigDecimal(value).round(new MathContext(3)).doubleValue();
        }
        return tab;
    }

    private static double[] toDoubles(int[] codes) {
        double[] tab = new double[codes.length];
        for (int i = 0; i < codes.length; i++) {
            tab[i] = codes[i];
        }
        return tab;
    }
}

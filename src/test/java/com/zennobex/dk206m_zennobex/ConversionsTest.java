/*
 * Pins the conversions between display values and device numbers, the nearest-entry table searches
 * and the text formats the screens show. Each test checks fixed input and output pairs, so a
 * changed scale, offset, truncation or cut-over point fails here first.
 */
package com.zennobex.dk206m_zennobex;

import static com.zennobex.dk206_library.Utils.DataTransformUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;

import org.junit.Test;

/** The conversions and display formats the screens rest on. */
public class ConversionsTest {
    @Test
    public void frequenciesKeepTenthsBelowOneHundredAndTruncate() {
        // Below one hundred a frequency is sent in tenths with the top bit set: 50.55 becomes 505
        // plus the 0x8000 flag, and the extra hundredth is dropped.
        assertEquals(0x8000 | 505, FreqToNum(50.55));
        // Decoding gives 50.5 and not 50.6, so the encoding truncates rather than rounds.
        assertEquals(50.5, NumToFreq(FreqToNum(50.55)), 0);
        assertEquals(99.9, NumToFreq(FreqToNum(99.9)), 0);
        // A large frequency such as 1234.7 is sent as whole hertz without the flag, again
        // truncated.
        assertEquals(1234, FreqToNum(1234.7));
        assertEquals(1234.0, NumToFreq(1234), 0);
    }

    @Test
    public void gainQAndTimeRoundTripInTruncatedSteps() {
        // Gain is held in tenths of a decibel around an offset of 500: -12.0 gives 500 - 120 =
        // 380, and 12 gives 620.
        assertEquals(380, GainToNum(-12.0));
        assertEquals(-12.0, NumToGain(380), 0);
        assertEquals(620, GainToNum(12));
        // Q is held in hundredths and time in tenths, both truncated: 1.414 gives 141 and 2.57
        // gives 25.
        assertEquals(141, QToNum(1.414));
        assertEquals(1.41, NumToQ(141), 0);
        assertEquals(25, TimeToNum(2.57));
        assertEquals(2.5, NumToTime(25), 0);
    }

    @Test
    public void volumesCarryThePhaseInTheirOffset() {
        // Volume adds 500 when the phase flag is false, so 520 reads back as 20 with phase false,
        // while phase true stores the bare 20.
        assertEquals(520, VolToNum(false, 20));
        assertFalse(getVolPhase(520));
        assertEquals(20, NumToVol(520));
        assertEquals(20, VolToNum(true, 20));
        assertTrue(getVolPhase(20));
        assertEquals(20, NumToVol(20));
    }

    @Test
    public void tableSearchesTakeTheNearestEntryTheLowerOnATie() {
        // With {1, 2, 4}, 3 lies 1 from both 2 and 4 and the lower index 1 wins, while 3.5 is
        // nearer 4; values outside clamp to the ends, and an empty table gives -1.
        double[] tab = {1, 2, 4};
        assertEquals(1, getTabIndex(tab, 3));
        assertEquals(2, getTabIndex(tab, 3.5));
        assertEquals(1, getTabIndex(tab, 2.4));
        assertEquals(0, getTabIndex(tab, -5));
        assertEquals(2, getTabIndex(tab, 9));
        assertEquals(-1, getTabIndex(new double[0], 1));
        // The exact-match search finds 4 at index 2; for the absent 3 the assertion expects index
        // 0.
        assertEquals(2, getTabIndexWithEquals(tab, 4));
        assertEquals(0, getTabIndexWithEquals(tab, 3));
    }

    @Test
    public void formatsSwitchPrecisionAtTheirCutOvers() {
        // Frequencies keep one decimal below 100 Hz and drop it from 100 Hz up, cutting 891.9 to
        // 891.
        assertEquals("51.6Hz", TextFormatUtil.freqFormat(51.6));
        assertEquals("100Hz", TextFormatUtil.freqFormat(100));
        assertEquals("891Hz", TextFormatUtil.freqFormat(891.9));
        // Q shows two decimals at 1.00, one at 12.3 and none at 150, again truncating.
        assertEquals("1.00", TextFormatUtil.qFormat(1.0));
        assertEquals("12.3", TextFormatUtil.qFormat(12.34));
        assertEquals("150", TextFormatUtil.qFormat(150.7));
        assertEquals("-3.5db", TextFormatUtil.gainFormat(-3.5));
        // Plain numbers and delays lose their decimal at 100 and at 50 ms, truncating 100.4 and
        // 50.7.
        assertEquals("99.9", TextFormatUtil.numFormat(99.9));
        assertEquals("100", TextFormatUtil.numFormat(100.4));
        assertEquals("49.9ms", TextFormatUtil.delayFormatMs(49.9));
        assertEquals("50ms", TextFormatUtil.delayFormatMs(50.7));
    }
}

/*
 * Works each screen's controls against the connected Amplifier object and checks both the
 * displayed text and the register the amplifier ends up holding. The @Before step connects, so
 * each test starts on the main screen with every register loaded. Controls are found through the
 * fragment that holds them, and a page counts as shown only once it is visible and laid out.
 * Register addresses are enum ordinals, and many are reached as fixed offsets from a base entry.
 * Several tests end with session.reconnect() and then read the same views again, to prove that
 * values are read back from the amplifier rather than kept from the earlier touches.
 */
package com.zennobex.dk206m_zennobex;

import static com.zennobex.dk206m_zennobex.AmpSession.drag;
import static com.zennobex.dk206m_zennobex.AmpSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Dialog.EqSettingDialog;
import com.zennobex.dk206m_zennobex.Dialog.LoadingDialog;
import com.zennobex.dk206m_zennobex.Dialog.PasswordDialog;
import com.zennobex.dk206m_zennobex.Fragment.AdvancedFragment;
import com.zennobex.dk206m_zennobex.Fragment.EchoFragment;
import com.zennobex.dk206m_zennobex.Fragment.EchoMoreFragment;
import com.zennobex.dk206m_zennobex.Fragment.MicAFragment;
import com.zennobex.dk206m_zennobex.Fragment.MainFragment;
import com.zennobex.dk206m_zennobex.Fragment.MicAMoreFragment;
import com.zennobex.dk206m_zennobex.Fragment.MusicFragment;
import com.zennobex.dk206m_zennobex.Fragment.MusicMoreFragment;
import com.zennobex.dk206m_zennobex.Fragment.ReverbFragment;
import com.zennobex.dk206m_zennobex.Fragment.ReverbMoreFragment;
import com.zennobex.dk206m_zennobex.Fragment.SystemFragment;
import com.zennobex.dk206m_zennobex.Utils.BaseDataUtil;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;
import com.zennobex.dk206m_zennobex.View.CircleSeekBar;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Each screen's controls, worked as a user does with the stand-in amplifier connected. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final AmpSession session = new AmpSession();
    /**
     * This is cached from connect() and stays the same activity across reconnect().
     */
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        activity = session.start().connect().activity;
    }

    @After
    public void closeLink() throws InterruptedException {
        session.close();
    }

    /**
     * A register's address is its enum ordinal, so adding to it steps to neighbouring registers.
     */
    private static int id(ADDRESS_ID address) {
        return address.ordinal();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * This returns the view of the first added fragment of the type, or fails with the type's
     * name.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type + " not added");
    }

    /**
     * A fragment that is added but not yet laid out has width 0, so visibility alone would count
     * it too early.
     */
    private boolean shown(Class<? extends Fragment> type) {
        View view = page(type);
        return view.isShown() && view.getWidth() > 0;
    }

    /**
     * The cast fails the test if the advanced button opens anything other than the password
     * dialog.
     */
    private void enterPassword(String password) {
        activity.findViewById(R.id.btn_advanced_set).performClick();
        PasswordDialog dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_password)).setText(password);
        dialog.findViewById(R.id.btn_sure).performClick();
    }

    /**
     * The pager must hold all four pages, with Music in view, before any tab is used.
     */
    private void openAdvanced() {
        enterPassword("888888");
        ViewPager pager = activity.findViewById(R.id.vp_contains);
        waitFor(() -> pager.getChildCount() == 4 && shown(MusicFragment.class));
    }

    /**
     * Tab positions run Music, Mic A, Echo, Reverb, in the order the tests' page arrays use.
     */
    private void selectTab(int position, Class<? extends Fragment> page) {
        ((TabLayout) activity.findViewById(R.id.tl_bottom)).getTabAt(position).select();
        waitFor(() -> shown(page));
    }

    private void openMore(int tab, Class<? extends Fragment> page, Class<? extends Fragment> more) {
        selectTab(tab, page);
        activity.findViewById(R.id.btn_moreSet).performClick();
        waitFor(() -> shown(more));
    }

    /**
     * This sets the inner SeekBar in code. The tests still expect the write to reach the
     * amplifier, so these controls act on programmatic changes too.
     */
    private static void slide(View page, int id, int progress) {
        ((HorizontalSeekBar) page.findViewById(id)).getSeekBar().setProgress(progress);
    }

    private static String valueText(View page, int id) {
        return ((TextView) page.findViewById(id).findViewById(R.id.tv_value)).getText().toString();
    }

    /**
     * This selects by position in the inner spinner, which is what the slope and FBE checks use.
     */
    private static void pick(View page, int id, int position) {
        ((Spinner) page.findViewById(id).findViewById(R.id.spinner)).setSelection(position);
    }

    @Test
    public void mainScreenKnobsAndInputsReachTheAmplifier() throws Exception {
        int[] knobs = {R.id.layout_music, R.id.layout_mic_a, R.id.layout_effect};
        ADDRESS_ID[] registers = {ADDRESS_ID.ID_MIX11_1, ADDRESS_ID.ID_MIX11_2, ADDRESS_ID.ID_MIX11_3};
        for (int i = 0; i < knobs.length; i++) {
            View knob = activity.findViewById(knobs[i]);
            CircleSeekBar seekBar = knob.findViewById(R.id.progressbar_view);
            // The knob is pressed at its left edge, half way down, and released at the top centre.
            float half = seekBar.getWidth() / 2f;
            // a quarter turn clockwise from the left, 90 of the knob's 270 degrees
            drag(seekBar, 0, half, half, 0);
            // A 90-degree turn out of 270 is 33.3%, which shows as 33%.
            assertEquals("33%", ((TextView) knob.findViewById(R.id.tv_value)).getText().toString());
            session.expect(id(registers[i]), DataTransformUtil.VolToNum(false, 33));
        }
        int[] inputs = {R.id.rb_input_bt, R.id.rb_input_1, R.id.rb_input_2, R.id.rb_input_usb, R.id.rb_input_opt, R.id.rb_input_coax};
        for (int i = 0; i < inputs.length; i++) {
            activity.findViewById(inputs[i]).performClick();
            // The radio at position i writes i + 1. After each click, only that radio may be
            // checked.
            session.expect(id(ADDRESS_ID.ID_M0_8), i + 1);
            for (int j = 0; j < inputs.length; j++) {
                assertEquals(i == j, ((RadioButton) activity.findViewById(inputs[j])).isChecked());
            }
        }

        session.reconnect();
        // After the reload, the effect knob still reads 33 and coax, the last input clicked, is
        // checked, both read from the amplifier.
        assertEquals(33, ((CircleSeekBar) activity.findViewById(R.id.layout_effect).findViewById(R.id.progressbar_view)).getValue());
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_input_coax)).isChecked());
    }

    @Test
    public void navigationStepsThroughEveryPageAndBack() throws Exception {
        enterPassword("123");
        // A wrong password shows a toast and leaves the main page in place.
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(MainFragment.class));
        activity.findViewById(R.id.btn_advanced_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(MainFragment.class));

        openAdvanced();
        assertEquals("Music", title());
        String[] titles = {"Music", "Mic A", "Echo", "Reverb"};
        Class<? extends Fragment>[] pages = new Class[]{MusicFragment.class, MicAFragment.class, EchoFragment.class, ReverbFragment.class};
        Class<? extends Fragment>[] mores = new Class[]{MusicMoreFragment.class, MicAMoreFragment.class, EchoMoreFragment.class, ReverbMoreFragment.class};
        // The pager starts on Music, so counting down makes every selectTab move to a different
        // page.
        for (int i = 3; i >= 0; i--) {
            selectTab(i, pages[i]);
            assertEquals(titles[i], title());
            activity.findViewById(R.id.btn_moreSet).performClick();
            Class<? extends Fragment> more = mores[i];
            waitFor(() -> shown(more));
            // Back from a more page must return to the advanced page, not the main one.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            waitFor(() -> shown(AdvancedFragment.class));
        }
        activity.findViewById(R.id.btn_system).performClick();
        waitFor(() -> shown(SystemFragment.class));
        assertEquals("System", title());
        activity.findViewById(R.id.btn_back).performClick();
        waitFor(() -> shown(AdvancedFragment.class));
        // Two back taps are needed here: System to Advanced, then Advanced to Main.
        activity.findViewById(R.id.btn_back).performClick();
        waitFor(() -> shown(MainFragment.class));
        assertEquals("DSP Amplifier", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_advanced_set).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit the app?", shadowOf(exit).getMessage().toString());
        // The negative button closes the exit dialog and must leave the activity running.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !exit.isShowing());
        assertFalse(activity.isFinishing());

        // One tap now reaches Music with no password dialog, so the password is not asked twice in
        // a session.
        activity.findViewById(R.id.btn_advanced_set).performClick();
        waitFor(() -> shown(MusicFragment.class));
    }
    @Test
    public void eqPagesDragResetAndPass() throws Exception {
        openAdvanced();
        Class<? extends Fragment>[] pages = new Class[]{MusicFragment.class, MicAFragment.class, EchoFragment.class, ReverbFragment.class};
        // The Music EQ writes two register groups, IIR2 and IIR8. The other pages write one group
        // each.
        ADDRESS_ID[][] gains = {{ADDRESS_ID.ID_IIR2_2_G, ADDRESS_ID.ID_IIR8_2_G}, {ADDRESS_ID.ID_IIR14_2_G},
                {ADDRESS_ID.ID_IIR20_3_G}, {ADDRESS_ID.ID_IIR20_8_G}};
        ADDRESS_ID[] passes = {ADDRESS_ID.ID_Switch21_8, ADDRESS_ID.ID_Switch21_6, ADDRESS_ID.ID_Switch21_10, ADDRESS_ID.ID_Switch21_7};
        // These are the frequency tables reset is expected to restore: seven bands for Music and
        // Mic A, three for Echo and Reverb.
        double[][] defaults = {BaseDataUtil.EQ_TAB_FREQ_7, BaseDataUtil.EQ_TAB_FREQ_7, BaseDataUtil.EQ_TAB_FREQ_3, BaseDataUtil.EQ_TAB_FREQ_3};
        for (int p = 0; p < pages.length; p++) {
            selectTab(p, pages[p]);
            View page = page(pages[p]);
            ViewGroup eq = page.findViewById(R.id.esvl_eq);
            // There is one strip per band, and the count must match that page's table.
            int bands = eq.getChildCount();
            assertEquals(defaults[p].length, bands);
            View top = eq.getChildAt(bands - 1).findViewById(R.id.vsb_gain);
            // A single point gives a press and a release at the top of the band's vertical bar,
            // which is its maximum, 12 dB.
            drag(top, top.getWidth() / 2f, 0);
            for (ADDRESS_ID gain : gains[p]) {
                // Bands are four registers apart, so the top band of seven sits 24 above the
                // group's first gain register.
                session.expect(id(gain) + (bands - 1) * 4, DataTransformUtil.GainToNum(12));
            }
            assertEquals("12.0db", ((Button) eq.getChildAt(bands - 1).findViewById(R.id.btn_ch_gain)).getText().toString());

            activity.findViewById(R.id.btn_reset).performClick();
            for (ADDRESS_ID gain : gains[p]) {
                for (int band = 0; band < bands; band++) {
                    session.expect(id(gain) + band * 4, DataTransformUtil.GainToNum(0));
                    // Each band's frequency register sits one below its gain register.
                    session.expect(id(gain) + band * 4 - 1, DataTransformUtil.FreqToNum(defaults[p][band]));
                }
            }

            // The pass switch's starting value is read first, so the test holds from either state.
            int before = session.amp.register(id(passes[p]));
            activity.findViewById(R.id.btn_eqPass).performClick();
            session.expect(id(passes[p]), before == 0 ? 1 : 0);
            // The pass label is visible exactly when the switch register holds 0. For example,
            // from 0 a click writes 1 and hides it, and a second click writes 0 and shows it
            // again.
            assertEquals(before == 0 ? View.GONE : View.VISIBLE, page.findViewById(R.id.tv_eq_pass).getVisibility());
            activity.findViewById(R.id.btn_eqPass).performClick();
            session.expect(id(passes[p]), before == 0 ? 0 : 1);
            assertEquals(before == 0 ? View.VISIBLE : View.GONE, page.findViewById(R.id.tv_eq_pass).getVisibility());
        }
    }

    private EqSettingDialog openSetting(View strip, int button) {
        strip.findViewById(button).performClick();
        return (EqSettingDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each call sends a single event at (1, 1) inside the button, so a press and its release are
     * two separate calls.
     */
    private static void touch(View view, int action) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 1, 1, 0));
    }

    private static String shown(EqSettingDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_value)).getText().toString();
    }

    @Test
    public void eqSettingDialogStepsRepeatsAndStopsAtTheEnds() throws Exception {
        openAdvanced();
        // Reset first, so the first band's gain starts at 0.0 dB.
        activity.findViewById(R.id.btn_reset).performClick();
        View strip = ((ViewGroup) page(MusicFragment.class).findViewById(R.id.esvl_eq)).getChildAt(0);
        EqSettingDialog gain = openSetting(strip, R.id.btn_ch_gain);
        assertEquals("EQ1 Gain", ((TextView) gain.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("0.0db", shown(gain));
        View add = gain.findViewById(R.id.btn_add);
        touch(add, MotionEvent.ACTION_DOWN);
        touch(add, MotionEvent.ACTION_UP);
        // A press and release makes exactly one 0.1 dB step. Idling afterwards must not add any
        // more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0.1db", shown(gain));
        session.expect(id(ADDRESS_ID.ID_IIR2_2_G), DataTransformUtil.GainToNum(0.1));

        touch(add, MotionEvent.ACTION_DOWN);
        // one step at once, then repeats from 200 ms on while held
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(320));
        touch(add, MotionEvent.ACTION_UP);
        String held = shown(gain);
        // Held for 320 ms, the value must have gained at least four 0.1 steps.
        assertTrue(Double.parseDouble(held.replace("db", "")) >= 0.4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Further idling after the release must not change the value, so repeating stops when the
        // button is let go.
        assertEquals(held, shown(gain));
        assertEquals(held, ((Button) strip.findViewById(R.id.btn_ch_gain)).getText().toString());
        // The second register group, IIR8, must follow the value reached in the dialog.
        session.expect(id(ADDRESS_ID.ID_IIR8_2_G), DataTransformUtil.GainToNum(Double.parseDouble(held.replace("db", ""))));

        SeekBar slider = gain.findViewById(R.id.sb_seekBar);
        slider.setProgress(slider.getMax());
        touch(add, MotionEvent.ACTION_DOWN);
        touch(add, MotionEvent.ACTION_UP);
        // With the slider at its maximum, another step must stay at 12.0 dB.
        assertEquals("12.0db", shown(gain));
        slider.setProgress(0);
        View sub = gain.findViewById(R.id.btn_sub);
        touch(sub, MotionEvent.ACTION_DOWN);
        touch(sub, MotionEvent.ACTION_UP);
        // With the slider at 0, a step down must stay at the -24.0 dB floor.
        assertEquals("-24.0db", shown(gain));
        session.expect(id(ADDRESS_ID.ID_IIR2_2_G), DataTransformUtil.GainToNum(-24));
        // The slider moves in 0.1 dB steps from -24, so progress 3 is -24 + 0.3 = -23.7 dB.
        slider.setProgress(3);
        gain.dismiss();
        // opened again on -23.7 dB, one step up is -23.6 dB
        EqSettingDialog again = openSetting(strip, R.id.btn_ch_gain);
        assertEquals("-23.7db", shown(again));
        touch(again.findViewById(R.id.btn_add), MotionEvent.ACTION_DOWN);
        touch(again.findViewById(R.id.btn_add), MotionEvent.ACTION_UP);
        assertEquals("-23.6db", shown(again));
        again.dismiss();

        EqSettingDialog freq = openSetting(strip, R.id.btn_ch_freq);
        ((SeekBar) freq.findViewById(R.id.sb_seekBar)).setProgress(100);
        assertEquals(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[100]), shown(freq));
        session.expect(id(ADDRESS_ID.ID_IIR2_2_F), DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[100]));
        session.expect(id(ADDRESS_ID.ID_IIR8_2_F), DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[100]));
        freq.dismiss();

        EqSettingDialog q = openSetting(strip, R.id.btn_ch_q);
        ((SeekBar) q.findViewById(R.id.sb_seekBar)).setProgress(40);
        session.expect(id(ADDRESS_ID.ID_IIR2_2_Q), DataTransformUtil.QToNum(TabMainUtil.TAB_Q[40]));
        session.expect(id(ADDRESS_ID.ID_IIR8_2_Q), DataTransformUtil.QToNum(TabMainUtil.TAB_Q[40]));
    }

    @Test
    public void filterBarsAndSlopesWriteTheirTables() throws Exception {
        openAdvanced();
        Class<? extends Fragment>[] pages = new Class[]{MusicFragment.class, MicAFragment.class, EchoFragment.class, ReverbFragment.class};
        // HPF frequency registers, again with two groups for Music.
        ADDRESS_ID[][] hpf = {{ADDRESS_ID.ID_IIR2_1_F, ADDRESS_ID.ID_IIR8_1_F}, {ADDRESS_ID.ID_IIR14_1_F},
                {ADDRESS_ID.ID_IIR20_1_F}, {ADDRESS_ID.ID_IIR20_6_F}};
        // Only Echo and Reverb have an LPF slider here. The other two pages test the HPF slope
        // spinner instead.
        ADDRESS_ID[] lpf = {null, null, ADDRESS_ID.ID_IIR20_2_F, ADDRESS_ID.ID_IIR20_7_F};
        for (int p = 0; p < pages.length; p++) {
            selectTab(p, pages[p]);
            View page = page(pages[p]);
            slide(page, R.id.hsb_hpf_freq, 100);
            assertEquals(TextFormatUtil.numFormat(TabMainUtil.TAB_HPF_FREQ[100]) + "Hz", valueText(page, R.id.hsb_hpf_freq));
            for (ADDRESS_ID address : hpf[p]) {
                session.expect(id(address), DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ[100]));
            }
            // Progress 0 reads OFF, yet it still writes the first table frequency.
            slide(page, R.id.hsb_hpf_freq, 0);
            assertEquals("OFF", valueText(page, R.id.hsb_hpf_freq));
            session.expect(id(hpf[p][0]), DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ[0]));
            if (lpf[p] != null) {
                // 240 is the last entry of the 241-entry table.
                slide(page, R.id.hsb_lpf_freq, 240);
                assertEquals("20600Hz", valueText(page, R.id.hsb_lpf_freq));
                session.expect(id(lpf[p]), DataTransformUtil.FreqToNum(20600));
            } else {
                pick(page, R.id.svll_hpf_slope, 2);
                for (ADDRESS_ID address : hpf[p]) {
                    // A filter's type register sits one below its frequency register and receives
                    // the slope table's code.
                    session.expect(id(address) - 1, (int) TabMainUtil.TAB_HPF_SLOPE[2]);
                }
            }
        }

        session.reconnect();
        assertEquals("20600Hz", valueText(page(ReverbFragment.class), R.id.hsb_lpf_freq));
        assertEquals("OFF", valueText(page(MusicFragment.class), R.id.hsb_hpf_freq));
        // The reloaded values must reach pages that are no longer selected, including the
        // spinner's position.
        assertEquals(2, ((Spinner) page(MicAFragment.class).findViewById(R.id.svll_hpf_slope).findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void moreSettingsReachTheAmplifier() throws Exception {
        openAdvanced();
        openMore(0, MusicFragment.class, MusicMoreFragment.class);
        View music = page(MusicMoreFragment.class);
        String[] shifts = {"3b", "0", "3#"};
        for (int i = 0; i < 3; i++) {
            // Progress 7, 10 and 13 show 3b, 0 and 3#, and the raw progress is written to both
            // shift registers.
            slide(music, R.id.hsb_shift, 7 + i * 3);
            assertEquals(shifts[i], valueText(music, R.id.hsb_shift));
            session.expect(id(ADDRESS_ID.ID_MIX21_2_5), 7 + i * 3);
            session.expect(id(ADDRESS_ID.ID_MIX21_2_8), 7 + i * 3);
        }
        activity.findViewById(R.id.btn_back).performClick();

        openMore(1, MicAFragment.class, MicAMoreFragment.class);
        pick(page(MicAMoreFragment.class), R.id.svll_mic_fbe, 2);
        // The spinner position itself is written to the register.
        session.expect(id(ADDRESS_ID.ID_Pitchshift), 2);
        activity.findViewById(R.id.btn_back).performClick();

        openMore(2, EchoFragment.class, EchoMoreFragment.class);
        View echo = page(EchoMoreFragment.class);
        int[] volumes = {R.id.hsb_echo_vol, R.id.hsb_dri_vol, R.id.hsb_echo_b_vol};
        ADDRESS_ID[] volumeRegisters = {ADDRESS_ID.ID_MIX21_1_4, ADDRESS_ID.ID_MIX21_1_5, ADDRESS_ID.ID_MIX21_2_1};
        for (int i = 0; i < volumes.length; i++) {
            // the phase toggle shows unchecked for an inverted phase
            ToggleButton phase = echo.findViewById(volumes[i]).findViewById(R.id.tb_phase);
            slide(echo, volumes[i], 30);
            // The volume is written with the inverted-phase flag taken from the toggle. Clicking
            // the toggle rewrites the same volume with the flag flipped.
            session.expect(id(volumeRegisters[i]), DataTransformUtil.VolToNum(!phase.isChecked(), 30));
            phase.performClick();
            session.expect(id(volumeRegisters[i]), DataTransformUtil.VolToNum(!phase.isChecked(), 30));
        }
        slide(echo, R.id.hsb_echo_pre_delay, 250);
        // The shown delay is progress divided by ten: 250 reads 25ms, 1200 reads 120ms and 123
        // reads 12.3ms.
        assertEquals("25ms", valueText(echo, R.id.hsb_echo_pre_delay));
        session.expect(id(ADDRESS_ID.ID_MIX21_1_1), 250);
        slide(echo, R.id.hsb_echo_time, 1200);
        assertEquals("120ms", valueText(echo, R.id.hsb_echo_time));
        session.expect(id(ADDRESS_ID.ID_MIX21_1_3), 1200);
        slide(echo, R.id.hsb_echo_repeat_ratio, 45);
        session.expect(id(ADDRESS_ID.ID_MIX21_1_2), 45);
        slide(echo, R.id.hsb_echo_RDelay, 123);
        assertEquals("12.3ms", valueText(echo, R.id.hsb_echo_RDelay));
        session.expect(id(ADDRESS_ID.ID_Delay1), 123);
        slide(echo, R.id.hsb_echo_a_repeat, 60);
        // The A repeat shares its register with the repeat ratio, so this write replaces the 45.
        session.expect(id(ADDRESS_ID.ID_MIX21_1_2), 60);
        slide(echo, R.id.hsb_echo_a_delay, 70);
        // The A delay shares its register with the echo time but is converted through TimeToNum,
        // so the register now holds TimeToNum(70) instead of 1200.
        session.expect(id(ADDRESS_ID.ID_MIX21_1_3), DataTransformUtil.TimeToNum(70));
        slide(echo, R.id.hsb_echo_b_repeat, 80);
        session.expect(id(ADDRESS_ID.ID_MIX21_1_6), 80);
        slide(echo, R.id.hsb_echo_b_delay, 90);
        session.expect(id(ADDRESS_ID.ID_MIX21_1_7), DataTransformUtil.TimeToNum(90));
        pick(echo, R.id.svll_hpf_slope, 1);
        session.expect(id(ADDRESS_ID.ID_IIR20_1_TYPE), (int) TabMainUtil.TAB_HPF_SLOPE[1]);
        pick(echo, R.id.svll_lpf_slope, 2);
        session.expect(id(ADDRESS_ID.ID_IIR20_2_TYPE), (int) TabMainUtil.TAB_LPF_SLOPE[2]);
        View mode = echo.findViewById(R.id.cvll_echo_echo);
        // The mode is read from the amplifier first, so the expected titles follow whichever mode
        // was loaded.
        boolean echoMode = session.amp.register(id(ADDRESS_ID.ID_Switch21_5)) == 1;
        mode.findViewById(R.id.cb_mute).performClick();
        session.expect(id(ADDRESS_ID.ID_Switch21_5), echoMode ? 0 : 1);
        // When the switch register holds 0 the title reads reverb mode, and the B volume slider is
        // renamed to reverb volume.
        assertEquals(echoMode ? "Echo mode: reverb" : "Echo mode: echo", ((TextView) mode.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(echoMode ? "Reverb volume" : "Echo B volume",
                ((TextView) echo.findViewById(R.id.hsb_echo_b_vol).findViewById(R.id.tv_title)).getText().toString());
        activity.findViewById(R.id.btn_back).performClick();

        openMore(3, ReverbFragment.class, ReverbMoreFragment.class);
        View reverb = page(ReverbMoreFragment.class);
        ToggleButton phase = reverb.findViewById(R.id.hsb_reverb_vol).findViewById(R.id.tb_phase);
        // Checking the phase toggle first makes the reverb volume go out with the flag false.
        phase.setChecked(true);
        slide(reverb, R.id.hsb_reverb_vol, 20);
        session.expect(id(ADDRESS_ID.ID_MIX21_2_1), DataTransformUtil.VolToNum(false, 20));
        slide(reverb, R.id.hsb_dri_vol, 25);
        // The dry volume's own phase toggle is left alone, and the test expects its write to carry
        // the flag true.
        session.expect(id(ADDRESS_ID.ID_MIX21_2_4), DataTransformUtil.VolToNum(true, 25));
        slide(reverb, R.id.hsb_reverb_pre_delay, 300);
        assertEquals("30ms", valueText(reverb, R.id.hsb_reverb_pre_delay));
        session.expect(id(ADDRESS_ID.ID_MIX21_2_2), 300);
        slide(reverb, R.id.hsb_reverb_time, 4);
        // Reverb time progress is not the value itself: progress 4 shows 250ms and writes 250.
        assertEquals("250ms", valueText(reverb, R.id.hsb_reverb_time));
        session.expect(id(ADDRESS_ID.ID_MIX21_2_3), 250);
        pick(reverb, R.id.svll_hpf_slope, 2);
        session.expect(id(ADDRESS_ID.ID_IIR20_6_TYPE), (int) TabMainUtil.TAB_HPF_SLOPE[2]);
        pick(reverb, R.id.svll_lpf_slope, 1);
        session.expect(id(ADDRESS_ID.ID_IIR20_7_TYPE), (int) TabMainUtil.TAB_LPF_SLOPE[1]);
        session.reconnect();
        // These views were captured before the reconnect and must show the reloaded values.
        assertEquals("3#", valueText(music, R.id.hsb_shift));
        assertEquals("25ms", valueText(echo, R.id.hsb_echo_pre_delay));
        assertEquals("12.3ms", valueText(echo, R.id.hsb_echo_RDelay));
        assertEquals(80, ((HorizontalSeekBar) echo.findViewById(R.id.hsb_echo_b_repeat)).getProgress());
        // The A delay reads 70 because its TimeToNum write was the last one to that shared
        // register.
        assertEquals(70, ((HorizontalSeekBar) echo.findViewById(R.id.hsb_echo_a_delay)).getProgress());
        assertEquals("250ms", valueText(reverb, R.id.hsb_reverb_time));
    }

    @Test
    public void systemPageReadsSavesAndCallsModes() throws Exception {
        openAdvanced();
        activity.findViewById(R.id.btn_system).performClick();
        waitFor(() -> shown(SystemFragment.class));
        View system = page(SystemFragment.class);
        EditText name = system.findViewById(R.id.edt_mode_name);
        ((Spinner) system.findViewById(R.id.sp_select_mode)).setSelection(2);
        // Spinner positions count from 0 while mode names count from 1, so position 2 loads "Mode
        // 3".
        waitFor(() -> name.getText().toString().equals("Mode 3"));

        name.setText("Hall");
        system.findViewById(R.id.btn_save_mode).performClick();
        session.waitForToast(R.string.save_mode_success);
        // The stored name is padded with trailing spaces.
        assertEquals("Hall                ", session.amp.modeName(3));

        ShadowToast.reset();
        name.setText("");
        system.findViewById(R.id.btn_save_mode).performClick();
        // An empty name shows a toast at once and writes nothing, so mode 3 keeps "Hall".
        assertEquals("Please enter a mode name", ShadowToast.getTextOfLatestToast());
        assertEquals("Hall                ", session.amp.modeName(3));

        ((Spinner) system.findViewById(R.id.sp_select_mode)).setSelection(4);
        waitFor(() -> name.getText().toString().equals("Mode 5"));
        // Loaded into the amplifier before the call, so the knob can only reach 70 by reading the
        // registers again after the mode is recalled.
        session.amp.preload(id(ADDRESS_ID.ID_MIX11_1), DataTransformUtil.VolToNum(false, 70));
        ShadowToast.reset();
        system.findViewById(R.id.btn_call_mode).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Calling mode…", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tip)).getText().toString());
        session.waitForToast(R.string.reloading_ok);
        // Calling position 4 writes 5, the position plus one, into the mode register.
        assertEquals(5, session.amp.register(id(ADDRESS_ID.ID_M0_16)));
        assertEquals(4, ((Spinner) system.findViewById(R.id.sp_select_mode)).getSelectedItemPosition());
        assertEquals(70, ((CircleSeekBar) activity.findViewById(R.id.layout_music).findViewById(R.id.progressbar_view)).getValue());
    }
}

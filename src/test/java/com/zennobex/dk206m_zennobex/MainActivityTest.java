package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.View.CircleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheMainScreenWithTheServiceBound() throws Exception {
        MainActivity activity = AppHost.<MainActivity>start().get();

        assertEquals("Main", text(activity.findViewById(R.id.tv_title)));
        int[] knobs = {R.id.layout_music, R.id.layout_mic_a, R.id.layout_effect};
        String[] names = {"Music", "Mic A", "Effect"};
        for (int i = 0; i < knobs.length; i++) {
            View knob = activity.findViewById(knobs[i]);
            assertEquals(names[i], text(knob.findViewById(R.id.tv_name)));
            assertEquals(View.VISIBLE, ((CircleSeekBar) knob.findViewById(R.id.progressbar_view)).getVisibility());
        }
        int[] inputs = {R.id.rb_input_bt, R.id.rb_input_1, R.id.rb_input_2, R.id.rb_input_usb, R.id.rb_input_opt, R.id.rb_input_coax};
        for (int input : inputs) {
            assertEquals(View.VISIBLE, ((RadioButton) activity.findViewById(input)).getVisibility());
        }
        assertNotNull(activity.btService);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

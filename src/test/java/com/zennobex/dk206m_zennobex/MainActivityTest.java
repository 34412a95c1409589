/*
 * Starts MainActivity under Robolectric through AppHost, then checks the first screen's titles,
 * knobs and input buttons, and checks that a recreated activity holds each screen once with one
 * screen shown.
 */
package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennobex.dk206m_zennobex.View.CircleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheMainScreenWithTheServiceBound() throws Exception {
        // AppHost.start returns an ActivityController, and get() gives the running activity.
        MainActivity activity = AppHost.<MainActivity>start().get();

        assertEquals("Main", text(activity.findViewById(R.id.tv_title)));
        // Each knob layout has its own name label and CircleSeekBar, found by the same ids inside
        // each layout.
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
        // The service connection is exposed as btService and must be set once the activity has
        // started.
        assertNotNull(activity.btService);
    }

    @Test
    public void aRecreatedActivityHoldsEachScreenOnce() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        // recreate() replaces the activity, and the fragments the manager restores must not be
        // joined by fresh duplicates.
        controller.recreate();
        MainActivity activity = controller.get();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Seven fragments in all, and mainFragment must refer to one held by the manager.
        assertEquals(7, fragments.size());
        assertTrue(fragments.contains(activity.mainFragment));
        // Only one screen is visible at a time.
        assertEquals(1, fragments.stream().filter(fragment -> !fragment.isHidden()).count());
    }

    /**
     * The cast fails if the view found is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

/*
 * Runs the control screen on a 900dp-wide configuration after connecting through AppTestBase. It
 * checks the input list built from the names and offsets the amplifier reports, and switching
 * inputs with two quick taps. It also checks that the sliders send volume and offset, that the
 * meters follow the polled levels, and that the screen finishes when the link drops.
 */
package com.lanretra.wifiamplifier.control;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretra.wifiamplifier.AppTestBase;
import com.lanretra.wifiamplifier.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w900dp")
public class ControlTest extends AppTestBase {

    /**
     * The resource a row's background was made from tells whether that input is shown as selected.
     */
    private static int background(RecyclerView inputs, int position) {
        return shadowOf(inputs.getChildAt(position).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheInputsAndSelectsOne() throws Exception {
        // Set before connecting, so the state queried on connect carries them.
        amplifier.inputNames[3] = "TV";
        amplifier.inputOffsets[1] = -11;
        amplifier.inputOffsets[2] = 12;
        ControlActivity control = connect();
        RecyclerView inputs = control.findViewById(R.id.inputs);
        waitFor(() -> AppHost.rows(inputs).equals("Analog 1 | Analog 2 | Optical | TV | Stream"));
        // Input 0 is selected at start, and a renamed input keeps its place in the list.
        assertEquals(R.drawable.input_btn_bg_pressed, background(inputs, 0));
        assertEquals(R.drawable.input_btn_bg, background(inputs, 2));

        // Two quick taps; the answer to the first is handled only after the second.
        inputs.getChildAt(1).performClick();
        Thread.sleep(450);
        inputs.getChildAt(2).performClick();
        waitFor(() -> amplifier.input == 2);
        waitFor(() -> background(inputs, 2) == R.drawable.input_btn_bg_pressed);
        assertEquals(R.drawable.input_btn_bg, background(inputs, 0));
        assertEquals("12", ((TextView) control.findViewById(R.id.offset_volume_label)).getText().toString());
        // The offset slider stands at offset + 12: offset 12 gives 24, and progress 15 below gives
        // +3.
        assertEquals(24, ((SeekBar) control.findViewById(R.id.offset_volume_slider)).getProgress());
        // The offsets shown are not sent back, to either input.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // A second of waiting with both offsets unchanged shows that displaying an input's offset
        // sends nothing.
        assertArrayEquals(new int[] {0, -11, 12, 0, 0, 0}, amplifier.inputOffsets);
    }

    @Test
    public void slidersSetTheVolumesAndThePollDrawsTheMeters() throws Exception {
        ControlActivity control = connect();
        SeekBar master = control.findViewById(R.id.master_volume_slider);
        SeekBar offset = control.findViewById(R.id.offset_volume_slider);
        CustomEQView meters = control.findViewById(R.id.best_custom_view);
        waitFor(() -> master.getProgress() == 40);
        // Input -12 dB, output -12 dB at volume 40 (-8 dB): 3 and 5 of 13 bars below full.
        waitFor(() -> meters.bandOneLevel == 10 && meters.bandTwoLevel == 10 && meters.bandThreeLevel == 8);

        slide(master, 70);
        // Progress 15 is offset 15 - 12 = 3, applied to input 0, which is still selected.
        slide(offset, 15);
        assertEquals("70", ((TextView) control.findViewById(R.id.master_volume_label)).getText().toString());
        waitFor(() -> amplifier.masterVolume == 70 && amplifier.inputOffsets[0] == 3);
        // Volume 70 (-3 dB) and offset +3: the output reaches -12 dB too.
        waitFor(() -> meters.bandFourLevel == 10);

        // Losing the link must finish the control screen.
        amplifier.dropLink();
        waitFor(control::isFinishing);
    }
}

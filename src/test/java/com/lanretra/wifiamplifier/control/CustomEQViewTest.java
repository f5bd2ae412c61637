/*
 * Checks how CustomEQView turns four band levels in dB into bar counts, clamping out-of-range
 * levels first.
 */
package com.lanretra.wifiamplifier.control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomEQViewTest {

    @Test
    public void levelsAreClampedToMinus50To0DbThenCountedInBars() {
        CustomEQView meters = new CustomEQView(RuntimeEnvironment.getApplication(), null);
        // 100 clamps to 0 and gives 13 bars, as -37 does; -38 gives 12; -600 clamps to -50 and
        // gives none.
        meters.setBandLevels(100, -37, -38, -600);
        assertArrayEquals(new int[] {13, 13, 12, 0},
                new int[] {meters.bandOneLevel, meters.bandTwoLevel, meters.bandThreeLevel, meters.bandFourLevel});
    }
}

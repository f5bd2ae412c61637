/*
 * Checks Fft on a 16-point cosine and on 1024 points: a pure tone's energy lands only in its bin
 * and the mirror bin, and a length that is not a power of two is refused.
 */
package com.lanretra.wifiamplifier.audio;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class FftTest {

    @Test
    public void aCosineLandsInItsBin() {
        Fft fft = new Fft(16);
        double[] real = new double[16];
        double[] imaginary = new double[16];
        for (int i = 0; i < 16; i++) real[i] = Math.cos(2 * Math.PI * 3 * i / 16);
        fft.transform(real, imaginary);
        for (int bin = 0; bin < 16; bin++) {
            double magnitude = Math.hypot(real[bin], imaginary[bin]);
            // A real cosine of amplitude 1 at bin 3 with N = 16 puts N/2 = 8 into bin 3 and bin 16
            // - 3 = 13, and zero elsewhere.
            assertEquals(bin == 3 || bin == 13 ? 8 : 0, magnitude, 1e-9);
        }
    }

    @Test
    public void theLengthMustBeAPowerOfTwo() {
        assertThrows(RuntimeException.class, () -> new Fft(1000));
        assertEquals(1024, new Fft(1024).getWindow().length);
        assertEquals(0, new Fft(1024).getWindow()[0], 1e-9);
    }
}

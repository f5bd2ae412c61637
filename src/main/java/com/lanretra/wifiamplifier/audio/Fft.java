package com.lanretra.wifiamplifier.audio;

/***********************************************************************************************************************
 * Fft - Performs a Fast Fourier Transform
 *
 */

// Radix-2 FFT in place algorithm

public class Fft {
    int size;   // length of the FFT which must be a power of 2
    int levels; // number of bits needed to represent indices
    double[] cosTable;  // precomputed cosine table
    double[] sinTable;  // precomputed sine table
    double[] window;    // precomputed window array

    public Fft(int length) {
        this.size = length;

        // compute number of levels
        double log2 = (Math.log(length) / Math.log(2));
        // The log is truncated, and the check below rejects non-powers of two. For 1000, levels is
        // 9 and 1 << 9 = 512 ≠ 1000.
        levels = (int)log2;

        if(1 << levels != size)
            throw new RuntimeException("FFT length must be power of 2");

        // precompute tables
        cosTable = new double[size / 2];
        sinTable = new double[size / 2];

        for(int i = 0; i < size / 2; i++)
        {
            // These are twiddle factors for k < size/2; the butterflies never index the upper
            // half.
            cosTable[i] = Math.cos(-2 * Math.PI * i / size);
            sinTable[i] = Math.sin(-2 * Math.PI * i / size);
        }

        computeWindow();
    }

    protected void computeWindow() {
        // Generate Window Blackman

        window = new double[size];

        // The window is symmetric over size - 1, so both ends are about 0.42 - 0.5 + 0.08 = 0.
        // transform does not apply it; callers multiply by getWindow() themselves.
        for (int i = 0; i < window.length; i++)
            window[i] = 0.42 - (0.5 * Math.cos(2 * Math.PI * i / (size - 1))) + (0.08 * Math.cos(4 * Math.PI * i / (size - 1)));
    }

    public double[] getWindow()
    {
        return window;
    }

    // Radix 2 FFT in-place algorithm (time complexity O(n log n))
    public void transform(double[] xr, double[] xi)
    {
        // bit reversal of the given array
        int i, j,k,j1, h1, k2;
        int n2 = size / 2;

        // j tracks the bit-reversed i, and the i < j test swaps each pair only once. For size 8,
        // it swaps 1↔4 and 3↔6. Both arrays must hold at least size values and are changed in
        // place.
        for(i = 1, j = 0; i < size - 1; i++)
        {
            for(k = n2; j >= k; k /= 2)
                j -= k;
            j += k;

            if(i < j)
            {
                // swap(x_r[i], x_r[j])
                double temp = xr[i];
                xr[i] = xr[j];
                xr[j] = temp;
                // swap(x_i[i], x_i[j])
                double temp2 = xi[i];
                xi[i] = xi[j];
                xi[j] = temp2;
            }
        }

        for(i = 0, k = 1; i < levels; i++)
        {
            k2 = k + k;

            for(j = 0, h1 = 0; j < k; j++)
            {
                double wr = cosTable[h1];
                double wi = sinTable[h1];
                // Shift binds looser than minus, so the step is 1 << (levels - i - 1). For size 8,
                // stage 0 uses index 0 only, and stage 2 uses 0, 1, 2, 3.
                h1 += 1 << levels - i - 1;

                for(j1 = j; j1 < size; j1 += k2)
                {
                    int j2 = j1 + k;
                    // perform the complex multiplication with the
                    // precomputed cosTable and sinTable.
                    double xr2 = xr[j2] * wr - xi[j2] * wi;
                    double xi2 = xr[j2] * wi + xi[j2] * wr;

                    // j2 is written first because both lines still need the old xr[j1] and xi[j1].
                    xr[j2] = xr[j1] - xr2;
                    xi[j2] = xi[j1] - xi2;

                    // Butterfly
                    xr[j1] += xr2;
                    xi[j1] += xi2;
                }
            }

            k = k2;
        }
    }
}

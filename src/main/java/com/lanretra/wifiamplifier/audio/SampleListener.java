package com.lanretra.wifiamplifier.audio;

/***********************************************************************************************************************
 * SampleListener - a mechanism for receiving a set of samples
 *
 */

public interface SampleListener {

    /**
     * Called on the recording thread. The array is reused, so copy it to keep it.
     */
    public void onSamples(float[] samples);
}

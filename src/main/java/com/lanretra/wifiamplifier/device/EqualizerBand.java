/*
 * Stores one filter's index, type, centre frequency, Q and gain, and derives six coefficients from
 * Q and gain when constructed. Every coefficient is built with a zero second argument. The outer
 * terms are fixed at 1, and only the two middle terms depend on Q and gain.
 */
package com.lanretra.wifiamplifier.device;

import com.lanretra.wifiamplifier.audio.Complex;

/**
 * A single equalizer filter with its coefficients.
 */
public class EqualizerBand {
    private Complex denominatorA;
    private Complex denominatorB;
    private Complex denominatorC;
    private double gain;
    private int centerFrequency;
    private int index;
    private Complex numeratorA;
    private Complex numeratorB;
    private Complex numeratorC;
    private double q;
    private int type;

    public EqualizerBand(int index, int type, int centerFrequency, double q, double gain) {
        this.index = index;
        this.type = type;
        this.centerFrequency = centerFrequency;
        this.q = q;
        this.gain = gain;

        computeCoefficients();
    }

    public int getCenterFrequency() {
        return centerFrequency;
    }

    public double getQ() {
        return q;
    }

    public double getGain() {
        return gain;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public void computeCoefficients() {
        // Gain is in dB, and 10^(g/20) gives the linear amplitude: 6 dB gives about 1.995, and -6
        // dB about 0.501.
        double mgain = Math.pow(10.0D, gain / 20.0D);
        double mq;

        if (gain >= 0.0D) {
            mq = q;
        } else {
            // For a cut, Q is scaled by the linear gain. With Q 1 and -6 dB, mq is about 0.501,
            // which makes mq1 exactly 1/Q and mq2 about 1.995.
            mq = q * mgain;
        }
        double mq1 = mgain / mq;

        double mq2 = 1.0D / mq;

        numeratorA = new Complex(1.0D, 0.0D);
        numeratorB = new Complex(mq1, 0.0D);
        numeratorC = new Complex(1.0D, 0.0D);
        denominatorA = new Complex(1.0D, 0.0D);
        denominatorB = new Complex(mq2, 0.0D);
        denominatorC = new Complex(1.0D, 0.0D);
    }

    @Override
    public String toString() {
        return "Filter{" +
                ", index=" + index +
                ", type=" + type +
                ", fc=" + centerFrequency +
                ", q=" + q +
                ", g=" + gain +
                '}';
    }
}

/*
 * Checks Command mostly by round trip: a packet built by one constructor is turned into a frame by
 * toBytes, parsed back by the received-frame constructor and read through its getters. Further
 * tests cover escaping of 0xC0 and 0xDB, a received packet reused as its own ack, and command ids
 * never being 0.
 */
package com.lanretra.wifiamplifier.ble;

import com.lanretra.wifiamplifier.device.EqualizerBand;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommandTest {

    private static Command overTheAir(Command command) {
        return new Command(command.toBytes());
    }

    @Test
    public void eachConstructorsValueComesBackFromItsGetter() {
        // -12 travels as the single byte 0xF4 and getIntValue reads it back signed.
        assertEquals(-12, overTheAir(new Command("0040", 1, -12)).getIntValue());
        assertTrue(overTheAir(new Command("0173", 1, true)).getBooleanValue());
        assertFalse(overTheAir(new Command("0173", 1, false)).getBooleanValue());
        assertEquals("wlan0,,,a%2Cb", overTheAir(new Command("01D6", 1, "wlan0,,,a%2Cb")).getString());
        Command channel = overTheAir(new Command("0041", 1, new byte[] {0, 3, -5}));
        assertEquals(3, channel.getChannelIndex());
        assertEquals(-5, channel.getIntValue());
        // The payload is 0, 4, then length 6 and "Stream"; getLabelAt(2) reads 6 at offset 2 and
        // the six bytes after it.
        Command label = overTheAir(new Command("0150", 1, Command.concat(new byte[] {0, 4}, Command.withLength("Stream".getBytes()))));
        assertEquals(4, label.getLabelIndex());
        assertEquals("Stream", label.getLabelAt(2));
        // After {0, 3}, -123 is 0xFF85 and 456 is 0x01C8, big-endian.
        assertArrayEquals(new byte[] {0, 3, (byte) 0xFF, (byte) 0x85, 1, (byte) 0xC8},
                overTheAir(new Command("0048", 1, 3, new short[] {-123, 456})).getBytes());
        // Index 2, type 7, 80 Hz as 00 50, q 0.7 x 10 = 7 as 00 07, gain -6 x 10 = -60 as FF C4.
        assertArrayEquals(new byte[] {2, 7, 0, 80, 0, 7, (byte) 0xFF, (byte) 0xC4},
                overTheAir(new Command("0047", 1, new EqualizerBand(2, 7, 80, .7, -6))).getBytes());
        Command query = overTheAir(new Command("01D6", 0));
        assertEquals("01D6", query.getCode());
        assertNull(query.getData());
    }

    @Test
    public void aFrameEndsInC0AndEscapesItInside() {
        byte[] payload = {(byte) 0xC0, (byte) 0xDB, (byte) 0xDC, 1};
        // Code 0x00C0 puts 0xC0 in the header too, so header and payload are escaped alike; the
        // lone 0xDC needs no escape.
        byte[] frame = new Command("00C0", 1, payload).toBytes();
        assertEquals((byte) 0xC0, frame[frame.length - 1]);
        for (int i = 0; i < frame.length - 1; i++) assertNotEquals((byte) 0xC0, frame[i]);
        Command back = new Command(frame);
        assertEquals("00C0", back.getCode());
        assertArrayEquals(payload, back.getData());
    }

    @Test
    public void aReceivedPacketBecomesItsOwnAck() {
        Command received = new Command(new byte[] {1, (byte) 0xB2, 1, 0, 9, 4, (byte) 0xC0});
        assertEquals(0, received.getAckType());
        assertEquals(9, received.getCommandId());
        assertFalse(received.isAck());
        received.setAckType((byte) 1);
        received.setAck(true);
        assertTrue(received.isAck());
        // Only the ack type byte changes on the wire; setAck sets a field that toBytes does not
        // write.
        assertArrayEquals(new byte[] {1, (byte) 0xB2, 1, 1, 9, 4, (byte) 0xC0}, received.toBytes());
    }

    @Test
    public void sentPacketsNeverTakeTheFinalResponsesId() {
        // 600 packets wrap nextId % 255 + 1 more than twice, yet ids stay within 1 to 255.
        for (int i = 0; i < 600; i++) assertNotEquals(0, new Command("0040", 0).getCommandId());
    }
}

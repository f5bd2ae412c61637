package com.lanretra.wifiamplifier.ble;

import com.lanretra.wifiamplifier.device.EqualizerBand;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One amplifier packet: code (2 bytes), op (0 query, 1 set), ack type, command id, then the
 * payload. On the wire 0xC0 ends the frame, and 0xC0 and 0xDB inside it are escaped as 0xDB 0xDC
 * and 0xDB 0xDD, so only the last byte of a frame is ever 0xC0.
 */
public class Command {
    private static final byte END = (byte) 0xC0;
    private static final byte ESC = (byte) 0xDB;
    private static final byte ESC_END = (byte) 0xDC;
    private static final byte ESC_ESC = (byte) 0xDD;
    private static final int HEADER = 5;

    /** Ids of data packets sent from here run 1..255, so 0 stays free for final responses. */
    private static int nextId = 0;

    private final int code;
    private final byte op;
    private byte ackType;
    private final byte commandId;
    private final byte[] data;
    private boolean ack;

    public Command(String code, int op) {
        this(code, op, (byte[]) null);
    }

    public Command(String code, int op, int value) {
        this(code, op, new byte[] {(byte) value});
    }

    public Command(String code, int op, boolean value) {
        this(code, op, value ? 1 : 0);
    }

    public Command(String code, int op, String value) {
        this(code, op, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Index, type, then centre frequency, q and gain (tenths) as big-endian shorts. */
    public Command(String code, int op, EqualizerBand band) {
        this(code, op, ByteBuffer.allocate(8).put((byte) band.getIndex()).put((byte) band.getType())
                .putShort((short) band.getCenterFrequency()).putShort((short) Math.round(band.getQ() * 10))
                .putShort((short) Math.round(band.getGain() * 10)).array());
    }

    /** {0, preset} followed by the values as big-endian shorts. */
    public Command(String code, int op, int preset, short[] values) {
        this(code, op, presetBytes(preset, values));
    }

    public Command(String code, int op, byte[] data) {
        this.code = Integer.parseInt(code, 16);
        this.op = (byte) op;
        this.commandId = (byte) (nextId = nextId % 255 + 1);
        this.data = data == null || data.length == 0 ? null : data;
    }

    /** Parses a received frame, with or without its final 0xC0. */
    public Command(byte[] received) {
        byte[] frame = unescape(received);
        code = (frame[0] & 0xFF) << 8 | frame[1] & 0xFF;
        op = frame[2];
        ackType = frame[3];
        commandId = frame[4];
        data = frame.length > HEADER ? slice(HEADER, frame.length, frame) : null;
    }

    private static byte[] presetBytes(int preset, short[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(2 + values.length * 2).put((byte) 0).put((byte) preset);
        for (short value : values) buffer.putShort(value);
        return buffer.array();
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02X ", b));
        return builder.toString().trim();
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** Prefixes the bytes with their length, as the 0150 label is sent. */
    public static byte[] withLength(byte[] bytes) {
        return concat(new byte[] {(byte) bytes.length}, bytes);
    }

    public static byte[] slice(int from, int to, byte[] src) {
        return Arrays.copyOfRange(src, from, to);
    }

    private static byte[] unescape(byte[] received) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < received.length && received[i] != END; i++) {
            if (received[i] == ESC && i + 1 < received.length) {
                out.write(received[++i] == ESC_END ? END : ESC);
            } else {
                out.write(received[i]);
            }
        }
        return out.toByteArray();
    }

    public byte[] toBytes() {
        byte[] frame = new byte[] {(byte) (code >> 8), (byte) code, op, ackType, commandId};
        if (data != null) frame = concat(frame, data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : frame) {
            if (b == END || b == ESC) {
                out.write(ESC);
                out.write(b == END ? ESC_END : ESC_ESC);
            } else {
                out.write(b);
            }
        }
        out.write(END);
        return out.toByteArray();
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    public byte getAckType() {
        return ackType;
    }

    public void setAckType(byte ackType) {
        this.ackType = ackType;
    }

    public byte getCommandId() {
        return commandId;
    }

    public String getCode() {
        return String.format("%04X", code);
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getBytes() {
        return data;
    }

    /** The last payload byte, signed. */
    public int getIntValue() {
        return data[data.length - 1];
    }

    public boolean getBooleanValue() {
        return getIntValue() != 0;
    }

    /** Byte 1 of {0, channel, level}. */
    public int getChannelIndex() {
        return data[1];
    }

    /** Byte 1 of {0, slot, length, label...}. */
    public int getLabelIndex() {
        return data[1];
    }

    /** The label that withLength wrote at offset. */
    public String getLabelAt(int offset) {
        return new String(data, offset + 1, data[offset] & 0xFF, StandardCharsets.UTF_8);
    }

    public String getString() {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return getCode() + " op " + op + " ack " + ackType + " id " + (commandId & 0xFF)
                + (data == null ? "" : " data " + bytesToString(data));
    }
}

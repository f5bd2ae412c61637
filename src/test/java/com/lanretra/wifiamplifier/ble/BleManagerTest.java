/*
 * Runs BleManager on an RxBleConnection built with java.lang.reflect.Proxy, whose writes stay
 * pending until a test completes the SingleSubject made for them. Incoming notifications are
 * pushed by hand through the air subject, even in chunks. Each outgoing frame is recorded in
 * written, and each packet published by observePackets is kept in heard with its Boolean flag. The
 * tests check that only one data packet is in flight at a time with acks sent first. They also
 * check that failed writes free the writer, which incoming frames get published, and how many
 * connect attempts are made.
 */
package com.lanretra.wifiamplifier.ble;

import android.os.Looper;
import android.support.v4.util.Pair;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.SingleSubject;
import standin.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** BleManager on a connection whose writes complete when the test says so. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * The notification stream setupNotification hands back; tests push raw frame bytes into it.
     */
    private final PublishSubject<byte[]> air = PublishSubject.create();
    private final List<byte[]> written = new ArrayList<>();
    /**
     * One pending subject per write, at the same index as its bytes in written.
     */
    private final List<SingleSubject<byte[]>> writes = new ArrayList<>();
    private final List<Pair<Command, Boolean>> heard = new ArrayList<>();
    private BleManager ble;

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> calls.apply(method.getName(), args));
    }

    @Before
    public void connect() throws Exception {
        ble = new BleManager(RuntimeEnvironment.getApplication());
        ble.observePackets().subscribe(heard::add);
        ble.discoverServices(fake(RxBleConnection.class, (name, args) -> {
            switch (name) {
                case "discoverServices": return Single.just(new RxBleDeviceServices(new ArrayList<>()));
                case "setupNotification": return Observable.just(air);
                case "writeCharacteristic": return write((byte[]) args[1]);
                // builder[0] is the builder proxy and builder[1] keeps the bytes from setBytes;
                // every step except build returns the builder for chaining, and build records the
                // long write like a short one.
                case "createNewLongWriteBuilder":
                    Object[] builder = new Object[2];
                    builder[0] = fake(RxBleConnection.LongWriteOperationBuilder.class, (step, values) -> {
                        if (step.equals("setBytes")) builder[1] = values[0];
                        return step.equals("build") ? write((byte[]) builder[1]).toObservable() : builder[0];
                    });
                    return builder[0];
                default: return null;
            }
        }));
        AppHost.waitFor(() -> ble.getConnectionState().second == RxBleConnectionState.CONNECTED);
    }

    private SingleSubject<byte[]> write(byte[] bytes) {
        written.add(bytes);
        writes.add(SingleSubject.create());
        return writes.get(writes.size() - 1);
    }

    /**
     * Byte 2, the op, stays 0 and nothing is escaped, so data must avoid 0xC0 and 0xDB;
     * frame(0x01B2, 0, 7, 3) gives 01 B2 00 00 07 03 C0.
     */
    private static byte[] frame(int code, int ackType, int id, int... data) {
        byte[] bytes = new byte[6 + data.length];
        bytes[0] = (byte) (code >> 8);
        bytes[1] = (byte) code;
        bytes[3] = (byte) ackType;
        bytes[4] = (byte) id;
        for (int i = 0; i < data.length; i++) bytes[5 + i] = (byte) data[i];
        bytes[bytes.length - 1] = (byte) 0xC0;
        return bytes;
    }

    /**
     * Completes only the latest write, then idles the main looper so work posted there runs before
     * the next assertion.
     */
    private void completeWrite() {
        writes.get(writes.size() - 1).onSuccess(new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneDataPacketIsOutUntilItsReplyAndAcksGoFirst() {
        Command first = new Command("0040", 0);
        ble.enqueuePacket(first);
        ble.enqueuePacket(new Command("0045", 0));
        completeWrite();
        // Completing the first write sends nothing more: the second data packet waits for a reply
        // to the first.
        assertEquals(1, written.size());

        // A report from the device waits with the data, then its ack goes first.
        air.onNext(frame(0x01B2, 0, 7, 3));
        // Ack type 1 with id 0 is a final response to 0040, which frees the writer; the queued ack
        // for the report then goes out before 0045.
        air.onNext(frame(0x0040, 1, 0, 40));
        assertEquals(2, written.size());
        // The ack is the received frame with only its ack type changed to 1.
        assertArrayEquals(frame(0x01B2, 1, 7, 3), written.get(1));
        completeWrite();
        assertEquals("0045", new Command(written.get(2)).getCode());
        assertArrayEquals(first.toBytes(), written.get(0));
    }

    @Test
    public void aFailedWriteLongOrShortFreesTheWriter() {
        // The 32-byte name gives a 38-byte frame, the long case this test names.
        ble.enqueuePacket(new Command("0043", 0, "a name of more than twenty bytes"));
        ble.enqueuePacket(new Command("0040", 0));
        assertEquals(1, written.size());
        writes.get(0).onError(new Exception("write timed out"));
        // The error frees the writer without any reply, so the queued 0040 goes out at once.
        assertEquals(2, written.size());
        Command last = new Command("0045", 0);
        ble.enqueuePacket(last);
        writes.get(1).onError(new Exception("write timed out"));
        // The short write failing likewise lets 0045, queued while 0040 was pending, go out third.
        assertArrayEquals(last.toBytes(), written.get(2));
    }

    @Test
    public void repliesAcksAndReportsReachObserversAsTheirCaseSays() {
        air.onNext(frame(0x0040, 1, 5, 40));      // a reply to our packet: state only
        air.onNext(frame(0x0040, 1, 5));          // a bare reply: nothing
        air.onNext(frame(0x0045, 1, 0, 2));       // a final response: published
        air.onNext(frame(0x0045, 2, 0));          // ack types 2 and 3 are not passed on
        air.onNext(frame(0x0045, 3, 0));
        // The report split after byte 4 arrives as 01 B3 00 00 and then 08 03 01 C0, and must be
        // joined until the closing 0xC0.
        air.onNext(Command.slice(0, 4, frame(0x01B3, 0, 8, 3, 1)));
        air.onNext(Command.slice(4, 8, frame(0x01B3, 0, 8, 3, 1)));   // a report in two chunks
        // Of seven frames three are published: the reply with data flagged false, the final
        // response and the report flagged true.
        assertEquals(3, heard.size());
        assertEquals(false, heard.get(0).second);
        assertEquals(40, heard.get(0).first.getIntValue());
        assertEquals(true, heard.get(1).second);
        assertEquals("0045", heard.get(1).first.getCode());
        assertEquals(true, heard.get(2).second);
        assertArrayEquals(new byte[] {3, 1}, heard.get(2).first.getData());
        // The only write is the ack to the report; replies and final responses get no ack.
        assertArrayEquals(frame(0x01B3, 1, 8, 3, 1), written.get(0));
    }

    @Test
    public void aConnectRetriesFiveTimesThenGivesUp() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        List<RxBleConnectionState> states = new ArrayList<>();
        ble.observeConnectionState().subscribe(state -> states.add(state.second));
        ble.connect(fake(RxBleDevice.class, (name, args) -> {
            attempts.incrementAndGet();
            // Each connect attempt fails after 20 ms, with the error delayed rather than sent
            // early.
            return Observable.error(new Exception("out of range")).delay(20, TimeUnit.MILLISECONDS, true);
        }));
        AppHost.waitFor(() -> states.contains(RxBleConnectionState.DISCONNECTED));
        // Six attempts are the first connect plus five retries before DISCONNECTED is reported.
        assertEquals(6, attempts.get());
        assertEquals(RxBleConnectionState.CONNECTING, states.get(0));
    }
}

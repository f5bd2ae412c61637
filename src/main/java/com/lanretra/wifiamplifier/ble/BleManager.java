package com.lanretra.wifiamplifier.ble;

import android.content.Context;
import android.os.ParcelUuid;
import android.support.v4.util.Pair;
import android.util.Log;

import b.b.b.c;
import b.b.c.f;
import b.b.j.b_2;
import b.b.k;

import com.b.a.a.g;
import com.b.a.ad;
import com.b.a.ag;
import com.b.a.ah;
import com.b.a.c.e;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Keeps one connection and two send queues. Acks go out ahead of data, and only one data packet is
 * outstanding until handlePacket sees a reply for it.
 */
public class BleManager {

    private final b_2<Pair<ah, ag.b_2>> connectionStates;
    private final b.b.j.a_2<Pair<Command, Boolean>> outgoingPackets;

    private ad manager;
    private ah device;
    private ag gatt;
    private ag.b_2 connectionState = ag.b_2.DISCONNECTED;

    // subscriptions
    private c connectSubscription;
    private c writeAckSubscription;
    private c receiveSubscription;
    private c discoverSubscription;
    private c notifySubscription;
    private c writeSubscription;

    /**
     * Cleared when a data packet is handed to the writer. Only handlePacket, disconnect or
     * handleDisconnect set it back.
     */
    private boolean canSend = true;
    /**
     * False while writeBytes waits on its write. sendNext emits only when both this and canSend
     * are true.
     */
    private boolean readyToWrite = true;

    private Queue<Command> dataQueue = new LinkedList<>();
    private Queue<Command> ackQueue = new LinkedList<>();

    /**
     * connect resets this to 5. handleConnectionError spends it only while CONNECTING, so one
     * connect makes at most 6 attempts.
     */
    private int connectRetries = 5;

    private b_2<Command> packetEvents;
    /**
     * Collects notification chunks until one ends in 0xC0. It is empty between packets.
     */
    private byte[] receiveBuffer = new byte[] {};

    public BleManager(Context context) {
        manager = ad.a(context);

        connectionStates = b_2.b();
        packetEvents = b_2.b();
        outgoingPackets = b.b.j.a_2.b();

        // Errors that reach this handler and are an f caused by a g are dropped. Every other error
        // is rethrown wrapped in an Exception.
        b.b.h.a_2.a(throwable -> {
            if (throwable instanceof f && throwable.getCause() instanceof g) {
                // ignore these errors
            } else {
                throw new Exception(throwable);
            }
        });

    }

    /**
     *  scan returns an observable that emits a scan result for each nearby device
     *  that advertises the service UUID.
     */
    public k<e> scan() {
        return manager.a(new com.b.a.c.f.a_2().a(),
                new com.b.a.c.c.a_2()
                        .a(ParcelUuid.fromString("e54e5673-5433-414f-925a-89060fe984ad"))
                        .a());
    }

    public k<ad.a_2> observeAdapterState() {
        return manager.a();
    }

    public ad.a_2 getAdapterState() {
        return manager.b();
    }

    /** connect
     *
     * This method attempts to connect to BLE service, and will retry a set number of times if necessary.
     *
     * @param device is the device to connect to.
     *
     */
    public void connect(ah device) {
        connectRetries = 5;

        // connect
        connectSubscription = device.a(false)
                .b(b.b.i.a_2.b())
                .a(this::discoverServices,this::handleConnectionError);

        this.device = device;
        // CONNECTING is what lets handleConnectionError retry. listenForPackets later moves the
        // state to CONNECTED.
        connectionState = ag.b_2.CONNECTING;
        connectionStates.b_(Pair.create(this.device, connectionState));
    }

    public void disconnect() {
        // cancel any incomplete connection, service discovery or notification setup
        if (discoverSubscription != null) discoverSubscription.a();
        if (notifySubscription != null) notifySubscription.a();
        if (connectSubscription != null) connectSubscription.a();

        // cancel any active write or receive
        if (writeSubscription != null && !writeSubscription.b()) {
            writeSubscription.a();
        }

        if (receiveSubscription != null && !receiveSubscription.b()) {
            receiveSubscription.a();
        }

        gatt = null;
        connectionState = ag.b_2.DISCONNECTED;
        connectionStates.b_(Pair.create(this.device, connectionState));
        gatt = null;

        // clear queues and reset values
        ackQueue.clear();
        dataQueue.clear();

        canSend = true;
        readyToWrite = true;
    }

    public void handleConnectionError(Throwable throwable) {
        Log.d("BleManager", throwable.getMessage());
        Log.d("BleManager", "handleConnectionError *******");
        // Retries only while still CONNECTING. Once listenForPackets has set CONNECTED, an error
        // goes straight to handleDisconnect.
        if (connectionState == ag.b_2.CONNECTING && connectRetries > 0) {
            // try to reconnect if haven't exceeded retry limit
            connectRetries--;
            // The previous attempt is disposed before its reference is replaced, so only one
            // attempt stays subscribed.
            if (connectSubscription != null) connectSubscription.a();
            connectSubscription = device.a(false)
                .b(b.b.i.a_2.b())
                .a(this::discoverServices,this::handleConnectionError);
        } else {
            handleDisconnect(this.device);
        }
    }

    /**
     * discoverServices uses the connection to discover the device's services.
     * When services are discovered, writing is started and enableNotifications is called.
     *
     * @param gatt is the connection to discover services from.
     */
    public void discoverServices(ag gatt) {
        this.gatt = gatt;
        discoverSubscription = gatt.a()
                .b(b.b.i.a_2.b())
                .a(b.b.a.b.a_2.a())
                .b(services -> {
                    // The writer starts as soon as services arrive, before notifications are set
                    // up. sendNext still holds packets back until the state is CONNECTED.
                    startWriting();
                })
                .a(services -> enableNotifications(gatt),
                        this::handleDiscoverServicesError);
    }

    public void handleDiscoverServicesError(Throwable throwable) {
        Log.d("BleManager", "handleDiscoverServicesError *******");
        // cancel writes and attempt to reconnect
        if (writeSubscription != null) writeSubscription.a();
        Log.d("BleManager", throwable.getMessage());
        handleConnectionError(throwable);
    }


    public void enableNotifications(ag gatt) {
        // enable notifications
        notifySubscription = gatt.a(UUID.fromString("157482f3-368f-4259-bceb-f26030ff9d93"))
                .b(b.b.i.a_2.b())
                .a(b.b.a.b.a_2.a())
                .a(this::listenForPackets, this::handleNotificationError);
    }

    public void listenForPackets(k<byte[]> notificationStream) {

        receiveSubscription = notificationStream
                .c(bs -> {
                    Log.d("BleManager", "RECEIVE PACKET: " + Command.bytesToString(bs));
                    // A final 0xC0 byte ends a packet. Any notification without it is kept in
                    // receiveBuffer and joined with the next one.
                    if (bs[bs.length - 1] == (byte)0xC0) {
                        // handle single packet
                        if (receiveBuffer.length == 0) {
                            handlePacket(bs);
                        } else {
                            // append and handle multi packet
                            receiveBuffer = Command.concat(receiveBuffer, bs);
                            handlePacket(receiveBuffer);
                            receiveBuffer = new byte[] {};
                        }
                    } else {
                        // received chunk of multi-notification packet, handle it when complete
                        receiveBuffer = Command.concat(receiveBuffer, bs);
                    }
                });

        // CONNECTED is set only after the notification subscription exists. Before this, queued
        // packets stay queued.
        connectionState = ag.b_2.CONNECTED;
        connectionStates.b_(Pair.create(device, connectionState));
    }

    public void handleNotificationError(Throwable throwable) {
        Log.d("BleManager", "handleNotificationError");
        writeSubscription.a();
        notifySubscription.a();
        Log.d("BleManager", throwable.getMessage());

        handleConnectionError(throwable);
    }

    private void startWriting() {

        // Every packet that sendNext emits on packetEvents is written here, one at a time.
        writeSubscription = packetEvents
             .k()
                .c(pkt -> {
                    // Do write
                    Log.d("BleManager", "writing: " + pkt.toString());
                    writeBytes(pkt.toBytes());
                });
    }

    public void enqueuePacket(Command cmd) {

        if (cmd.isAck()) {
            // this packet is an ack
            ackQueue.add(cmd);
        } else {
            dataQueue.add(cmd);
        }

        // If a write or reply is pending, nothing goes out now. The queue drains when a write
        // completes or a reply arrives and calls sendNext again.
        sendNext();
    }

    private void sendNext() {
        Log.d("BleManager", "canSend: " + canSend + " readyToWrite: " + readyToWrite);

        // Sending an ack leaves canSend alone, so acks never wait for a reply. Data waits behind
        // any queued ack.
        if (canSend && readyToWrite) {
            // send ack packets before data packets
            if (!ackQueue.isEmpty() && connectionState == ag.b_2.CONNECTED) {
                // dequeue and send ack packet
                packetEvents.b_(ackQueue.remove());

            } else if (!dataQueue.isEmpty() && connectionState == ag.b_2.CONNECTED) {
                canSend = false; // wait 'till we get an ack

                // dequeue and send data packet
                packetEvents.b_(dataQueue.remove());
            }
        }
    }

    public void writeBytes(byte[] bytes) {

        Log.d("BleManager", "PACKET: " + Command.bytesToString(bytes));
        // Packets over 20 bytes take the chunked write path; 20 bytes or fewer go as one write.
        // For example, a 45-byte packet is chunked.
        if (bytes.length > 20) {
            readyToWrite = false;

            // create chunks and send
            writeAckSubscription = gatt
                    .b()
                    .a(UUID.fromString("ca453541-2e78-4145-a2cf-634dafdaa36e"))
                    .a(bytes)
                    .a()
                    .c(bs -> {
                        // The write result frees the writer, drops this subscription, and tries
                        // the next queued packet.
                        readyToWrite = true;
                        cancelWriteAck();
                        sendNext();
                    });
        } else {
            readyToWrite = false;
            writeAckSubscription = gatt.a(UUID.fromString("ca453541-2e78-4145-a2cf-634dafdaa36e"), bytes)
                    .a(bs -> {
                        readyToWrite = true;
                        cancelWriteAck();
                        sendNext();
                    }, error -> {
                        Log.d("BleManager", error.getLocalizedMessage());
                    });
        }
    }

    private void handlePacket(byte[] bytes) {
        // convert bytes to Command
        Command cmd = new Command(bytes);


        // There are three cases. A nonzero ack type with a nonzero command id is a reply to our
        // data packet. A command id of 0 is a final response. Anything else is an inbound packet
        // that we must ack.
        if (cmd.getAckType() != (byte)0x00 && cmd.getCommandId() != (byte)0x00) {
            // have ack and data
            Log.d("BleManager", "ack received: " + new Command(bytes).toString());

            // A reply frees the single outstanding data slot.
            canSend = true;

            sendNext();

            if (cmd.getData() != null) {
                // this is a response to an outgoing packet
                outgoingPackets.b_(Pair.create(cmd, false));
            }
        } else  if (cmd.getCommandId() == (byte)0x00) {
            // this is a final response to an outgoing command
            Log.d("BleManager", "ret received: " + cmd.toString());

            // Ack types 2 and 3 are not passed to observers, but they still release canSend below.
            if (!(cmd.getAckType() == 3) && !(cmd.getAckType() == 2)) {
                outgoingPackets.b_(Pair.create(cmd, true));
            }

            canSend = true;
            sendNext();

        } else {
            // this is an inbound packet that needs an ack
            Log.d("BleManager", "data received: " + cmd.toString());
            // The received command is reused as its own ack, with ack type 1. It goes into
            // ackQueue, so it is sent ahead of any queued data.
            cmd.setAckType((byte)0x01);
            cmd.setAck(true);

            Log.d("BleManager", "enqueue ack");
            enqueuePacket(cmd);

            // notify observers
            if (cmd.getData() != null) outgoingPackets.b_(Pair.create(cmd, true));
        }
    }

    private void cancelWriteAck() {
        writeAckSubscription.a();
    }


    /**
     * This resets the same state as disconnect. Unlike disconnect, it leaves the connect,
     * discovery and notify subscriptions as they are.
     */
    public void handleDisconnect(ah device) {
        connectionState = ag.b_2.DISCONNECTED;
        Log.d("BleManager", "handleDisconnect");
        connectionStates.b_(Pair.create(device, connectionState));
        gatt = null;

        // cancel any active write or receive
        if (writeSubscription != null && !writeSubscription.b()) {
            writeSubscription.a();
        }

        if (receiveSubscription != null && !receiveSubscription.b()) {
            receiveSubscription.a();
        }

        // clear all queues and reset values
        ackQueue.clear();
        dataQueue.clear();

        canSend = true;
        readyToWrite = true;
    }

    public k<Pair<ah, ag.b_2>> observeConnectionState() {
        return connectionStates.k();
    }

    public k<Pair<Command, Boolean>> observePackets() {
        return outgoingPackets.k();
    }

    public Pair<ah, ag.b_2> getConnectionState() {
        // device is null until the first connect.
        return Pair.create(device, connectionState);
    }

    /**
     * Changes the state without emitting on connectionStates, so observers are not told.
     */
    public void setConnectionState(ag.b_2 connectionState) {
        this.connectionState = connectionState;
    }
}

package com.lanretra.wifiamplifier.ble;

import android.content.Context;
import android.os.ParcelUuid;
import android.support.v4.util.Pair;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Keeps one connection and two send queues. Acks go out ahead of data, and only one data packet is
 * outstanding until handlePacket sees a reply for it.
 */
public class BleManager {

    private final PublishSubject<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>> connectionStates;
    private final BehaviorSubject<Pair<Command, Boolean>> outgoingPackets;

    private RxBleClient manager;
    private RxBleDevice device;
    private RxBleConnection gatt;
    private RxBleConnection.RxBleConnectionState connectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;

    // subscriptions
    private Disposable connectSubscription;
    private Disposable writeAckSubscription;
    private Disposable receiveSubscription;
    private Disposable discoverSubscription;
    private Disposable notifySubscription;
    private Disposable writeSubscription;

    /**
     * Cleared when a data packet is handed to the writer. Only handlePacket, a failed write,
     * disconnect or handleDisconnect set it back.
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

    private PublishSubject<Command> packetEvents;
    /**
     * Collects notification chunks until one ends in 0xC0. It is empty between packets.
     */
    private byte[] receiveBuffer = new byte[] {};

    public BleManager(Context context) {
        manager = RxBleClient.create(context);

        connectionStates = PublishSubject.create();
        packetEvents = PublishSubject.create();
        outgoingPackets = BehaviorSubject.create();

        // An UndeliverableException caused by a BleException is dropped here. Every other error
        // is rethrown wrapped in an Exception.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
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
    public Observable<ScanResult> scan() {
        return manager.scanBleDevices(new ScanSettings.Builder().build(),
                new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString("e54e5673-5433-414f-925a-89060fe984ad"))
                        .build());
    }

    public Observable<RxBleClient.State> observeAdapterState() {
        return manager.observeStateChanges();
    }

    public RxBleClient.State getAdapterState() {
        return manager.getState();
    }

    /** connect
     *
     * This method attempts to connect to BLE service, and will retry a set number of times if necessary.
     *
     * @param device is the device to connect to.
     *
     */
    public void connect(RxBleDevice device) {
        connectRetries = 5;

        // connect
        connectSubscription = device.establishConnection(false)
                .subscribeOn(Schedulers.io())
                .subscribe(this::discoverServices,this::handleConnectionError);

        this.device = device;
        // CONNECTING is what lets handleConnectionError retry. listenForPackets later moves the
        // state to CONNECTED.
        connectionState = RxBleConnection.RxBleConnectionState.CONNECTING;
        connectionStates.onNext(Pair.create(this.device, connectionState));
    }

    public void disconnect() {
        // cancel any incomplete connection, service discovery or notification setup
        if (discoverSubscription != null) discoverSubscription.dispose();
        if (notifySubscription != null) notifySubscription.dispose();
        if (connectSubscription != null) connectSubscription.dispose();

        // cancel any active write or receive
        if (writeSubscription != null && !writeSubscription.isDisposed()) {
            writeSubscription.dispose();
        }

        if (receiveSubscription != null && !receiveSubscription.isDisposed()) {
            receiveSubscription.dispose();
        }

        gatt = null;
        connectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;
        connectionStates.onNext(Pair.create(this.device, connectionState));
        gatt = null;

        // clear queues and reset values
        ackQueue.clear();
        dataQueue.clear();

        canSend = true;
        readyToWrite = true;
        receiveBuffer = new byte[] {};
    }

    public void handleConnectionError(Throwable throwable) {
        Log.d("BleManager", throwable.getMessage());
        Log.d("BleManager", "handleConnectionError *******");
        // Retries only while still CONNECTING. Once listenForPackets has set CONNECTED, an error
        // goes straight to handleDisconnect.
        if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTING && connectRetries > 0) {
            // try to reconnect if haven't exceeded retry limit
            connectRetries--;
            // The previous attempt is disposed before its reference is replaced, so only one
            // attempt stays subscribed.
            if (connectSubscription != null) connectSubscription.dispose();
            connectSubscription = device.establishConnection(false)
                .subscribeOn(Schedulers.io())
                .subscribe(this::discoverServices,this::handleConnectionError);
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
    public void discoverServices(RxBleConnection gatt) {
        this.gatt = gatt;
        discoverSubscription = gatt.discoverServices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(services -> {
                    // The writer starts as soon as services arrive, before notifications are set
                    // up. sendNext still holds packets back until the state is CONNECTED.
                    startWriting();
                })
                .subscribe(services -> enableNotifications(gatt),
                        this::handleDiscoverServicesError);
    }

    public void handleDiscoverServicesError(Throwable throwable) {
        Log.d("BleManager", "handleDiscoverServicesError *******");
        // cancel writes and attempt to reconnect
        if (writeSubscription != null) writeSubscription.dispose();
        Log.d("BleManager", throwable.getMessage());
        handleConnectionError(throwable);
    }


    public void enableNotifications(RxBleConnection gatt) {
        // enable notifications
        notifySubscription = gatt.setupNotification(UUID.fromString("157482f3-368f-4259-bceb-f26030ff9d93"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::listenForPackets, this::handleNotificationError);
    }

    public void listenForPackets(Observable<byte[]> notificationStream) {

        receiveSubscription = notificationStream
                .subscribe(bs -> {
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
        connectionState = RxBleConnection.RxBleConnectionState.CONNECTED;
        connectionStates.onNext(Pair.create(device, connectionState));
    }

    public void handleNotificationError(Throwable throwable) {
        Log.d("BleManager", "handleNotificationError");
        writeSubscription.dispose();
        notifySubscription.dispose();
        Log.d("BleManager", throwable.getMessage());

        handleConnectionError(throwable);
    }

    private void startWriting() {

        // Every packet that sendNext emits on packetEvents is written here, one at a time.
        writeSubscription = packetEvents
             .hide()
                .subscribe(pkt -> {
                    // Do write
                    Log.d("BleManager", "writing: " + pkt.toString());
                    writeBytes(pkt.toBytes());
                });
    }

    public synchronized void enqueuePacket(Command cmd) {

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

    private synchronized void sendNext() {
        Log.d("BleManager", "canSend: " + canSend + " readyToWrite: " + readyToWrite);

        // Sending an ack leaves canSend alone, so acks never wait for a reply. Data waits behind
        // any queued ack.
        if (canSend && readyToWrite) {
            // send ack packets before data packets
            if (!ackQueue.isEmpty() && connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
                // dequeue and send ack packet
                packetEvents.onNext(ackQueue.remove());

            } else if (!dataQueue.isEmpty() && connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
                canSend = false; // wait 'till we get an ack

                // dequeue and send data packet
                packetEvents.onNext(dataQueue.remove());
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
                    .createNewLongWriteBuilder()
                    .setCharacteristicUuid(UUID.fromString("ca453541-2e78-4145-a2cf-634dafdaa36e"))
                    .setBytes(bytes)
                    .build()
                    .subscribe(bs -> {
                        // The write result frees the writer, drops this subscription, and tries
                        // the next queued packet.
                        readyToWrite = true;
                        cancelWriteAck();
                        sendNext();
                    }, error -> writeFailed());
        } else {
            readyToWrite = false;
            writeAckSubscription = gatt.writeCharacteristic(UUID.fromString("ca453541-2e78-4145-a2cf-634dafdaa36e"), bytes)
                    .subscribe(bs -> {
                        readyToWrite = true;
                        cancelWriteAck();
                        sendNext();
                    }, error -> {
                        Log.d("BleManager", error.getLocalizedMessage());
                        writeFailed();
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
                outgoingPackets.onNext(Pair.create(cmd, false));
            }
        } else  if (cmd.getCommandId() == (byte)0x00) {
            // this is a final response to an outgoing command
            Log.d("BleManager", "ret received: " + cmd.toString());

            // Ack types 2 and 3 are not passed to observers, but they still release canSend below.
            if (!(cmd.getAckType() == 3) && !(cmd.getAckType() == 2)) {
                outgoingPackets.onNext(Pair.create(cmd, true));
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
            if (cmd.getData() != null) outgoingPackets.onNext(Pair.create(cmd, true));
        }
    }

    /**
     * A failed write frees the writer and, as no reply will come, the data slot, so the queues
     * keep draining.
     */
    private void writeFailed() {
        canSend = true;
        readyToWrite = true;
        cancelWriteAck();
        sendNext();
    }

    private void cancelWriteAck() {
        // A write can complete before subscribe() has returned and assigned this.
        if (writeAckSubscription != null) writeAckSubscription.dispose();
    }


    /**
     * This resets the same state as disconnect. Unlike disconnect, it leaves the connect,
     * discovery and notify subscriptions as they are.
     */
    public void handleDisconnect(RxBleDevice device) {
        connectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;
        Log.d("BleManager", "handleDisconnect");
        connectionStates.onNext(Pair.create(device, connectionState));
        gatt = null;

        // cancel any active write or receive
        if (writeSubscription != null && !writeSubscription.isDisposed()) {
            writeSubscription.dispose();
        }

        if (receiveSubscription != null && !receiveSubscription.isDisposed()) {
            receiveSubscription.dispose();
        }

        // clear all queues and reset values
        ackQueue.clear();
        dataQueue.clear();

        canSend = true;
        readyToWrite = true;
        receiveBuffer = new byte[] {};
    }

    public Observable<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>> observeConnectionState() {
        return connectionStates.hide();
    }

    public Observable<Pair<Command, Boolean>> observePackets() {
        return outgoingPackets.hide();
    }

    public Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> getConnectionState() {
        // device is null until the first connect.
        return Pair.create(device, connectionState);
    }

    /**
     * Changes the state without emitting on connectionStates, so observers are not told.
     */
    public void setConnectionState(RxBleConnection.RxBleConnectionState connectionState) {
        this.connectionState = connectionState;
    }
}

/*
 * Keeps one accept thread for incoming links, one reader thread per connected peer and a short
 * thread for each outgoing connect, all sharing a synchronized map keyed by remote address. None
 * of them calls anyone back directly: everything leaves as handler messages, so it is handled on
 * the handler's thread. The reported state is recomputed from the map and the accept thread each
 * time, and is set directly only for connecting.
 */
package app.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.cpp.DLog;

/**
 * BluetoothChat's links over insecure RFCOMM sockets, one peer per remote device, each known by
 * its address. What happens goes to the handler: 1 the state in arg1 (0 none, 1 listen,
 * 2 connecting, 3 connected), 4 the joined host's id under "device_name", 6 the join's "success",
 * 7 each read as Pair(peer id, bytes) with the count in arg1, 8 the id of a lost peer.
 */
public class ChatService {

    private static final String TAG = "ChatService";
    private static final String NAME = "BluetoothChat";
    private static final UUID CHAT_UUID = UUID.fromString("af9de9a7-5c18-4921-935e-8de6e04048fe");

    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler;
    /**
     * Single get, put and remove calls are atomic, but iterating still needs a lock on the map
     * itself, as stop takes.
     */
    private final Map<String, Peer> peers = Collections.synchronizedMap(new HashMap<>());
    private AcceptThread acceptThread;
    private int state = 0;

    public ChatService(Context context, Handler handler) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    /**
     * Accepts peers, any number of them, until pause or stop.
     */
    public synchronized void start() {
        // A second start while listening opens no second server socket; it only re-reports the
        // state.
        if (acceptThread == null) {
            try {
                acceptThread = new AcceptThread(bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, CHAT_UUID));
                acceptThread.start();
            } catch (IOException e) {
                // acceptThread stays null here, so the state falls to connected or none, and a
                // later start tries again.
                DLog.e(TAG, "listen failed: " + e);
            }
        }
        updateState();
    }

    /**
     * Connects in the background; message 6 tells whether it worked.
     */
    public void connect(BluetoothDevice device, boolean secure) {
        // Reported before the socket exists; a failure below replaces it with whatever updateState
        // finds is actually held.
        setState(2);
        new Thread(() -> {
            BluetoothSocket socket = null;
            boolean success = false;
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(CHAT_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(CHAT_UUID);
                socket.connect();
                // The peer is registered and its reader running before message 4 goes out, so data
                // can arrive right after.
                connected(socket);
                Message deviceName = handler.obtainMessage(4);
                deviceName.getData().putString("device_name", device.getAddress());
                deviceName.sendToTarget();
                success = true;
            } catch (IOException e) {
                DLog.e(TAG, "connect failed: " + e);
                close(socket);
                updateState();
            }
            // Sent on success and failure alike, and after message 4 when there is one.
            Message result = handler.obtainMessage(6);
            result.getData().putBoolean("success", success);
            result.sendToTarget();
        }).start();
    }

    /**
     * Does nothing for an unknown peer.
     */
    public void write(String peerId, byte[] bytes) {
        Peer peer = peers.get(peerId);
        if (peer == null) {
            DLog.e(TAG, "no peer " + peerId);
            return;
        }
        try {
            // Runs on the caller's thread; a failed write is only logged and leaves the peer in
            // the map.
            peer.socket.getOutputStream().write(bytes);
        } catch (IOException e) {
            DLog.e(TAG, "write failed: " + e);
        }
    }

    /**
     * Stops accepting new peers; the connected ones stay.
     */
    public synchronized void pause() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        updateState();
    }

    public synchronized void stop() {
        // Holding the map's lock keeps peer threads from removing entries mid-loop; after clear,
        // their own remove(id, this) fails, so no message 8 follows a stop.
        synchronized (peers) {
            for (Peer peer : peers.values()) {
                peer.cancel();
            }
            peers.clear();
        }
        pause();
    }

    private void connected(BluetoothSocket socket) {
        Peer peer = new Peer(socket);
        // A second link from the same address replaces the first and closes it; the old reader
        // then finds itself gone and reports nothing.
        Peer old = peers.put(peer.id, peer);
        if (old != null) {
            old.cancel();
        }
        // State 3 is sent before the reader starts, so it reaches the handler ahead of this peer's
        // data.
        updateState();
        peer.start();
    }

    private synchronized void updateState() {
        setState(!peers.isEmpty() ? 3 : acceptThread != null ? 1 : 0);
    }

    private synchronized void setState(int newState) {
        if (state != newState) {
            state = newState;
            handler.obtainMessage(1, newState, -1).sendToTarget();
        }
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            DLog.e(TAG, "close failed: " + e);
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Loops for any number of peers; only an accept that throws, as it does once
                    // cancel closes the server socket, ends it.
                    connected(serverSocket.accept());
                }
            } catch (IOException e) {
                DLog.e(TAG, "accept ended: " + e);
            }
        }

        // Closing ends a blocked accept on a device; the interrupt ends it where closing does not.
        void cancel() {
            close(serverSocket);
            interrupt();
        }
    }

    /**
     * Reads one connected peer until its stream ends or fails, then drops it.
     */
    private class Peer extends Thread {
        final BluetoothSocket socket;
        final String id;

        Peer(BluetoothSocket socket) {
            this.socket = socket;
            this.id = socket.getRemoteDevice().getAddress();
        }

        @Override
        public void run() {
            // Each read passes on whatever bytes have arrived, up to 1024, so one encoded message
            // can come split over several messages 7 or joined with the next.
            byte[] buffer = new byte[1024];
            try {
                InputStream input = socket.getInputStream();
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // The copy keeps the next read from overwriting bytes still queued in the
                    // handler.
                    handler.obtainMessage(7, count, -1, new Pair<>(id, Arrays.copyOf(buffer, count))).sendToTarget();
                }
            } catch (IOException e) {
                DLog.e(TAG, "read ended: " + e);
            }
            // Succeeds only while this thread is still the map's entry, so a replaced or stopped
            // peer ends without message 8.
            if (peers.remove(id, this)) {
                close(socket);
                handler.obtainMessage(8, id).sendToTarget();
                updateState();
            }
        }

        void cancel() {
            close(socket);
            interrupt();
        }
    }
}

/*
 * Manages a Bluetooth chat session: finding nearby devices, making this device discoverable,
 * connecting through a ChatService, and exchanging encoded ChatMessage text with peers. init must
 * supply the context and a ChatListener before the adapter-based methods are used. The ChatService
 * is created lazily by startChatIfNeeded or startDiscovery and torn down by stopChat. ChatService
 * reports back by posting messages to the handler, which decodes incoming data, records which user
 * name came from which device peer ID in two mirrored maps, and forwards events to the listener.
 * The send methods encode a ChatMessage from the local name and write its bytes through the
 * service.
 */
package app.platform;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import codec.DecodeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.cpp.DLog;

public class BluetoothChat {

    public enum ChatRole {
        NONE,
        CLIENT,
        SERVER
    }

    public ChatRole role;
    private final String TAG = BluetoothChat.class.getSimpleName();
    // Bluetooth
    private Context context;
    /**
     * Set from the device_name data of handler message 4 and used by sendToConnected as the write
     * target.
     */
    private String connectedDeviceName = null;
    private StringBuffer outputBuffer;
    private BluetoothAdapter bluetoothAdapter = null;
    private ChatService service = null;
    /**
     * deviceToUser and userToDevice mirror each other: both are filled together when a message
     * arrives, and both are cleared by makeDiscoverable.
     */
    private HashMap<String, String> deviceToUser = new HashMap<>();
    private HashMap<String, String> userToDevice = new HashMap<>();
    private ChatListener listener;
    /**
     * Replaced with a new list on each startDiscovery and appended to by discoveryReceiver as
     * devices are found; it is null until the first discovery.
     */
    public List<BluetoothDevice> devices;
    private String localName;
    private static BluetoothChat instance;

    /**
     * Created with no Looper, so it handles messages on the thread that first builds the
     * singleton; ChatService receives it in setUpChat. The message's what field selects the branch
     * below.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // arg1 carries the connection state; the log text names each value.
                    switch (msg.arg1) {
                        case 3:
                            Log.e(TAG, "STATE_CONNECTED");
                            break;
                        case 2:
                            Log.e(TAG, "STATE_CONNECTING");
                            break;
                        case 1:
                            Log.e(TAG, "STATE_LISTEN");
                            break;
                        case 0:
                            Log.e(TAG, "STATE_NONE");
                            break;
                    }
                    break;
                case 3:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    break;
                case 2:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    break;
                case 6:
                    // Join outcome from the service, passed to the listener as true or false.
                    boolean joinResult = msg.getData().getBoolean("success");
                    if (BluetoothChat.this.listener != null) {
                        BluetoothChat.this.listener.onServerJoined(joinResult);
                    }
                    break;
                case 7:
                    try {
                        @SuppressWarnings("unchecked")
                        Pair<String, byte[]> pair = (Pair<String, byte[]>) msg.obj;
                        String devicePeerID = pair.first;
                        byte[] message = pair.second;

                        String readMessageString = new String(message, 0, msg.arg1);

                        DLog.e(TAG, "readMessageString:" + readMessageString);

                        // A message that fails to decode throws DecodeException and is dropped
                        // below, so neither map changes.
                        ChatMessage chatMessage = ChatMessage.decode(readMessageString);
                        DLog.e(TAG, "devicePeerID:" + devicePeerID + " userPeerID" + chatMessage.sender + " message:" + readMessageString);
                        // Each incoming message re-links its sender to the device it arrived on,
                        // so a later message from the same user on another device overwrites the
                        // old mapping; sendToAll and sendToUser depend on these entries.
                        BluetoothChat.this.userToDevice.put(chatMessage.sender, devicePeerID);
                        BluetoothChat.this.deviceToUser.put(devicePeerID, chatMessage.sender);
                        if (BluetoothChat.this.listener != null) {
                            BluetoothChat.this.listener.onDataReceived(chatMessage.sender, chatMessage.content);
                        }
                    } catch (DecodeException e) {
                        DLog.e(TAG, "dropped: " + e.getMessage());
                    }
                    break;
                case 8:

                    String peerId = (String) msg.obj;

                    if (BluetoothChat.this.listener != null) {
                        // The lookup gives null for a device that never delivered a decodable
                        // message; state 0 is passed for every event of this kind.
                        String userId = BluetoothChat.this.deviceToUser.get(peerId);
                        BluetoothChat.this.listener.onStateChanged(userId, 0);
                    }

                    break;

                case 4:
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString("device_name");

                    break;
            }
        }
    };

    /**
     * Creates a fresh ChatService bound to the handler and starts it; callers check that service
     * is null first, so only one session exists at a time.
     */
    private void setUpChat() {
        Log.e(TAG, "setUpChat()");

        // Initialize the BluetoothChatService to perform bluetooth connections
        service = new ChatService(context, handler);

        // Initialize the buffer for outgoing messages
        outputBuffer = new StringBuffer("");

        service.start();
    }

    private BluetoothChat() {

    }

    /**
     * Not synchronized, unlike the other singletons here, so it must first be reached from a
     * single thread. The adapter check only logs; the adapter field itself is set in init.
     */
    public static BluetoothChat getInstance() {
        if (instance == null) {
            instance = new BluetoothChat();

            if (BluetoothAdapter.getDefaultAdapter() == null) {
                Log.e("", "bluetooth not support");
            } else {
                Log.e("", "bluetooth support");
            }
        }
        return instance;
    }

    public void setRole(ChatRole role) {
        this.role = role;
    }

    /**
     * Renames the local Bluetooth adapter and also stores the name used as sender in outgoing
     * ChatMessages; needs init first.
     */
    public void setLocalName(String localName) {
        bluetoothAdapter.setName(localName);
        this.localName = localName;
    }

    /**
     * Does nothing while a service exists; after stopChat sets service to null, a new one is
     * created.
     */
    public void startChatIfNeeded() {

        if (service == null) {
            setUpChat();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * ignored so this can be called at any time.
     */
    public void unregisterDiscoveryReceiver() {
        try {
            context.unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException ignore) {

        }
    }

    public boolean hasAdapter() {
        return bluetoothAdapter != null;
    }

    /**
     * Needs the service from setUpChat. The device is resolved again by address through the
     * default adapter before connecting.
     */
    public void connectDevice(BluetoothDevice device) {
        Log.e(TAG, "connectDevice:" + device.getName());

        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());

        service.connect(bluetoothDevice, false);
    }

    public void init(Context context, ChatListener listener) {

        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
    }

    /**
     * Clears the user and device maps so a new session starts with no known peers, then asks the
     * system to make the device discoverable for 300 seconds. 1003 is the request code the
     * activity's result callback receives, and the context must be an Activity.
     */
    public void makeDiscoverable() {
        DLog.e(TAG, "createServer(A)");
        DLog.e(TAG, "createServer(B)");

        userToDevice.clear();
        deviceToUser.clear();

        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        ((Activity) context).startActivityForResult(discoverableIntent, 1003);
    }

    public void shutdown() {
        stopChat();
    }

    /**
     * Unregisters the discovery receiver first, ignoring the error if it was never registered,
     * then stops and drops the service; onChatStopped runs only when a service actually existed.
     */
    public void stopChat() {
        try {
            if (context != null && discoveryReceiver != null) {
                context.unregisterReceiver(discoveryReceiver);
            }
        } catch (Exception ignore) {

        }

        if (service != null) {
            service.stop();
            service = null;
            onChatStopped();
        }
    }

    /**
     * Shows the system enable prompt only when the adapter is off, using request code 1002.
     */
    public void requestBluetoothEnable() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, 1002);
        }
    }

    public boolean hasConnectPermissionDenied2() {
        DLog.e(TAG, "hasConnectPermissionDenied(A)");

        boolean permissionDenied = false;

        // BLUETOOTH_CONNECT is a runtime permission only from API 31; below that, this reports not
        // denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int connectPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT);
            DLog.e(TAG, "connectPermission:" + connectPermission);

            permissionDenied = (connectPermission == PackageManager.PERMISSION_DENIED);
        }

        DLog.e(TAG, "hasConnectPermissionDenied:" + permissionDenied);
        return permissionDenied;
    }

    /**
     * Returns true below API 31, where no connect permission is required; from API 31 it is true
     * only when BLUETOOTH_CONNECT is granted.
     */
    public boolean hasValidConnectPermission() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int connectPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT);
            result = (connectPermission == PackageManager.PERMISSION_GRANTED);
        }

        DLog.e(TAG, "hasValidConnectPermission" + result);
        DLog.e(TAG, "version" + Build.VERSION.SDK_INT);

        return result;
    }

    /**
     * Discovery needs BLUETOOTH_SCAN from API 31 and coarse location before that; this checks
     * whichever applies, matching requestScanPermission.
     */
    public boolean hasValidLocationPermission2() {
        DLog.e(TAG, "hasValidLocationPermission(A)");

        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            DLog.e(TAG, "hasValidLocationPermission(B)");

            int scanPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN);
            hasPermission = (scanPermission == PackageManager.PERMISSION_GRANTED);
        } else {
            DLog.e(TAG, "hasValidLocationPermission(C)");

            int coarseLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            DLog.e(TAG, "hasValidLocationPermission(C1)" + coarseLocationPermission);
            if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                DLog.e(TAG, "hasValidLocationPermission(D)");
            } else {
                hasPermission = false;
            }
        }

        DLog.e(TAG, "hasPermission" + hasPermission);
        DLog.e(TAG, "version" + Build.VERSION.SDK_INT);
        DLog.e(TAG, "M version" + Build.VERSION_CODES.M);
        return hasPermission;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Ensures the service exists, resets the found-device list, registers discoveryReceiver for
     * found-device broadcasts and starts a scan. Bonded devices are only logged and are not added
     * to the list. The adapter's startDiscovery returns false if the scan could not start.
     */
    public void startDiscovery() {
        Log.e(TAG, "joinServer(A) ");
        if (service == null) {
            setUpChat();
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        Log.e(TAG, "joinServer(B)");

        devices = new ArrayList<>();

        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address

                Log.e(TAG, "1 deviceName:" + deviceName + "deviceHardwareAddress:" + deviceHardwareAddress);
            }
        }

        Log.e(TAG, "joinServer(C)");

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(discoveryReceiver, filter);

        Log.e(TAG, "joinServer(D)");

        boolean discover = bluetoothAdapter.startDiscovery();
        Log.e(TAG, "discover:" + discover);
    }

    /**
     * Receives each ACTION_FOUND broadcast while registered and appends the device to devices,
     * which startDiscovery creates before registering.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address

                Log.e(TAG, "2 deviceName:" + deviceName + "deviceHardwareAddress:" + deviceHardwareAddress);

                devices.add(device);
            }
        }
    };

    public void disconnect() {
        stopChat();
    }

    /**
     * Has no effect before the service exists.
     */
    public void pauseChat() {

        if (service != null) {
            service.pause();
        }
    }

    public void onChatStopped() {

    }

    public void requestConnectPermission() {
        DLog.e(TAG, "performRequestConnectPermission(A)");

        String connectPermission = android.Manifest.permission.BLUETOOTH_CONNECT;

        ActivityCompat.requestPermissions((Activity) context, new String[]{connectPermission}, 1004);
        DLog.e(TAG, "performRequestConnectPermission(B)");
    }

    /**
     * Requests the same permission that hasValidLocationPermission2 checks for this API level,
     * under request code 1006.
     */
    public void requestScanPermission() {
        DLog.e(TAG, "requestPermissions(A)  ");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{android.Manifest.permission.BLUETOOTH_SCAN},
                    1006);
        } else {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    1006);
        }

        DLog.e(TAG, "requestPermissions(B)");
    }

    /**
     * Sends one separately encoded message to each user seen so far, addressed to that user and
     * written to that user's device. If no messages have been received, the map is empty and
     * nothing is sent. Empty text is skipped.
     */
    public void sendToAll(String message) {
        // Check that there's actually something to send
        if (message.length() > 0) {

            Iterator<Map.Entry<String, String>> it = this.userToDevice.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();

                String userPeerID = pair.getKey();
                String devicePeerID = pair.getValue();

                ChatMessage chatMessage = new ChatMessage(this.localName, userPeerID, message);

                String sentString = chatMessage.encode();

                byte[] send = sentString.getBytes();

                service.write(devicePeerID, send);

                // Reset the outgoing buffer to zero
                outputBuffer.setLength(0);
            }
        }
    }

    /**
     * The user must have sent a decodable message earlier, because the device peer ID comes from
     * userToDevice.
     */
    public void sendToUser(String userId, String message) {
        // Check that there's actually something to send
        if (message.length() > 0) {

            ChatMessage chatMessage = new ChatMessage(this.localName, userId, message);

            String sentString = chatMessage.encode();

            byte[] send = sentString.getBytes();

            String devicePeerID = this.userToDevice.get(userId);

            service.write(devicePeerID, send);

            // Reset the outgoing buffer to zero
            outputBuffer.setLength(0);

        }
    }

    /**
     * Leaves the recipient empty and writes to the connected device name recorded by handler
     * message 4.
     */
    public void sendToConnected(String message) {

        // Check that there's actually something to send
        if (message.length() > 0) {
            ChatMessage chatMessage = new ChatMessage(this.localName, "", message);

            String sentString = chatMessage.encode();

            DLog.e(TAG, "sentString:" + sentString);

            byte[] send = sentString.getBytes();

            service.write(connectedDeviceName, send);

            // Reset the outgoing buffer to zero
            outputBuffer.setLength(0);
        }
    }
}

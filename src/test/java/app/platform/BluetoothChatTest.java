/*
 * Runs BluetoothChat on Robolectric's Bluetooth shadows. The host side gets peers through the
 * recorded server socket, and the guest side joins through a recorded client socket. Each test
 * feeds bytes into a socket's input and reads the chat's writes from its output sink, and listener
 * calls are checked as strings in events.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import codec.DecodeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothChatTest.RecordingAdapter.class, BluetoothChatTest.RecordingSocket.class})
public class BluetoothChatTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothChat chat = BluetoothChat.getInstance();
    // Entries such as "joined true", "data <sender>: <text>" and "state <user> <state>", in the
    // order they arrived.
    private final List<String> events = new ArrayList<>();

    private final ChatListener listener = new ChatListener() {
        @Override
        public void onServerJoined(boolean result) {
            events.add("joined " + result);
        }

        @Override
        public void onDataReceived(String userPeerID, String message) {
            events.add("data " + userPeerID + ": " + message);
        }

        @Override
        public void onStateChanged(String userId, int state) {
            events.add("state " + userId + " " + state);
        }
    };

    /**
     * Records the server sockets that the adapter makes.
     */
    @Implements(BluetoothAdapter.class)
    public static class RecordingAdapter extends ShadowBluetoothAdapter {
        /**
         * Static, so the test can reach the socket that the chat created when it began listening;
         * each new listen overwrites it.
         */
        static BluetoothServerSocket serverSocket;

        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            return serverSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        }
    }

    /**
     * Records the last socket that connected.
     */
    @Implements(BluetoothSocket.class)
    public static class RecordingSocket extends ShadowBluetoothSocket {
        /**
         * Static and overwritten by each connect, so read it right after the join it belongs to.
         */
        static BluetoothSocket connected;

        @RealObject
        BluetoothSocket socket;

        @Implementation
        protected void connect() throws IOException {
            super.connect();
            // Set only after super.connect returns, so a connect that throws leaves the previous
            // value.
            connected = socket;
        }
    }

    @After
    public void shutdown() {
        // Runs after every test, even one that fails, because the singleton chat outlives each
        // test instance.
        chat.shutdown();
    }

    private void start(String localName) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
        chat.init(activity, listener);
        // Becomes the adapter's name, and the sender of every ChatMessage this side sends.
        chat.setLocalName(localName);
    }

    /**
     * The chat's threads report through the main looper, which runs only when the test idles it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and idles the looper each time; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void send(BluetoothSocket socket, String text) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
    }

    private static ChatMessage received(BluetoothSocket socket) throws Exception {
        byte[] buffer = new byte[1024];
        // Reads whatever is waiting, at most 1024 bytes, and decodes it as one message.
        int count = shadowOf(socket).getOutputStreamSink().read(buffer);
        return ChatMessage.decode(new String(buffer, 0, count));
    }

    private BluetoothSocket connectPeer(String address, String user) throws Exception {
        // deviceConnected makes the pending accept return a socket for that address; the data
        // event names the message's sender rather than the address, and the quotes survive intact.
        BluetoothSocket socket = shadowOf(RecordingAdapter.serverSocket).deviceConnected(adapter.getRemoteDevice(address));
        send(socket, new ChatMessage(user, "", "hello, \"" + user + "\"").encode());
        waitFor(() -> events.contains("data " + user + ": hello, \"" + user + "\""));
        return socket;
    }

    @Test
    public void setUpChecksAndRequestsBluetooth() {
        start("table");
        assertTrue(chat.hasAdapter());
        assertEquals("table", adapter.getName());

        shadowOf(adapter).setEnabled(false);
        assertFalse(chat.isBluetoothEnabled());
        chat.requestBluetoothEnable();
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void permissionChecksFollowGrantsAndRequestsCarryTheirCodes() {
        start("table");
        ShadowApplication application = shadowOf(activity.getApplication());

        application.denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // hasConnectPermissionDenied2 answers the opposite of the other two checks.
        assertTrue(chat.hasConnectPermissionDenied2());
        assertFalse(chat.hasValidConnectPermission());
        assertFalse(chat.hasValidLocationPermission2());

        application.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(chat.hasConnectPermissionDenied2());
        assertTrue(chat.hasValidConnectPermission());
        assertTrue(chat.hasValidLocationPermission2());

        chat.requestConnectPermission();
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);
        chat.requestScanPermission();
        assertEquals(1006, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void hostExchangesMessagesWithEachPeerUntilOneIsLost() throws Exception {
        start("host");
        chat.makeDiscoverable();
        assertEquals(1003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // This is what begins listening; connectPeer needs the RecordingAdapter.serverSocket that
        // it creates.
        chat.startChatIfNeeded();

        BluetoothSocket ann = connectPeer("00:11:22:33:44:01", "ann");
        BluetoothSocket bob = connectPeer("00:11:22:33:44:02", "bob");

        chat.sendToUser("ann", "your turn");
        ChatMessage toAnn = received(ann);
        assertEquals(Arrays.asList("host", "ann", "your turn"), Arrays.asList(toAnn.sender, toAnn.receiver, toAnn.content));
        // sendToUser writes only to the named peer; the second peer's sink holds no bytes.
        assertEquals(0, shadowOf(bob).getOutputStreamSink().available());

        chat.sendToAll("new round");
        assertEquals("new round", received(ann).content);
        assertEquals("new round", received(bob).content);

        // Closing the feeder ends that peer's input stream, so its reader drops it and the
        // listener gets state 0 for that user.
        shadowOf(bob).getInputStreamFeeder().close();
        waitFor(() -> events.contains("state bob 0"));

        // pauseChat leaves the peer that is already connected readable.
        chat.pauseChat();
        send(ann, new ChatMessage("ann", "host", "still here").encode());
        waitFor(() -> events.contains("data ann: still here"));

        chat.stopChat();
        assertFalse(ann.isConnected());
    }

    @Test
    public void undecodableTextIsDropped() throws Exception {
        start("host");
        chat.startChatIfNeeded();
        BluetoothSocket ann = connectPeer("00:11:22:33:44:01", "ann");

        send(ann, "no message");
        // The undecodable text is only logged under the BluetoothChat tag; the listener gets
        // nothing for it.
        waitFor(() -> ShadowLog.getLogsForTag("BluetoothChat").stream().anyMatch(log -> log.msg.equals("readMessageString:no message")));
        send(ann, new ChatMessage("ann", "host", "next").encode());
        // The next valid message still arrives, so one bad message does not end the peer.
        waitFor(() -> events.contains("data ann: next"));

        assertEquals(Arrays.asList("data ann: hello, \"ann\"", "data ann: next"), events);
        try {
            // A one-element array has no receiver or content, so decode throws.
            ChatMessage.decode("[\"ann\"]");
            throw new AssertionError("decoded a message without receiver and content");
        } catch (DecodeException expected) {
        }
    }

    @Test
    public void guestFindsTheHostJoinsAndExchangesMessages() throws Exception {
        start("guest");
        chat.startDiscovery();
        BluetoothDevice host = adapter.getRemoteDevice("00:11:22:33:44:99");
        // This is the broadcast a discovery sends for each device; idling delivers it to the
        // chat's receiver, which adds the device to devices.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, host));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(host), chat.devices);
        chat.unregisterDiscoveryReceiver();

        chat.connectDevice(chat.devices.get(0));
        // The connect runs on its own thread, so wait for the join event before using the socket
        // the shadow recorded.
        waitFor(() -> events.contains("joined true"));
        BluetoothSocket socket = RecordingSocket.connected;

        chat.sendToConnected("stand");
        ChatMessage sent = received(socket);
        // A guest's outgoing message has an empty receiver.
        assertEquals(Arrays.asList("guest", "", "stand"), Arrays.asList(sent.sender, sent.receiver, sent.content));

        // The data event names the message's sender, here the host's local name.
        send(socket, new ChatMessage("host", "guest", "dealer wins").encode());
        waitFor(() -> events.contains("data host: dealer wins"));
    }

    @Test
    public void joinFailsWhenBluetoothIsOff() throws Exception {
        start("guest");
        chat.startChatIfNeeded();
        // Turning Bluetooth off after the chat has started makes the join report false.
        shadowOf(adapter).setEnabled(false);

        chat.connectDevice(adapter.getRemoteDevice("00:11:22:33:44:99"));

        waitFor(() -> events.contains("joined false"));
    }
}

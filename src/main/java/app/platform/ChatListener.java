/*
 * Callbacks through which BluetoothChat reports joins, received messages and peer changes.
 */
package app.platform;

public interface ChatListener {
    void onServerJoined(boolean result);
    void onDataReceived(String userPeerID,String message);
    void onStateChanged(String userId,int state);
}

/*
 * Turns a chat message into a three-element JSON array string and back. decode reads the elements
 * by position, and any JSON error becomes a DecodeException that carries the text.
 */
package app.platform;

import codec.DecodeException;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One chat message between players, sent as the JSON array [sender, receiver, content], so that
 * any content survives the trip.
 */
public class ChatMessage {

    public final String sender;
    public final String receiver;
    public final String content;

    public ChatMessage(String sender, String receiver, String content) {
        this.sender = sender;
        this.receiver = receiver;
        this.content = content;
    }

    public String encode() {
        return new JSONArray(Arrays.asList(sender, receiver, content)).toString();
    }

    public static ChatMessage decode(String text) throws DecodeException {
        try {
            JSONArray fields = new JSONArray(text);
            // Elements after the third are never read; a missing one throws, as the one-element
            // case in BluetoothChatTest shows.
            return new ChatMessage(fields.getString(0), fields.getString(1), fields.getString(2));
        } catch (JSONException e) {
            throw new DecodeException("not a chat message: " + text, e);
        }
    }
}

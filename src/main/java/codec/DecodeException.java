/*
 * Checked, so every caller of ChatMessage.decode must handle text that does not decode.
 */
package codec;

/**
 * Thrown for text that does not decode into a message.
 */
public class DecodeException extends Exception {

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}

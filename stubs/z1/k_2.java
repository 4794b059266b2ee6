package z1;

/**
 * Stand-in for the Facebook SDK's exception, handed to a callback when a request fails.
 */
public class k_2 extends RuntimeException {

    public k_2(String message) {
        super(message);
    }
}

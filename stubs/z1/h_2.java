package z1;

/**
 * Stand-in for the Facebook SDK's callback of a request: success, cancel or a(error).
 */
public interface h_2<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void a(k_2 error);
}

/*
 * Receives whether a login succeeded; a cancel or an error reports false.
 */
package app.platform;

public interface LoginCallback {
    void onLoginResult(boolean result);
}

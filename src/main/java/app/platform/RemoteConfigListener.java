/*
 * Gets each config value as it is applied: the defaults at init, and again after the fetch.
 */
package app.platform;

/**
 * key is the ordinal of an Analytics.RemoteConfigKey.
 */
public interface RemoteConfigListener {
    void onConfigUpdated(int key, int value);
}

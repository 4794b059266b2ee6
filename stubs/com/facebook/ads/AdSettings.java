package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network's settings; ads are not rebuilt, so the data
 * processing options have nothing to apply to.
 */
public class AdSettings {

    /**
     * Does nothing, unlike the Audience Network SDK, which stores the options for its ad requests.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }
}

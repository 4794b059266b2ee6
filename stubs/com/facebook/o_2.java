package com.facebook;

import z1.e0_2;

/**
 * Stand-in for the Facebook SDK's profile of the signed-in user: b() gives the current profile,
 * c() its user id. A profile becomes current after a successful sign-in.
 */
public class o_2 {

    private static o_2 current;

    private final String id;

    public o_2(String id) {
        this.id = id;
    }

    public static o_2 b() {
        return current;
    }

    public String c() {
        return id;
    }

    /**
     * Profile trackers hear of it only when the user changes.
     */
    public static void setCurrent(o_2 profile) {
        o_2 old = current;
        current = profile;
        if (old == null || !old.id.equals(profile.id)) {
            e0_2.currentProfileChanged(old, profile);
        }
    }
}

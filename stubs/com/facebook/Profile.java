package com.facebook;

/**
 * Stand-in for the Facebook SDK's profile of the signed-in user: getCurrentProfile() gives the
 * current profile, getId() its user id. A profile becomes current after a successful sign-in.
 */
public class Profile {

    private static Profile current;

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public String getId() {
        return id;
    }

    /**
     * Profile trackers hear of it only when the user changes.
     */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old == null || !old.id.equals(profile.id)) {
            ProfileTracker.currentProfileChanged(old, profile);
        }
    }
}

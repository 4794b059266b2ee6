package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK's profile tracker: from its creation on, onCurrentProfileChanged()
 * hears of each change of the current profile.
 */
public abstract class ProfileTracker {

    private static final List<ProfileTracker> trackers = new CopyOnWriteArrayList<>();

    protected ProfileTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public static void currentProfileChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : trackers) {
            // Trackers are called directly on the caller's thread, while the SDK delivers a
            // profile change through a local broadcast.
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}

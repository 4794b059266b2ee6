package z1;

import com.facebook.o_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK's profile tracker: from its creation on, b() hears of each change
 * of the current profile.
 */
public abstract class e0_2 {

    private static final List<e0_2> trackers = new CopyOnWriteArrayList<>();

    protected e0_2() {
        trackers.add(this);
    }

    protected abstract void b(o_2 oldProfile, o_2 currentProfile);

    public static void currentProfileChanged(o_2 oldProfile, o_2 currentProfile) {
        for (e0_2 tracker : trackers) {
            tracker.b(oldProfile, currentProfile);
        }
    }
}

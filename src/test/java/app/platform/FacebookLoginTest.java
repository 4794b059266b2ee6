/*
 * Checks FacebookLogin's results by driving its sign-in screen under Robolectric: loginFacebook2
 * starts an activity for a result, and handleActivityResult with that request code hands the
 * outcome to the callback given to init.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * FacebookLogin and the current profile keep their state from one test to the next: the test
 * before init runs first, and no test before the first login leaves a profile.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacebookLoginTest {

    private final FacebookLogin login = FacebookLogin.getInstance();
    private final List<Boolean> results = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Asks for the sign-in screen and hands its result back, as the game's Activity does.
     */
    private void signIn(int resultCode, Intent data) {
        login.loginFacebook2();
        // Taking the started intent gives the request code the login asked with, so the test never
        // has to know it.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        login.handleActivityResult(signIn.requestCode, resultCode, data);
    }

    @Test
    public void beforeInitNothingIsReported() {
        // Before any login, the id comes back as the four-letter string null, not as a null
        // reference.
        assertEquals("null", login.getFacebookId());

        // Even a result that looks successful leaves the id unset when init has not run.
        login.handleActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("id", "1001"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("null", login.getFacebookId());
    }

    @Test
    public void cancelAndErrorReportFalse() {
        login.init(activity, results::add);

        signIn(Activity.RESULT_CANCELED, null);
        // Any result other than RESULT_OK, here RESULT_FIRST_USER, reports false, and each is
        // reported once.
        signIn(Activity.RESULT_FIRST_USER, null);

        assertEquals(Arrays.asList(false, false), results);
    }

    @Test
    public void firstAndLaterLoginReportTrueWithTheId() {
        login.init(activity, results::add);

        signIn(Activity.RESULT_OK, new Intent().putExtra("id", "1001"));
        // the profile is not current yet: the result waits for it
        assertTrue(results.isEmpty());
        // Idling lets the profile become current, which releases the true result that was held
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), results);
        assertEquals("1001", login.getFacebookId());

        signIn(Activity.RESULT_OK, new Intent().putExtra("id", "1001"));
        // the profile is current now: the result comes at once
        assertEquals(Arrays.asList(true, true), results);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling again brings no second report, so the result is not delivered twice.
        assertEquals(Arrays.asList(true, true), results);
        assertEquals("1001", login.getFacebookId());
    }
}

/*
 * Checks MemoryUtil's byte formatting and its low-end test against memory figures set on
 * Robolectric's ActivityManager shadow, and reads its memory log back from ShadowLog.
 */
package app.platform;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilTest {

    private static final long GIB = 1024L * 1024 * 1024;

    private final Context context = RuntimeEnvironment.getApplication();

    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void formatBytesStepsUpAtEachPowerOf1024() {
        // Negative values stay in bytes, and a value moves to the next unit at exactly 1024 of the
        // current one.
        assertEquals("-5.00 byte", MemoryUtil.formatBytes(-5));
        assertEquals("1023.00 byte", MemoryUtil.formatBytes(1023));
        assertEquals("1.00 KB", MemoryUtil.formatBytes(1024));
        assertEquals("1.00 MB", MemoryUtil.formatBytes(1024 * 1024));
        assertEquals("1.00 GB", MemoryUtil.formatBytes(GIB));
        assertEquals("1.00 TB", MemoryUtil.formatBytes(GIB * 1024));
        // The two largest units are spelled Pb and Eb, unlike the others.
        assertEquals("1.00 Pb", MemoryUtil.formatBytes(GIB * 1024 * 1024));
        // 2^60 still fits in a long, which tops out just under 8 Eb.
        assertEquals("1.00 Eb", MemoryUtil.formatBytes(GIB * GIB));
    }

    @Test
    public void lowEndMeansBelowFourGibibytes() {
        // One byte short of 4 GiB counts as low end; exactly 4 GiB does not.
        setMemory(4 * GIB - 1, GIB);
        assertTrue(MemoryUtil.isLowEndDevice(context));

        setMemory(4 * GIB, GIB);
        assertFalse(MemoryUtil.isLowEndDevice(context));

        // A null context gives false rather than throwing.
        assertFalse(MemoryUtil.isLowEndDevice(null));
    }

    @Test
    public void logMemoryInfoWritesTotalAvailableUsedAndPercentage() {
        setMemory(4 * GIB, 3 * GIB / 2);

        MemoryUtil.logMemoryInfo(context);

        // With 4 GiB total and 1.5 GiB available, used is 2.5 GiB, and precentlong is the
        // available share, 37.5 percent, cut to 37.0.
        assertEquals(Arrays.asList("totalMemory:4.00 GB", "availMemory:1.50 GB", "usedMemory:2.50 GB", "precentlong:37.0"),
                ShadowLog.getLogsForTag("MemoryUtil").stream().map(log -> log.msg).collect(toList()));
    }
}

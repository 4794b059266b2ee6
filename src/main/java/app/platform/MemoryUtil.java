/*
 * Formats byte counts as strings in binary units and reads the device's memory figures from
 * ActivityManager. It uses them either to classify the device as low-end by total RAM or to log
 * total, available and used memory.
 */
package app.platform;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

import org.cocos2dx.cpp.DLog;

public final class MemoryUtil {

    private static String TAG = "MemoryUtil";

    /**
     * Picks the largest power-of-1024 unit not above the value and prints two decimals, so 1536
     * gives 1.50 KB and 5 gives 5.00 byte. Negative counts fall into the first branch.
     */
    public static String formatBytes(long bytes) {

        if (bytes < 1024) {
            return formatDecimal(bytes) + " byte";
        } else if (bytes >= 1024 && bytes < (1024 * 1024)) {
            double result = (double) bytes / 1024;
            return formatDecimal(result) + " KB";
        } else if (bytes >= 1024 * 1024 && bytes < (1024 * 1024 * 1024)) {
            double result = (double) bytes / (1024 * 1024);
            return formatDecimal(result) + " MB";
        } else if (bytes >= 1024 * 1024 * 1024 && bytes < (1024L * 1024 * 1024 * 1024)) {
            double result = (double) bytes / (1024 * 1024 * 1024);
            return formatDecimal(result) + " GB";
        } else if (bytes >= (1024L * 1024 * 1024 * 1024) && bytes < (1024L * 1024 * 1024 * 1024 * 1024)) {
            double result = (double) bytes / (1024L * 1024 * 1024 * 1024);
            return formatDecimal(result) + " TB";
        } else if (bytes >= (1024L * 1024 * 1024 * 1024 * 1024) && bytes < (1024L * 1024 * 1024 * 1024 * 1024 * 1024)) {
            double result = (double) bytes / (1024L * 1024 * 1024 * 1024 * 1024);
            return formatDecimal(result) + " Pb";
        } else if (bytes >= (1024L * 1024 * 1024 * 1024 * 1024 * 1024)) {
            double result = (double) bytes / (1024L * 1024 * 1024 * 1024 * 1024 * 1024);
            return formatDecimal(result) + " Eb";
        }
        return "0";
    }

    private static String formatDecimal(double number) {
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.US, "%.2f", number);
    }

    /**
     * Low-end means total RAM under 4 GiB (4,294,967,296 bytes); a null context gives false.
     */
    public static boolean isLowEndDevice(Context context) {

        boolean isLowEnd = false;

        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo msinfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(msinfo);

            final long totalMemory = msinfo.totalMem;
            final long availMemory = msinfo.availMem;
            final long percentlong = availMemory * 100 / totalMemory;

            DLog.e(TAG, "3G:" + 1024L * 1024 * 1024 * 4);

            isLowEnd = (msinfo.totalMem < (1024L * 1024 * 1024 * 4));

            DLog.e(TAG, "isLowEnd:" + isLowEnd);
        }

        return isLowEnd;
    }

    public static void logMemoryInfo(Context context) {

        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo msinfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(msinfo);

            final long totalMemory = msinfo.totalMem;
            final long availMemory = msinfo.availMem;
            final long usedMemory = totalMemory - availMemory;
            // Integer division happens before conversion to float, so 1.5 GiB free out of 4 GiB
            // logs 37.0, not 37.5. The guard avoids dividing by zero when total memory is 0.
            float percentlong = 0L;

            if (totalMemory > 0) {
                percentlong = availMemory * 100L / totalMemory;
            }

            DLog.e(TAG, "totalMemory:" + formatBytes(totalMemory));
            DLog.e(TAG, "availMemory:" + formatBytes(availMemory));
            DLog.e(TAG, "usedMemory:" + formatBytes(usedMemory));
            DLog.e(TAG, "precentlong:" + percentlong);
        }
    }
}
